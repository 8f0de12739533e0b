/*
 * Robolectric tests for GalleryView, fed with pictures stored on the stub server. picture() stores
 * a blank PNG whose width identifies it, open() starts the gallery with JSON lists of pictures
 * made by the app's own Gson, and page() finds the ImageView of one ViewPager page by its position
 * on screen. press() simulates a touch of a given length on the picture view, so a short press is
 * a tap and a long one opens the save menu. Assertions wait until width() reports the expected
 * bitmap width, which is how the tests tell which picture has loaded.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.model.FoxBitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** 图片浏览：聊天图片翻页、长按保存、点按关闭；动态图片看原图 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** 服务器上存一张 w×h 的PNG，以本类专用的名字为id(图片缓存按地址跨测试保留) */
	private FoxBitmap picture(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		FoxBitmap b = new FoxBitmap();
		b.setId("gallery" + w + "x" + h);
		server.state().store(b.getId(), "image/png", out.toByteArray());
		return b;
	}

	private static String json(Object o) {
		// Uses the application's own Gson so the JSON has the form GalleryView parses.
		return ((AppContext) RuntimeEnvironment.getApplication()).expandGson().toJson(o);
	}

	private static GalleryView open(String pictures, String originals, String type) {
		// Every open starts on page 0; originals and type may be null, as in the tests.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryView.class).putExtra("key_picture", pictures)
				.putExtra("key_orgin_picture", originals).putExtra("key_picture_index", 0).putExtra("key_picture_download_type", type);
		return Robolectric.buildActivity(GalleryView.class, intent).setup().get();
	}

	static ImageView page(GalleryView gallery, int i) {
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_picture_viewer_pager);
		// 页按位置并排，最左一页是当前页往左 getOffscreenPageLimit() 页(至多到第0页)
		int first = Math.max(0, pager.getCurrentItem() - pager.getOffscreenPageLimit()), left = Integer.MAX_VALUE;
		for (int c = 0; c < pager.getChildCount(); c++) {
			left = Math.min(left, pager.getChildAt(c).getLeft());
		}
		// Children are matched by position rather than by child index; page i sits (i - first)
		// page widths to the right of the leftmost one, so page 1 above is one width from left.
		for (int c = 0; c < pager.getChildCount(); c++) {
			View v = pager.getChildAt(c);
			if (v.getLeft() == left + (i - first) * pager.getWidth()) {
				return (ImageView) v.findViewById(R.id.picture_view);
			}
		}
		// Reached while the page is not yet laid out or lies beyond the offscreen limit.
		throw new AssertionError("no page " + i);
	}

	static int width(ImageView v) {
		// -1 while the view holds no bitmap, so a waitFor on a width keeps polling until the
		// picture has loaded.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** 按住 ms 毫秒后抬起（PhotoView 的点击、长按由手势识别） */
	private static void press(View v, long ms) throws Exception {
		// getDisplayRect is called by reflection, and touching its centre makes the press land on
		// the drawn picture.
		RectF r = (RectF) v.getClass().getMethod("getDisplayRect").invoke(v);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// The looper is advanced while the finger is down so the gesture detector's timers fire;
		// 700 ms is longer than the platform long-press timeout and 50 ms is shorter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		// The extra 500 ms after lifting lets the delayed single-tap confirmation run, which is
		// what closes the gallery after a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void save(View picture) throws Exception {
		press(picture, 700);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		// The first item of the long-press menu is the save action.
		items.performItemClick(items.getChildAt(0), 0, 0);
	}

	@Test
	public void chatPicturesPageAndSave() throws Exception {
		// 与ChatView打开多图时相同
		final GalleryView gallery = open(json(List.of(picture(40, 30), picture(60, 30))), null, GalleryView.GalleryType.CHAT_PIC.toString());
		TextView tip = (TextView) gallery.findViewById(R.id.view_picture_index_tip);
		assertEquals("1/2", tip.getText().toString());
		waitFor(() -> width(page(gallery, 0)) == 40);

		((ViewPager) gallery.findViewById(R.id.view_picture_viewer_pager)).setCurrentItem(1);
		waitFor(() -> width(page(gallery, 1)) == 60);
		assertEquals("2/2", tip.getText().toString());

		// 长按图片 -> 保存到手机；没有存储卡时只提示
		save(page(gallery, 1));
		// With external storage not mounted, saving only shows the sd_card_no_mound toast.
		assertEquals(gallery.getString(R.string.sd_card_no_mound), toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save(page(gallery, 1));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertNotNull(saved);
		// Exactly one file, so the first save attempt wrote nothing.
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		// 点一下图片关闭
		press(page(gallery, 1), 50);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void tweetPictureShowsItsOriginalOnce() throws Exception {
		FoxBitmap big = picture(40, 30), origin = picture(80, 60);
		// The size is shown as kilobytes, so 512 makes the button read 512KB.
		origin.setSize(512);
		// 与动态列表点开图片时相同：大图与原图两份JSON
		final GalleryView gallery = open(json(List.of(big)), json(List.of(origin)), null);
		TextView button = (TextView) gallery.findViewById(R.id.view_picture_view_original);
		assertEquals(gallery.getString(R.string.view_gallery_view_original, "512KB"), button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		waitFor(() -> width(page(gallery, 0)) == 40);
		button.performClick();
		// Clicking the button swaps page 0 from the 40 wide picture to the 80 wide original.
		waitFor(() -> width(page(gallery, 0)) == 80);
		assertEquals(View.INVISIBLE, button.getVisibility());
		// 看过的原图不再提供按钮
		GalleryView again = open(json(List.of(big)), json(List.of(origin)), null);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.view_picture_view_original).getVisibility());
	}
}
