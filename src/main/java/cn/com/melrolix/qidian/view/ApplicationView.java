/*
 * Shows the application home tab: a row of fixed buttons (notices, course, homework, photos, files
 * and others) bound to app items loaded off the main thread. onCreateView shows a spinner and
 * queues loadAppsRunnable on AsyncTask.SERIAL_EXECUTOR. The runnable fills appItems and posts
 * VIEW_STATE_APPS_LOAD_SUCCESS to appHandler, whose handleMessage calls showApplicationListView on
 * the handler's looper thread. refreshAppsView stores each matching AppItem as its button's tag,
 * and onClick dispatches on that tag. New-message flags come from AppContext.getMessageCount(), on
 * first display and on each MESSAGE_RECEIVED broadcast, and are copied into the items by
 * doMessageCount.
 */
package cn.com.melrolix.qidian.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.App;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.manager.app.AppService;
import cn.com.melrolix.qidian.manager.tweet.TagService;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.AppItem;
import cn.com.melrolix.qidian.widget.ApplicationLayout;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.camera.login.LoginActivity;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用主视图
 */
public class ApplicationView extends FoxIocFragment implements
		OnClickListener {
	public static final String TAG = "Xiaoxin-" + ApplicationView.class.getSimpleName();

	// VIEW STATE
	public static final int VIEW_STATE_APPS_LOADING = 0;
	/**
	 * Message.what codes for appHandler. 1 is posted by loadAppsRunnable, -1 and -2 expect a
	 * String in msg.obj, and 0 has no case in handleMessage, so it does nothing there.
	 */
	public static final int VIEW_STATE_APPS_LOAD_SUCCESS = 1;
	public static final int VIEW_STATE_WARNING = -1;
	public static final int VIEW_STATE_ERROR = -2;

	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.view_application_apps_layout)
	private LinearLayout  viewApps;

	@ViewInject(id = R.id.new_msg_notice)
	private TextView newNoticeTag;
	@ViewInject(id = R.id.new_msg_homework)
	private TextView newHomeworkTag;

	private MessageBroadcast messageBroadcast;
	private AppContext appContext;
	private ApplicationAdapter adtApplication;
	private String appHideStr;
	private List<AppItem> appItems;	

	@Inject
	private AppService appService;
	@Inject
	private TagService tagService;
	@Inject
	private ExceptionUtils exceptionUtils;
	@Inject
	private HttpUtils httpUtils;

	@ViewInject(id = R.id.view_app_header_btn_plus)
	private RotateImageView btnPlus;
	/**
	 * Built when the fragment is constructed, so it is bound to that thread's looper. It holds the
	 * fragment only weakly.
	 */
	private MyHandler appHandler = new MyHandler(this);

	/**
	 * Runs on a background executor, so it must not touch views. It posts LOAD_SUCCESS even when
	 * no apps were found, and the list view then shows with null button tags.
	 */
	private Runnable loadAppsRunnable = new Runnable() {
		@Override
		public void run() {
			loadAppItems();
			appHandler.sendEmptyMessage(VIEW_STATE_APPS_LOAD_SUCCESS);
		}
	};// end of Runnable

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@ViewInject(id = R.id.btn_local_info)
	private Button btnLocalInfo;

	
	@ViewInject(id = R.id.btn_6)
	private Button btnClassFee;
	
	@ViewInject(id = R.id.btn_7)
	private Button btnMonitoring;

	
	@ViewInject(id = R.id.btn_notices)
	private Button btnNotices;
	@ViewInject(id = R.id.btn_course)
	private Button btnCourse;
	@ViewInject(id = R.id.btn_homework)
	private Button btnHomework;
	@ViewInject(id = R.id.btn_photos)
	private Button btnPhotos;
	@ViewInject(id = R.id.btn_files)
	private Button btnFiles;
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_application, null);

		// appContext must be set before loadAppsRunnable is queued below, because loadAppItems
		// reads it on the background thread.
		appContext = (AppContext) getActivity().getApplication();
		appHideStr = appContext.getApps();
		// The spinner shows until the handler receives LOAD_SUCCESS.
		showLoadingView();
		initAppsView();

		// SERIAL_EXECUTOR runs tasks one at a time across the whole process, so the load may wait
		// behind other serial AsyncTask work.
		AsyncTask.SERIAL_EXECUTOR.execute(loadAppsRunnable);

		// 广播接收
		messageBroadcast = new MessageBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
		// Registered on the activity and removed in onDestroy. onReceive runs on the main thread,
		// so it may refresh views directly.
		getActivity().registerReceiver(messageBroadcast, filter);	
		
		// Opens the local-info web page with the stored credentials. The school id defaults to
		// "-1" when none is saved; if verfySchoolId rejects it, the user is sent to join a class
		// or school instead. Empty credentials show the login-timeout toast.
		btnLocalInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
					String username = sp.getString("key_username");
					String password = sp.getString("key_password");
					String schoolId = sp.getString("key_user_school_id", "-1");
					if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
						if (StringUtils.verfySchoolId(schoolId)) {
							Intent intent = new Intent(getActivity(), EducationWebViewActivity.class);
							intent.putExtra("key_url", Constants.buildLocalInfoWebUrl(username, password));
							intent.putExtra("key_title", getString(R.string.local_info));
							startActivity(intent);
						} else {
							UIhelper.toJoinClassOrSchool(getActivity());
						}
					} else {
						FoxToast.showToast(getActivity(), R.string.login_timeout, Toast.LENGTH_SHORT);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if ("parent".equals(appContext.getHostRole()) || "teacher".equals(appContext.getHostRole())) {
			btnClassFee.setVisibility(View.INVISIBLE);
		} else {
			btnClassFee.setVisibility(View.INVISIBLE);
		}
		
		// Same credential and school-id checks as the local-info button, but it opens
		// ClassFeeHomeActivity instead of a web page.
		btnClassFee.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
					String username = sp.getString("key_username");
					String password = sp.getString("key_password");
					String schoolId = sp.getString("key_user_school_id", "-1");
					if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
						if (StringUtils.verfySchoolId(schoolId)) {
							Intent intent = new Intent(getActivity(), ClassFeeHomeActivity.class);
							startActivity(intent);
						} else {
							UIhelper.toJoinClassOrSchool(getActivity());
						}
					} else {
						FoxToast.showToast(getActivity(), R.string.login_timeout, Toast.LENGTH_SHORT);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Opens LoginActivity with no credential or class check.
		btnMonitoring.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}// end of onCreateView

	private List<View> getSubViewFromList() {
		return null;
	}

	private void initAppsView() {

	}
	/**
	 * 跳转到作业视图
	 * 
	 * @param vt
	 */
	private void toClassCourseView(ViewType vt) {
		// Started for a result under the flush request code, and onActivityResult handles the
		// reply.
		Intent intent = new Intent(getActivity(), HomeWorkActivity.class);
		intent.putExtra("key_view_type", ViewType.TWEET_HOMEWORK.toString());
		startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE);
	}// end of toClassCourseView
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This tests resultCode, not requestCode, against 3. key_flush_boolean is 0 for homework
		// (1000) and 1 for notices (1001), and -1 means it is absent. Any other key passes a null
		// id to flushAppNewMessage.
		if (resultCode == cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE) {
			int key = data.getIntExtra("key_flush_boolean" , -1);
			if ( key > -1) {
				String id = null;
				if (key == 0) {
					id = Constants.APP_ID_HOMEWORK;
				}
				if (key == 1) {
					id = Constants.APP_ID_NOTIFICATION;
				}
				// Clears the local badge first so that refreshAppsView rebinds the updated item,
				// then asks the hosting activity to clear its own marker for the same id.
				setAppItemMessageExist(id, false);
				refreshAppsView();
				((Main)getActivity()).flushAppNewMessage(id);
			}
		}
	}

	/**
	 * 加载应用列表
	 * */
	private void loadAppItems() {
		// Items cached in AppContext are reused; only an empty cache triggers a load from
		// appService.
		appItems = appContext.getAppItems();

		if (CollectionUtils.isEmpty(appItems)) {
			List<App> apps = appService.loadApps(getActivity());
			if(!CollectionUtils.isEmpty(apps)){
				for (App app : apps) {
					AppItem appItem = new AppItem(app);
					// Every item built here gets classify 0, which is the only value onClick acts
					// on.
					appItem.setClassify(0);
					// Role filter: a parent skips WEIKE, CHANNAL_TEACHER and CEYAN, and a student
					// skips CHANNAL_PARENT and CHANNAL_TEACHER. For example, a student keeps WEIKE
					// but never gets CHANNAL_PARENT. Any other role keeps every app. curRole is
					// only updated when an item is skipped.
					if (app.getId().equals(Constants.APP_ID_WEIKE) || app.getId().equals(Constants.APP_ID_CHANNAL_TEACHER)
							|| app.getId().equals(Constants.APP_ID_CEYAN)) {
						if ("parent".equals(appContext.getHostRole())) {
							curRole = Role.PARENT;
							continue;
						}
					}
					if (app.getId().equals(Constants.APP_ID_CHANNAL_PARENT) || app.getId().equals(Constants.APP_ID_CHANNAL_TEACHER)) {
						if ("student".equals(appContext.getHostRole())) {
							curRole = Role.STUDENT;
							continue;
						}
					}
					appContext.addAppItem(appItem);
				}
				// Re-read from AppContext so that appItems is the list the items were just added
				// to.
				appItems = appContext.getAppItems();
			}
		}
		
	}

	/**
	 * 跳转到班级通知视图
	 * */
	private void toNotificationView(String classroomId) {
		// The notification new-message state is dismissed in AppContext before the screen opens.
		// The classroom id is passed through as given; students reach here with "0".
		appContext.dismissMsgState(cn.com.melrolix.qidian.utils.Constants.VALUE_NOTIFICATION_NEW_NOT);
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
		intent.putExtra("key_classroom_id", classroomId);
		startActivity(intent);
	}// end of toNotificationView

	/*
	 * 显示加载视图
	 */
	private void showLoadingView() {
		// Shown only while loading; showApplicationListView swaps it back.
		ivLoading.setVisibility(View.VISIBLE);
		viewApps.setVisibility(View.GONE);
	}

	/*
	 * 显示应用列表视图
	 */
	private void showApplicationListView() {
		ivLoading.setVisibility(View.GONE);
		viewApps.setVisibility(View.VISIBLE);
		// The message count is applied only while fristShow is still true, that is, until the
		// first refreshAppsView call, whichever path makes it.
		if (fristShow) {
			doMessageCount(AppContext.getMessageCount());
		}
		refreshAppsView();
	}

	/**
	 * True until refreshAppsView first runs.
	 */
	private boolean fristShow = true;

	/**
	 * Unlike getAppItemById, this tolerates a null list and null elements, and returns null when
	 * nothing matches, so buttons can be bound before loading finishes.
	 */
	private AppItem findItemById(String id) {
		if (appItems != null) {
			for (AppItem item : appItems) {
				if (item != null && id.equals(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	private void refreshAppsView() {
		// Each tag is the AppItem for that button, or null if it was not loaded; onClick ignores
		// clicks with a null tag. This is rebound on every refresh so that items with updated
		// flags replace the old tags.
		btnNotices.setTag(findItemById(Constants.APP_ID_NOTIFICATION));
		btnNotices.setOnClickListener(this);
		btnPhotos.setTag(findItemById(Constants.APP_ID_CLASS_PIC));
		btnPhotos.setOnClickListener(this);
		btnFiles.setTag(findItemById(Constants.APP_ID_CLASS_FILE));
		btnFiles.setOnClickListener(this);
		btnCourse.setTag(findItemById(Constants.APP_ID_TIME_TABLE));
		btnCourse.setOnClickListener(this);
		btnHomework.setTag(findItemById(Constants.APP_ID_HOMEWORK));
		btnHomework.setOnClickListener(this);
		// The plus button is hidden but still gets a listener that opens AddApplicationView.
		btnPlus.setVisibility(View.INVISIBLE);
		btnPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddApplicationView.class);
				startActivity(intent);
			}
		});
		fristShow = false;
	}

	/**
	 * 显示异常提示信息
	 * 
	 * @param errorMsg
	 */
	private void showErrorMessage(String errorMsg) {
		FoxToast.showException(getActivity(), errorMsg, Toast.LENGTH_SHORT);
	}// end of showErrorMessage

	/**
	 * 显示警告提示信息
	 * 
	 * @param message
	 */
	private void showWarningMessage(String message) {
		FoxToast.showWarning(getActivity(), message, Toast.LENGTH_SHORT);
	}// end of showWarningMessage

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated on each resume so that badges cleared in other screens take effect on
		// return.
		showNoticeColorTag();
		// Paired with trackEndPage in onPause under the same page name.
		StatService.trackBeginPage(appContext, getString(R.string.widget_footer_application));
	}
	
	/**
	 * Sets the notice and homework markers from the global message count. A null count leaves both
	 * markers as they were, and exceptions are only printed.
	 */
	private void showNoticeColorTag() {
		try {
			MessageCount messageCount = AppContext.getMessageCount();
			if (messageCount != null) {
				if (messageCount.getHasNewNotice())
					newNoticeTag.setVisibility(View.VISIBLE);
				else
					newNoticeTag.setVisibility(View.INVISIBLE);
				if (messageCount.getHasNewHomeWork())
					newHomeworkTag.setVisibility(View.VISIBLE);
				else
					newHomeworkTag.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(AppContext.getInstance(), AppContext.getInstance().getString(R.string.widget_footer_application));
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver added in onCreateView and drops any pending LOAD_SUCCESS, so
		// that handleMessage cannot touch views after destroy.
		getActivity().unregisterReceiver(messageBroadcast);
		appHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 获取xml中的bean的id位置
	 * 
	 * @return
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}// end of getBeanLocation

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}// end of getViewClass

	/**
	 * application adapter holder
	 * 
	 * */
	class ApplicationHolder {
		public LinearLayout llApp;
		public ImageView ivIcon;
		public TextView tvName;
		public ImageView ivNew;
	}// end of ApplicationHolder

	/**
	 * application adapter
	 * 
	 * */
	class ApplicationAdapter extends BaseAdapter {

		public ApplicationAdapter() {

		}

		@Override
		public int getCount() {
			// Reads appItems directly, so the list must be loaded before the adapter is asked for
			// its size.
			return appItems.size();
		}

		@Override
		public Object getItem(int position) {
			return appItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationHolder holder = null;
			// Standard holder reuse: views are looked up only when a row is inflated, and recycled
			// rows take them from the tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_application_app, null);
				holder = new ApplicationHolder();
				holder.llApp = (ApplicationLayout) convertView.findViewById(R.id.item_application_app);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_application_app_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.item_application_app_name);
				holder.ivNew = (ImageView) convertView.findViewById(R.id.item_application_course_new);
				convertView.setTag(holder);
			} else {
				holder = (ApplicationHolder) convertView.getTag();
			}

			AppItem appItem = appItems.get(position);
			// The new-message dot uses GONE rather than INVISIBLE, so it takes no space when
			// hidden.
			if (appItem.getIsExistNewMessage())
				holder.ivNew.setVisibility(View.VISIBLE);
			else
				holder.ivNew.setVisibility(View.GONE);
			holder.ivIcon.setImageBitmap(appItem.getIcon(getActivity()));
			holder.tvName.setText(appItem.getName());

			return convertView;
		}// end of getView
	}// end of ApplicationAdapter

	private enum Role {
		TEACHER, PARENT, STUDENT
	};

	/**
	 * Starts as TEACHER and is changed only by loadAppItems when it skips an app for a parent or
	 * student.
	 */
	private Role curRole = Role.TEACHER;
	private List<View> teacherList = new ArrayList<View>();
	private List<View> parentList = new ArrayList<View>();
	private List<View> studentList = new ArrayList<View>();

	/**
	 * 消息广播通知接受者
	 */
	class MessageBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only MESSAGE_RECEIVED is handled. Flags are copied, buttons rebound and tag markers
			// updated, in that order; a null count does nothing.
			if ("cn.com.melrolix.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				MessageCount messageCount = AppContext.getMessageCount();
				if (messageCount != null) {
					doMessageCount(messageCount);
					refreshAppsView();
					showNoticeColorTag();
				}
			}
		}// end of onReceive
	}// end of MessageBroadcast

	private void doMessageCount(MessageCount messageCount) {
		// Skipped while appItems is null or empty, for example when a broadcast arrives before
		// loading finishes. Items that are missing from the list are ignored by
		// setAppItemMessageExist.
		if (messageCount != null && appItems != null && appItems.size() != 0) {
			setAppItemMessageExist(Constants.APP_ID_HOMEWORK, messageCount.getHasNewHomeWork());
			setAppItemMessageExist(Constants.APP_ID_NOTIFICATION, messageCount.getHasNewNotice());
			setAppItemMessageExist(Constants.APP_ID_WEIKE, messageCount.isNewMicro());
			setAppItemMessageExist(Constants.APP_ID_CEYAN, messageCount.isNewExam());
		}
	}// end of doMessageCount

	/**
	 * 获取应用项
	 * */
	private AppItem getAppItemById(String id) {
		// An empty id returns null, so setAppItemMessageExist with a null id from onActivityResult
		// changes nothing.
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		for (AppItem ci : appItems) {
			if (id.equals(ci.getId())) {
				return ci;
			}
		}
		return null;
	}// end of getAppItemById

	/**
	 * 设置应用新消息
	 * */
	private void setAppItemMessageExist(String id, boolean exist) {
		AppItem appItem = getAppItemById(id);
		if (appItem != null) {
			appItem.setIsExistNewMessage(exist);
		}
	}// end of setAppItemMessageExist

	static class MyHandler extends Handler {

		WeakReference<ApplicationView> reference;

		public MyHandler(ApplicationView fragment) {
			reference = new WeakReference<>(fragment);

		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already have been collected, in which case the message is dropped.
			ApplicationView fragment = reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_WARNING:
				String message = (String) msg.obj;
				fragment.showWarningMessage(message);
				break;
			case VIEW_STATE_ERROR:
				String errorMsg = (String) msg.obj;
				fragment.showErrorMessage(errorMsg);
				break;
			case VIEW_STATE_APPS_LOAD_SUCCESS:
				fragment.showApplicationListView();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}// end of handleMessage

	}// end of MyHandler

	/**
	 * 处理点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		// Files, photos, notices and homework first require OperAuthorVerify; if it fails, a
		// join-class dialog is shown and nothing opens. The course button skips this check.
		if (v == btnFiles || v == btnPhotos || v == btnNotices || v == btnHomework) {
			if (!appContext.OperAuthorVerify()) {
				UIhelper.showJoinClassDialog(getActivity(), null);
				return;
			}
		}

		// The tag was set in refreshAppsView; it is null for an app that was not loaded.
		AppItem appItem = (AppItem) v.getTag();
		if (appItem != null && appItem.getClassify() == 0) {
			// Homework and notices clear their badge in the hosting activity and locally, and
			// refresh before navigating, so that the dot is gone on return.
			if (Constants.APP_ID_HOMEWORK.equals(appItem.getId())) {
				((Main)getActivity()).flushAppNewMessage(Constants.APP_ID_HOMEWORK);
				setAppItemMessageExist(Constants.APP_ID_HOMEWORK, false);
				refreshAppsView();
				this.toClassCourseView(ViewType.TWEET_HOMEWORK);
			} else if (Constants.APP_ID_NOTIFICATION.equals(appItem.getId())) {
				((Main)getActivity()).flushAppNewMessage(Constants.APP_ID_NOTIFICATION);
				setAppItemMessageExist(Constants.APP_ID_NOTIFICATION, false);
				refreshAppsView();
				// Teachers first pick a class in ClassCourseChooseActivity under the same flush
				// request code; other roles open notifications with classroom id "0".
				if (appContext.getHost().isTeacher()) {
					Intent intent = new Intent(getActivity(), ClassCourseChooseActivity.class);
					intent.putExtra("key_view_type", "TWEET_NOTIFIFATION");
					startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE);
				} else {
					this.toNotificationView("0");
				}
			} else if (Constants.APP_ID_CLASS_PIC.equals(appItem.getId())) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ClassPictureView.class);
				startActivity(intent);
			} else if (Constants.APP_ID_CLASS_FILE.equals(appItem.getId())) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ClassFileView.class);
				startActivity(intent);
			} else if (Constants.APP_ID_TIME_TABLE.equals(appItem.getId())) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), TimeTableActivity.class);
				startActivity(intent);
			}
		}
	}
}// end of ApplicationView
