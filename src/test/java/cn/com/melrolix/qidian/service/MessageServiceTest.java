/*
 * Starts MessageService with no active network and expects no chat notification. Then it restores
 * the network, broadcasts the connectivity change and waits for notification 1 with the
 * new-message count. ServerRule gives each run fresh seed data.
 */
package cn.com.melrolix.qidian.service;

import static cn.com.melrolix.ServerRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.utils.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 消息轮询：按设置的间隔，有网才轮询，新私信发通知 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** 轮询线程上的请求完成后主线程处理，最多等5秒 */
	private static Notification chatNotification(NotificationManager nm, long ms) throws InterruptedException {
		// Checks every 50 ms, idling the main looper each time so the poll's result gets handled;
		// returns null if nothing is posted within ms.
		for (long t = 0; t < ms && shadowOf(nm).getNotification(1) == null; t += 50) {
			Thread.sleep(50);
			idle();
		}
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void pollsAtTheSetIntervalOnlyWithANetwork() throws Exception {
		AppContext.getSharedPreferenceUtils().put("key_user_id", "10001");
		// With the interval setting stored as 0, the started service is expected to set
		// Constants.INTERVAL to 30000 ms.
		AppContext.getSharedPreferenceUtils().put("key_settings_message_interval", 0);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Kept so the network can be restored after the offline part.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		try {
			assertEquals(30000, Constants.INTERVAL);
			assertNull(chatNotification(nm, 500));
			shadowOf(cm).setActiveNetworkInfo(online);
			// The broadcast lets the running service see that the network is back.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			assertEquals("有1条新消息", shadowOf(chatNotification(nm, 5000)).getContentText());
			assertEquals(802, AppContext.getMessageCount().getPmid());
			assertTrue(AppContext.getMessageCount().isNewApply());
		} finally {
			// Destroyed in finally so polling stops even when an assertion fails, and cannot run
			// into the next test.
			service.destroy();
		}
	}
}
