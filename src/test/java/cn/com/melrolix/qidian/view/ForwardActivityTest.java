/*
 * Robolectric tests drive ForwardActivity against the stub server held by ServerRule. open() signs
 * in teacher1 and launches forwarding for one text message, pick() and the contact or search paths
 * each produce the Intent for the chat screen, and send() runs that Intent through ChatView and
 * ChatService until the server records a new message. The field chat holds the only live chat
 * screen; close() tears it down after each test and before each send, so two chat screens never
 * overlap.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.service.ChatService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.State;

/** 转发：选最近聊天的联系人或讨论组、搜索任意联系人，经聊天页发出 */
@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Set by every open(); pick() and the tests read it as the activity currently on screen.
	 */
	private ForwardActivity forward;
	/**
	 * Kept as a controller rather than an activity so close() can run pause, stop and destroy on
	 * it.
	 */
	private ActivityController<ChatView> chat;

	@After
	public void close() {
		// Tests that never reach send() leave chat null, and send() also calls close() before its
		// first chat exists.
		if (chat != null) {
			chat.pause().stop().destroy();
			chat = null;
		}
	}

	/** 聊天页长按一条文字消息选“转发”后打开的页面 */
	private void open() {
		server.signIn("teacher1");
		ChatMessage message = new ChatMessage();
		message.setWords("明天带水壶");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
				.putExtra("ForwardContent", new ChatMessageItem(message));
		forward = Robolectric.buildActivity(ForwardActivity.class, intent).setup().get();
		// Recent conversations arrive asynchronously, so without this wait targets() could still
		// be empty when a test reads item 0 or 1.
		waitFor(() -> targets().getCount() > 0);
	}

	private ListAdapter targets() {
		// The list has header views, so getAdapter() returns the HeaderViewListAdapter; unwrapping
		// it makes item 0 the first target rather than a header.
		return ((HeaderViewListAdapter) forward.mListView.getAdapter()).getWrappedAdapter();
	}

	/** 点第i个最近聊天并确认，返回打开聊天页的意图 */
	private Intent pick(int i) {
		// performItemClick counts header rows in its position while the id stays i; with one
		// header, pick(1) clicks position 2 with id 1.
		forward.mListView.performItemClick(null, i + forward.mListView.getHeaderViewsCount(), i);
		// Only the positive button of the confirm dialog finishes the forward screen and starts
		// the chat screen, which the next two lines rely on.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertTrue(forward.isFinishing());
		return shadowOf(forward).getNextStartedActivity();
	}

	/** 聊天页以转发方式打开，把消息交给ChatService发出；返回服务器收到的消息 */
	private State.Message send(Intent intent) {
		close();
		// Counting the messages first lets the wait below detect exactly one new message rather
		// than the seeded ones.
		int sent = server.state().messages.size();
		chat = Robolectric.buildActivity(ChatView.class, intent).setup();
		ChatService service = Robolectric.setupService(ChatService.class);
		// Robolectric records started services without running them, so each start that ChatView
		// queued is replayed into onStartCommand until the queue is empty.
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			service.onStartCommand(s, 0, 0);
		}
		waitFor(() -> server.state().messages.size() > sent);
		service.onDestroy();
		assertEquals("明天带水壶", last().words);
		return last();
	}

	private State.Message last() {
		// Size and get run under one lock on the state, so the index always matches the list that
		// is read.
		synchronized (server.state()) {
			return server.state().messages.get(server.state().messages.size() - 1);
		}
	}

	@Test
	public void forwardsTextToAGroupAndToAContact() {
		open();
		// 没有搜索时列出全部最近聊天：讨论组与李家长
		assertEquals(2, targets().getCount());
		assertEquals("一年级1班讨论组", ((PmClassifyDTO) targets().getItem(0)).getName());
		// Forwarding to the discussion group sets forumId 301; forwarding to the parent below sets
		// the recipient 10002.
		assertEquals(301, send(pick(0)).forumId);
		// pick() finished the first forward screen, so a fresh one is needed for the second
		// target.
		open();
		assertEquals("李家长", ((PmClassifyDTO) targets().getItem(1)).getName());
		assertEquals(10002, send(pick(1)).to);
	}

	@Test
	public void forwardsTextToAPersonPickedFromTheContactBookRightAfterSignInWithoutMakingAGroup() {
		open(); // 本次登录还没打开过通讯录
		// The contacts link finishes the forward screen and passes the forward on to
		// ContactsActivity through the started intent.
		forward.findViewById(R.id.tv_contacts).performClick();
		assertTrue(forward.isFinishing());
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
				shadowOf(forward).getNextStartedActivity()).setup().get();
		ListView people = (ListView) contacts.findViewById(R.id.listview);
		waitFor(() -> people.getCount() > 1);
		assertEquals("李小明", people.getAdapter().getItem(1));
		people.performItemClick(null, 1, 1);
		assertTrue(contacts.isFinishing());
		assertEquals(10003, send(shadowOf(contacts).getNextStartedActivity()).to);
		// Still only the seeded forum, so forwarding to one picked person creates no discussion
		// group.
		assertEquals(1, server.state().forums.size());
	}

	@Test
	public void searchFindsAnyContact() {
		open(); // 本次登录消息页还没载入过会话
		forward.findViewById(R.id.et_search_keyword).performClick();
		// Opening search hides the header row and shows the search dialog.
		assertEquals(View.GONE, forward.findViewById(R.id.header_view).getVisibility());
		Dialog search = ShadowDialog.getLatestDialog();
		ListView results = (ListView) search.findViewById(R.id.searchList);
		// 通讯录从服务器载入后可按姓名搜到不在最近聊天里的人
		waitFor(() -> {
			((EditText) search.findViewById(R.id.et_search_keyword)).setText("小明");
			// The keyword is set again on every poll, so the filter reruns once the contact book
			// has loaded from the server; one early setText would leave no results.
			return results.getCount() == 1;
		});
		results.performItemClick(null, 0, 0);
		Intent intent = shadowOf(forward).getNextStartedActivity();
		assertEquals("10003", intent.getStringExtra("key_contact_id"));
		assertNotNull(intent.getSerializableExtra("ForwardContent"));
		assertTrue(forward.isFinishing());
	}
}
