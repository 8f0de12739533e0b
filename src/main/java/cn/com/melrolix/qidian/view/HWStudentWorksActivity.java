/*
 * Shows the list of each student's work for one homework, chosen by the HomeWorkId extra, in a
 * pull-to-refresh list. onCreate sets up the list, header and adapter, then starts the first load.
 * Refreshes, load-more requests and returns from the sort screen all go through
 * requestStudentWorks or requestMoreStudentWorks, which run a Runnable on the app executor. Each
 * Runnable fetches a page from HomeWorkService, filters it and posts the result to MyHandler,
 * which updates datas on the main thread and ends the list's loading state. The adapter renders
 * datas, and tapping a submitted work opens HWAnswerActivity with that student's answers.
 */
package cn.com.melrolix.qidian.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 
 * @ClassName: HWStudentWorksActivity
 * @Description: 作业 各学生答案
 */
public class HWStudentWorksActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener {

	/** 请求成功的标识 */
	private static final int REQUEST_SUSSECC = 1000;
	/** 请求加载更多成功的标识 */
	private static final int REQUEST_MORE_SUSSECC = 1001;
	/** 请求失败的标识 */
	private static final int REQUEST_ERROR = 1002;
	/** 网络连接错误的标识 */
	private static final int NETWORK_ERROR = 1003;
	/** listview每页请求条数 */
	private static final int limit = 15;

	@Inject
	private HomeWorkService homeWorkService;

	@Inject
	public HttpUtils httpUtils;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	/** 请求第几页数据 */
	private int currentPage = 1;
	/** 是否存在更多数据 */
	private boolean isExistMoreData = true;

	/** 学生作业的接口参数 作业ID */
	private String homeWorkId;
	/** 标题 */
	private String headerTitle;

	private Resources res;

	/** 老师筛选 */
	private String teacherId = null;
	/** 学生的头像管理对象 */
	private BitmapManager bitmapManager;
	/** 作业数据源 */
	private ArrayList<HWStudentWorksDTO> datas;

	/** 文件个数规定文字 */
	private String attachCountStr;
	/** 作业列表的适配器 */
	private StudentWorksAdapter adapter;
	private LayoutInflater inflater;
	private AppContext appContext;
	/** 是否是学生身份 */
	private boolean isStudent;
	/** 头标题 */
	private HeaderView headerView;
	/** header上的操作按钮 */
	private TextView headerSift;
	/** header上的返回按钮 */
	private RotateImageView headerBack;

	/** 同步对象 */
	private String lock = new String();
	/**
	 * The Handler binds to the looper of the thread that constructs the activity, the main thread,
	 * so the background load tasks can update the list through it.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/** 教师列表 */
	private ArrayList<HWTeacherSiftDTO> teachers;
	/**
	 * Set from the MsgNotification extra; when true, both load tasks drop works whose answer list
	 * is present but empty.
	 */
	private boolean isMsgNotice = false;
	/**
	 * Filter chosen on the sort screen and read by sift: 0 keeps every work, 1 keeps only works
	 * with a non-empty count, and any other value keeps only works with an empty count.
	 */
	private int flag;

	/** 适应ioc注解 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return HWStudentWorksActivity.this.getClass();
	}

	public HWStudentWorksActivity() {
		// Created here rather than in onCreate so the adapter always has a list to read; it stays
		// empty until the first load returns.
		datas = new ArrayList<HWStudentWorksDTO>();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.homework_sift_list_layout);
		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		isStudent = appContext.getHost().isStudent();

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.photo_default));
		attachCountStr = res.getString(R.string.hw_tv_attach_count);
		// 获取作业Id
		Bundle b = getIntent().getExtras();
		if (b != null) {
			homeWorkId = b.getString("HomeWorkId");
			headerTitle = b.getString("HeaderTitle");
			isMsgNotice = b.getBoolean("MsgNotification");
		}
		// 适配器
		adapter = new StudentWorksAdapter();
		mListView.setAdapter(adapter);

		// The loading state is shown before the first request so the list is not blank while it
		// runs.
		mListView.showHeaderView();
		mListView.removeFooterView();
		mListView.startLoadingAnimation();
		// 设置事物监听器
		mListView.setOnTaskDoingListener(this);

		// 监听ListView点击事件
		mListView.setOnItemClickListener(new mOnItemClickListener());

		// Runs after the extras are read because the header title comes from headerTitle.
		initHeader(savedInstanceState);

		requestStudentWorks();

	}

	/**
	 * 初始化头
	 */
	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		if (headerTitle != null) {
			headerView.setTitle(headerTitle);
		} else {
			headerView.setTitle(R.string.hw_homework_stu_content_title);

		}
		headerBack = headerView.getRivBack();
		headerSift = headerView.getOperateTextView();
		headerSift.setText(R.string.tv_sort);
		// The sort button is shown only to teachers (this is their list of the students' works);
		// for others it stays INVISIBLE, which keeps its space in the header.
		if (!isStudent) {
			headerSift.setVisibility(View.VISIBLE);
		} else {
			headerSift.setVisibility(View.INVISIBLE);
		}

		headerBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		headerSift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到作业筛选 页面

				Intent intent = new Intent();
				intent.setClass(appContext, HomeWorkSiftActivity.class);
				if (teachers != null && teachers.size() > 0) {
					Bundle b = new Bundle();
					b.putParcelableArrayList("TempTeachers", teachers);
					intent.putExtras(b);
				}
				// Request code 0 is the one onActivityResult checks when it picks up the chosen
				// flag.
				startActivityForResult(intent, 0);
			}
		});
	}

	/** 请求作业任务 */
	private Runnable requestStudentWorksTask = new Runnable() {

		@Override
		public void run() {

			// Both load tasks lock the same object, so a refresh and a load-more never fetch at
			// once; the later one waits for the earlier.
			synchronized (lock) {
				try {
					// The refresh task always asks for page 1, whatever currentPage holds.
					ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService
							.loadStudentWorks(appContext.getHost().getId(),
									homeWorkId, 1, limit, appContext);
					if (tempDatas != null) {
						// 消息盒子需求(删除没有答案的数据)
						if( isMsgNotice )
						{
							// The loop walks backwards so a removal does not shift elements still
							// to be visited; works whose answers are null are kept.
							for( int i=tempDatas.size()-1 ;i > -1 ; i--)
							{
								if( tempDatas.get(i).getAnswers() != null && 
										tempDatas.get(i).getAnswers().size() == 0 )
								{
									tempDatas.remove(tempDatas.get(i));
								}
							}
						}
						// More data is assumed when at least limit (15) rows remain after the
						// message-box filter; for example, 15 fetched with 2 removed leaves 13, so
						// no further page is offered.
						if (tempDatas.size() > limit - 1) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						// sift runs after the more-data check, so the sort filter does not change
						// whether another page is offered.
						sift(tempDatas);
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						// The filtered list travels to the handler in msg.obj; the handler casts
						// it back to an ArrayList of HWStudentWorksDTO.
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						// A null result is reported as no data, which shows a toast and ends the
						// loading states.
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}

				} catch (TweetException e) {
					e.printStackTrace();
					// Service and HTTP failures both end up as NETWORK_ERROR, so the user sees the
					// same warning for either.
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}

		}
	};

	/** 请求加载更多作业任务 */
	private Runnable requestMoreStudentWorksTask = new Runnable() {

		@Override
		public void run() {
			synchronized (lock) {
				try {
					ArrayList<HWStudentWorksDTO> tempDatas = homeWorkService
							.loadStudentWorks(appContext.getHost().getId(),
									homeWorkId, currentPage, limit, appContext);
					if (tempDatas != null) {
						
						//消息盒子需要新增
						if( isMsgNotice )
						{
							for( int i=tempDatas.size()-1 ;i > -1 ; i--)
							{
								if( tempDatas.get(i).getAnswers() != null && 
										tempDatas.get(i).getAnswers().size() == 0 )
								{
									tempDatas.remove(tempDatas.get(i));
								}
							}
						}
						if (tempDatas.size() > limit - 1) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						sift(tempDatas);
						Message msg = new Message();
						msg.what = REQUEST_MORE_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}

				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * 刷新作业
	 */
	private void requestStudentWorks() {
		isExistMoreData = false;
		// The refresh task itself always fetches page 1, but currentPage is the base that
		// load-more increments, so the next load-more asks for page 2.
		currentPage = 1;
		appContext.getExecutor()
				.execute(requestStudentWorksTask);
	}

	/** 按筛选页选的状态去掉不符的：1只留已交，2只留未交 */
	private void sift(ArrayList<HWStudentWorksDTO> works) {
		for (int i = works.size() - 1; i > -1; i--) {
			// Example: with flag 1 and an empty count, both sides are true, so that unsubmitted
			// work is removed; with flag 2 and an empty count, true == false fails, so it stays.
			if (flag != 0 && StringUtils.isEmpty(works.get(i).getCount()) == (flag == 1)) {
				works.remove(i);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			// A missing extra yields 0, which keeps every work.
			flag = data.getIntExtra("flag", 0);
			mListView.startLoadingAnimation();
			// Changing the filter reloads from page 1 so the list shows only works matching the
			// new flag.
			requestStudentWorks();
		}
	}

	/**
	 * 加载更多的作业
	 */
	private void requestMoreStudentWorks() {
		// The page number is advanced before dispatch so the task fetches the next page.
		currentPage++;
		isExistMoreData = false;
		appContext.getExecutor().execute(
				requestMoreStudentWorksTask);
	}

	/**
	 * 下拉刷新列表数据完毕
	 */
	private void requestComplete() {
		mListView.refreshingDataComplete();
		// Refreshing the adapter here covers both a successful refresh and the error cases that
		// also call this.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 上拉加载更多数据完毕
	 */
	private void requestMoreComplete() {
		// Reads the flag the last task wrote; with more data the footer stays ready for another
		// load, otherwise the list marks that nothing more can be loaded.
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	@Override
	public void refreshingData(RefreshListView view) {
		requestStudentWorks();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreStudentWorks();
	}

	static class MyHandler extends Handler {
		WeakReference<HWStudentWorksActivity> reference;

		public MyHandler(HWStudentWorksActivity activity) {
			reference = new WeakReference<HWStudentWorksActivity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			HWStudentWorksActivity activity = reference.get();
			// The activity may already have been collected, for example after it finished; the
			// message is then dropped.
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			// 刷新成功
			case REQUEST_SUSSECC:
				// A refresh replaces the whole list, while load-more below appends to it.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			// 加载更多成功
			case REQUEST_MORE_SUSSECC:
				// The new page is appended, and only the adapter is notified, since no
				// pull-to-refresh is in progress.
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.requestMoreComplete();
				break;
			// 没有数据
			case REQUEST_ERROR:
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);

				// Both error cases still end the refresh and load-more states so the list stops
				// its loading indicators.
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);

				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @ClassName: StudentWorksAdapter
	 * @Description: 老师批改作业时用到的适配器
	 */
	class StudentWorksAdapter extends BaseAdapter {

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
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to reuse; a reused row gets its
			// holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_hw_studentwork_layout, null);
				holder = new ViewHolder();
				holder.img_photo = (ImageView) convertView
						.findViewById(R.id.img_photo);
				holder.img_photo_default = (ImageView) convertView
						.findViewById(R.id.img_photo_default);
				holder.item_conversation_arrow = (ImageView) convertView
						.findViewById(R.id.item_conversation_arrow);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_cls_name = (TextView) convertView
						.findViewById(R.id.tv_cls_name);
				holder.tv_attach_count = (TextView) convertView
						.findViewById(R.id.tv_attach_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The avatar is loaded by the student's uid into img_photo.
			bitmapManager.loadAvatarBitmap(appContext,
					Constants.buildLoadAvatarUrl(httpUtils.getHost(), datas
							.get(position).getUid()), datas.get(position)
							.getUid(), "student", holder.img_photo);
			holder.tv_cls_name.setText(datas.get(position).getClassName());
			holder.tv_name.setText(datas.get(position).getName());
			final String attachCount = datas.get(position).getCount();
			holder.tv_attach_count.setVisibility(View.VISIBLE);
			// 未交作业时不显示箭头和日期，显示未交
			if (StringUtils.isEmpty(attachCount)) {
				holder.item_conversation_arrow.setVisibility(View.GONE);
				holder.tv_date.setVisibility(View.GONE);
				holder.tv_attach_count.setText(getResources().getString(
						R.string.hw_item_no_submit));
				holder.img_photo_default.setVisibility(View.VISIBLE);
			} else {
				holder.tv_attach_count.setVisibility(View.VISIBLE);
				holder.item_conversation_arrow.setVisibility(View.VISIBLE);
				holder.tv_date.setVisibility(View.VISIBLE);
				// attachCountStr is a format string, and the work's count is inserted into it.
				holder.tv_attach_count.setText(String.format(attachCountStr,
						datas.get(position).getCount()));
				holder.img_photo_default.setVisibility(View.GONE);
			}
			// 作业时间
			String dateStr = DateUtils
					.getDateToStr(datas.get(position).getDateline());
			
			// The date is set in both branches; for unsubmitted works its view is hidden.
			holder.tv_date.setText(dateStr);

			return convertView;
		}
	}

	static class ViewHolder {
		private ImageView img_photo;
		private ImageView img_photo_default;
		private ImageView item_conversation_arrow;
		private TextView tv_date;
		private TextView tv_name;
		private TextView tv_cls_name;
		private TextView tv_attach_count;
	}

	class mOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Click positions include the list's header rows, so those are subtracted to index
			// datas.
			int index = position - mListView.getHeaderViewsCount();
			// Taps on header rows, on the row just past the data, and on works with an empty count
			// (not submitted) open nothing.
			if (index < 0 || index == datas.size()
					|| StringUtils.isEmpty(datas.get(index).getCount())) {
				return;
			}
			Intent intent = new Intent();
			// 传递参数 学生交的答案集合，学生的Uid ，学生姓名，作业发布日期，作业文件数目
			intent.setClass(appContext, HWAnswerActivity.class);
			Bundle b = new Bundle();
			// The answers, uid, name, date and count of the tapped work are handed to
			// HWAnswerActivity through the extras.
			b.putParcelableArrayList("StudentWorks", datas.get(index)
					.getAnswers());
			b.putString("StudentUid", datas.get(index).getUid());
			b.putString("StudentName", datas.get(index).getName());
			b.putLong("StudentDateline", datas.get(index).getDateline());
			b.putString("StudentCount", datas.get(index).getCount());
			intent.putExtras(b);
			startActivity(intent);
		}
	}

}
