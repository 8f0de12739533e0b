/*
 * Covers the stranger-profile screen reached from the add-friends and new-friends lists. profile
 * clicks a row's avatar and builds SignatureActivity from the intent that click started. tap
 * presses the single action button, waits for the screen to finish and hands its result code and
 * intent back to the caller. The tests then check the server's requests and friendships and how
 * the caller's list has changed.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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

import stubs.server.State;

/** 陌生人的个人资料：加好友、同意好友申请，结果交回列表 */
@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {

	/**
	 * The server state reached through this rule is what the friend-request and friendship
	 * assertions read.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/** 点列表第一行的头像打开资料页 */
	private static SignatureActivity profile(Activity caller, ListView list, int avatar) {
		// The row is built fresh from the adapter, so the click goes to its own avatar view.
		list.getAdapter().getView(0, null, list).findViewById(avatar).performClick();
		return Robolectric.buildActivity(SignatureActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	/** 点资料页的按钮，等它带着结果关掉后交给调用方 */
	private static void tap(Activity caller, SignatureActivity p, int text) {
		Button b = (Button) p.findViewById(R.id.settings_profiles_send_bt);
		// The button's label proves which action the profile offers before it is pressed.
		assertEquals(p.getString(text), b.getText().toString());
		b.performClick();
		waitFor(p::isFinishing);
		// The result goes back through receiveResult with the profile's own intent, so the
		// caller's onActivityResult sees what a real return would deliver.
		shadowOf(caller).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void addingAStrangerFromTheProfileLeavesTheRequestPending() {
		server.signIn("teacher1");
		AddfriendsView a = Robolectric.buildActivity(AddfriendsView.class).setup().get();
		((TextView) a.findViewById(R.id.view_contacts_addfriends_search_et)).setText("小明");
		a.findViewById(R.id.view_contacts_addfriends_search_tv).performClick();
		// The search results are ready once the loading view is gone.
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
		ListView list = (ListView) a.findViewById(R.id.view_contacts_addfriends_list);
		tap(a, profile(a, list, R.id.view_contact_add_friend_iv), R.string.addfriend);
		// requests.get(1) is the request the add created, from 10001 to 10003.
		State.Request q = server.state().requests.get(1);
		assertEquals("10001>10003", q.from + ">" + q.to);
		// The caller applies the result, so the row now shows its waiting label.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.view_contact_add_friend_waiting_tv).getVisibility());
		// Reopening the profile shows a disabled waiting-for-confirmation button, so the same
		// request cannot be sent twice.
		Button again = (Button) profile(a, list, R.id.view_contact_add_friend_iv).findViewById(R.id.settings_profiles_send_bt);
		assertEquals(a.getString(R.string.waitingconfirm), again.getText().toString());
		assertFalse(again.isEnabled());
	}

	@Test
	public void agreeingOnTheRequestersProfileMakesThemFriends() {
		server.signIn("teacher1");
		NewfriendsView a = Robolectric.buildActivity(NewfriendsView.class).setup().get();
		// The list must be loaded and AppContext's group list filled before agreeing, since the
		// test waits for both.
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE && ((AppContext) a.getApplication()).getGroupList() != null);
		ListView list = (ListView) a.findViewById(R.id.view_contacts_newfriends_list);
		tap(a, profile(a, list, R.id.view_contact_new_friend_iv), R.string.agreen);
		assertTrue(server.state().friends(10001, 10005));
		// Once the two are friends, the request row is removed from the list.
		assertEquals(0, list.getAdapter().getCount());
	}
}
