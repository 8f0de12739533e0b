/*
 * Activity base that runs field injection after any form of setContentView, through one
 * FoxIocContext built lazily. It also reports pause and resume to StatService. getBeanLocation and
 * getViewClass are read only once, when the context is first built.
 */
package cn.dorrolor.foxioc.view;

import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.stat.StatService;

public class FoxIocActivity extends FragmentActivity {

	public static final String TAG = "FoxIoC-FoxIocActivity";
	private FoxIocContext foxIocContext;

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Only this layout-id form locks the activity to portrait; the two View forms leave the
		// orientation unchanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.setContentView(layoutResID);
		initContext();
		foxIocContext.initConvertView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initContext();
		foxIocContext.initConvertView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initContext();
		foxIocContext.initConvertView();
	}
	
	/**
	 * Built on the first setContentView and reused afterwards, so later calls fill only fields
	 * that are still null.
	 */
	private void initContext() {
		if (foxIocContext == null) {
			foxIocContext = new FoxIocContext(this, getViewClass(), getBeanLocation());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public String getBeanLocation() {
		return "beans.xml";
	}

	public Class<?> getViewClass() {
		// getDeclaredFields reads only this class, so fields declared in a superclass are not
		// injected.
		return getClass();
	}

}
