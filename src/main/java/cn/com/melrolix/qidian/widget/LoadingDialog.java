package cn.com.melrolix.qidian.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import cn.com.melrolix.mmxx.R;

/**
 * 加载中对话框：显示期间转动加载图标
 */
public class LoadingDialog extends Dialog {

	private RotateAnimation rotate;

	public LoadingDialog(Context context) {
		super(context, R.style.FoxDialog);
		setContentView(R.layout.dialog_loading);
		rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
	}

	@Override
	public void show() {
		super.show();
		findViewById(R.id.iv_dialog_loading).startAnimation(rotate);
	}

	@Override
	public void hide() {
		findViewById(R.id.iv_dialog_loading).clearAnimation();
		super.hide();
	}
}
