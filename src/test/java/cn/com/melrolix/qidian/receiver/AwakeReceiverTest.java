/*
 * Sends the boot-completed broadcast, checks that it starts DaemonService, runs that service by
 * hand and requires it to stop itself. boot() then returns the next service started, and a stored
 * key_user_id decides whether that is MessageService or nothing.
 */
package cn.com.melrolix.qidian.receiver;

import static cn.com.melrolix.ServerRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.service.DaemonService;
import cn.com.melrolix.qidian.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 开机广播唤醒守护服务，守护服务在已登录时重新开始消息轮询 */
@RunWith(RobolectricTestRunner.class)
public class AwakeReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** 发开机广播，跑起它启动的守护服务，返回守护服务随后启动的服务 */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast, which runs on the main looper.
		idle();
		Intent daemon = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
		// Robolectric only records started services, so the daemon's create and start command are
		// driven here.
		DaemonService service = Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheDaemonWhichStartsPolling() {
		AppContext.getSharedPreferenceUtils().put("key_user_id", "10001");
		assertEquals(MessageService.class.getName(), boot().getComponent().getClassName());
	}

	@Test
	public void signedOutTheDaemonStartsNoPolling() {
		// No key_user_id is stored in this test, so the daemon starts nothing.
		assertNull(boot());
	}
}
