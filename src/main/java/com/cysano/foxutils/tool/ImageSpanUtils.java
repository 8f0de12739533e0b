/*
 * Turns emoticon tags in text into inline images on a TextView. The constructor resolves drawable
 * ids once, from resource names matched to tags by position. Each setImgTextView call scans the
 * text for every tag and covers each hit with an ImageSpan.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

/**
 * @description 把文字中的表情标签(如[微笑])显示为图片
 */
public class ImageSpanUtils {

	private final Context context;
	private final String[] tags;
	private final int[] drawableIds;
	private final int width;
	private final int height;

	/**
	 * @param tags 表情标签
	 * @param names 与标签一一对应的drawable资源名
	 */
	public ImageSpanUtils(Context context, String[] tags, String[] names) {
		this(context, tags, names, 0, 0);
	}

	/**
	 * @param width 图片显示宽度, 0表示原始大小
	 */
	public ImageSpanUtils(Context context, String[] tags, String[] names, int width, int height) {
		this.context = context;
		this.tags = tags;
		this.width = width;
		this.height = height;
		// getIdentifier returns 0 for a name with no drawable, and such tags are skipped when
		// spanning.
		drawableIds = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			drawableIds[i] = context.getResources().getIdentifier(names[i], "drawable", context.getPackageName());
		}
	}

	public void setImgTextView(TextView textView, String text) {
		if (text == null) {
			textView.setText(null);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		// The loop stops at the shorter of the two arrays, so extra tags or names are ignored.
		for (int i = 0; i < tags.length && i < drawableIds.length; i++) {
			if (drawableIds[i] == 0) {
				continue;
			}
			// The search resumes after the end of each hit, so matches never overlap. Example: tag
			// [a] in "[a][a]" spans 0-3 and 3-6.
			for (int start = text.indexOf(tags[i]); start >= 0; start = text.indexOf(tags[i], start + tags[i].length())) {
				// A separate drawable is fetched for each hit, and the bounds set below apply to
				// that instance only.
				Drawable drawable = context.getResources().getDrawable(drawableIds[i], null);
				if (width > 0) {
					// With a positive width, both width and height come from the constructor;
					// otherwise the drawable's own size is used.
					drawable.setBounds(0, 0, width, height);
				} else {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + tags[i].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(spannable);
	}

}
