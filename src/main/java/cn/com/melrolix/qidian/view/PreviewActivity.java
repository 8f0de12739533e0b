/*
 * Shows one of the built-in cover images and uploads it as the user's cover when "use" is tapped.
 * The drawbleId extra is an index into ChangeAdapter.BACKGROUNDS. A tap writes that bitmap to a
 * fixed JPEG in the crop cache directory and hands the file to ChangeBackTask. The task listener
 * either warns on a "0" result, or stores the result, clears the cached cover for the user's cover
 * URL and returns to UserCenterRoom.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ChangeAdapter;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.ChangeBackTask;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;

/**
 * 预览内置封面(drawbleId为ChangeAdapter中的位置)，点“使用”上传为个人空间封面
 */
public class PreviewActivity extends FoxIocActivity {

	@ViewInject(id = R.id.preview_view)
	private ImageView ivPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_preview);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_title);
		// A missing extra falls back to index 0, the first background; an index outside the array
		// throws here.
		final int drawable = ChangeAdapter.BACKGROUNDS[getIntent().getIntExtra("drawbleId", 0)];
		ivPreview.setImageResource(drawable);
		final TextView tvUse = headerView.getOperateTextView();
		tvUse.setVisibility(View.VISIBLE);
		tvUse.setText(R.string.preview_use);
		tvUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dir = Constants.buildCropCachPath();
				// The upload starts only if the bitmap was written. The fixed file name means each
				// tap overwrites the previous file.
				if (BitmapUtils.persistImageToSdCard(dir, "preview_cover.jpg",
						BitmapFactory.decodeResource(getResources(), drawable))) {
					// Disabled while the task runs; both listener callbacks re-enable it.
					tvUse.setEnabled(false);
					ChangeBackTask task = new ChangeBackTask(PreviewActivity.this);
					task.setTaskListener(new BaseTask.TaskListener<String>() {
						@Override
						public void onSucess(String result) {
							tvUse.setEnabled(true);
							// A result of "0" is treated as a rejected change; any other string
							// counts as success.
							if ("0".equals(result)) {
								FoxToast.showWarning(PreviewActivity.this, R.string.preview_fail_chage, Toast.LENGTH_SHORT);
								return;
							}
							FoxToast.showToast(PreviewActivity.this, R.string.preview_success_chage, Toast.LENGTH_SHORT);
							// Stored under a key ending in the user id, for example
							// center_room_update42 for user 42, so each account keeps its own
							// value.
							AppContext.getSharedPreferenceUtils().put(
									"center_room_update" + AppContext.getInstance().getHost().getId(), result);
							// 同裁剪自定义封面：清掉封面的缓存，回到个人空间
							String cover = Constants.buildLoadBgViewUrl(new HttpUtils().getHost(), AppContext.getInstance().getHost().getId());
							// The cover URL is rebuilt from the HTTP host and the user id, the
							// same way the cover is addressed elsewhere, and its memory and disk
							// entries are dropped.
							AppContext.getInstance().getBitmapManager().clearMemoryCache(cover);
							AppContext.getInstance().getBitmapManager().clearDiskCache(cover);
							// CLEAR_TOP returns to an existing UserCenterRoom in the task and
							// removes the activities above it.
							startActivity(new Intent(PreviewActivity.this, UserCenterRoom.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();
						}

						@Override
						public void onFailed(AlbumConnectException exception) {
							tvUse.setEnabled(true);
							// The text comes from the exception's cause; String.valueOf turns a
							// null message into "null".
							FoxToast.showWarning(PreviewActivity.this, String.valueOf(exception.getCause().getMessage()), Toast.LENGTH_SHORT);
						}
					});
					task.execute(new File(dir, "preview_cover.jpg"));
				}
			}
		});
	}
}
