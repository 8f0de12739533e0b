/*
 * Abstract controller base: subclasses supply an optional layout and an onCreate that the host
 * calls, and key events are unhandled by default.
 */
package cn.com.melrolix.qidian;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 伪Activity：绑定在宿主Activity(或其视图)上的界面控制器，由宿主在自己的生命周期中调用onCreate
 */
public abstract class FakeActivity {

	/**
	 * @return 自己构建的布局，直接绑定宿主视图时为null
	 */
	public abstract View layoutView();

	public abstract void onCreate(Bundle savedInstanceState);

	/**
	 * 宿主转发的按键，返回true表示已处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false unless a subclass overrides, which leaves the key to the host.
		return false;
	}
}
