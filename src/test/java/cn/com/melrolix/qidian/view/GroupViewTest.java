/*
 * Robolectric tests for the discussion group screen GroupView and for the routes that AppStart
 * offers. route() starts AppStart, calls one of its route methods, checks that it finished and
 * started the expected screen, then builds that screen from the started intent and runs pending
 * main-thread work. The GroupView tests sign in as teacher1, who hosts the seeded group 301, or as
 * student2, who has no group.
 */
package cn.com.melrolix.qidian.view;

import static cn.com.melrolix.ServerRule.idle;
import static cn.com.melrolix.ServerRule.text;
import static cn.com.melrolix.ServerRule.toast;
import static cn.com.melrolix.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.ServerRule;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppStart;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

/** 讨论组页(GroupView)，以及启动页AppStart的各条路由 */
@RunWith(RobolectricTestRunner.class)
public class GroupViewTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** 从启动页走一条路由，打开它启动的页面 */
	private <T extends Activity> ActivityController<T> route(Consumer<AppStart> to, Class<T> screen) {
		// AppStart must be set up before a route method is called on it, since the route starts
		// the next screen from this instance.
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		to.accept(start);
		assertTrue(start.isFinishing());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		ActivityController<T> a = Robolectric.buildActivity(screen, next).setup();
		// Runs pending main-thread work so the started screen finishes its setup before the test
		// inspects it.
		idle();
		return a;
	}

	@Test
	public void eachAppStartRouteOpensItsScreen() {
		server.signIn("teacher1");
		// The conversation route opens ConversationView.Host, which hosts ConversationView as a
		// fragment in view_main_real_tab_content.
		assertTrue(route(AppStart::toConversationView, ConversationView.Host.class).get().getSupportFragmentManager().findFragmentById(R.id.view_main_real_tab_content) instanceof ConversationView);
		assertFalse(route(AppStart::toGroupView, GroupView.class).get().isFinishing());
		// 没有附带参数的聊天、图片路由不崩溃
		route(AppStart::toChatView, ChatView.class).destroy();
		route(AppStart::toGalleryView, GalleryView.class).destroy();
	}

	private static String name(ListView list, int i) {
		// Waits until row i exists, then renders it fresh from the adapter and returns its name.
		waitFor(() -> list.getCount() > i);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void listsTheHostsGroupsAndOpensOnesChat() {
		server.signIn("teacher1");
		GroupView g = Robolectric.buildActivity(GroupView.class).setup().get();
		assertEquals(g.getString(R.string.view_title_created_group), text(g, R.id.widget_header_title));
		ListView list = (ListView) g.findViewById(R.id.view_group_contact_list);
		assertEquals("一年级1班讨论组", name(list, 0));
		// teacher1 hosts exactly one group.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(g).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals("301", chat.getStringExtra("key_contact_id"));
		assertEquals("一年级1班讨论组", ((ForumDTO) chat.getParcelableExtra("key_forum_dto")).getName());
		g.findViewById(R.id.widget_header_back).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void noGroupsOrNoNetworkIsTold() {
		server.signIn("student2");
		GroupView g = Robolectric.buildActivity(GroupView.class).setup().get();
		waitFor(() -> toast() != null);
		assertEquals(g.getString(R.string.no_data_msg), toast());
		shadowOf((ConnectivityManager) g.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(GroupView.class).setup();
		// A second GroupView is built after the network is removed; the wait compares with the
		// expected text because the earlier no_data_msg toast is still the latest.
		waitFor(() -> g.getString(R.string.ex_network_error).equals(toast()));
	}
}
