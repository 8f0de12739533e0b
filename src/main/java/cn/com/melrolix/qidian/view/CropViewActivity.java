/*
 * Lets the user crop a picture given by a URI extra and upload it as their background image. The
 * header's operate button writes the cropped bitmap as a JPEG to a fixed cache path and sends that
 * file through ChangeBackTask. A result other than "0" is saved in preferences, and the cached
 * background for this user is then cleared from both memory and disk. bitmapCacheListener waits
 * until both clear callbacks have arrived for that URL, in either order. It then stores the
 * cropped bitmap in the disk cache, detaches itself, opens UserCenterRoom on top of the stack and
 * finishes.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.ChangeBackTask;
import cn.com.melrolix.qidian.cropper.CropImageView;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.sslcs.multiselectalbum.LoadingWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropViewActivity extends FoxIocActivity {
  private SharedPreferenceUtils preferenceUtils;
  public static final String URI = "uri";
  @ViewInject(id = R.id.CropImageView)
  CropImageView cropImageView;
  Bitmap origBitmap;
  HeaderView headerView;
  private String uid;
  /**
   * The name never changes, so each crop overwrites the previous cached file.
   */
  private String fileName = "cover_cach.jpg";
  /**
   * Set by the two cache-clear callbacks and never reset. The finish step runs in whichever
   * callback finds both flags true.
   */
  boolean memoryCacheFinished = false;
  boolean diskCacheFinished = false;
  Bitmap croppedBitmap;
  private LoadingWindow loadingWindow;
  @Inject
  private HttpUtils httpUtils;
  private BitmapManager bitmapManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cropview_layout);
    initView(savedInstanceState);

  }

  private void initView(Bundle savedInstanceState) {
    preferenceUtils = SharedPreferenceUtils.getInstances("account_settings", CropViewActivity.this);
    Uri uri = getIntent().getParcelableExtra(URI);
    // finish() does not end this method, so the header setup below still runs with origBitmap left
    // null.
    if (uri == null) {
      FoxToast.showWarning(this, R.string.uri_read_failed, 1000);
      finish();
    } else {
      String filePath = FileUtils.getAbsolutePathFromUri(this, uri);
      // decodeFile returns null when the file cannot be decoded, and the crop view is then left
      // empty.
      origBitmap = BitmapFactory.decodeFile(filePath);
    }
    if (origBitmap != null) {
      cropImageView.setImageBitmap(origBitmap);
    }
    headerView = new HeaderView(this);
    headerView.onCreate(savedInstanceState);
    headerView.getOperateTextView().setVisibility(View.VISIBLE);
    headerView.getOperateTextView().setText(R.string.crop_chage);
    headerView.setTitle(R.string.crop_title);
    headerView.getOperateTextView().setOnClickListener(changeClickListener);
    uid = AppContext.getInstance().getHost().getId();
    bitmapManager = AppContext.getInstance().getBitmapManager();
  }

  private View.OnClickListener changeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Disabled during the upload to stop a second tap. The task listener enables it again when
      // the upload ends, and it is enabled at once when the picture cannot be written.
      headerView.getOperateTextView().setEnabled(false);
      croppedBitmap = cropImageView.getCroppedImage();
      // Quality 100 is the JPEG maximum. The upload reads the file back from the same path.
      boolean isSucces = writeImage(croppedBitmap, Constants.buildCropCachPath() + fileName, 100);
      if (isSucces) {
        loadingWindow = new LoadingWindow(CropViewActivity.this, v);
        loadingWindow.show();
        File file = new File(Constants.buildCropCachPath() + fileName);
        initTask(file);
      } else {
        headerView.getOperateTextView().setEnabled(true);
      }
    }
  };

  private void initTask(File file) {
    ChangeBackTask changeBackTask = new ChangeBackTask(this);
    changeBackTask.setTaskListener(taskListener);
    changeBackTask.execute(file);
  }

  private BaseTask.TaskListener<String> taskListener = new BaseTask.TaskListener<String>() {
    @Override
    public void onSucess(String result) {
      headerView.getOperateTextView().setEnabled(true);
      // A result of "0" counts as failure. Any other result is stored under center_room_update
      // followed by the user id.
      if (!"0".equals(result)) {
        FoxToast.showToast(CropViewActivity.this, R.string.preview_success_chage, 1000);
        preferenceUtils.put("center_room_update" + AppContext.getInstance().getHost().getId(), result);
        // The listener is attached before the clear calls and removed again in the finish step.
        bitmapManager.setBitmapCacheListener(bitmapCacheListener);
        if (croppedBitmap != null) { //有自定义的背景图片
          bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid));
          bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid));
        } else { //没有自定义的背景图片
          bitmapManager.clearMemoryCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid));
          bitmapManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid));
        }
      } else {
        // The loading window is dismissed here and in onFailed. On success it stays up until both
        // caches are cleared.
        loadingWindow.dismiss();
        FoxToast.showWarning(CropViewActivity.this, R.string.preview_fail_chage, 1000);
      }
    }

    @Override
    public void onFailed(AlbumConnectException exception) {
      headerView.getOperateTextView().setEnabled(true);
      loadingWindow.dismiss();
      FoxToast.showWarning(CropViewActivity.this, exception.getCause().getMessage(), 1000);
    }
  };

  private BitmapCacheListener bitmapCacheListener = new BitmapCacheListener() {
    @Override
    public void onInitMemoryCacheFinished() {

    }

    @Override
    public void onInitDiskFinished() {

    }

    @Override
    public void onFlushCacheFinished() {

    }

    @Override
    public void onCloseCacheFinished() {

    }

    @Override
    public void onClearMemoryCacheFinished(String uri) {
      // Callbacks for other URLs are ignored. The new bitmap is written to the disk cache only
      // after the old entry is gone from both caches; then UserCenterRoom is brought to the front
      // with FLAG_ACTIVITY_CLEAR_TOP and this activity finishes.
      if (Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid).equals(uri)) {
        memoryCacheFinished = true;
        if (diskCacheFinished) {
          bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid), croppedBitmap, 100);
          bitmapManager.setBitmapCacheListener(null);
          loadingWindow.dismiss();
          Intent intent = new Intent();
          intent.setClass(CropViewActivity.this, UserCenterRoom.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      }

    }

    @Override
    public void onClearMemoryCacheFinished() {

    }

    @Override
    public void onClearDiskCacheFinished(String uri) {
      // Mirrors the memory callback, so the finish step runs once, in whichever of the two
      // callbacks arrives last.
      if (Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid).equals(uri)) {
        diskCacheFinished = true;
        if (memoryCacheFinished) {
          bitmapManager.addBitmapToDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost(), uid), croppedBitmap, 100);
          bitmapManager.setBitmapCacheListener(null);
          loadingWindow.dismiss();
          Intent intent = new Intent();
          intent.setClass(CropViewActivity.this, UserCenterRoom.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      }
    }

    @Override
    public void onClearDiskCacheFinished() {

    }

    @Override
    public void onClearCacheFinished(String uri) {

    }

    @Override
    public void onClearCacheFinished() {

    }
  };

  /**
   * Returns true only when the old file was deleted, a new one created and the JPEG compress
   * succeeded. The stream is closed in the finally block on both the success and failure paths,
   * and an IOException re-enables the change button.
   */
  private boolean writeImage(Bitmap bitmap, String destPath, int quality) {
    try {
      FileUtils.deleteFile(destPath);
      if (FileUtils.createFile(destPath)) {
        FileOutputStream out = new FileOutputStream(destPath);
        try {
          boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
          if (result) {
            out.flush();
            return true;
          }
        } finally {
          out.close();
        }
      }

    } catch (IOException e) {
      headerView.getOperateTextView().setEnabled(true);
    }
    return false;
  }


  @Override
  public String getBeanLocation() {
    return "beans.xml";
  }

  @Override
  public Class<?> getViewClass() {
    return this.getClass();
  }
}
