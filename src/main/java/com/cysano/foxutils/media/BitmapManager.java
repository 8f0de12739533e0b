/*
 * Loads images into views, mostly by handing the view, URL and one of three completion callbacks
 * to a wrapped BitmapXUtils after setting that object's default loading and failed images. Those
 * defaults and the maximum bitmap size stay on the wrapped object, so each call's setup carries
 * into later calls that don't reset it. Avatar loading picks a default picture by sender type,
 * decoded once per instance, and shows the result with rounded corners. A second path downloads
 * bitmaps itself on a shared pool or a new thread, optionally scales and rounds them, writes them
 * to the SD card and a static LRU cache, then reports through a Handler. The rest checks
 * cache-file age or existence and forwards disk and memory cache calls.
 */
package com.cysano.foxutils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.SdCardUtils;
import com.lidroid.xutils.BitmapXUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载管理器
 *
 */
@SuppressLint("NewApi")
public class BitmapManager {

    public static final String TAG = "FoxUtils-BitmapManager";

    /**
     * Three days in milliseconds (259,200,000), still within int range; isCacheFileFailure
     * compares file age against it.
     */
    private static final int CACHE_TIME = 60 * 60 * 1000 * 24 * 3;

    /**
     * Shared by every instance and keyed by URL; only downloadBitmap fills it and only
     * getBitmapFromCache reads it.
     */
    private static LruCache<String, Bitmap> cache;

    /**
     * Shared eight-thread pool that runs queueJob downloads.
     */
    private static ExecutorService pool;

    /**
     * Fallback picture for the overloads that take none, and the loading image for loadFrontCover.
     */
    private Bitmap defaultBmp;

    /**
     * Default avatars, one per sender type, each decoded on first request by its getter and reused
     * afterwards.
     */
    private Bitmap defaultStudentBm;

    private Bitmap defaultReceiverBm;

    private Bitmap defaultTeacherBmp;

    private Bitmap defaultParentBmp;

    /**
     * Its default images are state on this object, so most display methods set them again before
     * each display.
     */
    private BitmapXUtils bitmapUtils;

    private DefaultBitmapLoadCallBack<ImageView> picCallback;

    private DefaultBitmapLoadCallBack<ImageView> avatarcallback;

    private DefaultBitmapLoadCallBack<LinearLayout> llPicCallback;

    private String contactAvatarPath;

    /**
     * Maps each view to the URL of its latest queueJob; weak keys let discarded views be
     * collected, and the synchronized wrapper covers the write from the caller and the read on the
     * handler's thread.
     */
    private static Map<ImageView, String> imageViews;

    static {
        // The limit is one eighth of the heap ceiling in bytes; a 256 MB ceiling gives a 32 MB
        // cache.
        int memClass = ((int) Runtime.getRuntime().maxMemory());
        int cacheSize = memClass / 8;
        // Each entry counts its bitmap's bytes, the unit of the limit above.
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        pool = Executors.newFixedThreadPool(8);
        imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    }

    /**
     * Uses the application context singleton.
     */
    public BitmapManager() {
        this(AppContext.getInstance());
    }

    /**
     * Builds the wrapped loader and the three callbacks; no default image is set here, so
     * defaultBmp stays null unless passed in or set later.
     */
    public BitmapManager(Context mContext) {
        this.bitmapUtils = new BitmapXUtils(mContext);

        // 头像的回调，将bitmap转换成圆角展示
        this.avatarcallback = new DefaultBitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                    BitmapDisplayConfig config, BitmapLoadFrom from) {
                container.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, 8f));
            }
        };

        // 赋予默认的照片回调
        this.picCallback = new DefaultBitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                    BitmapDisplayConfig config, BitmapLoadFrom from) {
                container.setImageBitmap(bitmap);
            }
        };

        // callback for LinearLayout type background.
        this.llPicCallback = new DefaultBitmapLoadCallBack<LinearLayout>() {
            @Override
            public void onLoadCompleted(LinearLayout container, String uri, Bitmap bitmap,
                    BitmapDisplayConfig config, BitmapLoadFrom from) {
                // Builds the drawable with the application's resources so it takes the app's
                // display density.
                container.setBackground(new BitmapDrawable(AppContext.getInstance().getResources(), bitmap));
            }
        };

    }

    /**
     * Settings changed on the returned object also affect later calls made through this manager.
     */
    public BitmapXUtils getBitmapTools() {
        return this.bitmapUtils;
    }

    public BitmapManager(Bitmap def) {
        this(AppContext.getInstance());
        this.defaultBmp = def;
    }

    public void setDefaultBmp(Bitmap bmp) {
        this.defaultBmp = bmp;
    }

    /**
     * With an empty fileName this goes straight to a network display with resource defaults.
     * Otherwise it decodes the local file first: a bitmap plus a callback skips the network
     * entirely, while a bitmap without a callback becomes the placeholder for the network load.
     */
    public void loadBitmap(String url, String fileName, ImageView imageView,
            BitmapLoadCallBack<ImageView> callBack) {

        if (StringUtils.isEmpty(fileName)) {
            this.display(imageView, url, callBack, null);
        } else {
            Bitmap bm = null;
            try {
                bm = BitmapUtils.loadBitmapFromSdCard(imageView.getContext(), fileName);
            } catch (FileNotFoundException e) {
                // A missing file leaves bm null, so the network display runs with the resource
                // defaults.
                Log.e(TAG, "Abnormal loading local image");
            }
            if (bm != null && callBack != null) {
                // The callback receives null for uri, config and load source, so implementations
                // must tolerate them.
                callBack.onLoadCompleted(imageView, null, bm, null, null);
            } else {
                this.display(imageView, url, callBack, bm);
            }
        }
    }

    /**
     * Delegates with this manager's default bitmap and fromServer set to true.
     */
    public boolean loadBitmap(String url, String filePath, String fileName, ImageView imageView) {
        return this.loadBitmap(url, filePath, fileName, imageView, this.defaultBmp);
    }

    /**
     * Delegates to the full overload with the default bitmap and a width and height of 0.
     */
    public boolean loadBitmap(String url, String filePath, String fileName, ImageView imageView,
            boolean fromServer) {
        return this.loadBitmap(url, filePath, fileName, imageView, this.defaultBmp, 0, 0,
                fromServer);
    }

    /**
     * A null defaultBm selects packaged drawables; either way, the chosen defaults remain
     * configured for later display calls.
     */
    public void display(ImageView container, String uri, BitmapLoadCallBack<ImageView> callBack,
            Bitmap defaultBm) {
        if (defaultBm != null) {
            this.bitmapUtils.configDefaultLoadingImage(defaultBm);
            this.bitmapUtils.configDefaultLoadFailedImage(defaultBm);
        } else {
            this.bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
            this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.pic_image_not_found_normal);
        }

        this.bitmapUtils.display(container, uri, callBack);
    }

    /**
     * 加载头像
     * 
     * 如果是teacher，则加载老师的默认头像，如果是学生，则加载学生默认头像
     * 
     * @param mContext
     * @param url
     * @param fileName
     * @param senderType
     * @param imageView
     * @return
     */
    public boolean loadAvatarBitmap(Context mContext, String url, String fileName, String senderType,
            ImageView imageView) {
        // url must be non-null. The endsWith check keeps the suffix from being appended twice when
        // the same string comes back in.
        if (!url.endsWith("?default=false")) {
            url += "?default=false";
        }
        // A null or unrecognised senderType keeps the student default, since each equals call is
        // made on the literal.
        Bitmap defAvatar = this.getDefaultStudentBm(mContext);
        if ("teacher".equals(senderType)) {
            defAvatar = this.getDefaultTeacherBmp(mContext);
        } else if ("parent".equals(senderType)) {
            defAvatar = this.getDefaultParentBmp(mContext);
        } else if ("HWReceiver".equals(senderType)) {
            defAvatar = this.getDefaultHWReceiverBm(mContext);
        }
        // Passes the contact photo path, built on first use, along with the chosen default.
        return this.loadAvatarBmp(url, this.getContactAvatarPath(), fileName, imageView, defAvatar);
    }

    /**
     * Sets no defaults, so whatever the previous call configured is shown while loading.
     */
    public void loadAdBmp(ImageView imageView, String url,
            DefaultBitmapLoadCallBack<ImageView> callback) {
        this.bitmapUtils.display(imageView, url, callback);
    }

    /**
     * 加载联系人头像
     * 
     * @param url
     * @param filePath
     * @param fileName
     * @param imageView
     * @param defAvatar
     * @return
     */
    private boolean loadAvatarBmp(String url, String filePath, String fileName,
            ImageView imageView, Bitmap defAvatar) {
        // A null defAvatar leaves the previously configured defaults in place.
        if (defAvatar != null) {
            this.bitmapUtils.configDefaultLoadingImage(defAvatar);
            this.bitmapUtils.configDefaultLoadFailedImage(defAvatar);
        }
        this.bitmapUtils.display(imageView, url, this.avatarcallback);
        return true;
    }

    /**
     * 加载非头像类型图片
     * 
     * @param url
     * @param filePath
     * @param fileName
     * @param imageView
     * @param defaultBmp
     * @return
     */
    public boolean loadBitmap(String url, String filePath, String fileName, ImageView imageView,
            Bitmap defaultBmp) {
        return this.loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0, true);
    }

    /**
     * 加载网络图片
     * 
     * @return
     */
    public boolean loadBitmap(String url, String filePath, String fileName, ImageView imageView,
            Bitmap defaultBmp, int w, int h, boolean isLoadServer) {

        // Overrides any maximum size left by getBmFromCache, which sets it to the screen size.
        this.bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
        if (defaultBmp != null) {
            this.bitmapUtils.configDefaultLoadingImage(defaultBmp);
            this.bitmapUtils.configDefaultLoadFailedImage(defaultBmp);
        } else {
            this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.half_rect_bg);
            this.bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
        }

        this.bitmapUtils.display(imageView, url, this.picCallback);
        return true;
    }

    /**
     * 加载网络图片
     * 
     * @return
     */
    public boolean loadFrontCover(String url, String filePath, String fileName, ImageView imageView) {

        this.bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
        // With a default bitmap only the loading image is set; the failed image stays as an
        // earlier call configured it.
        if (defaultBmp != null) {
            this.bitmapUtils.configDefaultLoadingImage(this.defaultBmp);
        } else {
            this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.preview_backgroud_4);
            this.bitmapUtils.configDefaultLoadingImage(R.drawable.preview_backgroud_4);
        }
        this.bitmapUtils.display(imageView, url, this.picCallback);
        return true;
    }

    /**
     * 载入背景图
     * 
     * @param url
     * @param filePath
     * @param fileName
     * @param imageView
     * @return
     */
    public boolean loadFrontCover(String url, String filePath, String fileName,
            LinearLayout imageView) {

        // Same setup as the ImageView form, but llPicCallback shows the result as the layout's
        // background.
        this.bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
        if (defaultBmp != null) {
            this.bitmapUtils.configDefaultLoadingImage(this.defaultBmp);
        } else {
            this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.preview_backgroud_4);
            this.bitmapUtils.configDefaultLoadingImage(R.drawable.preview_backgroud_4);
        }
        this.bitmapUtils.display(imageView, url, this.llPicCallback);
        return true;
    }

    /**
     * 根据缓存文件的时间，判断文件是否过期或不存在
     * 
     * @param cachefile
     * @return
     */
    public boolean isCacheFileFailure(String cachefile) {

        // Returns true when the file is missing or older than CACHE_TIME; a file last modified
        // four days ago is 345,600,000 ms old, which exceeds 259,200,000, so it counts as expired.
        boolean flag = false;
        // Collapses doubled slashes before the SD card path is formatted, so "a//b" becomes "a/b".
        String path = SdCardUtils.foarmatSdCardPath(cachefile.replaceAll("//", "/"));
        File file = new File(path);
        if (file.exists()) {
            long time = System.currentTimeMillis() - file.lastModified();
            if (time > CACHE_TIME) {
                flag = true;
            }
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 根据缓存文件判断文件是否存于实际存储卡中
     * 
     * @param cachefile
     * @return
     */
    public boolean isCacheFileExists(String cachefile) {

        String path = SdCardUtils.foarmatSdCardPath(cachefile.replaceAll("//", "/"));
        return FileUtils.isFileExist(path);
    }

    /**
     * load image from memcache, else download
     * 
     * @param mContext
     * @param url
     * @param filePath
     * @param fileName
     * @param handler
     * @return
     */
    public boolean loadBitmap(final Context mContext, final String url, final String filePath,
            final String fileName, final Handler handler) {

        // Sends message 10002 carrying a map with the URL and fileName under "resId", never the
        // bitmap itself, so receivers must look it up, for example through getBitmapFromCache.
        Bitmap bitmap = this.getBitmapFromCache(url);
        final Message msg = new Message();
        Map<String, String> data = new HashMap<String, String>();

        data.put("url", url);
        data.put("resId", fileName);
        msg.what = 10002;
        msg.obj = data;

        // A memory-cache hit is reported at once and returns true; a miss downloads on a new
        // thread and returns false.
        if (bitmap != null) {
            handler.sendMessage(msg);
            return true;
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // No scaling or rounding here; the message is sent after the download whether
                    // or not it succeeded.
                    BitmapManager.this.downloadBitmap(url, 0, 0, filePath, fileName, 0);
                    handler.sendMessage(msg);
                }
            }).start();
            return false;
        }
    }

    @SuppressLint("NewApi")
    public Bitmap getBitmapFromCache(String url) {
        return BitmapManager.cache.get(url);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    public void queueJob(final String url, final String filePath, final String fileName,
            final ImageView imageView, final int width, final int height, final float roundPx) {
        BitmapManager.imageViews.put(imageView, url);
        /* Create handler in UI thread. */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String tag = BitmapManager.imageViews.get(imageView);
                // Only the latest URL queued for this view, still matching its tag, is shown, so a
                // slower earlier download can't overwrite a reused view. The view's tag must be
                // non-null here.
                if (tag != null && tag.equals(url) && url.equals(imageView.getTag().toString())) {
                    // A failed download sends a null obj and leaves the view unchanged.
                    if (msg.obj != null) {
                        imageView.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            }
        };
        pool.execute(new Runnable() {
            @Override
            public void run() {

                Message message = Message.obtain();
                message.obj = BitmapManager.this.downloadBitmap(url, width, height, filePath,
                        fileName, roundPx);

                handler.sendMessage(message);
            }
        });
    }

    @SuppressLint("NewApi")
    public Bitmap downloadBitmap(String url, int width, int height, String filePath,
            String fileName, float roundPx) {

        // Scales only when both dimensions are positive. Rounding comes after scaling, so the
        // radius applies at the final size.
        Bitmap bitmap = BitmapUtils.download(url);
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (bitmap != null) {
            if (roundPx > 0) {
                bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, roundPx);
            }
            BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap);
            // The stored bitmap is the scaled and rounded variant, keyed by URL alone, so the last
            // download of a URL replaces any other size.
            BitmapManager.cache.put(url, bitmap);
            return bitmap;
        }
        return null;
    }

    /**
     * Decodes once per instance; later calls ignore mContext. The other three default getters work
     * the same way.
     */
    public Bitmap getDefaultTeacherBmp(Context mContext) {
        if (this.defaultTeacherBmp == null) {
            this.defaultTeacherBmp = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.avatar_default_teacher);
        }
        return this.defaultTeacherBmp;
    }

    public Bitmap getDefaultParentBmp(Context mContext) {
        if (this.defaultParentBmp == null) {
            this.defaultParentBmp = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.avatar_default_parent);
        }
        return this.defaultParentBmp;
    }

    public Bitmap getDefaultStudentBm(Context mContext) {

        if (this.defaultStudentBm == null) {
            this.defaultStudentBm = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.avatar_default_student);
        }
        return this.defaultStudentBm;
    }

    public Bitmap getDefaultHWReceiverBm(Context mContext) {

        if (this.defaultReceiverBm == null) {
            this.defaultReceiverBm = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.avatar_group_default);
        }
        return this.defaultReceiverBm;
    }

    public String getContactAvatarPath() {
        // Rebuilt on every call while the built path is empty.
        if (StringUtils.isEmpty(this.contactAvatarPath)) {
            this.contactAvatarPath = Constants.buildContactPhotoPath();
        }
        return this.contactAvatarPath;
    }

    /**
     * 根据IconURL获取entry的filepath
     * 
     * @param uri
     *            URL地址
     * @return
     */
    public String getBitmapFilePathFromDiskCache(String uri) {
        // Returns the absolute path only when the cache entry exists on disk, otherwise null.
        File entry = this.bitmapUtils.getBitmapFileFromDiskCache(uri);
        if (entry != null && entry.exists()) {
            return entry.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * 返回本地图片的缓存
     * 
     * @param uri
     *            URL地址
     * @return
     */
    public File getBitmapFileFromDisk(String uri) {
        File entry = this.bitmapUtils.getBitmapFileFromDiskCache(uri);
        // A cache entry whose file is gone is reported as null.
        if (entry != null && !entry.exists()) {
            entry = null;
        }
        return entry;
    }

    // -------------------------Bitmaps清理---------------------------
    /**
     * 清除相关联人缓存
     * 
     * @param uri
     */
    public void clearAvatarCache(String uri) {
        this.bitmapUtils.clearCache(uri);
    }

    /**
     * 清除指定url地址的硬盘缓存.
     * 
     * @param uri
     */
    public void clearDiskCache(String uri) {
        this.bitmapUtils.clearDiskCache(uri);
    }

    /**
     * 清除指定url地址的内存缓存.
     * 
     * @param uri
     */
    public void clearMemoryCache(String uri) {
        this.bitmapUtils.clearMemoryCache(uri);
    }

    /**
     * 返回本地图片的缓存
     * 
     * @param uri
     * @return
     */
    public File getBitmapFileFromDiskCache(String uri) {
        return this.bitmapUtils.getBitmapFileFromDiskCache(uri);
    }

    /**
     * 通过uri返回Bitmap
     * 
     * @param uri
     * @return
     */
    public Bitmap getBmFromCache(String uri) {
        // The screen-size limit stays configured until loadBitmap or loadFrontCover resets it.
        this.bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(AppContext
                .getInstance()));
        // Memory cache first, then disk; returns null if neither has the URL.
        Bitmap bitmap = this.bitmapUtils.getBitmapFromMemCache(uri, null);
        if (bitmap == null) {
            bitmap = this.bitmapUtils.getBitmapFromDiskCache(uri, null);
        }
        return bitmap;
    }

    /**
     * 将本地图片缓存到缓存文件夹里面
     * 
     * @param uri
     * @param bitmap
     * @param flag
     * @return
     */
    public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int flag) {
        return this.bitmapUtils.addBitmapToDiskCache(uri, bitmap, flag);
    }

    /**
     * 将本地图片缓存到缓存文件夹里面
     * 
     * @param uri
     * @param fileName
     * @param flag
     * @return
     */
    public boolean addImageFileToDiskCache(String uri, String fileName, int flag) {
        return this.bitmapUtils.addImageFileToDiskCache(uri, fileName, flag);
    }

    /**
     * 设置Cache监听
     * 
     * @param bitmapCacheListener
     */
    public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener) {
        this.bitmapUtils.getGlobalConfig().setBitmapCacheListener(bitmapCacheListener);
    }
}
