package cn.dorrolor.foxioc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.ImageView;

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

/** Injection as the screens use it: views, an animation by its anim id, and beans from assets/beans.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoxIocActivityTest {

	public static class SplashActivity extends FoxIocActivity {
		@ViewInject(id = R.id.splash_screen)
		ImageView ivSplashScreen;
		@ViewInject(id = R.anim.fade_in)
		Animation animFadeIn;
		@Inject
		Object noSuchBean;
		@Inject
		HttpUtils httpUtils;
		@Inject
		SharedPreferenceUtils sharedPreferenceUtils;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_splash_screen);
		}
	}

	@Test
	public void injectsViewsAnimationAndBeans() {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
		assertSame(activity.findViewById(R.id.splash_screen), activity.ivSplashScreen);
		assertNotNull(activity.animFadeIn);
		// an unknown bean name stays null without breaking the other beans
		assertNull(activity.noSuchBean);
		assertEquals("http://127.0.0.1:8090/", activity.httpUtils.getHost());
		assertTrue(activity.httpUtils.getNetworkType() != -1);
		activity.sharedPreferenceUtils.put("key_username", "lisi");
		assertEquals("lisi", SharedPreferenceUtils.getInstances("account_settings", activity).getString("key_username"));
		// FoxIocContext keeps its factory while this marker exists
		assertTrue(new CacheUtils(0L, activity).isExistDataCache("cache_bean_resource.data"));
	}
}
