/*
 * Shows the device's images in a grid for multi-selection and hands the chosen paths back. Images
 * come from MediaStore once read permission is granted, either already or through the permission
 * result. A tap toggles a path in selectedPaths, redraws the check marks and updates the finish
 * button. Finish appends the selection to the static Bimp.drr and starts the activity named by
 * key_target_class with PICTURES_ACTION.
 */
package cn.com.melrolix.qidian.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.BitmapXUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.sslcs.multiselectalbum.Bimp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册多选：列出本机图片，选好后把路径加进Bimp.drr，带action回到key_target_class页面(该页据此发送图片)
 */
public class ImageGridActivity extends FoxIocActivity {

	/**
	 * The action set on the intent that returns to the target page.
	 */
	private static final String PICTURES_ACTION = "pictures_action";

	@ViewInject(id = R.id.gridview)
	GridView gridView;
	@ViewInject(id = R.id.bt)
	Button btFinish;
	private HeaderView headerView;
	private BitmapXUtils bitmapUtils;
	private List<String> paths = new ArrayList<String>();
	/**
	 * Keeps paths in tap order; the finish button's count reads its size.
	 */
	private List<String> selectedPaths = new ArrayList<String>();
	private ImageGridAdapter adapter = new ImageGridAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.album);
		// The thumbnail side is the screen width divided by the column count; for example, 1080 px
		// over 3 columns gives a 360×360 maximum bitmap size.
		int size = getResources().getDisplayMetrics().widthPixels / gridView.getNumColumns();
		bitmapUtils = new BitmapXUtils(this).configDefaultBitmapMaxSize(new BitmapSize(size, size))
				.configDefaultLoadingImage(R.drawable.pic_image_loading_thumb);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				// remove returns false when the path was not selected, so this single call toggles
				// the selection either way.
				if (!selectedPaths.remove(path)) {
					selectedPaths.add(path);
				}
				adapter.notifyDataSetChanged();
				refreshFinishButton();
			}
		});
		btFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bimp.drr is shared static state; the selection is appended to whatever it
				// already holds.
				Bimp.drr.addAll(selectedPaths);
				Intent intent = new Intent(PICTURES_ACTION);
				intent.setClassName(ImageGridActivity.this, getIntent().getStringExtra("key_target_class"));
				// CLEAR_TOP with SINGLE_TOP brings an existing target instance to the front and
				// delivers the intent to it, instead of creating a new one, when the target is
				// already in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		refreshFinishButton();
		// API 33 and later use the READ_MEDIA_IMAGES permission; older versions use
		// READ_EXTERNAL_STORAGE.
		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			loadPictures();
		} else {
			requestPermissions(new String[] { permission }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial leaves the grid empty, and the permission is not requested again.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadPictures();
		}
	}

	/**
	 * 本机图片，新的在前
	 */
	private void loadPictures() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Empty paths and files no longer on disk are skipped.
				if (!StringUtils.isEmpty(path) && new File(path).exists()) {
					paths.add(path);
				}
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	private void refreshFinishButton() {
		btFinish.setText(getString(R.string.finish) + "(" + selectedPaths.size() + ")");
		// With nothing selected the button is disabled, so finish never hands back an empty
		// selection.
		btFinish.setEnabled(!selectedPaths.isEmpty());
	}

	private class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.item_image_grid, parent, false);
			}
			String path = paths.get(position);
			// The image loads asynchronously, showing the loading thumbnail until it arrives.
			bitmapUtils.display((ImageView) convertView.findViewById(R.id.image), path, null);
			((ImageView) convertView.findViewById(R.id.isselected)).setImageResource(selectedPaths.contains(path)
					? R.drawable.album_selected : R.drawable.album_unselected);
			return convertView;
		}
	}
}
