/*
 * Reuses the note publisher for class album uploads. It keeps the parent's layout, picture
 * handling and upload path, but sets its own title after the parent's onCreate. It posts with type
 * "album", requires at least one picture even when text is present, and shows its own success
 * text.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;

/**
 * 上传照片到班级相册：选几张照片(可附说明)发到本班的相册动态
 */
public class PublishPicture extends NotePubView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		headerView.setTitle(R.string.publish_photo_title);
	}

	@Override
	protected String getFeedType() {
		return "album";
	}

	@Override
	protected int checkContent(String content) {
		return pictures.isEmpty() ? R.string.class_picture_selectno : 0;
	}

	@Override
	protected int getSuccessMessage() {
		return R.string.class_pictures_upload_suc;
	}
}
