/*
 * Full-screen swipeable image viewer. onCreate parses picture lists from JSON extras on the
 * launching Intent and builds one page view per picture, or a single page for a web picture, which
 * an adapter feeds to a ViewPager. Pages load lazily: page 0 loads in onCreate and each later page
 * loads when the page-change listener calls showPicture, which picks a URL by gallery type, probes
 * the cache, then displays through the shared BitmapManager. A "view original" control fetches the
 * full-size picture for the current page and records the fetch in shared preferences. Tap closes
 * the viewer; long-press stores the view in saveView and opens a one-item dialog that saves it.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.GetBitmapFromCacheTask;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.utils.EmotionUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.sslcs.multiselectalbum.Bimp;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryView extends FoxIocActivity {
	public static final String TAG = "Xiaoxin-GalleryView";
	@ViewInject(id = R.id.view_picture_viewer_pager)
	private HackyViewPager pagerPictures;
	@ViewInject(id = R.id.view_picture_index_tip)
	private TextView indexTips;
	/**
	 * Serves the prebuilt views in picViews, so pages are only attached and detached, never
	 * rebuilt.
	 */
	private PicturePagerAdapter adtPictures;
	@ViewInject(id=R.anim.circle)
	private Animation animCircle;
	@ViewInject(id = R.id.view_picture_view_original)
	private TextView viewOrign;

	private BitmapManager bitmapManager;

	@Inject
	private HttpUtils httpUtils;
	private SharedPreferenceUtils prefer;

	/**
	 * Display-size pictures from the "key_picture" extra; index i matches page i in picViews and
	 * the same index in orignPictures.
	 */
	private List<FoxBitmap> pictures;
	/**
	 * Full-size counterparts from "key_orgin_picture"; may be null or shorter than pictures, which
	 * getOrignFoxBmp tolerates.
	 */
	private List<FoxBitmap> orignPictures;
	/**
	 * One inflated item_gallery_picture view per page, built once in onCreate and reused by both
	 * the pager and showPicture.
	 */
	private List<View> picViews;
	
	private GetBitmapFromCacheTask mTask;
	/**
	 * Overwritten by each showPicture call, so asynchronous callbacks for a page must not read it
	 * later.
	 */
	private String downloadPath;
	private String orginPicJson;
	/**
	 * Last URL computed by getPictureCacheUrl; it keeps its previous value when neither branch
	 * there assigns it.
	 */
	private String picCacheUrl;
	/**
	 * Source address for WEB_PIC galleries, read from the "key_url" extra.
	 */
	private String url;
	
	/**
	 * Assigned by a long-click handler just before the dialog opens, and read when a dialog row is
	 * clicked.
	 */
	private View saveView; // image view to be saved

	private List<TagItem> operationsList = new ArrayList<TagItem>();
	private ListDialogAdapter dialogAdapter;
	private FoxListViewDialog dialog;

	private AppContext appContext;

	/**
	 * Selects how showPicture builds its URLs; a constant matches the "key_picture_download_type"
	 * extra through its lowercase name.
	 */
	public enum GalleryType {
		PICTURE, // 在线浏览图片
		ATTACHEMENT, // 在线浏览文件包含图片
		CHAT_PIC, // 聊天图片
		WEB_PIC; // 外链图片

		@Override
		public String toString() {
			// Lowercase name is the matched form, e.g. WEB_PIC becomes "web_pic".
			return this.name().toLowerCase();
		}

		/**
		 * Returns null for an empty name or one matching no constant; showPicture treats null like
		 * PICTURE.
		 */
		public static GalleryType getByName(String name) {
			if (!StringUtils.isEmpty(name)) {
				for (GalleryType t : values()) {
					if (t.toString().equals(name)) {
						return t;
					}
				}
				return null;
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_picture_viewer);

		appContext = (AppContext) getApplication();
		prefer = AppContext.getSharedPreferenceUtils();
		bitmapManager = appContext.getBitmapManager();

		Intent intent = getIntent();
		String picJson = intent.getStringExtra("key_picture");
		orginPicJson = intent.getStringExtra("key_orgin_picture");
		String type = intent.getStringExtra("key_picture_download_type");
		url = intent.getStringExtra("key_url");
		
		// Absent or non-JSON input leaves pictures null, which finishes the activity below unless
		// the type is WEB_PIC.
		if (StringUtils.isJson(picJson))
			pictures = appContext.expandGson().fromJson(picJson,
					new TypeToken<List<FoxBitmap>>() {
					}.getType());
		// Without originals, the "view original" control is removed from the layout.
		if (StringUtils.isJson(orginPicJson))
			orignPictures = appContext.expandGson().fromJson(orginPicJson,
					new TypeToken<List<FoxBitmap>>() {
					}.getType());
		else
			viewOrign.setVisibility(View.GONE);
		// WEB_PIC can proceed without a list because it loads from url.
		if (pictures == null && GalleryType.getByName(type) != GalleryType.WEB_PIC) {
			finish();
		} else {
			// An optional built-in emotion becomes an extra last page, marked by obj "R.drawable"
			// with its id in what1, which showPicture recognises.
			int pictureId = getIntent().getExtras().getInt("key_picture_id", -1);
			if(pictureId > -1){
				FoxBitmap emotionPic = new FoxBitmap();
				emotionPic.obj = "R.drawable";
				emotionPic.what1 = pictureId;
				// pictures can only be null here in a WEB_PIC gallery, since any other type with a
				// null list was finished above.
				if(CollectionUtils.isEmpty(pictures))
					pictures = new ArrayList<FoxBitmap>();
				pictures.add(emotionPic);
			}
			picViews = new ArrayList<View>();
			// WEB_PIC always has exactly one page, whatever pictures holds.
			if (GalleryType.getByName(type) == GalleryType.WEB_PIC) {
				View view = getLayoutInflater().inflate(
						R.layout.item_gallery_picture, null);
				picViews.add(view);
				showPicture(0, type);
			} else {
				// All page views are inflated now, but only page 0 is loaded; the others load when
				// selected.
				for (int i = 0; i < pictures.size(); i++) {
					View view = getLayoutInflater().inflate(
							R.layout.item_gallery_picture, null);
					picViews.add(view);
					if (i == 0)
						showPicture(0, type);
				}
			}
			adtPictures = new PicturePagerAdapter();
			pagerPictures.setAdapter(adtPictures);
			pagerPictures.setOnPageChangeListener(new GalleryPaperListenner(
					type));
			// A missing extra reads as 0; an out-of-range index leaves the pager on page 0 without
			// setting the tip text.
			int startPicIndex = getIntent().getExtras().getInt(
					"key_picture_index");
			if (startPicIndex >= 0 && startPicIndex < picViews.size()) {
				pagerPictures.setCurrentItem(startPicIndex);
				// For example, start index 2 with 5 pages shows "3/5".
				String text = String.format("%d/%d", startPicIndex + 1,
						picViews.size());
				indexTips.setText(text);
			}

			// dialog
			TagItem tagItme = new TagItem(
					getString(R.string.view_oper_dialog_item_save));
			// There is only one operation, so the dialog's click handler ignores which row was
			// picked.
			operationsList.add(tagItme);
			dialogAdapter = new ListDialogAdapter(operationsList, false, this,
					false);
			dialog = new FoxListViewDialog(this,
					R.string.view_oper_dialog_title, dialogAdapter);
			dialog.setOnItemClickListener(onItemClickListener);

			// Loads the original for whichever page is current when clicked.
			viewOrign.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performViewOrign(pagerPictures.getCurrentItem());
				}
			});
		}
	}

	/**
	 * Returns null when there are no originals or the position lies beyond them.
	 */
	private FoxBitmap getOrignFoxBmp(int position) {
		FoxBitmap foxBitmap = null;
		if (orignPictures != null && orignPictures.size() > position) {
			foxBitmap = orignPictures.get(position);
		}
		return foxBitmap;
	}

	/**
	 * Replaces the page's image with the full-size picture addressed by the original's id, keeping
	 * the current image as the placeholder during download.
	 */
	private void performViewOrign(final int position) {
		View convertView = picViews.get(position);
		PhotoView pvPicture = (PhotoView) convertView
				.findViewById(R.id.picture_view);
		final TextView progressIndictor = (TextView) convertView
				.findViewById(R.id.progress_indictor);
		final ProgressBar loading = (ProgressBar) convertView
				.findViewById(R.id.loading);

		Bitmap defaultBitmap = getDefaultBitmap(pvPicture); // 获取当前图片的缓存
		FoxBitmap foxBmp = getOrignFoxBmp(position);
		String url = Constants.buildOriginPictureUrl(httpUtils.getHost(),
				foxBmp.getId());
		bitmapManager.display(pvPicture, url,
				new DefaultBitmapLoadCallBack<ImageView>() {
					@Override
					public void onLoading(ImageView container, String uri,
							BitmapDisplayConfig config, long total,
							long current) {
						loading.setVisibility(View.VISIBLE);
						// total is -1 when the length is unknown; the product is computed as long,
						// so 250 of 1000 bytes gives "25%".
						if (total != -1) {
							int progress = (int) (100 * current / total);
							progressIndictor.setText(String.format("%d%%",
									progress));
						}
					}

					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						super.onLoadCompleted(container, uri, bitmap, config,
								from);
						// Storing false for this id means showPicture, which shows the control
						// only while the stored flag is true (default true), hides it next time.
						FoxBitmap orginBitmap = getOrignFoxBmp(position);
						if (orginBitmap != null) {
							prefer.put(orginBitmap.getId(), false);
							if (httpUtils != null && pictures != null) {
								// The full-size bitmap is also cached under the display-size URL
								// at quality 100, so later visits to this page get the sharper
								// image.
								String midPicUrl = Constants.buildPictureUrl(
										httpUtils.getHost(),
										pictures.get(position));
								// 默认缓存大屏处理图片
								bitmapManager.addBitmapToDiskCache(midPicUrl,
										bitmap, 100);
							}
							viewOrign.setVisibility(View.INVISIBLE);
						}
						// Indicators are hidden whether or not an original entry was found.
						loading.setVisibility(View.GONE);
						progressIndictor.setVisibility(View.GONE);
					}
				}, defaultBitmap);
	}

	/**
	 * Turns drawing cache on first so the view's rendered image can be returned.
	 */
	private Bitmap getDefaultBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		return v.getDrawingCache();
	}

	/**
	 * Loads one page; it runs again whenever a page becomes selected, including revisits.
	 */
	private void showPicture(final int position, String typeStr) {
		View convertView = picViews.get(position);
		final PhotoView pvPicture = (PhotoView) convertView
				.findViewById(R.id.picture_view);
		final TextView progressIndictor = (TextView) convertView
				.findViewById(R.id.progress_indictor);
		final ProgressBar loading = (ProgressBar) convertView
				.findViewById(R.id.loading);

		GalleryType type = GalleryType.getByName(typeStr);
		// A null type, from a missing or unknown extra, follows the PICTURE rule; attachments are
		// addressed by file id instead.
		if (type == null || type == GalleryType.PICTURE)
			downloadPath = Constants.buildPictureUrl(httpUtils.getHost(),
					pictures.get(position));
		else if (type == GalleryType.ATTACHEMENT)
			downloadPath = Constants.buildFileUrl(httpUtils.getHost(),
					pictures.get(position).getId());
		else if (type == GalleryType.WEB_PIC) {
			// Web pictures skip the cache probe and the original control, loading url directly
			// with no placeholder, then returning.
			bitmapManager.display(pvPicture, url,
					new DefaultBitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoading(ImageView container, String uri,
								BitmapDisplayConfig config, long total,
								long current) {
							loading.setVisibility(View.VISIBLE);
							if (total != -1) {
								int progress = (int) (100 * current / total);
								progressIndictor.setText(String.format("%d%%",
										progress));
							}
						}

						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable drawable) {
							// Failure also hides the indicators so the spinner does not stay
							// visible.
							super.onLoadFailed(container, uri, drawable);
							loading.setVisibility(View.GONE);
							progressIndictor.setVisibility(View.GONE);
						}

						@Override
						public void onLoadCompleted(ImageView container,
								String uri, Bitmap bitmap,
								BitmapDisplayConfig config, BitmapLoadFrom from) {
							super.onLoadCompleted(container, uri, bitmap,
									config, from);
							loading.setVisibility(View.GONE);
							progressIndictor.setVisibility(View.GONE);
						}
					}, null);
			
			// Tap closes the viewer; long press remembers this view and opens the save dialog.
			pvPicture.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					GalleryView.this.finish();
				}
			});

			pvPicture.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					saveView = v;
					dialog.show(false);
					return true;
				}
			});

			pvPicture.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					GalleryView.this.finish();
				}
			});

			pvPicture.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					saveView = v;
					dialog.show(false);
					return true;
				}
			});
			
			// 外链图片，直接返回
			return;
		} else if (type == GalleryType.CHAT_PIC) {
			// 缩略图
			downloadPath = getPictureCacheUrl(position, type);
		}

		// The control shows only when an original exists and its stored flag is still true; a
		// known size (above zero) is formatted into the label, otherwise a generic label is used.
		FoxBitmap foxBitmap = getOrignFoxBmp(position);
		if (foxBitmap != null && prefer.getBoolean(foxBitmap.getId(), true)) {
			viewOrign.setVisibility(View.VISIBLE);
			if (foxBitmap.getSize() > 0.0f)
				viewOrign.setText(getString(R.string.view_gallery_view_original,
						FileUtils.formatFileSize((long) foxBitmap.getSize())));
			else
				viewOrign.setText(getString(R.string.view_orginal));
		} else
			viewOrign.setVisibility(View.INVISIBLE);

			// Indexed by page position; WEB_PIC pages never reach this point.
			FoxBitmap picture = pictures.get(position);
			
			// 内置表情情况
			if (picture.obj != null && picture.obj.equals("R.drawable")) {
				// Built-in emotions keep their id in what1 with an offset of NOTE_EMOTION_BASE_ID (51),
				// so what1 51 selects EMOTIONS_NORMAL[0] and what1 53 selects index 2.
				pvPicture.setImageResource(EmotionUtils.EMOTIONS_NORMAL[picture.what1-Constants.NOTE_EMOTION_BASE_ID]);
				
			} else {
				// 查找缓存的图片；本页的地址留在局部，回调时 downloadPath 可能已是别的页的
				final String picPath = downloadPath;
				// A fresh cache task per call; mTask refers only to the latest one.
				mTask = new GetBitmapFromCacheTask(this);
				mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {
					@Override
					public void onSucess(Bitmap defBitmap) { // 如果需要显示默认缓存图片请使用defBitmap
						// On a cache hit, the cached bitmap is the placeholder while picPath
						// downloads; on failure, the same download runs with no placeholder.
						bitmapManager.display(pvPicture, picPath,
								new DefaultBitmapLoadCallBack<ImageView>() {
									@Override
									public void onLoading(ImageView container,
											String uri,
											BitmapDisplayConfig config,
											long total, long current) {
										loading.setVisibility(View.VISIBLE);
										if (total != -1) {
											int progress = (int) (100 * current / total);
											progressIndictor.setText(String
													.format("%d%%", progress));
										}
									}

									@Override
									public void onLoadCompleted(
											ImageView container, String uri,
											Bitmap bitmap,
											BitmapDisplayConfig config,
											BitmapLoadFrom from) {
										super.onLoadCompleted(container, uri,
												bitmap, config, from);
										loading.setVisibility(View.GONE);
										progressIndictor
												.setVisibility(View.GONE);
									}
								}, defBitmap);
					}

					@Override
					public void onFailed(AlbumConnectException exception) {
						bitmapManager.display(pvPicture, picPath,
								new DefaultBitmapLoadCallBack<ImageView>() {
									@Override
									public void onLoading(ImageView container,
											String uri,
											BitmapDisplayConfig config,
											long total, long current) {
										loading.setVisibility(View.VISIBLE);
										if (total != -1) {
											int progress = (int) (100 * current / total);
											progressIndictor.setText(String
													.format("%d%%", progress));
										}
									}

									@Override
									public void onLoadCompleted(
											ImageView container, String uri,
											Bitmap bitmap,
											BitmapDisplayConfig config,
											BitmapLoadFrom from) {
										super.onLoadCompleted(container, uri,
												bitmap, config, from);
										loading.setVisibility(View.GONE);
										progressIndictor
												.setVisibility(View.GONE);
									}
								}, null);
					}
				});
				// CHAT_PIC probes the thumbnail already held in downloadPath; other types probe
				// getPictureCacheUrl, so a smaller cached image can stand in while the
				// display-size one loads.
				if (type != null && type == GalleryType.CHAT_PIC)
					mTask.execute(downloadPath);
				else
					mTask.execute(getPictureCacheUrl(position, type));

				// Emotion pages take the other branch and get neither the tap-to-close nor the
				// long-press listener.
				pvPicture.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						GalleryView.this.finish();
					}
				});

				pvPicture.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						saveView = v;
						dialog.show(false);
						return true;
					}
				});

			}
	}

	/**
	 * Saves whatever the view currently renders, under a name built from the current time in
	 * milliseconds plus ".jpg".
	 */
	private void saveViewToSd(View v) {
		String filePath = Constants.buildSavePicturePath();

		// An empty save path is treated as storage being unavailable, and only a warning is shown.
		if (StringUtils.isEmpty(filePath))
			FoxToast.showWarning(this, R.string.sd_card_no_mound, 1000);

		else {
			String fileName = new StringBuilder(
					String.valueOf(System.currentTimeMillis())).append(".jpg")
					.toString();

			v.setDrawingCacheEnabled(true);
			Bitmap bitmap = v.getDrawingCache();

			boolean result = BitmapUtils.persistImageToSdCard(filePath,
					fileName, bitmap);

			if (result) {
				String success = getString(R.string.view_oper_result_success_tips);
				FoxToast.showToast(this,
						String.format(success, filePath, fileName), 1000);
				// Path and name are joined directly, so filePath must already end with a separator
				// for the scan to find the file.
				Bimp.scanPhoto(this, new StringBuilder(String.valueOf(filePath)).append(fileName).toString());
			} else
				FoxToast.showToast(this, R.string.view_oper_result_fail_tips,
						1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the lists when the activity is destroyed.
		pictures = null;
		picViews = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Ends the statistics page timing that onResume starts.
		StatService.trackEndPage(this, getString(R.string.stat_galleryview));
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Starts page timing, paired with trackEndPage in onPause.
		StatService.trackBeginPage(this, getString(R.string.stat_galleryview));
		super.onResume();
	}

	/**
	 * Keeps the gallery type string so each newly selected page loads with the same URL rules as
	 * page 0.
	 */
	private class GalleryPaperListenner implements ViewPager.OnPageChangeListener {
		private String galleryType;

		public GalleryPaperListenner(String typeStr) {
			galleryType = typeStr;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// For example, selecting position 1 of 4 pages loads that page and shows "2/4".
			showPicture(position, galleryType);
			String text = String.format("%d/%d", position + 1,
					picViews.size());
			indexTips.setText(text);
		}
	}

	/**
	 * instantiateItem attaches the prebuilt view and destroyItem detaches it, so the same view can
	 * be attached again later.
	 */
	class PicturePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return picViews.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = picViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Holds because instantiateItem returns the view itself as the page key.
			return view == object;
		}

	}

	/**
	 * Any row saves the long-pressed view, then closes the dialog.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			saveViewToSd(saveView);
			dialog.dismiss();
		}
	};

	/**
	 * Names the bean configuration supplied to the base activity.
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * CHAT_PIC always uses the thumbnail. Otherwise, a single picture uses its display URL and two
	 * or more use thumbnails (e.g. 3 pictures give a thumbnail URL). An empty list assigns nothing
	 * and returns the previous value.
	 */
	private String getPictureCacheUrl(int position, GalleryType type) {
		if (type != null && type == GalleryType.CHAT_PIC) {
			picCacheUrl = Constants.buildThumbPictureUrl(httpUtils.getHost(),
					pictures.get(position));
		} else {
			if (pictures.size() == 1) {
				picCacheUrl = Constants.buildPictureUrl(httpUtils.getHost(),
						pictures.get(position));
			} else if (pictures.size() > 1) {
				picCacheUrl = Constants.buildThumbPictureUrl(
						httpUtils.getHost(), pictures.get(position));
			}
		}
		return picCacheUrl;
	}

}
