/*
 * Shows a web page in the app. onCreate sets the header title from key_title, enables JavaScript,
 * keeps navigation inside the view with a plain WebViewClient and loads key_url. Back steps back
 * through page history before leaving.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * 网页：标题 key_title，地址 key_url(如广告的链接)
 */
public class XxinWebView extends FoxIocActivity {

	@ViewInject(id = R.id.webview)
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_webview);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(getIntent().getStringExtra("key_title"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, clicked links would be handed to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("key_url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while there is history; otherwise the default closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
