/*
 * Lists pending upload jobs. At creation it reads the jobs from the upload manager's job provider
 * and shows each job's class file name in a one-line list. The list is filled once here and not
 * refreshed.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.utils.remote.RemoteJob;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱：上传管理中还没发出去的内容
 */
public class ViewDraftBox extends FoxIocActivity {

	@ViewInject(id = R.id.listView)
	private ListView lvDrafts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_draft_box);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.draft_box);
		List<String> names = new ArrayList<String>();
		for (RemoteJob job : ((AppContext) getApplication()).getUploadManager().getUploadJobProvider().getJobs()) {
			names.add(job.getClassFile().getName());
		}
		// The ListView shows this view instead of rows when names is empty.
		lvDrafts.setEmptyView(findViewById(android.R.id.empty));
		lvDrafts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
