package cn.dorrolor.foxioc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import cn.dorrolor.foxioc.annotation.Inject;

import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Bean injection as the screens use it: beans from assets/beans.xml, an unknown bean name left null. */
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
			setContentView(new View(this));
		}
	}

	@Test
	public void injectsBeansAndLeavesAnUnknownOneNull() {
		BeansActivity activity = Robolectric.buildActivity(BeansActivity.class).create().get();
		// an unknown bean name stays null without breaking the other beans
		assertNull(activity.noSuchBean);
		assertEquals("http://127.0.0.1:8090/", activity.httpUtils.getHost());
		activity.sharedPreferenceUtils.put("key_username", "lisi");
		assertEquals("lisi", SharedPreferenceUtils.getInstances("account_settings", activity).getString("key_username"));
		// FoxIocContext keeps its factory while this marker exists
		assertTrue(new CacheUtils(0L, activity).isExistDataCache("cache_bean_resource.data"));
	}
}
