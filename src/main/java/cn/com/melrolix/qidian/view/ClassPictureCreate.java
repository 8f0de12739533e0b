/*
 * Reuses PublishPicture's publishing screen to create an album. It retitles the screen and uses
 * the text field as the album name. That name must be non-empty before PublishPicture's own checks
 * run, and the screen shows its own success message.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;

import com.cysano.foxutils.data.StringUtils;

/**
 * 新建班级相册：相册名称和照片，发到本班的相册动态
 */
public class ClassPictureCreate extends PublishPicture {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		headerView.setTitle(R.string.album_create);
		etWords.setHint(R.string.album_name_hint);
	}

	@Override
	protected int checkContent(String content) {
		// An empty name returns the hint string id as the error; otherwise the parent's check
		// decides.
		return StringUtils.isEmpty(content) ? R.string.album_name_hint : super.checkContent(content);
	}

	@Override
	protected int getSuccessMessage() {
		return R.string.class_picture_create_success;
	}
}
