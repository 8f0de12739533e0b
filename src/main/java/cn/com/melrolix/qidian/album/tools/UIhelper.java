/*
 * Static helpers that start other activities and fill a username field. The camera and album entry
 * points both record the source in AppContext before launching. The camera path returns the output
 * file path, which the caller has to keep to find the photo in onActivityResult.
 * registAccountFilter reads the saved accounts from the local database and offers the distinct
 * non-empty usernames as autocomplete suggestions.
 */
package cn.com.melrolix.qidian.album.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.view.ImageGridActivity;
import cn.com.melrolix.qidian.view.JoinClassByCodeActivity;
import cn.com.melrolix.qidian.view.UserCenterRoom;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 界面跳转：加入班级、个人空间、选图、拍照
 */
public class UIhelper {

	private static final String TAG = "UIhelper";

	/**
	 * 未加入学校/班级时，进入输入班级码加入班级的页面
	 */
	public static void toJoinClassOrSchool(Activity activity) {
		activity.startActivity(new Intent(activity, JoinClassByCodeActivity.class));
	}

	/**
	 * 提示需先加入班级，确定后进入加入班级页面
	 * 
	 * @param onCancel 取消按钮的监听，null时只关闭对话框
	 */
	public static void showJoinClassDialog(final Activity activity, DialogInterface.OnClickListener onCancel) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(activity, R.string.join_class, R.string.join_class_hint);
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the activity captured as final to launch the join page.
				toJoinClassOrSchool(activity);
			}
		});
		dialog.setOnNegativeButtonClickListener(onCancel);
		dialog.show();
	}

	public static void toUserCenter(Activity activity, String userId, String role) {
		Intent intent = new Intent(activity, UserCenterRoom.class);
		intent.putExtra(Constants.KEY_USER_CENTER_ID, userId);
		intent.putExtra(Constants.KEY_ROLE, role);
		activity.startActivity(intent);
	}

	/**
	 * 从相册选图：相册页把选好的路径放进Bimp.drr，再以带action的Intent回到key_target_class页面
	 * 
	 * @param from 来源，如Constants.CAMERA_CHAT
	 */
	public static void startTakePicture(Activity activity, String from) {
		AppContext.getInstance().setCameraAction(from);
		Intent intent = new Intent(activity, ImageGridActivity.class);
		// Both extras use literal keys that the picker must read with the same strings.
		intent.putExtra("key_from", from);
		intent.putExtra("key_target_class", activity.getClass().getName());
		activity.startActivity(intent);
	}

	/**
	 * 拍照，照片存到返回的路径，结果回到调用页面的onActivityResult(requestCode 1)
	 */
	public static String startActionCamera(Activity activity, String from) {
		AppContext.getInstance().setCameraAction(from);
		// One unique name per shot, e.g. the temp directory plus a UUID and .jpg, so earlier
		// photos are not overwritten.
		String photoName = Constants.buildTempPicturePath() + StringUtils.getUUID() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file instead of returning a
		// thumbnail in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
		activity.startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA);
		return photoName;
	}

	/**
	 * 用户名输入框提示本机记住过的账号
	 */
	public static void registAccountFilter(AutoCompleteTextView actvUsername) {
		List<String> usernames = new ArrayList<String>();
		try {
			// The database name and version come from the manager.utils Constants, not from the
			// Constants imported above.
			List<Account> accounts = FoxDB.create(actvUsername.getContext(), cn.com.melrolix.qidian.manager.utils.Constants.DB_NAME, cn.com.melrolix.qidian.manager.utils.Constants.DB_VERSION).findAll(
					Selector.from(Account.class));
			if (accounts != null) {
				for (Account account : accounts) {
					// Skips empty and duplicate names while keeping database order.
					if (!StringUtils.isEmpty(account.getUsername()) && !usernames.contains(account.getUsername())) {
						usernames.add(account.getUsername());
					}
				}
			}
		} catch (DbException e) {
			// On a database error the field still gets an adapter, just with no suggestions.
			Log.e(TAG, "load accounts failed: " + e.getMessage());
		}
		actvUsername.setAdapter(new ArrayAdapter<String>(actvUsername.getContext(),
				android.R.layout.simple_dropdown_item_1line, usernames));
		// A threshold of 1 shows suggestions after the first typed character.
		actvUsername.setThreshold(1);
	}
}
