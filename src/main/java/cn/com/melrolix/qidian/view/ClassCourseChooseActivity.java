/*
 * Loads the host's classes off the UI thread through HomeWorkService, lists their names and, on a
 * tap, opens TweetCommonView for that class with the key_view_type it received from its caller.
 * The flush result is set before anything loads, so it reaches the caller whether the user picks a
 * class or just backs out. A failed or empty load only shows a warning toast and leaves the list
 * blank.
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
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师选一个班级，打开该班的动态列表(key_view_type，如班级通知)；以 resultCode 3 + key_flush_boolean=1 返回，应用页据此清掉通知的新消息标记
 */
public class ClassCourseChooseActivity extends FoxIocActivity {

	@Inject
	private HomeWorkService homeWorkService;

	@ViewInject(id = R.id.view_cc_choose_list)
	private ListView listView;

	private AppContext appContext;

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_classcourse_choose);
		appContext = (AppContext) getApplication();
		// Set up front so this result holds on every exit path, including the back key.
		setResult(Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE, new Intent().putExtra(Constants.KEY_APP_FLUSH_BOOLEAN, 1));
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_title_classes);
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<HWClassesDTO> list = null;
				// Default message for an empty result; it is replaced by the exception message if
				// loading throws.
				String error = getString(R.string.no_data_msg);
				try {
					list = homeWorkService.loadHWClasses(appContext.getHost().getId(), appContext);
				} catch (Exception e) {
					error = e.getMessage();
				}
				// Copied into finals so the UI-thread Runnable can capture them.
				final List<HWClassesDTO> classes = list;
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Null covers a thrown exception and empty covers a host with no classes;
						// both show the stored message.
						if (classes == null || classes.isEmpty()) {
							FoxToast.showWarning(ClassCourseChooseActivity.this, message, Toast.LENGTH_SHORT);
						} else {
							showClasses(classes);
						}
					}
				});
			}
		});
	}

	/**
	 * Names are built in the same order as classes, so a row position indexes classes directly.
	 */
	private void showClasses(final List<HWClassesDTO> classes) {
		List<String> names = new ArrayList<String>();
		for (HWClassesDTO c : classes) {
			names.add(c.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears the new-notification marker as soon as a class is opened.
				appContext.dismissMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT);
				Intent intent = new Intent(ClassCourseChooseActivity.this, TweetCommonView.class);
				// Passes the caller's view type through unchanged; it is null if the caller gave
				// none.
				intent.putExtra("key_view_type", getIntent().getStringExtra("key_view_type"));
				intent.putExtra("key_classroom_id", classes.get(position).getId());
				startActivity(intent);
				// Finishing here means back from the tweet list skips this chooser, and the preset
				// result is delivered.
				finish();
			}
		});
	}
}
