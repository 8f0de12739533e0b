/*
 * Shows an image fitted into the view with a movable, resizable crop rectangle over it, then cuts
 * the matching pixels out of the bitmap. The rectangle is kept in view coordinates. It is emptied
 * whenever a new bitmap is set and rebuilt on demand by onDraw or getCroppedImage from the image's
 * on-screen bounds. Touch handling drags the whole rectangle or its bottom-right corner, always
 * clamped to those bounds. getCroppedImage maps the rectangle back through the inverted image
 * matrix into bitmap pixels.
 */
package cn.com.melrolix.qidian.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;

/**
 * 裁剪图片：图片居中显示，上面一个可拖动的裁剪框，拖右下角改变大小(fixAspectRatio时保持比例)
 */
public class CropImageView extends ImageView {

	/**
	 * Crop rectangle in view coordinates; empty means it has not been laid out yet for the current
	 * image.
	 */
	private RectF crop = new RectF();
	private Paint maskPaint = new Paint();
	private Paint borderPaint = new Paint();
	private boolean fixAspectRatio;
	private float aspectRatio = 1f;
	/**
	 * Grab radius around the bottom-right corner in pixels (32dp), and also the smallest crop
	 * width and height allowed while resizing.
	 */
	private float touchSize;
	private boolean resizing;
	private boolean moving;
	/**
	 * Previous touch position, updated on every event so each MOVE applies only the change since
	 * the last event.
	 */
	private float lastX;
	private float lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
		fixAspectRatio = a.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
		// Width divided by height; for example aspectRatioX 4 and aspectRatioY 3 give about 1.333.
		aspectRatio = (float) a.getInteger(R.styleable.CropImageView_aspectRatioX, 1)
				/ a.getInteger(R.styleable.CropImageView_aspectRatioY, 1);
		int imageResource = a.getResourceId(R.styleable.CropImageView_imageResource, 0);
		a.recycle();
		if (imageResource != 0) {
			setImageResource(imageResource);
		}
		maskPaint.setColor(0x99000000);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		touchSize = 32 * getResources().getDisplayMetrics().density;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		crop.setEmpty();
		invalidate();
	}

	/**
	 * 图片在视图中的显示区域
	 */
	private RectF imageBounds() {
		// Needs a drawable. Mapping its intrinsic rectangle through the image matrix gives the
		// area where FIT_CENTER placed it on screen.
		RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		getImageMatrix().mapRect(bounds);
		return bounds;
	}

	/**
	 * 初始裁剪框：图片中央，占80%
	 */
	private void resetCrop() {
		RectF b = imageBounds();
		float w = b.width() * 0.8f;
		float h = b.height() * 0.8f;
		if (fixAspectRatio) {
			// Shrinks whichever side is too long. For example, an 800x400 image gives w=640 and
			// h=320; with ratio 1, w becomes 320, so the box is 320x320.
			if (w / h > aspectRatio) {
				w = h * aspectRatio;
			} else {
				h = w / aspectRatio;
			}
		}
		crop.set(b.centerX() - w / 2, b.centerY() - h / 2, b.centerX() + w / 2, b.centerY() + h / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null) {
			return;
		}
		if (crop.isEmpty()) {
			resetCrop();
		}
		// Four bands darken everything outside the crop: full-width strips above and below it,
		// then strips to its left and right.
		canvas.drawRect(0, 0, getWidth(), crop.top, maskPaint);
		canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), maskPaint);
		canvas.drawRect(0, crop.top, crop.left, crop.bottom, maskPaint);
		canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, maskPaint);
		canvas.drawRect(crop, borderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null || crop.isEmpty()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		RectF b = imageBounds();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch within touchSize of the bottom-right corner resizes; otherwise a touch
			// inside the box moves it, and a touch anywhere else does nothing.
			resizing = Math.abs(x - crop.right) < touchSize && Math.abs(y - crop.bottom) < touchSize;
			moving = !resizing && crop.contains(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (moving) {
				// Clamps the delta so the box stays inside the image. dx is limited to the range
				// from b.left-crop.left up to b.right-crop.right, and dy works the same way.
				float dx = Math.max(b.left - crop.left, Math.min(b.right - crop.right, x - lastX));
				float dy = Math.max(b.top - crop.top, Math.min(b.bottom - crop.bottom, y - lastY));
				crop.offset(dx, dy);
			} else if (resizing) {
				// Keeps the dragged corner inside the image and at least touchSize away from the
				// fixed top-left corner.
				float right = Math.max(crop.left + touchSize, Math.min(b.right, x));
				float bottom = Math.max(crop.top + touchSize, Math.min(b.bottom, y));
				if (fixAspectRatio) {
					// Takes the smaller width allowed by both drag axes, then derives the height
					// from it so the ratio holds. For example, a width of 200 and height of 100
					// with ratio 1 give 100x100.
					float w = Math.min(right - crop.left, (bottom - crop.top) * aspectRatio);
					right = crop.left + w;
					bottom = crop.top + w / aspectRatio;
				}
				crop.right = right;
				crop.bottom = bottom;
			}
			invalidate();
			break;
		}
		// Recorded for every action, so the first MOVE after DOWN measures from the DOWN point.
		lastX = x;
		lastY = y;
		// Consumes the whole gesture once a crop rectangle exists.
		return true;
	}

	/**
	 * 按裁剪框从原图中截出的图片
	 */
	public Bitmap getCroppedImage() {
		// Assumes the drawable is a BitmapDrawable; lays out the crop first if onDraw has not done
		// so yet.
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		if (crop.isEmpty()) {
			resetCrop();
		}
		Matrix inverse = new Matrix();
		// The inverted image matrix maps view coordinates back to drawable coordinates.
		getImageMatrix().invert(inverse);
		// 显示坐标 -> drawable坐标 -> 位图像素(drawable尺寸按屏幕密度缩放过)
		inverse.postScale((float) bitmap.getWidth() / getDrawable().getIntrinsicWidth(),
				(float) bitmap.getHeight() / getDrawable().getIntrinsicHeight());
		RectF r = new RectF(crop);
		inverse.mapRect(r);
		// Rounds the region and clamps it to the bitmap so createBitmap gets a valid area; width
		// and height are never below 1 pixel.
		int left = Math.max(0, Math.round(r.left));
		int top = Math.max(0, Math.round(r.top));
		int width = Math.min(bitmap.getWidth() - left, Math.round(r.width()));
		int height = Math.min(bitmap.getHeight() - top, Math.round(r.height()));
		return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
	}
}
