/*
 * Splash-screen activity that opens the app. On creation it reloads earlier remote and upload job
 * records, starts Tencent MTA statistics, chooses the file root and reads the saved login settings
 * from shared preferences. A three-second fade-in on the splash image then picks the next screen.
 * The login screen comes up when credentials are missing or not remembered, the main screen when a
 * valid school id is saved, and otherwise the join-class-or-school flow. The to...View helpers
 * start their target and finish this activity, and a handler holding a weak reference maps login
 * result codes to success or failure handling.
 */
package cn.com.melrolix.qidian;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.melrolix.chat.core.service.ContactService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.view.ChatView;
import cn.com.melrolix.qidian.view.ConversationView;
import cn.com.melrolix.qidian.view.GalleryView;
import cn.com.melrolix.qidian.view.GroupView;
import cn.com.melrolix.qidian.view.LoginView;
import cn.com.melrolix.qidian.view.Main;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.SdCardUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class AppStart extends FoxIocActivity {

	public static final String				TAG						= "Xiaoxin-AppStart";

	/**
	 * Message codes read by MyHandler. The server-error code reuses the failure path with a
	 * resource string instead of a text taken from msg.obj.
	 */
	private static final int				VIEW_STATE_LOGIN_SUCCESS		= 0;
	private static final int				VIEW_STATE_LOGIN_FAILED			= 1;
	private static final int				VIEW_STATE_LOGIN_SERVER_ERROR	= 2;

	/**
	 * Set through the FoxIoc annotations rather than findViewById; onCreate relies on these fields
	 * being filled before it uses them.
	 */
	@ViewInject(id = R.anim.fade_in)
	private Animation			animFadeIn;

	@ViewInject(id = R.id.splash_screen)
	private ImageView			ivSplashScreen;

	@ViewInject(id = R.id.xiaoxin_loading)
	private ProgressBar			vLoading;

	/**
	 * 登录相关配置信息
	 */
	private boolean				isRememberMe;
	private String				username;
	private String				password;
	private String				schoolId;

	/**
	 * MyHandler keeps the activity only through a WeakReference, so a pending message does not
	 * keep a finished activity alive.
	 */
	private MyHandler			loginHandler	= new MyHandler(this);

	@Inject
	private SharedPreferenceUtils	sharedPreferenceUtils;

	@Inject
	private CacheUtils				cacheUtilsForTweet;

	@Inject
	private ContactService			contactService;

	private AppContext				appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_splash_screen);

		appContext = (AppContext) getApplication();
		// Reloads earlier remote and upload job records through the application-wide managers that
		// AppContext holds.
		appContext.getRemoteManager().getRemoteProvider().loadOldDownloads();
		appContext.getUploadManager().getUploadJobProvider().loadOldDownloads();

		/**
		 * 开启MTA服务
		 */
		try {
			// The start call sits in a try block, so any failure is only logged and the splash
			// flow goes on.
			StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.0.2");
		} catch (Exception e) {
			Log.e(TAG, "MTA start failed.");
		}

		/**
		 * 开启异常捕获，每180分钟发送一次
		 */
		StatConfig.setSendPeriodMinutes(180);
		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(true);

		// Without external storage, Constants.fileDir points at the app's internal files
		// directory; otherwise it keeps the value it already has.
		if (!SdCardUtils.isSdCardExist()) {
			Constants.fileDir = getFilesDir();
			Log.d(TAG, "没有SD卡，文件保存的根路径是：" + getFilesDir());
		}

		/**
		 * 版本号
		 */
		String version = sharedPreferenceUtils
				.getString("key_version");
		String newVersion = null;
		try {
			newVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			if (!StringUtils.isEmpty(version))
				newVersion.equals(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		/**
		 * 登录信息
		 */
		username = sharedPreferenceUtils.getString("key_username");
		password = sharedPreferenceUtils.getString("key_password");
		// Defaults to "-1" when no school is saved; the animation listener passes this value to
		// StringUtils.verfySchoolId to choose between the main screen and joining a school.
		schoolId = sharedPreferenceUtils.getString("key_user_school_id", "-1");
		isRememberMe = sharedPreferenceUtils
				.getBoolean("key_is_remember_account");

		animFadeIn.setDuration(3000); // 淡入淡出的效果持续3秒
		// Navigation waits for the fade-in to end, so the fields it reads must be loaded above,
		// before the animation starts.
		animFadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				vLoading.setVisibility(View.VISIBLE);
				// Example: a saved username and password with remember-me turned off still lead to
				// the login screen, which gets the saved values as extras.
				if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || !isRememberMe)
					toLoginView();
				else
				{
					/**
					 * 判断是否已经加入学校
					 */
					if (StringUtils.verfySchoolId(schoolId)) {
						toMainView();
					} else {
						// This path calls finish itself because it does not go through a to...View
						// helper, and those helpers are what finish the activity on the other
						// paths.
						UIhelper.toJoinClassOrSchool(AppStart.this);
						finish();
					}
				}
			}
		});
		ivSplashScreen.startAnimation(animFadeIn);

		/**
		 * 设置启动背景
		 */
		Bitmap bm = null;
		// If BitmapUtils finds splash.png, that image replaces the one from the layout; a missing
		// file is only logged and the layout image stays.
		try {
			bm = BitmapUtils.loadBitmap(AppStart.this, "splash.png");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bm != null) {
			ivSplashScreen.setImageBitmap(bm);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			event.getRepeatCount();
		return false;
	}

	/**
	 * 登录成功跳到主页
	 */
	private void onLoginSuccess() {
		toMainView();
	}

	/**
	 * 登录失败，跳到登陆页面。同时显示登录失败的原因
	 */
	private void onLoginFailed(String errorMsg) {
		// Clears the remember-me flag, so the next launch goes to the login screen instead of
		// trying the saved credentials again.
		FoxToast.showException(this, errorMsg, Toast.LENGTH_LONG);
		sharedPreferenceUtils.put("key_is_remember_account", false);
		toLoginView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_start, menu);
		return true;
	}

	public void toConversationView() {
		Intent intent = new Intent(AppStart.this, ConversationView.Host.class);
		startActivity(intent);
		this.finish();
	}

	public void toChatView() {
		Intent intent = new Intent(AppStart.this, ChatView.class);
		startActivity(intent);
		this.finish();
	}

	public void toGroupView() {
		Intent intent = new Intent(AppStart.this, GroupView.class);
		startActivity(intent);
		this.finish();
	}

	public void toMainView() {
		Intent intent = new Intent(AppStart.this, Main.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Passes the stored username and password as extras so the login screen can fill them in.
	 */
	public void toLoginView() {
		Intent intent = new Intent(AppStart.this, LoginView.class);
		intent.putExtra("key_username", username);
		intent.putExtra("key_password", password);
		startActivity(intent);
		this.finish();
	}

	public void toGalleryView() {
		Intent intent = new Intent(AppStart.this, GalleryView.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return AppStart.this.getClass();
	}

	static class MyHandler extends Handler {
		WeakReference<AppStart> reference;

		public MyHandler(AppStart activity) {
			reference = new WeakReference<AppStart>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity is taken from the weak reference each time a message arrives; any code
			// other than the three constants reaches only the default Handler handling.
			AppStart activity = reference.get();
			switch (msg.what) {
			case VIEW_STATE_LOGIN_SUCCESS:
				activity.onLoginSuccess();
				break;
			case VIEW_STATE_LOGIN_FAILED:
				activity.onLoginFailed((String) msg.obj);
				break;
			case VIEW_STATE_LOGIN_SERVER_ERROR:
				// For server errors the message shown is the msg_server_errror string from the
				// application resources.
				activity.onLoginFailed(activity.appContext.getResources().getString(R.string.msg_server_errror));
				break;
			}
			super.handleMessage(msg);
		}
	}
}
