/*
 * Loads the image named by the launching intent's "uri" extra on a background task, shows it in a
 * crop view framed to "outputX" by "outputY", and crops it on a worker thread when OK is tapped.
 * The worker writes a JPEG to the "output" path, puts the bitmap in a "data" extra when
 * "return_data" is set, or does both. It sets RESULT_OK if either output succeeds and then
 * finishes. The status field lets only one worker start per activity.
 */
package cn.dorrolor.foxioc.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.LoadBitmapTask;
import cn.com.melrolix.qidian.album.tools.TaskFactory;
import cn.com.melrolix.qidian.widget.FoxToast;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropperActivity extends Activity implements View.OnClickListener {

	private CropImageView cropImage;
	private ViewSwitcher switcher;
	private Button ok, cancel;
	private Intent intent;
	private int outputX, outputY;
	private String writePath;
	private int quality;
	private boolean returnDate;
	/**
	 * Moves from PENDING to RUNNING on the first OK tap and never back, so later taps start no
	 * second worker.
	 */
	private WorkStatus status = WorkStatus.PENDING;
	private CropWorkerThread thread;
	private final int defaultOutputX = 300;
	private final int defaultOutputY = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropper_activity);
		initView();
		intent = getIntent();
		// Both sizes default to 300 when the caller omits them and set the crop frame once the
		// bitmap loads; quality defaults to 100, the top of the JPEG range.
		outputX = intent.getIntExtra("outputX", defaultOutputX);
		outputY = intent.getIntExtra("outputY", defaultOutputY);
		quality = intent.getIntExtra("quality", 100);
		Uri uri = intent.getParcelableExtra("uri");
		if (uri == null) {
			// With no uri no load task starts, so the switcher never advances and the activity
			// stays open.
			FoxToast.showException(this, R.string.uri_read_failed, 1000);
		} else {
			final String filePath = FileUtils.getAbsolutePathFromUri(this, uri);
			startLoadBitmapTask(filePath);
		}
		// These are read after loading has started, but the worker reads them only after an OK
		// tap, so they are set by then.
		writePath = intent.getStringExtra("output");
		returnDate = intent.getBooleanExtra("return_data", false);
	}

	private void startLoadBitmapTask(String filePath) {
		// 2: task type that loads a bitmap from a file path
		LoadBitmapTask mTask = (LoadBitmapTask) TaskFactory.getTaskInstance(
				this, 2);
		mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {

			@Override
			public void onSucess(Bitmap bitmap) {
				// The switcher advances only on a successful load; a failed load shows a toast and
				// closes the activity instead.
				switcher.showNext();
				cropImage.setDrawable(new BitmapDrawable(null, bitmap),
						outputX, outputY);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showException(CropperActivity.this,
						R.string.ex_picture_not_found, 1000);
				finish();
			}
		});
		mTask.execute(filePath);
	}

	private void initView() {
		cropImage = (CropImageView) findViewById(R.id.cropper);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			if (status == WorkStatus.PENDING) {
				status = WorkStatus.RUNNING;
				thread = new CropWorkerThread();
				thread.start();
			}
			break;

		default:
			break;
		}
	}

	private enum WorkStatus {
		RUNNING, PENDING;
	}

	class CropWorkerThread extends Thread {

		private boolean resultOK;

		@Override
		public void run() {
			// Each output is tried on its own and its exceptions are printed without stopping the
			// other. For example, a failed file write with return_data set still returns RESULT_OK
			// with the bitmap.
			if (!StringUtils.isEmpty(writePath)) {
				try {
					resultOK = writeImage(cropImage.getCropImage(), writePath, quality);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (returnDate) {
				try {
					intent.putExtra("data", cropImage.getCropImage());
					resultOK = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (resultOK) {
				setResult(RESULT_OK, intent);
			}
			// When neither output succeeded, no result is set, so the caller gets the default
			// RESULT_CANCELED.
			finish();
		}

		/**
		 * Deletes any existing file, creates it again and streams the bitmap as JPEG at the given
		 * quality; returns true only when compression succeeds.
		 */
		private boolean writeImage(Bitmap bitmap, String destPath, int quality) {
			try {
				FileUtils.deleteFile(destPath);
				if (FileUtils.createFile(destPath)) {
					FileOutputStream out = new FileOutputStream(destPath);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality,
							out)) {
						out.flush();
						out.close();
						return true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
