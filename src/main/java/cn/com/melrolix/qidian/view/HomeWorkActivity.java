/*
 * Lists the homework the server returns for the current host page by page, opens an item's
 * content, and lets teachers publish new homework. load fetches a page on the executor and
 * showPage applies it on the UI thread: page 1 replaces datas, later pages append, and currentPage
 * advances only on success. open fetches the content into a dialog; for the homework's own
 * assigner the dialog also links to HWStudentWorksActivity. Publishing takes two steps:
 * showPublishDialog stores the text in content and starts HWReceiverActivity, then
 * onActivityResult builds the receiver id lists and publish sends them and reloads page 1.
 */
package cn.com.melrolix.qidian.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkDTO;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.tweet.entity.Tweet;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 作业：服务器按身份给出的作业列表(老师是自己布置的，家长、学生是收到的)；点开看内容，布置者由此看学生答案；老师可布置作业。
 * 关闭时以 resultCode 3 + key_flush_boolean=0 返回，应用页据此清掉作业的新消息标记
 */
public class HomeWorkActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {

	/**
	 * Page size, and also the threshold that decides whether another page may exist.
	 */
	private static final int limit = 15;

	@Inject
	private HomeWorkService homeWorkService;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	private AppContext appContext;
	private String hostId;
	private ArrayList<HomeWorkDTO> datas = new ArrayList<HomeWorkDTO>();
	private HomeWorkAdapter adapter;
	/**
	 * Last page loaded successfully; loadMoreData asks for currentPage + 1.
	 */
	private int currentPage = 1;
	/** 待发布的作业内容(选好接收者后发出) */
	private String content;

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
		setContentView(R.layout.homework_list_layout);
		appContext = (AppContext) getApplication();
		hostId = appContext.getHost().getId();
		// The result is set up front, so it is already in place however the page is closed.
		setResult(Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE, new Intent().putExtra(Constants.KEY_APP_FLUSH_BOOLEAN, 0));

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.hw_homework_title);
		if (appContext.getHost().isTeacher()) {
			RotateImageView plus = headerView.getRivPlus();
			plus.setVisibility(View.VISIBLE);
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPublishDialog();
				}
			});
		}

		adapter = new HomeWorkAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the RefreshListView's header rows, so they are subtracted before
				// indexing datas; for example, with one header, position 1 is datas[0].
				// Out-of-range positions, such as footer taps, are ignored.
				int index = position - mListView.getHeaderViewsCount();
				if (index >= 0 && index < datas.size()) {
					open(datas.get(index));
				}
			}
		});
		mListView.startLoadingAnimation();
		load(1);
	}

	@Override
	public void refreshingData(RefreshListView view) {
		// Pull-to-refresh restarts at page 1, which replaces the whole list.
		load(1);
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		load(currentPage + 1);
	}

	private void load(final int page) {
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<HomeWorkDTO> list = null;
				// This default message is shown if the service returns null without throwing.
				String error = getString(R.string.no_data_msg);
				try {
					list = homeWorkService.loadHomeWorks(hostId, null, 0, page, limit, appContext);
				} catch (Exception e) {
					error = e.getMessage();
				}
				final ArrayList<HomeWorkDTO> result = list;
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPage(page, result, message);
					}
				});
			}
		});
	}

	private void showPage(int page, ArrayList<HomeWorkDTO> list, String error) {
		// Refreshing is ended on every outcome, so the pull indicator stops even when the load
		// fails.
		mListView.refreshingDataComplete();
		if (list == null) {
			// A failure leaves datas and currentPage unchanged, so the next load-more retries the
			// same page.
			mListView.loadMoreDataComplete();
			FoxToast.showWarning(this, error, Toast.LENGTH_SHORT);
			return;
		}
		currentPage = page;
		if (page == 1) {
			// For example, a refresh after pages 1 to 3 have loaded leaves only the fresh first
			// page.
			datas.clear();
		}
		datas.addAll(list);
		adapter.notifyDataSetChanged();
		// A full page means more may exist: 15 rows keep load-more enabled, while 9 rows turn it
		// off.
		mListView.setExistMoreData(list.size() >= limit);
		mListView.loadMoreDataComplete();
		// After a successful load that leaves the list empty, a no-data toast is shown as well.
		if (datas.isEmpty()) {
			FoxToast.showToast(this, R.string.no_data_msg, Toast.LENGTH_SHORT);
		}
	}

	/** 取作业内容(服务器记为已读)显示；布置者可去看学生答案 */
	private void open(final HomeWorkDTO homeWork) {
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				HomeWorkContentDTO dto = null;
				String error = getString(R.string.no_data_msg);
				try {
					dto = homeWorkService.loadHomeWorkContent(hostId, homeWork.getId(), appContext);
				} catch (Exception e) {
					error = e.getMessage();
				}
				// Content with a null body is treated as a failure and shows message, which is
				// no_data_msg unless an exception occurred.
				final HomeWorkContentDTO contentDTO = dto == null || dto.getContent() == null ? null : dto;
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (contentDTO == null) {
							FoxToast.showWarning(HomeWorkActivity.this, message, Toast.LENGTH_SHORT);
							return;
						}
						FoxConfirmDialog dialog = new FoxConfirmDialog(HomeWorkActivity.this, contentDTO.getName(),
								contentDTO.getContent());
						// Only the user whose id equals the homework's uid gets the button that
						// opens the students' works.
						if (hostId.equals(homeWork.getUid())) {
							dialog.setPositiveButtonText(R.string.hw_homework_content_right_title)
									.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface d, int which) {
											Intent intent = new Intent(HomeWorkActivity.this, HWStudentWorksActivity.class);
											intent.putExtra("HomeWorkId", homeWork.getId());
											// The list text of the homework becomes the title of
											// the works page.
											intent.putExtra("HeaderTitle", homeWork.getContent());
											startActivity(intent);
										}
									});
						}
						dialog.show();
					}
				});
			}
		});
	}

	/** 写作业内容，再去选接收者 */
	private void showPublishDialog() {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, R.string.hw_homework_add_title, R.string.hw_et_hint_add_homework);
		final EditText etContent = dialog.setEditTextVisbile();
		dialog.setPositiveButtonText(R.string.hw_tv_homework_receiver)
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// content lives in a field because it is read later, in publish, after the
						// receiver picker returns.
						content = etContent.getText().toString().trim();
						if (content.length() == 0) {
							FoxToast.showWarning(HomeWorkActivity.this, R.string.hw_et_hint_add_homework, Toast.LENGTH_SHORT);
							return;
						}
						startActivityForResult(new Intent(HomeWorkActivity.this, HWReceiverActivity.class),
								Constants.REQUEST_HOMEWORK_RECEIVER_VIEW);
					}
				});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled picker and a missing intent are all ignored.
		if (requestCode != Constants.REQUEST_HOMEWORK_RECEIVER_VIEW || resultCode != RESULT_OK || data == null) {
			return;
		}
		// 全选了的班级按班级发，其余按学生发
		StringBuilder classes = new StringBuilder();
		StringBuilder students = new StringBuilder();
		ArrayList<HWClassesDTO> classDatas = data.getParcelableArrayListExtra("CacheClassDatas");
		ArrayList<HWClassReceiverDTO> receivers = data.getParcelableArrayListExtra("Receivers");
		for (int i = 0; classDatas != null && i < classDatas.size(); i++) {
			// A class counts only when fully selected and non-empty; for example, classes 3 and 7
			// give "3,7", with no leading or trailing comma.
			if (classDatas.get(i).isChildAll() && classDatas.get(i).getCount() > 0) {
				classes.append(classes.length() == 0 ? "" : ",").append(classDatas.get(i).getId());
			}
		}
		for (int i = 0; receivers != null && i < receivers.size(); i++) {
			students.append(students.length() == 0 ? "" : ",").append(receivers.get(i).getUid());
		}
		// With no class and no student chosen, a warning is shown and no request is sent.
		if (classes.length() == 0 && students.length() == 0) {
			FoxToast.showWarning(this, R.string.hw_add_receiver_msg, Toast.LENGTH_SHORT);
			return;
		}
		publish(classes.toString(), students.toString());
	}

	private void publish(final String classes, final String students) {
		final Tweet tweet = new Tweet();
		tweet.setEditorWords(content);
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The send succeeds only if the reply's JSON "success" is true; a missing key
				// gives false, and any exception from the network or JSON parsing also counts as
				// failure.
				boolean success = false;
				try {
					success = new JSONObject(homeWorkService.sendHomeWorks(hostId, tweet, classes, students, null,
							appContext)).optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean sent = success;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sent) {
							FoxToast.showToast(HomeWorkActivity.this, R.string.view_tweet_publish_send_success, Toast.LENGTH_SHORT);
							// After a successful send, the list reloads from page 1 so the new
							// homework appears.
							mListView.startLoadingAnimation();
							load(1);
						} else {
							FoxToast.showWarning(HomeWorkActivity.this, R.string.view_tweet_publish_send_failed, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	class HomeWorkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_hw_layout, null);
			}
			HomeWorkDTO homeWork = datas.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(homeWork.getName());
			((TextView) convertView.findViewById(R.id.tv_class_name)).setText(homeWork.getClassName());
			((TextView) convertView.findViewById(R.id.tv_date)).setText(DateUtils.getDateToStr(homeWork.getDateline()));
			((TextView) convertView.findViewById(R.id.tv_content)).setText(homeWork.getContent());
			// 布置者看到交了几份
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			// The submission count shows only on rows the host published; for example, 12 answers
			// of 30 receivers fill the hw_tv_submit_count format with 12 and 30.
			tvCount.setVisibility(hostId.equals(homeWork.getUid()) ? View.VISIBLE : View.GONE);
			tvCount.setText(getString(R.string.hw_tv_submit_count, homeWork.getAnswerCount(), homeWork.getReceiverCount()));
			return convertView;
		}
	}
}
