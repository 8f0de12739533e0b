/*
 * Drives the chat screen under Robolectric against the stub server that ServerRule runs. Each test
 * signs in, registers a conversation in AppContext and launches ChatView through an
 * ActivityController. Helpers reach into the screen's RefreshListView and unwrap its
 * HeaderViewListAdapter, so index 0 is the first message and not the pull-down header. ChatView
 * does not send anything itself: it starts ChatService, and deliver() replays those start intents
 * into one service instance so the server state can then be checked. close() tears down the
 * activity and the service after every test, and some tests also call it midway before opening a
 * second chat.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.service.ChatService;
import cn.com.melrolix.qidian.widget.RefreshListView;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.sslcs.multiselectalbum.Bimp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.State;

/** 聊天页：历史与翻页、收发文字/图片/语音、播放、复制删除转发、重发；讨论组信息与退出；个人空间 */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

	/**
	 * A fresh stub server for each test; tests read and change its state() directly, and
	 * lastOnServer() locks that state object before reading.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Kept so close() can take the activity through pause, stop and destroy; it is null once
	 * closed, so a second close() does nothing.
	 */
	private ActivityController<ChatView> controller;
	private ChatView chat;
	/**
	 * Created lazily by deliver() and reused by later calls in the same test, so a resend reaches
	 * the same service instance as the first send.
	 */
	private ChatService service;

	/**
	 * Runs after every test and is also called inside tests before a second open; nulling both
	 * fields makes repeat calls harmless and lets deliver() build a new service afterwards.
	 */
	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
		if (service != null) {
			service.onDestroy();
			service = null;
		}
	}

	/** 像消息列表那样登记会话(PmClassifyDTO的JSON)后打开聊天 */
	private void open(String contactId, String dtoJson, Bundle extras) {
		server.signIn("teacher1");
		PmClassifyDTO dto = new Gson().fromJson(dtoJson, PmClassifyDTO.class);
		// The conversation has to be in AppContext before the activity is built, so this step
		// comes before buildActivity.
		AppContext.getInstance().addConversationItem(new ConversationItem(dto.toConversation(new HttpUtils().getHost()), 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatView.class).putExtra("key_contact_id", contactId);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() takes the activity through create, start, resume and visible; the list turning
		// visible is the signal every test uses that the first load has finished.
		controller = Robolectric.buildActivity(ChatView.class, intent).setup();
		chat = controller.get();
		waitFor(() -> list().getVisibility() == View.VISIBLE);
	}

	private void openWith(String uid, String name) {
		// The JSON uses single quotes, which Gson's lenient parsing accepts; uid and name are
		// spliced in unescaped, so they must not contain quotes.
		open(uid, "{type:'person',uid:'" + uid + "',name:'" + name + "',role:'parent'}", null);
	}

	private RefreshListView list() {
		return (RefreshListView) chat.findViewById(R.id.view_chat_content_listview);
	}

	private ListAdapter messages() {
		// Unwrapping skips the header rows, so message indexes start at 0; only hold(), which
		// works with attached child views, adds the header count back.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private ChatMessageItem item(int i) {
		return (ChatMessageItem) messages().getItem(i);
	}

	private ChatMessageItem last() {
		return item(messages().getCount() - 1);
	}

	private View row(int i) {
		// Inflates a new, detached row on every call with no view to recycle, so each call
		// reflects the item's current state; touch gestures need the attached child instead, which
		// hold() looks up.
		return messages().getView(i, null, list());
	}

	/** 第i条消息显示的文字 */
	private String shown(int i) {
		return text(row(i), R.id.item_chat_words);
	}

	private EditText input() {
		return (EditText) chat.findViewById(R.id.widget_chat_input_msg_box);
	}

	private void type(String words) {
		input().setText(words);
		chat.findViewById(R.id.widget_chat_input_send_msg).performClick();
		// The condition is already true; this waitFor is the settle step the tests use before they
		// assert on toasts or rows.
		waitFor(() -> true);
	}

	/** ChatView交给ChatService的消息，经过序列化(如跨进程)后由服务发出 */
	private void deliver() {
		if (service == null) {
			service = Robolectric.setupService(ChatService.class);
		}
		Intent intent;
		// Drains every recorded service start and not just one, so several sends queued before
		// this call all reach the service, in order.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The intent is written to a Parcel, rewound with setDataPosition(0) and read back, so
			// any extra that does not survive parcelling fails here as it would across processes.
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			service.onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, 0);
			parcel.recycle();
		}
	}

	private State.Message lastOnServer() {
		// Locks the same state object other tests hold to delay the server, so this read does not
		// overlap anything else that holds that lock.
		synchronized (server.state()) {
			return server.state().messages.get(server.state().messages.size() - 1);
		}
	}

	/**
	 * Long-presses the bubble of message i, then clicks the dialog entry whose TagItem title
	 * equals the string resource option, passing k as both position and id; if no entry matches,
	 * the test fails and does not skip.
	 */
	private void longPress(int i, int option) {
		row(i).findViewById(R.id.item_chat_message_body).performLongClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		for (int k = 0; k < options.getAdapter().getCount(); k++) {
			if (chat.getString(option).equals(((TagItem) options.getAdapter().getItem(k)).getTitle())) {
				options.performItemClick(null, k, k);
				return;
			}
		}
		fail("no option " + chat.getString(option));
	}

	/** 手指按住第i条消息的气泡直到长按，再松开 */
	private void hold(int i) {
		// getChildAt counts attached children only, so the adapter index is shifted by the header
		// count and the first visible position: message 2 with one header and position 0 first
		// visible is child 3.
		View body = list().getChildAt(i + list().getHeaderViewsCount() - list().getFirstVisiblePosition()).findViewById(R.id.item_chat_message_body);
		touch(body, MotionEvent.ACTION_DOWN);
		// Advances the main looper past the long-press timeout plus 200 ms, so the long-press
		// callback posted on ACTION_DOWN fires before ACTION_UP arrives.
		shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		touch(body, MotionEvent.ACTION_UP);
		waitFor(() -> true);
	}

	private static void touch(View v, int action) {
		// The coordinates are local to v, because the event goes straight to v's
		// dispatchTouchEvent and not through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/**
	 * Writes a real 60x40 JPEG at quality 90, not an empty file; it creates the parent folders
	 * first because the camera's output folder may not exist yet.
	 */
	private static String jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	@Test
	public void opensTheHistoryPagesBackAndMarksItRead() {
		// Ten messages from 10002 to 10001 exist before opening; with the two the conversation
		// already holds, the first page shows the newest ten and the pull loads the other two.
		for (int i = 0; i < 10; i++) {
			server.state().send(10002, 10001, 0, "第" + i + "条");
		}
		openWith("10002", "李家长");
		assertEquals("李家长", text(chat, R.id.widget_header_title));
		assertEquals(10, messages().getCount());
		assertEquals("第9条", shown(9));
		// The read mark reaches the server after the screen is shown, so this waits for it instead
		// of asserting at once.
		waitFor(() -> server.state().messages.get(1).readBy.contains(10001L));
		// 下拉载入更早的一页
		list().setSelection(0);
		shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(100));
		list().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 10; y <= 410; y += 40) {
			list().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 410, 0));
		// 12 = the ten shown plus the two older messages put in front, so index 0 is now the
		// oldest message.
		waitFor(() -> messages().getCount() == 12);
		assertEquals("李家长您好，明天开家长会。", shown(0));
		// 头像打开对方的资料
		row(1).findViewById(R.id.item_chat_photo).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("10002", profile.getStringExtra("key_user_center_id"));
		// 离开时通知消息列表
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.com.melrolix.Message.CHAT_HAS_NEW".equals(i.getAction())));
	}

	@Test
	public void sendsTextButNoEmptyText() {
		openWith("10002", "李家长");
		int before = server.state().messages.size();
		// Empty and whitespace-only input give different toasts; whitespace stays in the box, and
		// neither adds a row, so the count stays at the 2 earlier messages.
		type("");
		assertEquals(chat.getString(R.string.ex_msg_has_no_content), toast());
		type("   ");
		assertEquals(chat.getString(R.string.warn_invalid_input), toast());
		assertEquals("   ", input().getText().toString());
		assertEquals(2, messages().getCount());
		type("明天见");
		// A valid send clears the box and adds the row locally before any delivery.
		assertEquals("", input().getText().toString());
		assertEquals("明天见", shown(2));
		deliver();
		// The state becomes 1 only after deliver() has handed the intent to ChatService; the local
		// id is then replaced by the server's id.
		waitFor(() -> last().getSendState() == 1);
		assertEquals(before + 1, server.state().messages.size());
		State.Message sent = lastOnServer();
		assertEquals(10002, sent.to);
		assertEquals("明天见", sent.words);
		assertEquals(String.valueOf(sent.id), last().getId());
	}

	@Test
	public void showsWhatArrivedOnTheServerAfterAPoll() {
		openWith("10002", "李家长");
		// Added on the server after opening, with no user action, so only a poll by the screen can
		// bring it in; the ic_msg_text badge then shows 1.
		server.state().send(10002, 10001, 0, "收到请回复");
		waitFor(() -> messages().getCount() == 3);
		assertEquals("收到请回复", shown(2));
		assertEquals("1", text(chat, R.id.ic_msg_text));
	}

	@Test
	public void sendsPicturesFromTheAlbumAndTheCamera() throws Exception {
		openWith("10002", "李家长");
		chat.findViewById(R.id.widget_chat_input_attachments_picture).performClick();
		assertEquals(ImageGridActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// 相册把选好的图片放进Bimp.drr，带action回到聊天页
		Bimp.drr.add(jpeg(new File(chat.getCacheDir(), "album.jpg")));
		controller.newIntent(new Intent(ChatView.PICTURES_ACTION));
		waitFor(() -> messages().getCount() == 3);
		assertTrue(Bimp.drr.isEmpty());
		// 长按图片只出操作框，松手不再打开大图
		hold(2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(chat).getNextStartedActivity());
		chat.findViewById(R.id.widget_chat_input_attachments_camera).performClick();
		// The camera is started for a result with an EXTRA_OUTPUT file URI; the JPEG is written at
		// that path and the result comes back with null data, so the picture has to be taken from
		// the file.
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> messages().getCount() == 4);
		// The album and camera pictures must get distinct attachment ids, and each row shows
		// exactly one picture view.
		assertNotEquals(item(2).getPicture().getId(), item(3).getPicture().getId());
		assertEquals(1, ((LinearLayout) row(3).findViewById(R.id.item_chat_pictures)).getChildCount());
		deliver();
		waitFor(() -> item(2).getSendState() == 1 && item(3).getSendState() == 1);
		// The server starts with three messages, so the two picture sends land at indexes 3 and 4;
		// each carries classify 3 and a resource whose type starts with image/.
		for (State.Message sent : server.state().messages.subList(3, 5)) {
			assertEquals(3, sent.classify);
			assertTrue(server.state().resources.get(sent.resourceId).type.startsWith("image/"));
		}
	}

	@Test
	public void recordsAVoiceAndResendsItWhenTheFirstSendFailed() throws Exception {
		openWith("10002", "李家长");
		chat.findViewById(R.id.widget_chat_input_use_voice).performClick();
		View record = chat.findViewById(R.id.widget_chat_input_record_voice);
		assertEquals(View.VISIBLE, record.getVisibility());
		// 一按就放：太短，不发
		touch(record, MotionEvent.ACTION_DOWN);
		touch(record, MotionEvent.ACTION_UP);
		waitFor(() -> true);
		assertEquals(chat.getString(R.string.ex_audio_not_length_enough), toast());
		assertEquals(2, messages().getCount());
		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.view_chat_recorder_box).getVisibility());
		// Thread.sleep advances real time, not the Robolectric looper clock; the length check
		// below needs at least 1 from this 1.3 s hold.
		Thread.sleep(1300);
		touch(record, MotionEvent.ACTION_UP);
		waitFor(() -> messages().getCount() == 3);
		ChatMessageItem voice = last();
		assertEquals(2, voice.getMessageClassify());
		assertTrue(voice.getVoice().getLength() >= 1);
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.item_chat_voice).getVisibility());
		// Robolectric的录音机不写文件：发送找不到文件而失败，显示重发
		deliver();
		waitFor(() -> last().getSendState() == -1);
		// Send state -1 makes the resend indicator visible on the voice row.
		View resend = row(2).findViewById(R.id.item_chat_state_send_fail);
		assertEquals(View.VISIBLE, resend.getVisibility());
		File recorded = new File(voice.getVoice().getUri());
		recorded.getParentFile().mkdirs();
		// A file at the recorded URI, starting with the AMR header, lets the retry find it; the
		// resend click starts the service again, so deliver() runs a second time.
		Files.write(recorded.toPath(), "#!AMR\n voice".getBytes());
		resend.performClick();
		deliver();
		waitFor(() -> last().getSendState() == 1);
		assertEquals(2, lastOnServer().classify);
		// The server's duration must equal the length recorded locally.
		assertEquals(voice.getVoice().getLength(), lastOnServer().duration);
	}

	@Test
	public void downloadsAndPlaysAReceivedVoice() {
		// The incoming voice is built by editing the message the server returns: classify 2, a
		// duration of 3 and a stored AMR resource.
		State.Message received = server.state().send(10002, 10001, 0, null);
		received.classify = 2;
		received.duration = 3;
		received.resourceId = server.state().store("hello.amr", "audio/amr", "#!AMR\n hello".getBytes());
		openWith("10002", "李家长");
		String path = Constants.buildAudioPath() + received.resourceId + ".amr";
		// The download path is the audio folder plus resourceId plus .amr; registering 3000 ms of
		// media for that path lets the shadow player play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each player's shadow as it is created, so the state of the first one can be
		// checked after stopping.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		row(2).findViewById(R.id.item_chat_message_body).performClick();
		waitFor(() -> item(2).isPlayAudio());
		assertTrue(new File(path).length() > 0);
		assertTrue(((AnimationDrawable) row(2).findViewById(R.id.item_chat_voice_icon).getBackground()).isRunning());
		// 再点停止，播放器随之释放
		row(2).findViewById(R.id.item_chat_message_body).performClick();
		assertFalse(item(2).isPlayAudio());
		// END is the state the shadow player reaches once it has been released.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The listener is static, so it is cleared before further players are created.
		ShadowMediaPlayer.setCreateListener(null);
		// 播放中删掉上面一条：语音停下，放完时不再按旧下标读
		row(2).findViewById(R.id.item_chat_message_body).performClick();
		waitFor(() -> item(2).isPlayAudio());
		// Deleting row 0 moves the playing voice to index 1, and it must stop playing.
		longPress(0, R.string.delete);
		assertFalse(item(1).isPlayAudio());
		// Four seconds is past the registered 3000 ms, so any completion callback fires here, with
		// the list already one shorter.
		shadowOf(chat.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void copiesDeletesAndForwardsMessages() {
		openWith("10002", "李家长");
		// Copying message 1 puts its text as the first item of the primary clip.
		longPress(1, R.string.copy);
		assertEquals("王老师好，我会准时参加。", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		// Deleting removes the row locally and marks the server message as hidden for 10001; the
		// old message 1 is now at index 0.
		longPress(0, R.string.delete);
		assertEquals(1, messages().getCount());
		waitFor(() -> server.state().messages.get(0).hiddenFor.contains(10001L));
		// Forwarding opens ForwardActivity and finishes the chat.
		longPress(0, R.string.view_title_tweets_relay);
		Intent forward = shadowOf(chat).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
		assertTrue(chat.isFinishing());
		// 转发页选了李小明后以转发方式打开与他的聊天
		close();
		Bundle extras = new Bundle();
		extras.putString("ViewFlag", "forward_view");
		// The forwarded content is taken from the ForwardActivity intent, so it has to survive
		// being put into an intent.
		extras.putSerializable("ForwardContent", forward.getSerializableExtra("ForwardContent"));
		open("10003", "{type:'person',uid:'10003',name:'李小明',role:'student'}", extras);
		// Nothing is typed; the forwarded text alone reaches 10003 on the server.
		deliver();
		waitFor(() -> last().getSendState() == 1);
		assertEquals(10003, lastOnServer().to);
		assertEquals("王老师好，我会准时参加。", lastOnServer().words);
	}

	@Test
	public void switchesToTheGroupOpensItsSettingsAndLeavesIt() {
		openWith("10002", "李家长");
		// 不新开页面，切换到讨论组(如通知栏)
		ForumDTO forum = new ForumDTO();
		forum.setId(301);
		forum.setFieldId(401);
		PmClassifyDTO dto = new Gson().fromJson("{type:'forum',forumId:301,fieldId:401,name:'一年级1班讨论组'}", PmClassifyDTO.class);
		AppContext.getInstance().addConversationItem(new ConversationItem(dto.toConversation(new HttpUtils().getHost()), 0));
		// The same activity gets the new intent, carrying the forum's id 301 and a ForumDTO; the
		// forum conversation was registered first, as open() does for persons.
		controller.newIntent(new Intent().putExtra("key_contact_id", "301").putExtra("key_forum_dto", forum));
		waitFor(() -> list().getVisibility() == View.VISIBLE);
		assertEquals(1, messages().getCount());
		assertEquals("欢迎大家加入讨论组", shown(0));
		// The settings button opens the group info page and finishes the chat.
		chat.findViewById(R.id.widget_header_setting).performClick();
		Intent settings = shadowOf(chat).getNextStartedActivity();
		assertTrue(chat.isFinishing());
		// The info page is built from the very intent the chat started.
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, settings).setup().get();
		LinearLayout members = (LinearLayout) info.findViewById(R.id.member_layout);
		waitFor(() -> members.getChildCount() == 3);
		assertEquals("一年级1班讨论组", text(info, R.id.tv_group_name));
		assertEquals("王老师", ((TextView) members.getChildAt(0)).getText().toString());
		// Leaving removes 10001 from the server forum and removes the conversation from AppContext
		// before the page finishes.
		info.findViewById(R.id.tv_operate_group).performClick();
		waitFor(info::isFinishing);
		assertFalse(server.state().forum("301").members.contains(10001L));
		assertNull(AppContext.getInstance().getConversationItem("301"));
		// 已不在组里：服务器拒绝，页面留着
		GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, settings).setup().get();
		again.findViewById(R.id.tv_operate_group).performClick();
		// The button being enabled again marks the failed request as done.
		waitFor(() -> again.findViewById(R.id.tv_operate_group).isEnabled());
		assertFalse(again.isFinishing());
	}

	@Test
	public void sendsNothingItCannotBuild() throws Exception {
		// 退出登录清掉了联系人而会话还在：选好的图片不成消息
		openWith("10002", "李家长");
		// The first chat is closed and AppContext cleared, then the user signs in again without
		// registering the conversation.
		close();
		AppContext.getInstance().clearAllContextData();
		server.signIn("teacher1");
		controller = Robolectric.buildActivity(ChatView.class, new Intent(RuntimeEnvironment.getApplication(), ChatView.class).putExtra("key_contact_id", "10002")).setup();
		chat = controller.get();
		waitFor(() -> list().getVisibility() == View.VISIBLE);
		Bimp.drr.add(jpeg(new File(chat.getCacheDir(), "album.jpg")));
		controller.newIntent(new Intent(ChatView.PICTURES_ACTION));
		waitFor(() -> Bimp.drr.isEmpty());
		// The picture is taken from Bimp.drr but no message is built, so the count stays at 2.
		assertEquals(2, messages().getCount());
		close();
		// 转发一张缩略图不在缓存里的图片：页面照常打开，什么也不发
		ChatMessage picture = new ChatMessage();
		picture.setMessageClassify(3);
		// A picture message whose only attachment id has no cached thumbnail.
		picture.setAttachmentJson("[{id:'notcached.jpg'}]");
		Bundle extras = new Bundle();
		extras.putString("ViewFlag", "forward_view");
		extras.putSerializable("ForwardContent", new ChatMessageItem(picture));
		// The server count before opening; after deliver() it must be unchanged.
		int sent = server.state().messages.size();
		open("10003", "{type:'person',uid:'10003',name:'李小明',role:'student'}", extras);
		deliver();
		waitFor(() -> true);
		assertEquals(sent, server.state().messages.size());
	}

	@Test
	public void tellsWhenTheHistoryCannotBeLoaded() {
		server.signIn("teacher1");
		PmClassifyDTO dto = new Gson().fromJson("{type:'person',uid:'10002',name:'李家长',role:'parent'}", PmClassifyDTO.class);
		AppContext.getInstance().addConversationItem(new ConversationItem(dto.toConversation(new HttpUtils().getHost()), 0));
		// The server is stopped after the conversation is registered and before launch, so the
		// history request fails: the list still turns visible, empty, with a network-error toast.
		server.stop();
		controller = Robolectric.buildActivity(ChatView.class, new Intent(RuntimeEnvironment.getApplication(), ChatView.class).putExtra("key_contact_id", "10002")).setup();
		chat = controller.get();
		waitFor(() -> list().getVisibility() == View.VISIBLE);
		assertEquals(0, messages().getCount());
		assertEquals(chat.getString(R.string.ex_network_error), toast());
	}
}
