/*
 * Loads promotion items for the school id passed in key_user_school_id and for the host role
 * through LoadAdInfoTask. It lists their titles and opens the tapped item's URL in WebViewActivity
 * with its title. Success and failure both arrive through the task listener, and any failure shows
 * the same network warning whatever its cause.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.LoadAdInfoTask;
import cn.com.melrolix.qidian.entity.Advertisement;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 赚取班费：列出学校(key_user_school_id)的推广内容，点开浏览即为班级赚取班费
 */
public class ClassFeeEarnActivity extends FoxIocActivity {

	@ViewInject(id = R.id.listView)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_fee_earn);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.class_fee_earn);
		LoadAdInfoTask task = new LoadAdInfoTask(this);
		task.setTaskListener(new BaseTask.TaskListener<List<Advertisement>>() {
			@Override
			public void onSucess(final List<Advertisement> ads) {
				List<String> titles = new ArrayList<String>();
				for (Advertisement ad : ads) {
					titles.add(ad.getTitle());
				}
				listView.setAdapter(new ArrayAdapter<String>(ClassFeeEarnActivity.this, android.R.layout.simple_list_item_1, titles));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(ClassFeeEarnActivity.this, WebViewActivity.class);
						intent.putExtra("key_url", ads.get(position).getUrl());
						intent.putExtra("key_title", ads.get(position).getTitle());
						// This activity stays open, so the user can come back and open another
						// item.
						startActivity(intent);
					}
				});
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ClassFeeEarnActivity.this, R.string.ex_network_not_connect, Toast.LENGTH_SHORT);
			}
		});
		// Arguments go in order, school id then host role; a missing extra is passed as null.
		task.execute(getIntent().getStringExtra("key_user_school_id"), ((AppContext) getApplication()).getHostRole());
	}
}
