/*
 * Shows a "coming soon" placeholder screen whose HeaderView is created with type APP_COMING_SOON.
 * The title is set in onResume, after the header was created in onCreate. Resume and pause are
 * reported to Tencent's StatService around the matching super calls.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.tencent.stat.StatService;

public class AppComingView extends FoxIocActivity {
	
	private HeaderView headerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_app_coming_soon);
		headerView = new HeaderView(this,ViewType.APP_COMING_SOON);
		headerView.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Set on every resume, not only at creation.
		headerView.setTitle(getString(R.string.app_is_being_developted));
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

}
