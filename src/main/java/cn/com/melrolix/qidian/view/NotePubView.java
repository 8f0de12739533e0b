/*
 * Builds a class feed post from text, photos and a recorded voice clip, then uploads it. onCreate
 * reads key_main_menu_id to pick the title, hide the picture button for mood posts and show the
 * press-to-talk button for audio posts; on first creation it also opens the camera or album at
 * once. Picked or captured images are copied into cache files in onActivityResult and kept in
 * pictures. startRecord and stopRecord drive one recorder and one voice file across several
 * presses. publish validates, stops the recorder and sends params and files on the executor, and
 * onPublished reports the result; getFeedType, checkContent and getSuccessMessage are the hooks a
 * subclass overrides.
 */
package cn.com.melrolix.qidian.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.common.XxinMediaRecorder;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 发表动态：文字、图片(相册/拍照)、语音或心情(一天一条)，发到本班的动态里。
 * key_main_menu_id 为 Main 弹出菜单或首页“+”的按钮 id，决定打开时的方式
 */
public class NotePubView extends FoxIocActivity {

	/**
	 * Request codes that let onActivityResult tell a camera thumbnail from an album pick.
	 */
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;

	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.view_note_publish_words)
	protected EditText etWords;
	@ViewInject(id = R.id.view_note_publish_pictures)
	private LinearLayout llPictures;
	@ViewInject(id = R.id.btn_add_picture)
	private Button btnAddPicture;
	@ViewInject(id = R.id.view_note_publish_voice)
	private TextView tvVoice;
	@ViewInject(id = R.id.view_note_publish_press_to_talk)
	private Button btnTalk;
	@ViewInject(id = R.id.recorder_bmp)
	private ImageView ivRecorderBmp;

	protected AppContext appContext;
	protected HeaderView headerView;
	/**
	 * Cache copies in the order they were added; protected so a subclass can test it in
	 * checkContent.
	 */
	protected List<File> pictures = new ArrayList<File>();
	/**
	 * Button id from the launching intent; it falls back to the words entry when the extra is
	 * absent.
	 */
	private int menuId;
	/**
	 * Set when recording first starts and kept until the screen closes, so it also marks that a
	 * clip exists for checkContent and publish.
	 */
	private File voice;
	private XxinMediaRecorder recorder;
	/**
	 * Read from the recorder at the latest pause and sent as the duration parameter.
	 */
	private int duration;
	/**
	 * Blocks a second publish until onPublished clears it.
	 */
	private boolean sending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_note_publish);
		appContext = (AppContext) getApplication();
		menuId = getIntent().getIntExtra("key_main_menu_id", R.id.view_main_menu_note_words);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(menuId == R.id.view_home_header_post_audio ? R.string.view_tweet_publish_title_audio
				: R.string.view_tweet_publish_title_note);
		TextView tvSend = headerView.getOperateTextView();
		tvSend.setText(R.string.send_tweet_msg);
		tvSend.setVisibility(View.VISIBLE);
		tvSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
		btnAddPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPicture();
			}
		});
		// Mood posts cannot carry pictures; audio posts get the talk button, which records while
		// it is held.
		if (menuId == R.id.view_main_menu_note_emotion) {
			btnAddPicture.setVisibility(View.GONE);
		} else if (menuId == R.id.view_home_header_post_audio) {
			btnTalk.setVisibility(View.VISIBLE);
			btnTalk.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startRecord();
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						stopRecord();
					}
					// Returning false lets the button's own touch handling run; since a button
					// consumes ACTION_DOWN, it keeps the gesture, so this listener still sees the
					// UP or CANCEL.
					return false;
				}
			});
		}
		// Skipped when restoring from saved state, so a rotation or restore does not launch the
		// camera or album again.
		if (savedInstanceState == null) {
			if (menuId == R.id.view_main_menu_note_camera) {
				takePicture();
			} else if (menuId == R.id.view_main_menu_note_album) {
				pickPicture();
			}
		}
	}

	@Override
	public Class<?> getViewClass() {
		return NotePubView.class;
	}

	/** 服务器上的动态类型 */
	protected String getFeedType() {
		// Only the mood menu maps to "mood"; every other entry, including audio, posts as "essay".
		return menuId == R.id.view_main_menu_note_emotion ? "mood" : "essay";
	}

	/** @return 不能发表时的提示，0 表示可以 */
	protected int checkContent(String content) {
		// Returns the hint only when there is no text, no picture and no voice file; any one of
		// the three is enough to publish.
		return StringUtils.isEmpty(content) && pictures.isEmpty() && voice == null ? R.string.view_tweet_publish_content_hint : 0;
	}

	protected int getSuccessMessage() {
		return R.string.view_tweet_publish_send_success;
	}

	/**
	 * Returns true if the permission is already held; otherwise it starts the system request and
	 * returns false, so the caller must drop this attempt. Every request uses code 0, which is why
	 * onRequestPermissionsResult checks the permission name instead.
	 */
	private boolean granted(String permission) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		requestPermissions(new String[] { permission }, 0);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted camera request resumes anything, by reopening the camera; after a granted
		// audio request the user presses the talk button again to record.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& Manifest.permission.CAMERA.equals(permissions[0])) {
			takePicture();
		}
	}

	private void pickPicture() {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
	}

	private void takePicture() {
		if (granted(Manifest.permission.CAMERA)) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and results without data add nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// The current time in milliseconds goes into the name, so each picture gets its own cache
		// file.
		File file = new File(getCacheDir(), "pic_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// For a camera result, the thumbnail Bitmap in the "data" extra is re-encoded as
				// JPEG at quality 90; for an album result, the picked content stream is copied
				// as-is in 8 KB chunks.
				if (requestCode == REQUEST_CAMERA) {
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
				} else {
					InputStream in = getContentResolver().openInputStream(data.getData());
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					in.close();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure returns before the file is added, so a picture that failed to copy never
			// enters pictures.
			FoxToast.showException(this, R.string.view_tweet_publish_load_fail, Toast.LENGTH_SHORT);
			return;
		}
		pictures.add(file);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The preview is decoded at a quarter of the width and height, one sixteenth of the
		// pixels; the full cache file is still what gets uploaded.
		options.inSampleSize = 4;
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(0, 0, 4, 0);
		iv.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
		// Thumbnails are 72 dp square in pixels, for example 144 px at density 2.0.
		int size = (int) (72 * getResources().getDisplayMetrics().density);
		llPictures.addView(iv, size, size);
	}

	/** 按下开始录音，再按下接着录(松开时暂停)，发表时停止并合成一个文件 */
	private void startRecord() {
		// Without the permission, this press only starts the request and records nothing.
		if (!granted(Manifest.permission.RECORD_AUDIO)) {
			return;
		}
		try {
			if (recorder == null) {
				// The file name is a fresh UUID with an .amr suffix, placed where
				// Constants.buildAudioName decides.
				voice = new File(Constants.buildAudioName(StringUtils.getUUID() + ".amr"));
				recorder = new XxinMediaRecorder(ivRecorderBmp, voice.getPath());
				recorder.start();
			} else {
				recorder.continueToPlay();
			}
			ivRecorderBmp.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// On failure both fields are cleared, so the next press starts a fresh recording and
			// checkContent no longer counts a clip.
			recorder = null;
			voice = null;
			FoxToast.showException(this, R.string.ex_device_has_no_recorder, Toast.LENGTH_SHORT);
		}
	}

	private void stopRecord() {
		// Ignores a release when nothing is recording, for example when the press was spent on a
		// permission request.
		if (recorder == null || !recorder.isRecording()) {
			return;
		}
		recorder.pause();
		// Overwritten at every pause, so publish sends the value taken at the last release.
		duration = recorder.getRecordDuration();
		ivRecorderBmp.setVisibility(View.GONE);
		tvVoice.setText(getString(R.string.view_tweet_publish_title_audio) + " " + duration + "\"");
		tvVoice.setVisibility(View.VISIBLE);
	}

	private void publish() {
		String content = etWords.getText().toString().trim();
		// A non-zero result is a string id from the active class's rules, shown as a warning.
		int error = checkContent(content);
		if (error != 0) {
			FoxToast.showWarning(this, error, Toast.LENGTH_SHORT);
			return;
		}
		if (sending) {
			return;
		}
		// Set before any work starts and cleared only in onPublished, which runs for both success
		// and failure.
		sending = true;
		FoxToast.showToast(this, R.string.view_tweet_publish_sending, Toast.LENGTH_SHORT);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("type", getFeedType());
		String classId = appContext.getHost().getClassId();
		// Only the first of a comma-separated class id list is sent; for example, "12,15" sends
		// "12", and a null or empty id sends null.
		params.put("classId", StringUtils.isEmpty(classId) ? null : classId.split(",")[0]);
		// LinkedHashMap keeps pictures in the order they were picked, with the voice file last;
		// the keys are file names, made distinct by the timestamp and UUID naming.
		final Map<String, File> files = new LinkedHashMap<String, File>();
		for (File picture : pictures) {
			files.put(picture.getName(), picture);
		}
		// Stopped before the upload so the voice file is complete when sent; nulled so a later
		// press would start a new recorder.
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
		if (voice != null) {
			files.put(voice.getName(), voice);
			params.put("duration", duration);
		}
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					String json = httpUtils.httpPostForString(appContext, httpUtils.getHost() + "services/lexin/feed/"
							+ appContext.getHost().getId() + "/publish", params, files);
					// optBoolean gives false when success is missing or not a boolean; a body that
					// is not JSON throws and also ends as false.
					success = new JSONObject(json).optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean published = success;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPublished(published);
					}
				});
			}
		});
	}

	private void onPublished(boolean success) {
		sending = false;
		if (!success) {
			FoxToast.showException(this, R.string.view_tweet_publish_send_failed, Toast.LENGTH_SHORT);
			return;
		}
		// 心情一天只能发一条，Main 的弹出菜单按此判断
		if (menuId == R.id.view_main_menu_note_emotion) {
			// The key is the user id itself and the value is today's formatted day, replacing any
			// earlier day.
			AppContext.getSharedPreferenceUtils().put(appContext.getHost().getId(), DateUtils.formatDay(new Date()));
		}
		FoxToast.showToast(this, getSuccessMessage(), Toast.LENGTH_SHORT);
		// RESULT_OK tells a caller that used startActivityForResult that a post was made.
		setResult(RESULT_OK);
		finish();
	}
}
