/*
 * Checks the server for a newer app version on a background thread, then on the main thread shows
 * either a toast or a confirm dialog. Accepting the dialog downloads the package to a local file,
 * shows progress in the download bar and then opens the system installer. Before checkUpdate runs,
 * the singleton must get its views through intiDownloadView and its service, activity and host
 * through initDownloadData, because these fields are read without null checks. All view work is
 * posted to a main-looper Handler. The volatile canceled flag is the only way showCancelDialog and
 * OnDestory can stop a running download.
 */
package cn.com.melrolix.qidian.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.melrolix.chat.core.entity.Update;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.manager.app.AppService;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;

import com.cysano.foxutils.exception.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：向服务器查询新版本，确认后下载安装包(进度显示在下载条上)并打开安装
 */
public class VersionManager {

	private static final String TAG = "VersionManager";
	/**
	 * Created lazily by getInstance. It keeps the last views and activity passed in until the next
	 * init call replaces them.
	 */
	private static VersionManager instance;

	private View vDownload;
	private TextView tvDownloadValue;
	private ProgressBar pbDownload;
	private AppService appService;
	private Activity activity;
	private String host;
	private boolean showVersionToast = true;
	/**
	 * Written on the main thread and read by the download thread between buffer reads, so it is
	 * volatile. Each download resets it to false at the start.
	 */
	private volatile boolean canceled;
	/**
	 * Bound to the main looper, so callbacks posted from worker threads run where views may be
	 * touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void intiDownloadView(View vDownload, TextView tvDownloadValue, ProgressBar pbDownload) {
		this.vDownload = vDownload;
		this.tvDownloadValue = tvDownloadValue;
		this.pbDownload = pbDownload;
	}

	public void initDownloadData(AppService appService, Activity activity, String host) {
		this.appService = appService;
		this.activity = activity;
		this.host = host;
	}

	/**
	 * @param showVersionToast 已是最新版本或检查失败时是否提示
	 */
	public void setShowVersionToast(boolean showVersionToast) {
		this.showVersionToast = showVersionToast;
	}

	public void checkUpdate() {
		// Captured before the thread starts, so the version lookup uses the activity that was
		// current at call time. The posted callback still reads the field.
		final Activity act = activity;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Update update = null;
				// This is the message for the no-update case. Only an HttpException switches it to
				// the failure text, so a NameNotFoundException is reported as already up to date.
				int failRes = R.string.view_about_lastest_version;
				try {
					String version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
					update = appService.isExistNewVersion(version, act);
				} catch (HttpException e) {
					failRes = R.string.view_settings_update_failed;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, e.getMessage());
				}
				final Update result = update;
				final int msgRes = failRes;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null update counts as no new version, whether or not the lookup
						// failed.
						if (result == null) {
							// 查询成功且没有新版本时，本次运行不再查询
							if (msgRes == R.string.view_about_lastest_version) {
								AppContext.isUpdateExist = false;
							}
							// Skipped once the activity is finishing, so no toast or dialog is
							// attached to a closing window.
							if (showVersionToast && !activity.isFinishing()) {
								FoxToast.showToast(activity, msgRes, 1000);
							}
						} else if (!activity.isFinishing()) {
							showUpdateDialog(result);
						}
					}
				});
			}
		}).start();
	}

	private void showUpdateDialog(Update update) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(activity, activity.getString(R.string.sys_version_title),
				activity.getString(R.string.sys_version_content, update.getVersion()));
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				download();
			}
		});
		dialog.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 本次运行不再提示
				AppContext.isUpdateExist = false;
			}
		});
		dialog.setPositiveButtonText(R.string.sys_update_now);
		dialog.setNegativeButtonText(R.string.sys_update_later);
		dialog.show();
	}

	private void download() {
		// Runs on the main thread because it touches views. The bar is reset before the worker
		// starts so an earlier run's percentage never shows.
		canceled = false;
		pbDownload.setMax(100);
		pbDownload.setProgress(0);
		tvDownloadValue.setText("0%");
		vDownload.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File apk = new File(Constants.buildUpdateAPKPath(), Constants.UPDATE_APK_NAME);
				boolean ok = false;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(Constants.buildUpdateAPKUrl(host)).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					try {
						// Is -1 when the server sends no length. In that case no progress is
						// posted and the bar stays at 0 until it is hidden.
						int total = conn.getContentLength();
						long done = 0;
						byte[] buffer = new byte[8192];
						// canceled is checked before each read, so a cancel stops the loop within
						// one 8192-byte buffer and leaves a partial file.
						for (int n; !canceled && (n = in.read(buffer)) != -1;) {
							out.write(buffer, 0, n);
							done += n;
							if (total > 0) {
								// done is a long, so done * 100 does not overflow on large files.
								// For example, 4096 of 8192 bytes posts 50.
								progress((int) (done * 100 / total));
							}
						}
					} finally {
						out.close();
						in.close();
					}
					// A cancel ends the loop the same way end-of-stream does, so success also
					// needs the flag to still be clear.
					ok = !canceled;
				} catch (IOException e) {
					Log.e(TAG, "download failed: " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On failure or cancel the partial file is deleted. The warning appears
						// only for real failures, not for a user cancel.
						vDownload.setVisibility(View.GONE);
						if (!success) {
							apk.delete();
							if (!canceled) {
								FoxToast.showWarning(activity, R.string.download_faield, 1000);
							}
						} else {
							install(apk);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Called from the download thread once per buffer. Each call posts a separate main-thread
	 * update.
	 */
	private void progress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pbDownload.setProgress(percent);
				tvDownloadValue.setText(percent + "%");
			}
		});
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (RuntimeException e) {
			// 没有可安装的程序或系统不允许file://地址
			Log.e(TAG, "install failed: " + e.getMessage());
			FoxToast.showWarning(activity, R.string.view_settings_update_failed, 1000);
		}
	}

	/**
	 * 下载中按返回键：确认后取消下载
	 */
	public void showCancelDialog() {
		FoxConfirmDialog dialog = new FoxConfirmDialog(activity, R.string.sys_cancel_update_title,
				R.string.sys_cancel_update_content);
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download thread sees this at its next loop check. It then deletes the
				// partial file and shows no warning.
				canceled = true;
			}
		});
		// A null listener means "later" simply closes the dialog and the download continues.
		dialog.setOnNegativeButtonClickListener(null);
		dialog.setPositiveButtonText(R.string.sys_cancel_now);
		dialog.setNegativeButtonText(R.string.sys_cancel_later);
		dialog.show();
	}

	/**
	 * 页面销毁时停止下载
	 */
	public void OnDestory() {
		// Only stops the read loop. The posted result callback still runs afterwards and touches
		// the views and activity.
		canceled = true;
	}
}
