/*
 * Checks FoxIoc injection under Robolectric with a plain Application instead of the manifest's
 * own, so no app start-up code runs. One activity holds three @Inject fields, one naming no bean.
 * After onCreate that field stays null while the other two beans are usable. A fragment is
 * replaced onto the back stack and popped back, so its view is inflated again. Its @ViewInject
 * field must then point at the new view, while its @Inject bean stays the same object.
 */
package cn.dorrolor.foxioc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;

import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Bean injection as the screens use it: beans from assets/beans.xml, an unknown bean name left null; a fragment's views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoxIocActivityTest {

	public static class BeansActivity extends FoxIocActivity {
		@Inject
		Object noSuchBean;
		@Inject
		HttpUtils httpUtils;
		@Inject
		SharedPreferenceUtils sharedPreferenceUtils;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A bare View serves as content, because the test reads only injected fields and needs
			// no layout.
			setContentView(new View(this));
		}
	}

	@Test
	public void injectsBeansAndLeavesAnUnknownOneNull() {
		// Only create() runs, so injection has to be complete by the time onCreate returns.
		BeansActivity activity = Robolectric.buildActivity(BeansActivity.class).create().get();
		// an unknown bean name stays null without breaking the other beans
		assertNull(activity.noSuchBean);
		assertEquals("http://127.0.0.1:8090/", activity.httpUtils.getHost());
		activity.sharedPreferenceUtils.put("key_username", "lisi");
		// Reading the value back through the account_settings preference file shows the injected
		// bean writes to that file.
		assertEquals("lisi", SharedPreferenceUtils.getInstances("account_settings", activity).getString("key_username"));
		// FoxIocContext keeps its factory while this marker exists
		assertTrue(new CacheUtils(0L, activity).isExistDataCache("cache_bean_resource.data"));
	}

	public static class ViewsFragment extends FoxIocFragment {
		@ViewInject(id = R.id.widget_chat_input_send_msg)
		View send;
		@Inject
		HttpUtils httpUtils;

		@Override
		public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The @ViewInject id used above lives in this layout, inflated with no parent.
			return inflater.inflate(R.layout.widget_chat_input, null);
		}

		@Override
		public String getBeanLocation() {
			return "beans.xml";
		}

		@Override
		public Class<?> getViewClass() {
			return getClass();
		}
	}

	@Test
	public void aFragmentBackFromTheBackStackGetsItsNewViews() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The activity has no layout, so a container with a generated id hosts the fragment.
		FrameLayout box = new FrameLayout(activity);
		box.setId(View.generateViewId());
		activity.setContentView(box);
		FragmentManager fm = activity.getSupportFragmentManager();
		ViewsFragment fragment = new ViewsFragment();
		fm.beginTransaction().add(box.getId(), fragment).commit();
		// Runs the add now, so the fragment is created and injected before its bean is read.
		fm.executePendingTransactions();
		HttpUtils bean = fragment.httpUtils;
		// Replacing onto the back stack destroys the first fragment's view but keeps the fragment
		// object.
		fm.beginTransaction().replace(box.getId(), new ViewsFragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		// Popping back calls onCreateView again on the same fragment, which inflates a new view
		// tree.
		fm.popBackStackImmediate();
		assertSame(fragment.getView().findViewById(R.id.widget_chat_input_send_msg), fragment.send);
		// Rebinding the views must not swap the bean for a new object.
		assertSame(bean, fragment.httpUtils);
	}
}
