/*
 * Tests the standalone conversation list hosted by ConversationView.Host against the stub server.
 * loaded() waits until the list shows a given number of conversations with no refresh in progress.
 * text() reads a row's field, skipping the refresh header. The tests check the rows and their
 * unread counts, that tapping opens ChatView, that a long-press delete hits the conversation
 * pressed even if the list is reordered meanwhile, and that a CHAT_HAS_NEW broadcast reloads the
 * list.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.RefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.State;

/** 单独成页的会话列表：列出、打开、删除、收到CHAT_HAS_NEW重新加载 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Assigned in each test right after signing in; list() and loaded() read it, so it must be set
	 * before either is called.
	 */
	private ConversationView.Host host;

	private RefreshListView list() {
		return (RefreshListView) host.findViewById(R.id.view_conversations);
	}

	/** 等列表有count个会话；列表前后各有一行刷新头和加载更多 */
	private ListView loaded(int count) {
		// The count includes the refresh header and the load-more footer, so 2 conversations means
		// getCount() == 4. Requiring no refresh in progress avoids accepting a count from the
		// middle of a reload.
		waitFor(() -> list() != null && list().getCount() == count + 2 && !list().isRefreshing());
		return list();
	}

	private static String text(ListView list, int i, int id) {
		// Adapter position i + 1 skips the refresh header, so i = 0 is the first conversation.
		return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsOpensAndDeletesConversations() {
		server.signIn("teacher1");
		host = Robolectric.buildActivity(ConversationView.Host.class).setup().get();
		ListView list = loaded(2);
		assertEquals("一年级1班讨论组", text(list, 0, R.id.item_conversation_title));
		assertEquals("李家长", text(list, 1, R.id.item_conversation_title));
		assertEquals("王老师好，我会准时参加。", text(list, 1, R.id.item_conversation_content));
		assertEquals("1", text(list, 1, R.id.new_msg_count));
		// Position 2 is the second conversation (position 0 is the header), the row with 李家长, id
		// 10002.
		list.performItemClick(null, 2, 2);
		Intent chat = shadowOf(host).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002", chat.getStringExtra("key_contact_id"));
		// The long-click listener is called directly; returning true means it consumed the press
		// and opened the action dialog.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
		// 对话框开着时李小明来了消息，列表刷新重排：删的仍是长按的李家长
		server.state().send(10003, 10001, 0, "老师，我请假");
		host.sendBroadcast(new Intent("cn.com.melrolix.Message.CHAT_HAS_NEW"));
		loaded(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = (ListView) dialog.findViewById(R.id.dialog_listview);
		// Picks the dialog's first entry. Afterwards two conversations remain, with the discussion
		// group second behind 李小明, so 李家长, the row long-pressed before the reorder, is the one
		// removed.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		assertEquals("一年级1班讨论组", text(loaded(2), 1, R.id.item_conversation_title));
		for (State.Message m : server.state().messages) {
			// Every stored message has 10001 in its hidden list exactly when its id is not 803 and
			// it was not sent by 10003.
			assertEquals(m.id != 803 && m.from != 10003, m.offList.contains(10001L));
		}
	}

	@Test
	public void reloadsWhenAChatHasNewMessages() throws Exception {
		server.signIn("teacher1");
		host = Robolectric.buildActivity(ConversationView.Host.class).setup().get();
		loaded(2);
		server.state().send(10003, 10001, 0, "老师，我请假");
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Snapshot of finished background tasks, so the loop below can tell when the reload
		// started by the broadcast has run.
		long done = pool.getCompletedTaskCount();
		host.sendBroadcast(new Intent("cn.com.melrolix.Message.CHAT_HAS_NEW"));
		// Runs the broadcast receiver, which starts the reload; its result is not delivered until
		// the main looper runs again.
		ServerRule.idle();
		// 后台刷新已做完、主线程还没处理结果时点第一行：打开的仍是列表显示着的讨论组
		for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
			Thread.sleep(20);
		}
		// Row 1 is still the discussion group 301 that is shown; the click must follow the
		// displayed data, not the unapplied result.
		list().performItemClick(null, 1, 1);
		assertEquals("301", shadowOf(host).getNextStartedActivity().getStringExtra("key_contact_id"));
		// Waiting here lets the main thread apply the reload, which puts 李小明's new conversation
		// first with a visible unread count.
		ListView list = loaded(3);
		assertEquals("李小明", text(list, 0, R.id.item_conversation_title));
		assertEquals("老师，我请假", text(list, 0, R.id.item_conversation_content));
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.new_msg_count).getVisibility());
	}
}
