/*
 * Abstract FragmentActivity base that works like FoxIocActivity but does not lock orientation, and
 * subclasses must supply the bean location and the class to inject. Any form of setContentView
 * injects through one FoxIocContext built lazily. Pause and resume are reported to StatService.
 */
package cn.dorrolor.foxioc.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.stat.StatService;

/**
 * @description 使用FoxIoc,必须要继承此Activity
 */
public abstract class FoxIocFragmentActivity extends FragmentActivity {

	public static final String TAG = "FoxIoC-FoxIocActivity";
	private FoxIocContext foxIocContext;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initContext();
		foxIocContext.initConvertView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#setContentView(android.view.View,
	 * android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initContext();
		foxIocContext.initConvertView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initContext();
		foxIocContext.initConvertView();
	}

	/**
	 * Built on the first setContentView, reading getViewClass and getBeanLocation at that moment.
	 */
	private void initContext() {
		if (foxIocContext == null) {
			foxIocContext = new FoxIocContext(this, getViewClass(),
					getBeanLocation());
		}
	}

	public abstract String getBeanLocation();

	/**
	 * Its declared fields are read and set on this instance, so it should be this activity's class
	 * or one of its superclasses.
	 */
	public abstract Class<?> getViewClass();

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

}
