/*
 * Drives CropperActivity under Robolectric with the implicit crop intent the settings screen
 * sends, then presses OK and reads the result code from the activity's shadow. A blank 400×300 PNG
 * must come out as a 150×150 image. An unwritable output, or a content URI with no picture behind
 * it, must end in RESULT_CANCELED. The picture appears and the activity finishes only some time
 * after each action, so every step waits with waitFor instead of asserting at once.
 */
package cn.dorrolor.foxioc.crop;

import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ViewSwitcher;

import cn.com.melrolix.mmxx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** 按意图参数裁剪图片并交回结果(设置页换头像所用) */
@RunWith(RobolectricTestRunner.class)
public class CropperActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** 与设置页startActionCrop相同的隐式意图 */
	private CropperActivity open(Uri picture, File output) {
		// The output goes as a path string and the source as a Uri. The 150×150 size and quality
		// 100 match the settings screen, and setPackage keeps resolution inside this app.
		Intent intent = new Intent("com.oed.camera.action.CROP").setPackage(app.getPackageName())
				.putExtra("output", output.getPath()).putExtra("uri", picture)
				.putExtra("outputX", 150).putExtra("outputY", 150).putExtra("quality", 100);
		// Fails early if the manifest no longer routes this action to CropperActivity, before any
		// activity is built.
		assertEquals(CropperActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
	}

	/** 等图片载入后点确定，返回结果码 */
	private int crop(File picture, File output) {
		final CropperActivity cropper = open(Uri.fromFile(picture), output);
		// The switcher's second child counts as "picture loaded", and OK is pressed only once it
		// shows.
		waitFor(() -> ((ViewSwitcher) cropper.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		cropper.findViewById(R.id.ok).performClick();
		waitFor(cropper::isFinishing);
		return shadowOf(cropper).getResultCode();
	}

	@Test
	public void cropsToTheOutputFile() throws Exception {
		File picture = new File(app.getCacheDir(), "photo.png");
		// 400×300 differs from 150 on both sides, so the size checks below prove the outputX and
		// outputY extras were applied.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		File output = new File(app.getCacheDir(), "head.jpg");
		assertEquals(Activity.RESULT_OK, crop(picture, output));
		BufferedImage cropped = ImageIO.read(output);
		assertEquals(150, cropped.getWidth());
		assertEquals(150, cropped.getHeight());
		// 写不出输出文件时不报成功
		assertEquals(Activity.RESULT_CANCELED, crop(picture, new File(picture, "head.jpg")));
	}

	@Test
	public void missingPictureClosesWithoutResult() throws Exception {
		File output = new File(app.getCacheDir(), "head.jpg");
		// 相册里已没有这张图
		final CropperActivity cropper = open(Uri.parse("content://media/external/images/media/404"), output);
		waitFor(cropper::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		// A failed load must not leave even an empty output file behind.
		assertFalse(output.exists());
		assertEquals(app.getString(R.string.ex_picture_not_found), toast());
	}
}
