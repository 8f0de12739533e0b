/*
 * Exercises the contacts screen under Robolectric against the stub server held by ServerRule. Each
 * test signs a user in first, builds ContactActivityView, then polls with waitFor until book()
 * returns a non-empty rendering, because the list is filled asynchronously. book() flattens the
 * expandable adapter into one string, so a whole grouped list can be checked with one assertEquals
 * against BOOK, teacher1's expected rendering. Profile tests follow the captured start intents
 * into SignatureActivity, PublishSignActivity and ChatView, building each next activity from the
 * intent the previous one started.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.pull;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 通讯录：分组列表、下拉刷新、本地缓存、搜索、个人资料、新的朋友；独立的联系人页(ContactActivityView)承载 */
@RunWith(RobolectricTestRunner.class)
public class ContactsViewTest {

	/**
	 * Same format book() produces: each group header as shown, including its "(n)" member count,
	 * then ':', each member followed by ',', and '|' closing the group; here one group of 1 and
	 * one of 3.
	 */
	static final String BOOK = "我的好友 (1):李家长,|一年级1班 (3):李家长,李小明,张小红,|";

	/**
	 * A new ServerRule is created for every test method, so server state changed by one test does
	 * not carry into the next.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/** 列表显示的通讯录：“组名 (人数):成员,…|” */
	static String book(Activity a) {
		// Either the list or its adapter may be missing before setup finishes; then the loop never
		// runs and "" is returned, which keeps waitFor polling instead of throwing.
		ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.view_contacts_elv);
		ExpandableListAdapter ad = elv == null ? null : elv.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; ad != null && g < ad.getGroupCount(); g++) {
			// Passing null as convertView inflates a fresh row for every group, so the text read
			// is what the adapter binds now, not a recycled row.
			sb.append(text(ad.getGroupView(g, false, null, elv), R.id.view_item_contact_group_tv)).append(':');
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				sb.append(text(ad.getChildView(g, c, false, null, elv), R.id.view_item_contact_child_tv)).append(',');
			}
			sb.append('|');
		}
		return sb.toString();
	}

	/**
	 * Signing in must come before building the activity, because the activity loads the book of
	 * whoever is signed in when it starts.
	 */
	private Activity open(String username) {
		server.signIn(username);
		Activity a = Robolectric.buildActivity(ContactActivityView.class).setup().get();
		waitFor(() -> !book(a).isEmpty());
		return a;
	}

	@Test
	public void showsTheClassmatesGroupedAndKeepsThemForNextTime() {
		Activity a = open("teacher1");
		assertEquals(BOOK, book(a));
		assertEquals(a.getString(R.string.view_title_contact), text(a, R.id.widget_header_title));
		// 下次打开先取本地保存的(服务器上的变化要下拉刷新才看到)
		server.state().friends.add(new long[] { 10001, 10005 });
		((AppContext) a.getApplication()).setGroupList(null);
		assertEquals(BOOK, book(open("teacher1")));
		a.findViewById(R.id.widget_header_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pullToRefreshShowsANewFriend() {
		Activity a = open("teacher1");
		// Adds a friendship between 10001 and 10005; after refresh the first group grows from (1)
		// to (2) and lists 赵老师 after 李家长.
		server.state().friends.add(new long[] { 10001, 10005 });
		View list = a.findViewById(R.id.view_contacts_elv);
		// pull drives the pull-to-refresh gesture; only the first group changes, so a startsWith
		// match is enough.
		pull(list);
		waitFor(() -> book(a).startsWith("我的好友 (2):李家长,赵老师,|"));
	}

	@Test
	public void searchFindsAContactByNameButNoStranger() {
		Activity a = open("teacher1");
		// Tapping the search field opens a search dialog and hides the screen's title bar until
		// the dialog is cancelled.
		a.findViewById(R.id.et_search_keyword).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.view_contacts_activity_title).getVisibility());
		android.app.Dialog search = ShadowDialog.getLatestDialog();
		TextView keyword = (TextView) search.findViewById(R.id.et_search_keyword);
		ListView results = (ListView) search.findViewById(R.id.searchList);
		// The results are asserted right after setText with no idle, so filtering runs as the text
		// changes.
		keyword.setText("小明");
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("李小明", text(results.getAdapter().getView(0, null, results), R.id.view_item_contact_child_tv));
		// 赵老师 exists on the server but is not in teacher1's book, so a stranger's name yields zero
		// results and shows the no-result view.
		keyword.setText("赵老师");
		assertEquals(0, results.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.no_result).getVisibility());
		search.findViewById(R.id.btn_cancel_search).performClick();
		// Lets the cancel's follow-up work on the main looper run before the title's visibility is
		// checked.
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_contacts_activity_title).getVisibility());
	}

	@Test
	public void openingAContactShowsTheirProfileAndLeadsToChat() {
		// The signature is set on the server before opening, so the profile fetched later carries
		// it.
		server.state().user("10002").status = "家校共育";
		Activity a = open("teacher1");
		ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.view_contacts_elv);
		// A child has no flat list position while its group is collapsed, so group 1 is expanded
		// first.
		elv.expandGroup(1);
		// The packed position (group 1, child 0) is the first member of the second group, 李家長 in
		// BOOK; getFlatListPosition converts it to the row index performItemClick needs.
		elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), profile.getComponent().getClassName());
		// The profile is built from the very intent the contacts screen started, so its extras are
		// what the screen really sent.
		Activity p = Robolectric.buildActivity(SignatureActivity.class, profile).setup().get();
		waitFor(() -> text(p, R.id.user_name).length() > 0);
		assertEquals("李家长", text(p, R.id.user_name));
		assertEquals(p.getString(R.string.role_parent), text(p, R.id.settings_profiles_class_tv));
		// endsWith, because the signature view shows the status after some leading text.
		assertTrue(text(p, R.id.sign_tv).endsWith("家校共育"));
		p.findViewById(R.id.settings_profiles_send_bt).performClick();
		Intent chat = shadowOf(p).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		// The chat is keyed by the contact's user id, 10002 for 李家长.
		assertEquals("10002", chat.getStringExtra("key_contact_id"));
	}

	@Test
	public void onlyOnesOwnProfileInvitesToWriteASignatureAndOpensTheEditor() {
		// Clears teacher1's own signature, so the self profile below has nothing to show and falls
		// back to the invitation text.
		server.state().user("10001").status = null;
		Activity a = open("teacher1");
		ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.view_contacts_elv);
		elv.expandGroup(1);
		elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		Activity p = Robolectric.buildActivity(SignatureActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> text(p, R.id.user_name).length() > 0);
		assertEquals("李小明", text(p, R.id.user_name));
		// Another user without a signature gets an empty text, not the invitation.
		assertEquals("", text(p, R.id.sign_tv));
		// 聊天页点自己的头像
		ActivityController<SignatureActivity> own = Robolectric.buildActivity(SignatureActivity.class, new Intent()
				.putExtra("key_user_center_id", "10001").putExtra(SignatureActivity.TYPE, SignatureActivity.TYPE_SELF)
				.setClassName(RuntimeEnvironment.getApplication(), SignatureActivity.class.getName())).setup();
		// The controller is kept in own so the page can be paused and resumed after the editor
		// saves.
		Activity self = own.get();
		waitFor(() -> text(self, R.id.sign_tv).length() > 0);
		assertEquals(self.getString(R.string.view_settings_signature_nodata), text(self, R.id.sign_tv));
		// 点邀请打开签名编辑；别人的资料上点了没有反应
		self.findViewById(R.id.sign_tv).performClick();
		Intent edit = shadowOf(self).getNextStartedActivity();
		assertEquals(PublishSignActivity.class.getName(), edit.getComponent().getClassName());
		// The same tap on someone else's profile must start nothing.
		p.findViewById(R.id.sign_tv).performClick();
		assertNull(shadowOf(p).getNextStartedActivity());
		// 保存后回到资料页显示新签名，邀请不再
		Activity sign = Robolectric.buildActivity(PublishSignActivity.class, edit).setup().get();
		((EditText) sign.findViewById(R.id.content)).setText("我爱学习");
		// The header operate button saves the signature; the editor finishes only after the save
		// completes, hence the wait.
		sign.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		waitFor(sign::isFinishing);
		// Pausing and resuming the profile makes it reload, which is how the newly saved signature
		// reaches the page.
		own.pause().resume();
		waitFor(() -> text(self, R.id.sign_tv).endsWith("我爱学习"));
		self.findViewById(R.id.sign_tv).performClick();
		// Once a signature exists, tapping it no longer opens the editor.
		assertNull(shadowOf(self).getNextStartedActivity());
	}

	@Test
	public void profileOfAnUnknownUserSaysSo() {
		// The profile is opened directly with an id the stub server does not know, without the
		// contacts screen.
		server.signIn("teacher1");
		Activity p = Robolectric.buildActivity(SignatureActivity.class, new Intent().putExtra("key_user_center_id", "999")
				.setClassName(RuntimeEnvironment.getApplication(), SignatureActivity.class.getName())).setup().get();
		waitFor(() -> text(p, R.id.sign_tv).length() > 0);
		// A failed lookup is reported in the signature view with the network error text.
		assertEquals(p.getString(R.string.ex_network_error), text(p, R.id.sign_tv));
	}

	@Test
	public void newFriendsBadgeFollowsTheCountAndOpensTheRequests() {
		Activity a = open("teacher1");
		View badge = a.findViewById(R.id.new_friends_icon);
		assertEquals(View.GONE, badge.getVisibility());
		// The flag is set before the broadcast so the receiver sees a pending request.
		AppContext.getMessageCount().setNewApply(true);
		a.sendBroadcast(new Intent("cn.com.melrolix.Message.MESSAGE_RECEIVED"));
		// Runs the broadcast receiver on the main looper.
		idle();
		// Reset before the assertion, so the visible badge can only come from handling the
		// broadcast, not from a later read of the flag.
		AppContext.getMessageCount().setNewApply(false);
		assertEquals(View.VISIBLE, badge.getVisibility());
		a.findViewById(R.id.view_contacts_new_friends_ll).performClick();
		// Opening the new friends row hides the badge at once and starts NewfriendsView.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(NewfriendsView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void parentsHaveNoNewFriendsRow() {
		// Signed in as a parent, the screen hides the new friends row, and the first group holds
		// the parent's teacher.
		Activity a = open("parent1");
		assertEquals(View.GONE, a.findViewById(R.id.view_contacts_new_friends_ll).getVisibility());
		assertTrue(book(a).startsWith("我的好友 (1):王老师,|"));
	}
}
