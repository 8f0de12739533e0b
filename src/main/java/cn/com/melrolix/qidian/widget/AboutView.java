/*
 * Fills the about text in a view_about layout already included by the host activity. layoutView
 * returns null because nothing is inflated, and onCreate finds the text view in the activity and
 * formats the version name and server host into the view_about_useinfo string.
 */
package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.FakeActivity;

/**
 * 关于信息：在宿主布局include的view_about中显示版本号和服务器地址
 */
public class AboutView extends FakeActivity {

	private Activity activity;
	private String host;

	public AboutView(Activity activity, String host) {
		this.activity = activity;
		this.host = host;
	}

	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TextView tvUseInfo = (TextView) activity.findViewById(R.id.view_about_useinfo);
		// Stays empty if the package lookup fails.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 取不到版本时只显示服务器
		}
		tvUseInfo.setText(activity.getString(R.string.view_about_useinfo, version, host));
	}
}
