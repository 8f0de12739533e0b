/*
 * Links the children of a LinearLayout to a list of fragments by index and swaps the fragments
 * inside one container. The constructor picks the last checked CompoundButton child (or index 0),
 * attaches a click listener to every child, and shows that page. showPage hides the current
 * fragment, adds a fragment on its first visit and shows it later, then marks only the chosen tab
 * selected and checked. toPage adds the listener callback, so the initial page shown by the
 * constructor triggers no callback.
 */
package cn.com.melrolix.qidian.adapter;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * 底栏切换页面：tabs的第i个子项对应fragments的第i个，点击(包括再次点击当前项)时切换并回调；
 * 初始页为XML中checked的子项(没有则为第0个)。页面只隐藏不销毁。
 */
public class FragmentTabAdapter {

	private FragmentActivity activity;
	private List<Fragment> fragments;
	private int containerId;
	private LinearLayout tabs;
	/**
	 * -1 means nothing is shown yet, so the first showPage hides nothing.
	 */
	private int currentIndex = -1;
	/** 已提交添加的页面(提交是异步的，isAdded可能还未生效) */
	private boolean[] added;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerId,
			LinearLayout tabs) {
		this.activity = activity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.tabs = tabs;
		this.added = new boolean[fragments.size()];
		int first = 0;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Final copy of i for the anonymous listener.
			final int index = i;
			View tab = tabs.getChildAt(i);
			if (tab instanceof CompoundButton && ((CompoundButton) tab).isChecked()) {
				// A later checked child overrides an earlier one, so the last checked child wins.
				first = i;
			}
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toPage(index);
				}
			});
		}
		showPage(first);
	}

	/**
	 * 切换到第index页并回调监听
	 */
	public void toPage(int index) {
		showPage(index);
		if (onRgsExtraCheckedChangedListener != null) {
			// Reports the tab view's id and index, e.g. clicking the third child gives index 2.
			onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(tabs, tabs.getChildAt(index).getId(), index);
		}
	}

	private void showPage(int index) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(index);
		// Clicking the current tab again skips hide, so that fragment is just shown again.
		if (currentIndex >= 0 && currentIndex != index) {
			ft.hide(fragments.get(currentIndex));
		}
		// The array, not isAdded, decides, because a committed add may not have run yet when the
		// next click comes.
		if (added[index]) {
			ft.show(fragment);
		} else {
			ft.add(containerId, fragment);
			added[index] = true;
		}
		// Allowing state loss lets a switch happen after the activity saved its state without
		// throwing, though the change may be lost on restore.
		ft.commitAllowingStateLoss();
		currentIndex = index;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			// Sets both selected and checked, so plain views and buttons show the same state.
			tab.setSelected(i == index);
			if (tab instanceof CompoundButton) {
				((CompoundButton) tab).setChecked(i == index);
			}
		}
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener listener) {
		this.onRgsExtraCheckedChangedListener = listener;
	}

	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(LinearLayout tabs, int checkedId, int index);
	}
}
