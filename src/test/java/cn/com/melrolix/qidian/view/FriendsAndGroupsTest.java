/*
 * Robolectric tests for adding friends, answering friend requests and listing groups, run against
 * the stub server state in ServerRule. AddfriendsView is driven by search() then apply(), which
 * press the search and add buttons and wait for the loading view or a toast. NewfriendsView is
 * opened by requests(), which also waits for the contacts cache. The group tests cover the
 * contacts tab of Main and StudentsGroupActivity in its normal and forwarding modes. Seeded ids
 * used throughout are 10001 for teacher1, 10003 for 李小明 and 10005 for 赵老师, who has one pending
 * request to teacher1.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.pull;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static cn.com.melrolix.qidian.view.ContactsViewTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.qidian.widget.RefreshListView;

import com.cysano.foxdb.core.FoxDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.State;

/** 好友与班群：搜索用户并申请加好友(AddfriendsView)，处理好友申请(NewfriendsView)，班群列表(StudentsGroupView/Activity) */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndGroupsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private <T extends Activity> T open(Class<T> screen, String username, Intent intent) {
		server.signIn(username);
		// The class is set on the caller's intent so its extras, such as ViewFlag and
		// ForwardContent, reach the screen.
		return Robolectric.buildActivity(screen, intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName())).setup().get();
	}

	private AddfriendsView search(AddfriendsView a, String key) {
		((TextView) a.findViewById(R.id.view_contacts_addfriends_search_et)).setText(key);
		a.findViewById(R.id.view_contacts_addfriends_search_tv).performClick();
		// The loading view going away marks the end of the search; toasts and list contents are
		// only checked after it.
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
		return a;
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row that reflects its current data,
		// and clicks on it reach the listeners bound in getView.
		return list.getAdapter().getView(i, null, list);
	}

	/** 点第一个结果的“加好友”，在确认框里写上附言后确定 */
	private ListView apply(AddfriendsView a, String script) {
		ListView list = (ListView) a.findViewById(R.id.view_contacts_addfriends_list);
		row(list, 0).findViewById(R.id.view_contact_add_friend_add_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialog_et)).setText(script);
		d.findViewById(R.id.dialog_button_positive).performClick();
		// The toast appears only once the server has answered, so the request state can be checked
		// right after.
		waitFor(() -> toast() != null);
		return list;
	}

	@Test
	public void searchFindsTheStudentByNameButNobodyForNonsense() {
		AddfriendsView a = open(AddfriendsView.class, "teacher1", new Intent());
		search(a, " ");
		assertNull(toast());
		ListView list = (ListView) search(a, "小明").findViewById(R.id.view_contacts_addfriends_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李小明", text(row(list, 0), R.id.view_contact_add_friend_name_tv));
		// The class line is the class name followed by the role string, here the student role.
		assertEquals("一年级1班" + a.getString(R.string.role_student), text(row(list, 0), R.id.view_contact_add_friend_class_tv));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.view_contact_add_friend_add_btn).getVisibility());
		row(list, 0).findViewById(R.id.view_contact_add_friend_iv).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("10003", profile.getStringExtra("key_user_center_id"));
		assertEquals(SignatureActivity.TYPE_STRANGER, profile.getStringExtra(SignatureActivity.TYPE));
		search(a, "没有这个人");
		assertEquals(a.getString(R.string.searchNoOne), toast());
		// A search with no hits shows the searchNoOne toast and hides the result list.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void aRequestSentToTheStudentIsPendingOnTheServer() {
		ListView list = apply(search(open(AddfriendsView.class, "teacher1", new Intent()), "小明"), "我是王老师");
		assertEquals("好友申请已发送", toast());
		// Index 0 is the seeded request from 赵老师, so index 1 is the one just sent.
		State.Request q = server.state().requests.get(1);
		// Sender, recipient and script are joined into one string so a single assertion checks all
		// three.
		assertEquals("10001>10003:我是王老师", q.from + ">" + q.to + ":" + q.script);
		// The row switches from the add button to a waiting label after a successful request.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.view_contact_add_friend_waiting_tv).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.view_contact_add_friend_add_btn).getVisibility());
	}

	@Test
	public void aRequestConfirmedAfterANewSearchGoesToTheUserPicked() {
		// The search for 李 returns more than one user, with 李小明 in row 1.
		AddfriendsView a = search(open(AddfriendsView.class, "teacher1", new Intent()), "李");
		ListView list = (ListView) a.findViewById(R.id.view_contacts_addfriends_list);
		assertEquals("李小明", text(row(list, 1), R.id.view_contact_add_friend_name_tv));
		row(list, 1).findViewById(R.id.view_contact_add_friend_add_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A new search replaces the list while the dialog for 李小明 is still open.
		search(a, "赵");
		assertEquals(1, list.getAdapter().getCount());
		d.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> toast() != null);
		// The request still goes to 10003, so the target is fixed when the dialog opens and not
		// read from the list when it is confirmed.
		assertEquals(10003, server.state().requests.get(1).to);
	}

	@Test
	public void aRequestTheServerRefusesChangesNothing() {
		AddfriendsView a = search(open(AddfriendsView.class, "teacher1", new Intent()), "小明");
		// Making teacher1 and 李小明 friends on the server first makes the server refuse the request.
		server.state().friends.add(new long[] { 10001, 10003 });
		ListView list = apply(a, "");
		assertEquals(a.getString(R.string.fail_msg), toast());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.view_contact_add_friend_add_btn).getVisibility());
	}

	/** 打开“新的朋友”，等申请列表和通讯录缓存都加载好 */
	private NewfriendsView requests() {
		NewfriendsView a = open(NewfriendsView.class, "teacher1", new Intent());
		// Accepting writes into the cached contacts, so the test waits for both the request list
		// and the application's group list to be loaded.
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE && ((AppContext) a.getApplication()).getGroupList() != null);
		return a;
	}

	@Test
	public void acceptingTheRequestPutsTheFriendInTheContactsOnce() {
		NewfriendsView a = requests();
		ListView list = (ListView) a.findViewById(R.id.view_contacts_newfriends_list);
		assertEquals("赵老师", text(row(list, 0), R.id.view_contact_new_friend_name_tv));
		assertEquals("我是赵老师，加个好友吧", text(row(list, 0), R.id.view_contact_new_friend_script_tv));
		row(list, 0).findViewById(R.id.view_contact_new_friend_agreen_btn).performClick();
		waitFor(() -> toast() != null);
		assertEquals(a.getString(R.string.view_contacts_add_success), toast());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(server.state().friends(10001, 10005));
		// Besides the server, the local contacts database records the new pair.
		assertTrue(DBContactsHelper.getInstance().isExist(FoxDB.create(a, "db_xiaoxin.db", 11), "10001", "10005"));
		a.findViewById(R.id.widget_header_back).performClick();
		// The back button returns result code 5 with key_contact_flush true.
		assertEquals(5, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("key_contact_flush", false));
		Activity c = Robolectric.buildActivity(ContactActivityView.class).setup().get();
		waitFor(() -> !book(c).isEmpty());
		// book() from ContactsViewTest renders the contact book as text; the count of 2 with 赵老师
		// listed once shows the accepted friend was added exactly once.
		assertTrue(book(c), book(c).startsWith("我的好友 (2):李家长,赵老师,|"));
	}

	@Test
	public void ignoringTheRequestRemovesItForGood() {
		NewfriendsView a = requests();
		ListView list = (ListView) a.findViewById(R.id.view_contacts_newfriends_list);
		row(list, 0).findViewById(R.id.view_contact_new_friend_ignore_btn).performClick();
		waitFor(() -> toast() != null);
		assertEquals(a.getString(R.string.view_contacts_ignore_success), toast());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(server.state().requests.isEmpty());
		assertFalse(server.state().friends(10001, 10005));
		// Reopening shows the no-new-friends label, so the ignore took effect on the server and
		// not just in the list.
		NewfriendsView again = requests();
		assertEquals(View.VISIBLE, again.findViewById(R.id.view_contacts_nonew_friends_tv).getVisibility());
	}

	@Test
	public void withoutNetworkTheRequestStays() {
		NewfriendsView a = requests();
		// With no active network the app reports a network error before any request reaches the
		// server.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = (ListView) a.findViewById(R.id.view_contacts_newfriends_list);
		row(list, 0).findViewById(R.id.view_contact_new_friend_agreen_btn).performClick();
		waitFor(() -> toast() != null);
		assertEquals(a.getString(R.string.ex_network_error), toast());
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(server.state().friends(10001, 10005));
	}

	private static int rows(ListView l) {
		// Counts data rows only, leaving out the header and footer views that these lists add; one
		// header and two groups gives a count of 4 but rows() of 2.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	public void theGroupsPageListsTheSeededGroupAndOpensItsChat() {
		server.signIn("teacher1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.widget_footer_contacts).performClick();
		// The groups button exists only after the contacts tab has inflated its content.
		waitFor(() -> main.findViewById(R.id.button_title_groups) != null);
		main.findViewById(R.id.button_title_groups).performClick();
		ListView groups = (ListView) ((ViewPager) main.findViewById(R.id.pager_contacts_groups)).findViewById(R.id.listView);
		waitFor(() -> rows(groups) == 1);
		// row() uses adapter positions, so position 1 is the first group after the single header.
		assertEquals("一年级1班讨论组", text(row(groups, 1), R.id.tv_name));
		// Drains the activities started earlier so the next one read is the one started by the
		// click.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// Position 1 counts the header; the id 0 is the group's index.
		groups.performItemClick(null, 1, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals("301", chat.getStringExtra("key_contact_id"));
		assertEquals("一年级1班讨论组", ((ForumDTO) chat.getParcelableExtra("key_forum_dto")).getName());
	}

	@Test
	public void theGroupScreenShowsANewGroupOnPullAndCreatesGroups() {
		StudentsGroupActivity a = open(StudentsGroupActivity.class, "teacher1", new Intent());
		RefreshListView list = (RefreshListView) a.findViewById(R.id.listView);
		waitFor(() -> !list.isRefreshing());
		assertEquals(a.getString(R.string.interaction_group), text(a, R.id.widget_header_title));
		// Adds group 302 with teacher1 as a member directly on the server, so only a pull refresh
		// can bring it onto the screen.
		State.Forum f = new State.Forum();
		f.id = 302;
		f.name = "家长群";
		f.members.add(10001L);
		server.state().forums.add(f);
		pull(list);
		waitFor(() -> rows(list) == 2);
		// Position 2 is after the header and the seeded group, so the new group is listed second.
		assertEquals("家长群", text(row(list, 2), R.id.tv_name));
		a.findViewById(R.id.widget_header_plus).performClick();
		// The plus button opens group creation, marked with ViewFlag group_view.
		assertEquals("group_view", shadowOf(a).getNextStartedActivity().getStringExtra("ViewFlag"));
	}

	@Test
	public void forwardingAMessageToAGroupHandsItToThatChat() {
		ChatMessageItem item = new ChatMessageItem(new ChatMessage());
		item.setWords("明天开家长会");
		StudentsGroupActivity a = open(StudentsGroupActivity.class, "teacher1",
				new Intent().putExtra("ViewFlag", "forward_view").putExtra("ForwardContent", item));
		ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> rows(list) == 1);
		assertEquals(View.GONE, a.findViewById(R.id.widget_header_plus).getVisibility());
		list.performItemClick(null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("301", chat.getStringExtra("key_contact_id"));
		assertEquals("明天开家长会", ((ChatMessageItem) chat.getSerializableExtra("ForwardContent")).getWords());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noGroupsOrNoNetworkIsToldAndStopsTheSpinner() {
		// student2 belongs to no group, so the first load ends with the no_data_msg toast.
		StudentsGroupActivity a = open(StudentsGroupActivity.class, "student2", new Intent());
		RefreshListView list = (RefreshListView) a.findViewById(R.id.listView);
		waitFor(() -> !list.isRefreshing());
		assertEquals(a.getString(R.string.no_data_msg), toast());
		// With the network removed, a pull ends with the network error toast and also stops the
		// spinner.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(list);
		waitFor(() -> !list.isRefreshing());
		assertEquals(a.getString(R.string.ex_network_error), toast());
	}
}
