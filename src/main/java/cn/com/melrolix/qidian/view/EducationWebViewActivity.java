/*
 * Shows a web page in an embedded WebView, with the URL and header title taken from the launching
 * intent's extras, and can add a share button to the header. onCreate sets up the view, loads
 * "key_url" and registers a JavaScript bridge named "IAndroid". When "key_share" is true it sets a
 * 70 percent initial scale and wires up the share button. Share results from the SDK callbacks
 * become Messages in shareHandlerMsg and are posted to WebHandler, which shows the toast.
 * StatService is told about every pause and resume.
 */
package cn.com.melrolix.qidian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.WexinCustomCallback;
import cn.sharesdk.onekeyshare.WexinCustomPlatformActionListener;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class EducationWebViewActivity extends FoxIocActivity {
	@ViewInject(id = R.id.webview)
	private WebView mWebView;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	private String webTitle;
	private TextView shareTv;
	private InputMethodManager imm;
	private HeaderView headerView;
	private String shareContent, shareImagePath;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.education_webview);
		// The launching intent must carry extras, because getExtras() is dereferenced here and
		// again for "key_url" below.
		webTitle = (String) getIntent().getExtras().get("key_title");
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Zoom controls are turned off only when the title equals the regist string resource;
		// every other title gets them.
		if (getResources().getString(R.string.regist).equals(webTitle)) {
			mWebView.getSettings().setBuiltInZoomControls(false);
		} else {
			mWebView.getSettings().setBuiltInZoomControls(true);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(14);
		mWebView.setWebViewClient(new MyWebViewClient());
		url = (String) getIntent().getExtras().get("key_url");
		mWebView.loadUrl(url);
		mWebView.addJavascriptInterface(new WebAppInterface(this), "IAndroid");
		mWebView.getSettings().setSavePassword(false);
		// The loading box is hidden straight away, and nothing in this class shows it again.
		vLoading.setVisibility(View.GONE);
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(webTitle);
		boolean share = getIntent().getBooleanExtra("key_share", false);
		if (share) {
			mWebView.setInitialScale(70);
			share();
		}
	}

	/**
	 * Field initializers run before onCreate, so this manager exists by the time the share click
	 * handler uses it.
	 */
	private BitmapManager bitmapManager = new BitmapManager();

	private void share() {
		shareTv = headerView.getOperateTextView();
		shareTv.setText(R.string.share_tv_texts);
		shareTv.setVisibility(View.VISIBLE);
		shareTv.setClickable(true);
		shareTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OnekeyShare oks = new OnekeyShare();
				// The content and image extras are read from the intent on each click, not once in
				// onCreate.
				shareContent = getIntent().getStringExtra("key_content");
				shareImagePath = getIntent().getStringExtra("key_imagepath");

				oks.setTitle(webTitle);
				oks.setText(shareContent);

				// Picks the image in order. If "key_imagepath" is set and the disk cache gives a
				// non-empty file path for it, that file is used. In every other case, whether the
				// extra is empty or the cache lookup gives an empty path, the default launcher
				// bitmap path is used.
				if (!StringUtils.isEmpty(shareImagePath)) {
					String filePath = bitmapManager
							.getBitmapFilePathFromDiskCache(shareImagePath);
					if (!StringUtils.isEmpty(filePath)) {
						oks.setImagePath(filePath);
					} else {
						oks.setImagePath(Constants
								.getDefaultLanucherBitmapPath(EducationWebViewActivity.this));
					}
				} else {
					oks.setImagePath(Constants
							.getDefaultLanucherBitmapPath(EducationWebViewActivity.this));
				}

				oks.setUrl(url);
				oks.setSilent(true);
				// A cancel is ignored. Errors and completions both go through shareHandlerMsg,
				// tagged with the fail or success code.
				oks.setCallback(new WexinCustomPlatformActionListener(
						new WexinCustomCallback() {
							@Override
							public void onCancel(Platform plat) {
							}

							@Override
							public void onError(Platform plat) {
								shareHandlerMsg(plat, VIEW_SHARE_FAIL);
							}

							@Override
							public void onComplete(Platform plat) {
								shareHandlerMsg(plat, VIEW_SHARE_SUCCESS);
							}
						}));
				oks.show(EducationWebViewActivity.this);
			}
		});
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void ExecuteOnAndroid(String pID) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Class
								.forName("android.webkit.WebView")
								.getMethod("onPause", (Class[]) null)
								.invoke(mWebView, (Object[]) null);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

			EducationWebViewActivity.this.finish();
		}
	}

	/**
	 * Message codes that WebHandler switches on.
	 */
	public static final int VIEW_SHARE_SUCCESS = -143;// 分享成功的消息
	public static final int VIEW_SHARE_FAIL = -144;// 分享失败的消息

	/**
	 * Sets obj to "0" for WechatFavorite and "1" for any other platform, so the handler can pick
	 * the favorite or the share string. shareTv is set in share(), which always runs before any
	 * callback can arrive, so its window token is available here.
	 */
	private void shareHandlerMsg(Platform plat, int what) {
		Message msg = new Message();
		msg.what = what;
		if (plat instanceof WechatFavorite) {
			msg.obj = "0";// 0代表收藏，1代表其他平台
		} else {
			msg.obj = "1";
		}
		// The keyboard is hidden only for WechatMoments, and any exception from the call is
		// swallowed.
		if (plat instanceof WechatMoments && imm != null) {
			// 隐藏软键盘
			try {
				imm.hideSoftInputFromWindow(shareTv.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webHandler.sendMessage(msg);
	}
	/**
	 * Created during instance initialization, so the handler is tied to the looper of the thread
	 * that builds the activity, and the messages sent from the share callbacks are handled there.
	 */
	private WebHandler webHandler = new WebHandler(this);

	/**
	 * Static, and holds the activity only weakly, so queued messages don't keep a finished
	 * activity alive.
	 */
	static class WebHandler extends Handler {
		WeakReference<EducationWebViewActivity> reference;

		public WebHandler(EducationWebViewActivity activity) {
			reference = new WeakReference<EducationWebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EducationWebViewActivity activity = reference.get();
			// Any code other than the two share codes goes straight to the superclass handler with
			// no toast.
			switch (msg.what) {
			case VIEW_SHARE_SUCCESS: {
				String platform = (String) msg.obj;
				if ("0".equals(platform)) {
					FoxToast.showToast(
							activity,
							R.string.favorite_completed,
							Toast.LENGTH_SHORT);
				} else {
					FoxToast.showToast(activity,
							R.string.share_completed,
							Toast.LENGTH_SHORT);
				}
			}
				break;
			case VIEW_SHARE_FAIL: {
				String platform = (String) msg.obj;
				if ("0".equals(platform)) {
					FoxToast.showWarning(
							activity,
							R.string.favorite_failed,
							Toast.LENGTH_SHORT);
				} else {
					FoxToast.showWarning(activity,
							R.string.share_failed,
							Toast.LENGTH_SHORT);
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
