/*
 * Registers a listener that records each audio op, and gives ShadowMediaPlayer a 3000 ms clip for
 * the cache path so it can be prepared. Then it sends play, pause and resume commands to
 * AudioService and checks the ops reported back.
 */
package cn.com.melrolix.qidian.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cn.com.melrolix.qidian.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 语音播放服务：同一段语音暂停后能接着播 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void pausesAndResumesTheSameClip() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		List<Integer> ops = new ArrayList<Integer>();
		app.addAudioListenner((op, id, uri) -> ops.add(op));
		String path = new File(app.getCacheDir(), "clip.amr").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService service = Robolectric.setupService(AudioService.class);
		// 播放、暂停、继续：每次的路径都是新的字符串，如同经过跨进程传递
		for (int op : new int[] { 1, 3, 4 }) {
			// new String(path) is equal but not the same object, so the resume only continues the
			// clip if paths are compared by content.
			service.onStartCommand(new Intent(app, AudioService.class).putExtra("key_audios_op", op)
					.putExtra("key_audios_path", new String(path)).putExtra("key_audios_item_id", "7"), 0, op);
		}
		// Resume is reported as op 1, the same as play.
		assertEquals(Arrays.asList(1, 3, 1), ops);
	}
}
