/*
 * Shows an image scaled to fit and centered, draws a fixed-ratio crop frame over it, and produces
 * a bitmap of the framed region at the output size. setDrawable stores the image and output size
 * and calls reset, which also runs on every size change. reset computes scale, imageRect and the
 * first cropRect, and does nothing until there is both a drawable and a nonzero view size.
 * onTouchEvent picks MOVE or RESIZE on ACTION_DOWN and then changes cropRect through move or
 * resize, both of which keep it inside imageRect. getCropImage maps cropRect back through scale
 * into image coordinates.
 */
package cn.dorrolor.foxioc.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪视图：居中完整显示图片，其上有一个宽高比为输出尺寸的裁剪框，
 * 拖动框内移动、拖动四角缩放(保持比例，不超出图片)，getCropImage()按输出尺寸取出框内图像。
 */
public class CropImageView extends View {

	/**
	 * Touch modes; mode holds one of these from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	private static final int NONE = 0, MOVE = 1, RESIZE = 2;

	private Drawable drawable;
	private int outputX, outputY;
	/** 图片在视图中的显示区域 */
	private final RectF imageRect = new RectF();
	/** 裁剪框(视图坐标) */
	private final RectF cropRect = new RectF();
	/**
	 * View pixels per image pixel. It stays 0 until reset runs with both a drawable and a laid-out
	 * size, which onDraw, onTouchEvent and getCropImage check before doing anything.
	 */
	private float scale;
	private final float density;
	private int mode = NONE;
	/** 缩放时固定不动的对角，及拖动角在它的哪一侧 */
	private float anchorX, anchorY;
	/**
	 * Whether the dragged corner lies to the right of or below the anchor; this decides the sign
	 * of the drag distances in resize.
	 */
	private boolean toRight, toBottom;
	/**
	 * Previous touch position, from which each MOVE delta is measured.
	 */
	private float lastX, lastY;
	private final Paint maskPaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		maskPaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
	}

	/** 设置要裁剪的图片及输出尺寸 */
	public void setDrawable(Drawable d, int outputX, int outputY) {
		this.drawable = d;
		this.outputX = outputX;
		this.outputY = outputY;
		if (d instanceof BitmapDrawable) {
			((BitmapDrawable) d).setFilterBitmap(true);
		}
		// Bounds at intrinsic size, so drawing under the scale transform in onDraw and
		// getCropImage maps the whole image onto imageRect or the output.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		reset();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}

	/** 图片按比例缩放居中，裁剪框取图片内最大的同比例矩形的80% */
	private void reset() {
		// Either input may still be missing, because setDrawable and onSizeChanged can arrive in
		// any order; the later call completes the setup.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();
		// Fits the image inside the view. For example, a 1000x500 image in a 400x400 view gives
		// min(0.4, 0.8) = 0.4, so the image shows as 400x200 with 100 px above and below.
		scale = Math.min((float) getWidth() / iw, (float) getHeight() / ih);
		float left = (getWidth() - iw * scale) / 2, top = (getHeight() - ih * scale) / 2;
		imageRect.set(left, top, left + iw * scale, top + ih * scale);
		float ratio = (float) outputX / outputY;
		// Takes the widest frame at the output ratio that fits the image, shrunk to 80%. With that
		// 400x200 rect and ratio 1, min(400, 200)*0.8 = 160, giving a 160x160 frame.
		float cw = Math.min(imageRect.width(), imageRect.height() * ratio) * 0.8f;
		float ch = cw / ratio;
		cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2, imageRect.centerX() + cw / 2,
				imageRect.centerY() + ch / 2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null || scale == 0) {
			return;
		}
		canvas.save();
		// Translates and then scales, so the drawable bounded at its intrinsic size lands exactly
		// on imageRect.
		canvas.translate(imageRect.left, imageRect.top);
		canvas.scale(scale, scale);
		drawable.draw(canvas);
		canvas.restore();
		// 框外变暗
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, maskPaint);
		// The top and bottom bands span the full image width; the left and right bands span only
		// the frame's height, so no area is darkened twice.
		canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, maskPaint);
		canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
		canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, maskPaint);
		canvas.drawRect(cropRect, framePaint);
		// Corner handle radius of 6 dp.
		float handle = 6 * density;
		float[] xs = { cropRect.left, cropRect.right };
		float[] ys = { cropRect.top, cropRect.bottom };
		for (float x : xs) {
			for (float y : ys) {
				canvas.drawCircle(x, y, handle, framePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawable == null || scale == 0) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touch tolerance of 24 dp around each frame edge.
			float slop = 24 * density;
			boolean nearLeft = Math.abs(x - cropRect.left) < slop, nearRight = Math.abs(x - cropRect.right) < slop;
			boolean nearTop = Math.abs(y - cropRect.top) < slop, nearBottom = Math.abs(y - cropRect.bottom) < slop;
			// Only a point near both a vertical and a horizontal edge counts as a corner; the
			// opposite corner becomes the fixed anchor.
			if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
				mode = RESIZE;
				anchorX = nearLeft ? cropRect.right : cropRect.left;
				anchorY = nearTop ? cropRect.bottom : cropRect.top;
				toRight = !nearLeft;
				toBottom = !nearTop;
			} else if (cropRect.contains(x, y)) {
				mode = MOVE;
			} else {
				mode = NONE;
				// Returning false on ACTION_DOWN outside the frame means this view receives no
				// further events of that gesture.
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MOVE) {
				// lastX/lastY hold the previous event's position, so this is the drag since that
				// event.
				move(x - lastX, y - lastY);
			} else if (mode == RESIZE) {
				resize(x, y);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		// Stored after every handled event, so the next MOVE delta is measured from here.
		lastX = x;
		lastY = y;
		return true;
	}

	private void move(float dx, float dy) {
		// Clamps the delta so the frame cannot leave imageRect. For example, with 10 px between
		// the frame's right edge and the image's right edge, a dx of 30 becomes 10.
		dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
		dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
		cropRect.offset(dx, dy);
	}

	/** 以anchor为对角缩放，保持输出比例，不小于最小尺寸、不超出图片 */
	private void resize(float x, float y) {
		float ratio = (float) outputX / outputY;
		// Largest width from the anchor to the image edge in the drag direction, also limited by
		// the room available vertically times ratio.
		float maxW = Math.min(toRight ? imageRect.right - anchorX : anchorX - imageRect.left,
				(toBottom ? imageRect.bottom - anchorY : anchorY - imageRect.top) * ratio);
		// Minimum width is 48 dp, enlarged by the ratio when the output is wider than tall. It is
		// capped at maxW so the clamp below keeps a valid range.
		float minW = Math.min(maxW, 48 * density * Math.max(1, ratio));
		float dx = toRight ? x - anchorX : anchorX - x;
		float dy = toBottom ? y - anchorY : anchorY - y;
		// Takes the larger of the horizontal drag and the vertical drag converted to width, then
		// clamps it into [minW, maxW]. For example, ratio 2, dx 50 and dy 40 give max(50, 80) = 80
		// and a height of 40. Dragging past the anchor gives negative distances and ends at minW.
		float w = Math.max(minW, Math.min(maxW, Math.max(dx, dy * ratio)));
		float h = w / ratio;
		// Places the frame on the dragged side of the fixed anchor.
		float left = toRight ? anchorX : anchorX - w;
		float top = toBottom ? anchorY : anchorY - h;
		cropRect.set(left, top, left + w, top + h);
	}

	/** 按输出尺寸返回裁剪框内的图像(可在工作线程调用) */
	public Bitmap getCropImage() {
		if (drawable == null || scale == 0) {
			return null;
		}
		// Works on a snapshot of cropRect, so all of the arithmetic below uses one frame.
		RectF crop = new RectF(cropRect);
		Bitmap bitmap = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// 视图坐标 -> 图片坐标 -> 输出坐标
		canvas.scale(outputX / crop.width() * scale, outputY / crop.height() * scale);
		// Translates in image units, so the frame's top-left corner in the image lands at the
		// output origin.
		canvas.translate(-(crop.left - imageRect.left) / scale, -(crop.top - imageRect.top) / scale);
		drawable.draw(canvas);
		return bitmap;
	}
}
