/*
 * Tilts the image 15 degrees about its vertical axis while it is pressed, and draws it flat
 * otherwise or when enableRotate is off. The sign of the tilt depends on which half of the view
 * the press started in. onTouchEvent records the press x, and drawableStateChanged forces a redraw
 * on every pressed-state change. onDraw then turns a Camera rotation into a matrix centred on the
 * view.
 */
package com.cysano.metroui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;

/**
 * Metro风格的图片按钮：按下时向按下的一侧倾斜，松开后复原(enableRotate=false时不倾斜)
 */
public class RotateImageView extends ImageView {

	private static final float ROTATE_DEGREE = 15f;

	private boolean enableRotate;
	private float touchX;
	private final Camera camera = new Camera();
	private final Matrix matrix = new Matrix();

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateImageView);
		enableRotate = a.getBoolean(R.styleable.RotateImageView_enableRotate, true);
		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!enableRotate || !isPressed()) {
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		camera.save();
		// Example: width 200 gives cx 100, so a press at x 40 rotates by -15 and a press at x 150
		// rotates by +15.
		camera.rotateY(touchX < cx ? -ROTATE_DEGREE : ROTATE_DEGREE);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-cx, -cy);
		matrix.postTranslate(cx, cy);
		canvas.save();
		canvas.concat(matrix);
		super.onDraw(canvas);
		canvas.restore();
	}
}
