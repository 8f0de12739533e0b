/*
 * Opens a web page from key_title and key_url, reusing all of XxinWebView's behaviour.
 */
package cn.com.melrolix.qidian.view;

/**
 * 网页：标题 key_title，地址 key_url(班费明细、班费规则)；与 XxinWebView 同样加载、返回时先退网页历史
 */
public class WebViewActivity extends XxinWebView {

	/** 注入的控件声明在 XxinWebView 中 */
	@Override
	public Class<?> getViewClass() {
		return XxinWebView.class;
	}
}
