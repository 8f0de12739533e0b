/*
 * Shows the about screen: it sets the layout, titles the shared header and hands the server host
 * reported by a new HttpUtils to AboutView for display. Everything runs once in onCreate, so the
 * host shown is the one in effect when the screen opens.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.AboutView;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

/**
 * 关于：版本号和服务器地址
 */
public class AboutxxinView extends FoxIocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_aboutxxin);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_about_xxin);
		new AboutView(this, new HttpUtils().getHost()).onCreate(savedInstanceState);
	}
}
