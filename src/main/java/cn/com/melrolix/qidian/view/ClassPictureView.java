/*
 * Shows a grid of thumbnails for the photos in the class's "album" feed items. Each time the
 * screen resumes, it fetches up to 100 feed items through TweetView.loadFeeds on the app executor,
 * flattens their pictures into ids and swaps them into pictureIds on the UI thread. The "+" button
 * opens PhotoOperPopup; coming back to this screen runs onResume and so reloads the grid.
 * Thumbnails load through the app's bitmap manager from a URL built from the server host and the
 * picture id.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.PhotoOperPopup;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级相册：本班相册动态里的照片；右上角“+”上传照片或新建相册
 */
public class ClassPictureView extends FoxIocActivity {

	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.class_picture_pulltofresh)
	private GridView gvPictures;

	private AppContext appContext;
	/**
	 * Read by the adapter and changed only on the UI thread, so the grid never sees a half-updated
	 * list.
	 */
	private List<String> pictureIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_class_picture);
		appContext = (AppContext) getApplication();
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_title_class_picture);
		final View rivPlus = headerView.getRivPlus();
		rivPlus.setVisibility(View.VISIBLE);
		rivPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PhotoOperPopup(ClassPictureView.this, rivPlus).show();
			}
		});
		gvPictures.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return pictureIds.size();
			}

			@Override
			public Object getItem(int position) {
				return pictureIds.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when one is given; a new cell is center-cropped, as
				// wide as its column and a fixed 100dp tall.
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(ClassPictureView.this);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							(int) (100 * getResources().getDisplayMetrics().density)));
				}
				// Called on every bind, so a recycled cell shows the picture for its new position.
				appContext.getBitmapManager().getBitmapTools().display(iv,
						Constants.buildThumbPictureUrl(httpUtils.getHost(), pictureIds.get(position)), null);
				return iv;
			}
		});
	}

	/** 回到本页(如上传照片后)时重新加载 */
	@Override
	protected void onResume() {
		super.onResume();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "album");
		// Caps the request at 100 feed items, not 100 pictures, since one feed item can hold
		// several.
		params.put("limit", 100);
		String classId = appContext.getHost().getClassId();
		// An empty class id is sent as null.
		params.put("classId", StringUtils.isEmpty(classId) ? null : classId);
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Filled off the UI thread and only copied into pictureIds on it.
				final List<String> ids = new ArrayList<String>();
				String error = null;
				try {
					for (TweetItem feed : TweetView.loadFeeds(httpUtils, appContext, params)) {
						for (FoxBitmap picture : feed.getPictures()) {
							ids.add(picture.getId());
						}
					}
				} catch (Exception e) {
					// On any exception the collected ids are discarded and the grid keeps its
					// previous pictures.
					error = e.getMessage();
				}
				final String errorMsg = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (errorMsg != null) {
							FoxToast.showException(ClassPictureView.this, errorMsg, Toast.LENGTH_SHORT);
							return;
						}
						// Clearing and refilling on the UI thread keeps the adapter and its data
						// in step.
						pictureIds.clear();
						pictureIds.addAll(ids);
						((BaseAdapter) gvPictures.getAdapter()).notifyDataSetChanged();
						if (ids.isEmpty()) {
							FoxToast.showToast(ClassPictureView.this, R.string.class_pictures_nopicture, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}
}
