/*
 * Builds its screen in code as a vertical LinearLayout holding the inflated header and a ListView.
 * It loads the host's classes on the app executor and returns the picked class to the caller. The
 * chosen HWClassesDTO becomes a CCTagDTO through a Gson round trip, so only fields whose JSON
 * names match carry over. A load error shows a toast; a null result shows an empty list.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.CCTagDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 班费：选择班级。列出主人所在的班级，选中的以 intent_back(CCTagDTO) 随 RESULT_OK 返回
 */
public class ClassFeeClassChooseActivity extends FoxIocActivity {

	@Inject
	private HomeWorkService homeWorkService;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Inflated into root first, so the header sits above the list in the vertical layout.
		getLayoutInflater().inflate(R.layout.widget_header, root);
		listView = new ListView(this);
		root.addView(listView);
		setContentView(root);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.class_fee_class);
		// Read on the UI thread before the background task starts.
		final String userId = ((AppContext) getApplication()).getHost().getId();
		((AppContext) getApplication()).getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final List<HWClassesDTO> classes = homeWorkService.loadHWClasses(userId, ClassFeeClassChooseActivity.this);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null result from the service is shown as an empty list rather than
							// as an error.
							showClasses(classes == null ? new ArrayList<HWClassesDTO>() : classes);
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FoxToast.showWarning(ClassFeeClassChooseActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
						}
					});
				}
			}
		});
	}

	private void showClasses(final List<HWClassesDTO> classes) {
		List<String> names = new ArrayList<String>();
		for (HWClassesDTO c : classes) {
			names.add(c.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Gson gson = new Gson();
				// Serialize, then parse: this copies every field whose JSON name also exists in
				// CCTagDTO; other fields are dropped and missing ones keep their defaults.
				CCTagDTO tag = gson.fromJson(gson.toJson(classes.get(position)), CCTagDTO.class);
				// The caller reads the class from the intent_back extra when resultCode is
				// RESULT_OK; backing out returns RESULT_CANCELED with no extra.
				setResult(RESULT_OK, new Intent().putExtra("intent_back", tag));
				finish();
			}
		});
	}
}
