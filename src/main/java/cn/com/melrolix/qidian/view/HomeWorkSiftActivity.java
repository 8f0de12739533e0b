/*
 * Lets the user pick one of three homework submission filters and returns it to the caller. A
 * RefreshListView with its footer removed shows a fixed three-string adapter; tapping a row sets
 * the result and closes the page.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * 作业筛选：选一种交作业的状态，以 flag(0全部，1已交，2未交) 随 RESULT_OK 返回
 */
public class HomeWorkSiftActivity extends FoxIocActivity {

	@ViewInject(id = R.id.listView)
	private RefreshListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_sift_list_layout);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.tv_sort);
		listView.removeFooterView();
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_sift, new String[] {
				getString(R.string.rb_all_info), getString(R.string.rb_submited_info), getString(R.string.rb_unsubmit_info) }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ArrayAdapter reports each item's position as its id, so the order of the three
				// strings fixes the flags at 0, 1 and 2; reordering the strings changes what each
				// flag means.
				setResult(RESULT_OK, new Intent().putExtra("flag", (int) id));
				finish();
			}
		});
	}
}
