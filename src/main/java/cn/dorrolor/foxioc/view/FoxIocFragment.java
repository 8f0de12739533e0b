/*
 * Fragment base whose subclasses override the FoxLayoutInflater form of onCreateView. The final
 * platform onCreateView clears the context and wraps the inflater. Each FoxLayoutInflater.inflate
 * call inflates a layout and injects into the fragment, looking views up in the first view
 * inflated. Pause and resume are reported to StatService.
 */
package cn.dorrolor.foxioc.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.stat.StatService;

public abstract class FoxIocFragment extends Fragment {

	public static final String TAG = "LeChat-FoxIocFragment";
	private FoxIocContext foxIocContext;

	/**
	 * @description 子类重写此方法, 通过FoxLayoutInflater加载布局并注入被标记的字段
	 */
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without an override, this returns Fragment's default view (null) and no injection runs.
		return super.onCreateView(inflater.inflater, container,
				savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// 每次新建视图(如从回退栈返回)都向新视图重新注入
		foxIocContext = null;
		// Must come after the reset above, so the first inflate builds a context around the new
		// view.
		return onCreateView(new FoxLayoutInflater(inflater), container,
				savedInstanceState);
	}

	private void initContext(View view) {
		if (foxIocContext == null) {
			foxIocContext = new FoxIocContext(this, view, getViewClass(),
					getBeanLocation());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(getActivity());
	}

	public abstract String getBeanLocation();

	public abstract Class<?> getViewClass();

	public class FoxLayoutInflater {

		private LayoutInflater inflater;

		public FoxLayoutInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View inflate(int resource, ViewGroup root) {
			// With a non-null root, LayoutInflater attaches the new view to root and returns root,
			// so root becomes the search view.
			View view = getActivity().getLayoutInflater().inflate(resource,
					root);
			// The first view inflated in each onCreateView builds the context; later inflates keep
			// searching that view.
			initContext(view);
			foxIocContext.initConvertView();
			return view;
		}

	}

}
