/*
 * Tests CropViewActivity, which crops a picked picture and uploads it as the personal space cover.
 * openAndChange() writes a 400x300 PNG to the cache directory, opens the screen with its file uri
 * the way the change-cover page does, checks the header button label and taps it. On success the
 * screen finishes into UserCenterRoom, the server stores the bytes of the locally cached crop as
 * the new cover, and the cover URL's bitmap cache holds the new image. With no network the screen
 * stays open and nothing is uploaded.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.server.State;

/** 裁剪并上传个人空间封面 */
@RunWith(RobolectricTestRunner.class)
public class CropViewActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Set by openAndChange(); both tests read it afterwards.
	 */
	private CropViewActivity crop;

	/** 像更换封面页那样带着选中图片的uri打开，点“更换” */
	private TextView openAndChange() throws Exception {
		server.signIn("teacher1");
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// A blank RGB image; only its size and that it decodes matter.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picked);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropViewActivity.class)
				.putExtra(CropViewActivity.URI, Uri.fromFile(picked));
		crop = Robolectric.buildActivity(CropViewActivity.class, intent).setup().get();
		TextView change = (TextView) crop.findViewById(R.id.widget_header_tweet_text_operate);
		// Confirms the header operate button is the change button before tapping it.
		assertEquals(crop.getString(R.string.crop_chage), change.getText().toString());
		change.performClick();
		return change;
	}

	@Test
	public void uploadsTheCroppedCover() throws Exception {
		openAndChange();
		waitFor(crop::isFinishing);
		assertEquals(UserCenterRoom.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
		State.User me = server.state().user("10001");
		// The crop is cached locally as cover_cach.jpg; its bytes must equal the resource the
		// server now lists as the user's cover, so the upload sent that file.
		byte[] sent = Files.readAllBytes(new File(Constants.buildCropCachPath() + "cover_cach.jpg").toPath());
		assertArrayEquals(sent, server.state().resources.get(me.cover).bytes());
		// The new cover id is also remembered under a preference key made of "center_room_update"
		// plus the user id.
		assertEquals(me.cover, AppContext.getSharedPreferenceUtils().getString("center_room_update10001"));
		// 封面地址的缓存已换成新图，个人空间直接显示它
		String url = Constants.buildLoadBgViewUrl(new HttpUtils().getHost(), "10001");
		BitmapManager bitmaps = AppContext.getInstance().getBitmapManager();
		assertNotNull(bitmaps.getBitmapFileFromDisk(url));
		// 之后个人空间刷新封面(清它的缓存)时，已关闭的本页不再插手
		bitmaps.clearDiskCache(url);
		idle();
		assertNull(shadowOf(crop).getNextStartedActivity());
	}

	@Test
	public void networkDownKeepsTheScreen() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info makes the app see no connection before the tap.
		shadowOf(cm).setActiveNetworkInfo(null);
		TextView change = openAndChange();
		// The button is re-enabled when the attempt ends, so waiting for it means the failure has
		// been handled.
		waitFor(change::isEnabled);
		assertEquals(crop.getString(R.string.ex_network_not_connect), toast());
		assertFalse(crop.isFinishing());
		// The user still has no cover on the server, so nothing was uploaded.
		assertNull(server.state().user("10001").cover);
	}
}
