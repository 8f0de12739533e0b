/*
 * Lets the user choose a background picture from a grid. Tapping a built-in cell opens
 * PreviewActivity with that cell's position. The last cell opens a dialog offering album or
 * camera. A successful pick from either source is passed as a Uri to CropViewActivity. The camera
 * path writes to one fixed file, built from photoName, that is read back when the result arrives.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.adapter.ChangeAdapter;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChangeBackgroudActivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_class_pics_album_gridview)
	GridView gridView;
	private ChangeAdapter adapter;
	private HeaderView headerView;
	private FoxListViewDialog dialogOperater;
	/**
	 * Built once per activity instance from a constant name, so every camera capture writes to and
	 * crops the same path.
	 */
	private String photoName = Constants.buildOriginPictureName("cropper.png");
	private Uri origUri;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_change_backgroud);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_chage_title);
		
		adapter = new ChangeAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(getString(R.string.from_album)));
		operationsList.add(new TagItem(getString(R.string.from_camara)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, this, false);
		dialogOperater = new FoxListViewDialog(this, R.string.preview_chage_title, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(dialogDisplayListener);
		dialogOperater.setOnItemClickListener(popItemClickListener);
	};
	

	/**
	 * Each call makes a new Uri for the same file and records it in origUri.
	 */
	private Uri getCameraTempFile() {
		File file = new File(photoName);
		Uri uri = Uri.fromFile(file);
		origUri = uri;
		return uri;
	}

	private FoxListViewDialog.OnDialogDisplayListener dialogDisplayListener = new FoxListViewDialog.OnDialogDisplayListener() {

		@Override
		public void onDialogShow() {
			// The dialog list is refreshed each time it appears.
			dialogOperater.flush();
		}

		@Override
		public void onDialogHide() {

		}
	};

	/**
	 * 设置pop 监听器
	 * */
	private OnItemClickListener popItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the order operationsList was filled in onCreate: 0 is album, 1 is
			// camera.
			switch (position) {
			case 0:
				Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
				intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intentAlbum, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM);
				break;
			case 1:
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", false);
				// getCameraTempFile also stores the Uri in origUri. onActivityResult crops the same
				// fixed file for request 1 rather than reading data, even when this screen was
				// recreated while the camera was in front.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
				startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA);
				break;
			}
		}
	};

	/**
	 * 事件监听器
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		/*
		 * 重写item点击事件
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's last cell is the add entry. For example, with a total of 5, position 4
			// opens the dialog and positions 0 to 3 open a preview.
			if (adapter.getTotalItem() - 1 == position) {
				dialogOperater.show();
			} else {
				toPreview(position);
			}
		}
	};

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}// end of getViewClass

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled pick leaves the dialog as it was. The album
		// result carries its Uri in data, while the camera result is read from the fixed file.
		if (resultCode == RESULT_OK) {
			dialogOperater.dismiss();
			switch (requestCode) {
			case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM:
				Uri uri = data.getData();
				startActionCrop(uri);
				break;

			case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:
				startActionCrop(getCameraTempFile());
				break;
			}
		}
	}

	private void toPreview(int position) {
		Intent intent = new Intent();
		// The extra carries the grid position, not a drawable resource id.
		intent.putExtra("drawbleId", position);
		intent.setClass(this, PreviewActivity.class);
		startActivity(intent);
	}

	private void startActionCrop(Uri uri) {
		Intent intent = new Intent();
		intent.setClass(this, CropViewActivity.class);
		intent.putExtra("uri", uri);
		// Started without a result, so this screen receives nothing back from cropping.
		startActivity(intent);
	}
}
