package cn.com.melrolix.mmxx;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/** The ids in the packaged resources are the ones R.java holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

	@Test
	public void splashLayoutHasItsViewsUnderRIds() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.view_splash_screen, null);
		assertTrue(root.findViewById(R.id.splash_screen) instanceof ImageView);
		assertTrue(root.findViewById(R.id.xiaoxin_loading) instanceof ProgressBar);
	}
}
