/*
 * Shows a class-fee summary (school, class, current fee and yesterday's fee) and routes the user
 * to related screens. On create it reads the host's school, class and user ids from AppContext and
 * runs a fetch task on the app executor. That task posts the server's JSON string to MHandler,
 * which runs on the thread that built the activity: it hides the loading indicators, then fills
 * the text views or shows a network warning. Clicks open a class chooser, whose result replaces
 * classId and fetches again, or open the earn screen or rule and detail web pages. Each of those
 * pages first checks the stored login and school id.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.manager.dto.CCTagDTO;
import cn.com.melrolix.qidian.model.ClassFeeTotal;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.baidu.mobads.BaiduManager;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sslcs.multiselectalbum.LoadingWindow;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;

public class ClassFeeHomeActivity extends FoxIocActivity implements View.OnClickListener {

	HeaderView headerView;
	LoadingWindow loadingWindow;
	@ViewInject(id = R.id.loading)
	ProgressBar loading;

	@ViewInject(id = R.id.class_rule)
	private TextView classRule;
	@ViewInject(id = R.id.class_fee_bottom_btn1)
	private LinearLayout classFeeEarn;
	@ViewInject(id = R.id.class_fee_bottom_btn3)
	private LinearLayout classFeeDetails;
	@ViewInject(id = R.id.class_fee_school)
	private TextView schoolTextView;
	@ViewInject(id = R.id.class_fee_class)
	private TextView classTextView;
	@ViewInject(id = R.id.class_fee_current_fee)
	private TextView currentFeeTextView;
	@ViewInject(id = R.id.class_fee_today_fee)
	private TextView yestodayFeeTextView;
	@ViewInject(id = R.id.class_fee_class_layout)
	private LinearLayout classFeeClassLayout;
	@ViewInject(id = R.id.class_fee_class_icon)
	private ImageView classFeeRightIcon;

	/**
	 * Built during field initialisation, so it delivers messages on the looper of the thread that
	 * constructs the activity.
	 */
	private MHandler handler = new MHandler(this);
	/**
	 * schoolId and classId are set by initBaseData and read by the background task to build its
	 * URL; onActivityResult can later replace classId.
	 */
	private String schoolId;
	private String classId;
	private String userId;
	private BeanFactory beanFactory;
	/**
	 * Null until initView takes it from the bean factory; onClick and the fetch task both depend
	 * on it.
	 */
	private HttpUtils httpUtils;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_fee_home);
		BaiduManager.init(this);
		appContext = AppContext.getInstance();
		// initView reads the host ids and starts the first fetch before any click listener is set.
		initView(savedInstanceState);
		classRule.setOnClickListener(this);
		classFeeEarn.setOnClickListener(this);
		classFeeDetails.setOnClickListener(this);
		classFeeClassLayout.setOnClickListener(this);
	}

	private void initBaseData() {
		schoolId = appContext.getHost().getSchoolId();
		classId = appContext.getHost().getClassId();
		userId = appContext.getHost().getId();
		// A comma-separated class list shows the chooser icon, and the first id is used. For
		// example, "12,34" makes the icon visible and sets classId to "12". An empty value or a
		// single "12" hides the icon and leaves classId unchanged.
		if (!TextUtils.isEmpty(classId) && classId.contains(",")) {
			classFeeRightIcon.setVisibility(View.VISIBLE);
			classId = classId.split(",")[0];
		} else {
			classFeeRightIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the handler's thread. Only String responses are parsed. Any parse or binding
	 * exception is only logged, so the views keep their previous text.
	 */
	private void bindResponseData(Object response) {
		try {
			if (null != response && response instanceof String) {
				ClassFeeTotal cFeeTotal = new Gson().fromJson(response.toString(),
						ClassFeeTotal.class);
				// Gson returns null for an empty body, and in that case no view is changed.
				if (cFeeTotal != null) {
					// Prefixing "" lets non-string fields such as the fee amounts be passed to
					// setText; a missing name shows empty.
					schoolTextView.setText(cFeeTotal.getSchool_name());
					classTextView.setText(cFeeTotal.getClass_name());
					currentFeeTextView.setText("" + cFeeTotal.getClass_cost());
					yestodayFeeTextView.setText("" + cFeeTotal.getYes_cost());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	private void initView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_app_earn_class_fee);
		headerView
				.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
					@Override
					public boolean onClick(View v) {
						finish();
						return true;
					}
				});
		// The factory is built at most once per activity, and the HTTP helper is the "httpUtils"
		// bean from beans.xml.
		if (null == beanFactory) {
			beanFactory = new XmlBeanFactory("beans.xml",
					getApplicationContext());
			this.httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		// The ids must be loaded before loadServerData, because the task reads them to form its
		// URL.
		initBaseData();
		loadServerData();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive; if
	 * it has been collected, the message is dropped.
	 */
	private static class MHandler extends Handler {
		WeakReference<ClassFeeHomeActivity> reference;

		public MHandler(ClassFeeHomeActivity activity) {
			reference = new WeakReference<ClassFeeHomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ClassFeeHomeActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			// Both loading indicators are cleared before dispatch, whatever the result. Message 1
			// carries the response string in obj, and message 2 signals an HTTP failure.
			if (null != activity.loadingWindow)
				activity.loadingWindow.dismiss();
			if (activity.loading.getVisibility() == View.VISIBLE)
				activity.loading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				activity.bindResponseData(msg.obj);
				break;
			case 2:
				FoxToast.showWarning(activity, activity.getResources()
						.getString(R.string.ex_network_not_connect),
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Shows the spinner and queues one more task on the shared executor for each call; the handler
	 * hides the spinner when the task's message arrives.
	 */
	private void loadServerData() {
		loading.setVisibility(View.VISIBLE);
		appContext.getExecutor().execute(loadServerDataTask);
	}

	private Runnable loadServerDataTask = new Runnable() {

		@Override
		public void run() {
			try {
				// With schoolId "5" and classId "12", this gives host +
				// "services/lexin/advert/5/12/getTotal".
				String urlPath = httpUtils.getHost()
						+ "services/lexin/advert/" + schoolId + "/" + classId
						+ "/getTotal";
				urlPath = httpUtils.formatUrl(urlPath, null);
				String response = httpUtils.httpPostForString(
						ClassFeeHomeActivity.this, urlPath, null);

				// Message 1 is sent even when the response is null; bindResponseData then ignores
				// it, but the spinner is still hidden.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = response;
				handler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Checks run in order: stored username and password must both be non-empty, otherwise a
	 * login-timeout toast appears. Then the stored school id must pass verfySchoolId, otherwise
	 * the join flow opens. Then classId must be non-empty before the earn screen starts.
	 */
	private void toClassFee() {
		try {
			SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
			String username = sp.getString("key_username");
			String password = sp.getString("key_password");
			// This local schoolId shadows the field, so the extra sent to the earn screen is the
			// stored preference value, with "-1" when it is absent.
			String schoolId = sp.getString(
					"key_user_school_id", "-1");

			if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
				FoxToast.showToast(ClassFeeHomeActivity.this,
						R.string.login_timeout, Toast.LENGTH_SHORT);
			} else {
				if (StringUtils.verfySchoolId(schoolId)) {
					if (!TextUtils.isEmpty(classId)) {
						Intent intent = new Intent(this,
								ClassFeeEarnActivity.class);
						intent.putExtra("key_user_school_id",
								schoolId);
						intent.putExtra("key_class_id", classId);
						intent.putExtra("key_user_id", userId);
						startActivity(intent);
					} else {
						FoxToast.showToast(ClassFeeHomeActivity.this,
								R.string.join_class_hint, Toast.LENGTH_SHORT);
					}
				} else {
					UIhelper.toJoinClassOrSchool(ClassFeeHomeActivity.this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same login and school checks as toClassFee. A goTag of 1 opens the URL titled as
	 * fee detail, 2 opens it titled as fee rule, and any other tag opens nothing.
	 */
	private void toClassFeeRuleOrDetail(int goTag,String url) {
		try {
			SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
			String username = sp.getString("key_username");
			String password = sp.getString("key_password");
			String schoolId = sp.getString(
					"key_user_school_id", "-1");

			if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
				FoxToast.showToast(ClassFeeHomeActivity.this,
						R.string.login_timeout, Toast.LENGTH_SHORT);
			} else {
				if (StringUtils.verfySchoolId(schoolId)) {
					if(goTag == 1) {
						Intent intent = new Intent(this,
								WebViewActivity.class);
						intent.putExtra("key_url",
								url);
						intent.putExtra("key_title", getString(R.string.class_fee_detail));
						startActivity(intent);
					}else if(goTag == 2){
						Intent intent = new Intent(this,
								WebViewActivity.class);
						intent.putExtra("key_url",
								url);
						intent.putExtra("key_title", getString(R.string.class_fee_rule));
						startActivity(intent);
					}
				} else {
					UIhelper.toJoinClassOrSchool(ClassFeeHomeActivity.this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Request code 1001 is passed, but onActivityResult does not check the request code.
		case R.id.class_fee_class_layout:
			Intent intent = new Intent(this, ClassFeeClassChooseActivity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.class_rule:
			toClassFeeRuleOrDetail(2, httpUtils.getHost()
					+ "login/classFeeRule");
			break;
		case R.id.class_fee_bottom_btn1:// 立即赚取学费
			toClassFee();
			break;
		case R.id.class_fee_bottom_btn3:
			// The detail URL is built at click time, so it uses whatever classId is current after
			// any class choice.
			toClassFeeRuleOrDetail(1, httpUtils.getHost()
					+ "advertController/" + classId);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result with data is used. The chosen tag's id replaces classId as it
		// is, without the comma split, and the chooser icon's visibility is not recomputed before
		// the data is fetched again.
		if (resultCode == RESULT_OK && data != null) {
			CCTagDTO tag = (CCTagDTO) data
					.getSerializableExtra("intent_back");
			classId = tag.getId();
			loadServerData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
