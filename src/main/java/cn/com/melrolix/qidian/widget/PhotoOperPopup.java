/*
 * Provides a popup menu with two buttons, one starting PublishPicture and the other
 * ClassPictureCreate, each closing the popup after launching. Tapping the popup body closes it
 * with no action. show anchors it below the parent view.
 */
package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;
import cn.com.melrolix.qidian.view.ClassPictureCreate;
import cn.com.melrolix.qidian.view.PublishPicture;

/**
 * 图片页右上角三点列表
 */
public class PhotoOperPopup extends PopupWindowHelper {
	public PhotoOperPopup(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		// Inflated with no root, so the popup's content comes only from this layout.
		View view = View.inflate(mContext, R.layout.photo_oper_popup, null);

		Button publishBtn = (Button) view.findViewById(R.id.item_pop_publish);
		Button createBtn = (Button) view.findViewById(R.id.item_pop_create);

		publishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PublishPicture.class);
				mContext.startActivity(intent);
				// Dismissed after startActivity so the popup does not stay open over the returning
				// page.
				PhotoOperPopup.this.dismiss();
			}
		});
		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, ClassPictureCreate.class);
				mContext.startActivity(intent);
				PhotoOperPopup.this.dismiss();
			}
		});

		view.findViewById(R.id.pop_body).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoOperPopup.this.dismiss();
					}
				});

		return view;
	}

	@Override
	public void show() {
		// Opens below the parent view's bottom-left corner.
		popupWindow.showAsDropDown(parent);
	}
}
