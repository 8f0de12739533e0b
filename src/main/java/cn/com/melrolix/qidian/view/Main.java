/*
 * Builds and runs the app's main screen: a five-tab fragment host with a shared header bar, unread
 * badges, a path-style popup menu for publishing notes, a large ad overlay and a version-download
 * bar. onCreate wires the pieces in a fixed order: header, tabs, popup menu, local settings, the
 * broadcast receiver, update check, ads, account check, badges, and finally a jump to the tab
 * named in the launch intent. Tab switches go through the FragmentTabAdapter listener, which
 * restyles the shared HeaderView and records currViewType and currentIndex. Badges are read from
 * AppContext's MessageCount by initMainTabs, which runs at startup and on each MESSAGE_RECEIVED
 * broadcast, and are also changed through public setters. Results from background work (ad list,
 * account check, signature refresh) return through task listeners or MyHandler.
 */
package cn.com.melrolix.qidian.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.AppStart;
import cn.com.melrolix.qidian.adapter.FragmentTabAdapter;
import cn.com.melrolix.qidian.album.AlbumConnectException;
import cn.com.melrolix.qidian.album.api.AlbumApiImpl;
import cn.com.melrolix.qidian.album.model.SignatureModel;
import cn.com.melrolix.qidian.album.task.BaseTask;
import cn.com.melrolix.qidian.album.task.CheckAccountTask;
import cn.com.melrolix.qidian.album.task.LoadAdInfoTask;
import cn.com.melrolix.qidian.album.task.SignatureManager;
import cn.com.melrolix.qidian.album.task.TaskManager;
import cn.com.melrolix.qidian.album.tools.TaskFactory;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.common.ad.AdStatusManager;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.entity.Advertisement;
import cn.com.melrolix.qidian.manager.VersionManager;
import cn.com.melrolix.qidian.manager.app.AppService;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.TweetPopuWindow;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.dorrolor.foxui.menu.path.PathHomeMenu;
import cn.dorrolor.foxui.menu.path.PathMenu;
import cn.dorrolor.foxui.menu.path.PathSonMenu;
import cn.sharesdk.framework.ShareSDK;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SdCardUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 班会APP的主界面
 * 
 */
public class Main extends FoxIocFragmentActivity {

	public static final String TAG = "Xiaoxin-Main";
	/**
	 * Starts as TWEET to match the home tab that currentIndex (1) selects at startup; the tab
	 * listener and poscessExtraData overwrite it, and onKeyDown reads it to decide who handles the
	 * back key.
	 */
	private ViewType currViewType = ViewType.TWEET;//默认在主页面
	/**
	 * Remembers the category label picked in the popup so the home tab's title can be restored
	 * when the user comes back to it; while null or empty, the default sort title is shown.
	 */
	private String typeName = null;
	private AppContext appContext;
	private DbUtils db;
	@Inject
	private ConversationService conversationService;
	private VersionManager vm;
	private FragmentTabAdapter fragmentTabAdapter;
	private MessageBroadcast messageBroadcast;
	private SharedPreferenceUtils sharedPreferenceUtils;

	@Inject
	private AppService appService;// app版本升级需要用到
	@Inject
	private HttpUtils httpUtils;// app版本升级需要用到
	private NativeSetting nativeSetting;
	/**
	 * Mirrors the last value given to setNewFriendApply; setConversationNewCount reads it to
	 * decide whether the conversation icon should replace a count that dropped to zero.
	 */
	private boolean isNewFriendApply;// 是否有新的好友申请

	@ViewInject(id = R.id.view_main_menu_layout)
	private PathHomeMenu menuLayout;
	@ViewInject(id = R.id.view_main_path_menu)
	private PathMenu pathMenu;
	@ViewInject(id = R.id.view_main_path_menu_no_son)
	private PathMenu pathMenuNoSon;
	@ViewInject(id = R.id.path_menu_footer)
	private View footer;
	@ViewInject(id = R.id.view_main_path_menu_rect)
	private ImageView ivPathMenuRect;
	@ViewInject(id = R.id.view_main_menu_note_emotion)
	private PathSonMenu emotionSonMenu;
	@ViewInject(id = R.id.conversation_new_msg_count)
	private TextView tvConversationNewCount;
	@ViewInject(id = R.id.app_new_msg_count)
	private TextView tvAppNewCount;
	@ViewInject(id = R.id.conversation_new_msg_icon)
	private TextView tvConversationNewIcon;
	@ViewInject(id = R.id.tweet_new_msg_count)
	private TextView tvTweetNewCount;
	@ViewInject(id = R.id.contact_new_msg_count)
	private TextView tvFriendApplayNewIcon;
	@ViewInject(id = R.id.me_new_msg_count)
	private TextView tvMeNewCount;
	@ViewInject(id = R.id.widget_footer)
	private View vFooter;
	@ViewInject(id = R.id.view_main_title)
	private View vTitle;
	@ViewInject(id = R.id.widget_footer_tabs)
	private LinearLayout llMenus;
	@ViewInject(id = R.id.widget_download)
	private View vDownload;
	@ViewInject(id = R.id.widget_download_value)
	private TextView tvDownloadValue;
	@ViewInject(id = R.id.widget_download_pb)
	private ProgressBar pbDownload;
	/**
	 * The five tab fragments are created in initTabs, and their order in the fragments list fixes
	 * the tab indexes: 0 interaction, 1 home, 2 contacts, 3 applications, 4 settings.
	 */
	private InteractionFragment interactionFragment;
	private Home home;
	private ContactGroupView contactsView;
	private ApplicationView applicationView;
	private SettingsView settingsView;
	private List<Fragment> fragments;
	private boolean hasNewClassNotice;
	private boolean hasNewHomework;
	private HeaderView headerView;
	@ViewInject(id = R.id.guide_layout)
	private View guideView;
	// 广告图片
	@ViewInject(id = R.id.ad_page_image)
	private ImageView adImage;
	// 广告显示窗口
	@ViewInject(id = R.id.big_ad_pages)
	private View adPages;
	// 广告关闭按钮
	@ViewInject(id = R.id.ad_page_close)
	private View adClose;
	// 通用大小
	private final int NORM_PIC_SIZE = 1;
	/**
	 * Category picker for the home feed; built in initPop and opened by initTweetDialogOnClick,
	 * and its item clicks go to popItemClickListener.
	 */
	private TweetPopuWindow tweetPopuWindow;
	// 主界面的handler
	private MyHandler handler = new MyHandler(this);


	/**
	 * The only message code MyHandler acts on; freshSignature posts it with a SignatureModel as
	 * the payload.
	 */
	private static final int HANDLER_SIGNATURE = 1;

	public static final int REQUEST_CODE_CONTACT = 0;

	private FoxConfirmDialog reloginDialog;
	/**
	 * Index of the tab selected last; 1 is the home tab. The tab listener compares it with the
	 * newly selected index, so tapping the already active tab counts as a refresh request.
	 */
	private int currentIndex = 1;

	/**
	 * Order matters here: headerView must exist before initTabs, because the tab listener restyles
	 * it, and fragmentTabAdapter must exist before poscessExtraData switches pages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_main);
		appContext = (AppContext) getApplication();
		// Without a school id the user is sent to the join-class-or-school screen and this
		// activity is finished.
		if (StringUtils.isEmpty(appContext.getHost().getSchoolId())) {
			UIhelper.toJoinClassOrSchool(this);
			finish();
		}
		// onDestroy may have cancelled the shared bitmap loader (the isShutdown == false path), so
		// a new Main resumes it here before any image loads.
		if (appContext.getBitmapManager().getBitmapTools().isCanceled()){
			 appContext.getBitmapManager().getBitmapTools().resume();
		 }
		sharedPreferenceUtils = AppContext.getSharedPreferenceUtils();

		appContext.getHost().isTeacher();

		initPop();

		if (!SdCardUtils.isSdCardExist()) {
			FoxToast.showWarning(this, R.string.ex_sdcard_not_found, Toast.LENGTH_SHORT);
		}
		// 顶部标题栏
		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);

		// When the apps list contains "homeSquare", the title gets an arrow drawable on the right
		// and the icon_trans drawable on the left; otherwise the plain home title is shown.
		if (appContext.getApps().contains("homeSquare")) {
			headerView.setHomeTitleGone();
			Drawable weiceJianChaUp = getResources().getDrawable(
					R.drawable.icon_arrow_bottom_gray_small);
			// setCompoundDrawables draws each drawable with its existing bounds, so the bounds are
			// set to the intrinsic size first or nothing would show.
			weiceJianChaUp.setBounds(new Rect(0, 0, weiceJianChaUp
					.getIntrinsicWidth(), weiceJianChaUp.getIntrinsicHeight()));
			Drawable trans = getResources().getDrawable(R.drawable.icon_trans);
			trans.setBounds(new Rect(0, 0, trans.getIntrinsicWidth(), trans
					.getIntrinsicHeight()));
			headerView.getTitleTv().setCompoundDrawables(trans, null,
					weiceJianChaUp, null);
		} else {
			headerView.setHomeTitleVisible();
		}
		headerView.setTitle(R.string.tv_sort);
		// 初始化Tab
		initTabs(savedInstanceState);

		// 初始化弹出菜单
		initPathMenu();

		// 加载本地设置
		loadSettings();

		// 消息接收器
		messageBroadcast = new MessageBroadcast();
		// The receiver listens for four actions: new messages, forced relogin, tweet list
		// refreshed and conversation list refreshed; onDestroy unregisters it.
		IntentFilter msgFilter = new IntentFilter();
		msgFilter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
		msgFilter.addAction("cn.com.melrolix.Settings.ACCOUNT_RELOGIN");
		msgFilter.addAction("cn.com.melrolix.Message.TWEET_REFRESHED");
		msgFilter.addAction("cn.com.melrolix.Message.CONVERSATION_REFRESHED");
		registerReceiver(messageBroadcast, msgFilter);
		// 检查版本更新
		if (AppContext.isUpdateExist) {
			if (vm == null) {
				vm = VersionManager.getInstance();
			}
			// The download bar views are handed over before checkUpdate so progress can be drawn
			// in vDownload; onKeyDown checks whether that bar is shown before treating back as a
			// cancel request.
			vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);
			vm.initDownloadData(appService, this, httpUtils.getHost());
			// 不显示已是最高版本的提示
			vm.setShowVersionToast(false);
			vm.checkUpdate();
		}
		// The delayed check scheduled here runs 1.5 s later, after initMainTabs below has set the
		// tweet badge's visibility.
		initFirstView();
		// 初始化第三方分享的设置
		ShareSDK.initSDK(this);

		// The ad request and the account check are both async tasks registered with TaskManager,
		// so onDestroy's cancelAll stops them if the screen closes first.
		loadAd();
		checkAccount();
		// 初始化tab信息
		initMainTabs();
		// 通知栏新建的Main也按key_view_type切到对应页
		poscessExtraData();

	}

	/**
	 * 账号过期，创建提示框
	 */
	private void createReloginDialog() {
		// Built only when the account check reports false; the dialog cannot be dismissed by
		// tapping outside, so the positive button is the only way forward.
		reloginDialog = new FoxConfirmDialog(this,
				getString(R.string.relogin_dialog_title),
				getString(R.string.relogin_dialog_content));
		reloginDialog.setCanceledOnTouchOutside(false);
		reloginDialog
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 清除是否记住账号
						sharedPreferenceUtils.put(
								"key_is_remember_account", false);
						// 先停止消息服务
						Intent msgIntent = new Intent(Main.this,
								MessageService.class);
						// Steps run in this order: clear the remember-account flag, stop the
						// message service, read the stored username, clear the context data, empty
						// tb_account, then open LoginView.
						appContext.stopService(msgIntent);
						// 取用户名
						String username = sharedPreferenceUtils
								.getString("key_username");
						// 清除数据
						appContext.clearAllContextData();
						// 清理账号的缓存数据
						try {
							// db is created in loadSettings during onCreate, so this click handler
							// relies on onCreate having finished. Any database error is logged and
							// the login screen still opens.
							String sql = "DELETE FROM tb_account";
							db.getDatabase().execSQL(sql);
							appContext.removeDefaultAccount();
						} catch (Exception e) {
							Log.e(TAG, "delete tb_account error:"
									+ e.getMessage());
						}
						// The username read before clearing is passed to LoginView under
						// key_username.
						Intent intent = new Intent(Main.this, LoginView.class);
						intent.putExtra("key_username", username);
						startActivity(intent);
						finish();

					}
				});
		reloginDialog.show();
	}

	// 启动首页广告
	private void loadAd() {
		// The factory result is cast to LoadAdInfoTask, so the key passed must produce that type.
		// The task is registered with TaskManager so onDestroy can cancel it.
		LoadAdInfoTask adTask = (LoadAdInfoTask) TaskFactory.getTaskInstance(
				this, 8);
		adTask.setTaskListener(adListener);
		TaskManager.getInstance().addObserver(adTask);
		// The request carries the host's school id and role, in that order.
		adTask.execute(new String[] { appContext.getHost().getSchoolId(),
				appContext.getHostRole() });
	}

	// 广告数据监听
	private BaseTask.TaskListener<List<Advertisement>> adListener = new BaseTask.TaskListener<List<Advertisement>>() {

		// Ads go through validateRole first. A picture size equal to NORM_PIC_SIZE (1) is handed
		// to AdStatusManager; any other size opens the big overlay. If several big ads pass, each
		// registAdListener call replaces the click handlers, so clicks act on the last one.
		@Override
		public void onSucess(List<Advertisement> result) {
			if (result.size() != 0) {
				for (Advertisement advertisement : result) {
					// 角色比对,不符合角色不显示
					if (validateRole(advertisement.getRole())) {
						if (advertisement.getPicSize() == NORM_PIC_SIZE) {
							AdStatusManager.getInstance().notifyAdWillShow(
									advertisement);
						} else {
							createBigAdPages(advertisement);
						}
					}

				}

			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
		}
	};
	// 校验登录的时光相册帐户是否有效
	private BaseTask.TaskListener<Boolean> checkListener = new BaseTask.TaskListener<Boolean>() {
		// A false result opens the relogin dialog; true does nothing.
		@Override
		public void onSucess(Boolean isValidate) {
			if (!isValidate) {
				// 账号处理
				createReloginDialog();
			}
		}

		// A failed check only writes an error log; no dialog appears and the user stays signed in.
		@Override
		public void onFailed(AlbumConnectException exception) {
			ExceptionUtils exceptionUtils = new ExceptionUtils();
			exceptionUtils.saveErrorLog(exception);
		}
	};

	/**
	 * The overlay stays hidden until the bitmap callback makes adPages visible. The close and
	 * click handlers are attached at once, before the image arrives.
	 */
	private void createBigAdPages(Advertisement ad) {
		// 显示广告窗口
		BitmapManager bitManager = appContext.getBitmapManager();

		// append url
		String url = Constants.buildFileUrl(httpUtils.getHost(), ad
				.getResourceModuleId() + "");
		// The image URL is built from the HTTP host and the ad's resource module id turned into a
		// string.
		bitManager.loadAdBmp(adImage, url,
				new DefaultBitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						/**
						 * 初始化屏幕尺寸
						 */
						float desniy = getResources().getDisplayMetrics().density;
						int screenWidth = PhoneUtils
								.getWindowWidth(Main.this);
						int screenHeight = PhoneUtils
								.getWindowHeight(Main.this);
						// The size starts as the screen minus 20 dp on each axis. Example at
						// density 2 on a 1080x1920 screen: width 1040 and height 1880 pixels.
						int width = (int) (screenWidth - 20 * desniy);
						int height = (int) (screenHeight - 20 * desniy);

						// A small bitmap is not scaled past its density-scaled width. A 400x300
						// bitmap at density 2 gives 800 < 1040, so width becomes 800.
						if (bitmap.getWidth() * desniy < width) {
							width = (int) (bitmap.getWidth() * desniy);
						}
						// Height keeps the bitmap's aspect ratio using integer math, capped by the
						// screen limit. For the 400x300 example, 300*800/400 = 600, and min(600,
						// 1880) = 600.
						height = Math.min(bitmap.getHeight() * width
								/ bitmap.getWidth(), height);

						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
						container.setLayoutParams(params);

						/**
						 * 设置图片的边距
						 */
						int margin = (int) (14 * desniy);
						((ViewGroup.MarginLayoutParams) container.getLayoutParams())
								.setMargins(margin * 2 / 3, margin, margin,
										margin);

						// Margins come from 14 dp; at density 2 that is 28 px on top, right and
						// bottom, and 28*2/3 = 18 px on the left.
						container.setImageBitmap(bitmap);
						adPages.setVisibility(View.VISIBLE);

					}
				});

		// The click and close handlers are registered right away, so they already point to this ad
		// while the image is still loading.
		registAdListener(ad);
	}

	/**
	 * Close only hides the overlay. A tap on the image opens XxinWebView with the ad's title and
	 * URL, and does nothing when the URL is empty.
	 */
	private void registAdListener(final Advertisement ad) {
		adClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adPages.setVisibility(View.GONE);

			}
		});

		adImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!StringUtils.isEmpty(ad.getUrl())) {
					Intent intent = new Intent(Main.this, XxinWebView.class);
					intent.putExtra("key_title", ad.getTitle());
					intent.putExtra("key_url", ad.getUrl());
					startActivity(intent);

				}

			}
		});

	}

	/**
	 * 校验相册账号是否有效
	 */
	private void checkAccount() {
		// Same pattern as loadAd: the factory result is cast, given a listener and registered with
		// TaskManager so it can be cancelled in onDestroy.
		CheckAccountTask checkTask = (CheckAccountTask) TaskFactory
				.getTaskInstance(this, 9);
		checkTask.setTaskListener(checkListener);
		TaskManager.getInstance().addObserver(checkTask);
		// The credentials come from the stored preferences and are passed in as username,
		// password.
		String username = sharedPreferenceUtils
				.getString("key_username");
		String password = sharedPreferenceUtils
				.getString("key_password");
		checkTask.execute(new String[] { username, password });
	}

	/**
	 * 初始化pop弹出框
	 */
	private void initPop() {
		// popupWindow布局
		tweetPopuWindow = new TweetPopuWindow(this, getWindow().getDecorView());
		// The list's click handling goes to popItemClickListener, which changes the home feed type
		// and the header title.
		tweetPopuWindow.setListAdapter(popItemClickListener);
	}

	public void hidenTitleBar() {
		if (vTitle != null) {
			vTitle.setVisibility(View.GONE);
		}
	}

	public void showTitleBar() {
		if (vTitle != null) {
			vTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载本地设置
	 */
	private void loadSettings() {
		// Opens the database that the relogin dialog later uses to empty tb_account.
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		appContext.loadNativeSettings();

		nativeSetting = appContext.getNativeSetting();

		// 启动消息服务
		if (nativeSetting.getIsReceiveNotification()) {
			// A stored interval overrides the global polling interval; only blank values are
			// skipped, so the text must be a valid integer or parseInt throws.
			String timeInterval = nativeSetting.getTimeInterval();
			if (StringUtils.isNotBlank(timeInterval)) {
				cn.com.melrolix.qidian.utils.Constants.INTERVAL = Integer
						.parseInt(timeInterval);
			}
			// The message service starts 5 s later, and only when notifications are enabled in the
			// local settings.
			handler.postDelayed(new Runnable() {
				public void run() {
					appContext.startMessageService();
				}
			}, 5000);

		}
	}

	/**
	 * 校验用户与公告的角色是否匹配
	 * 
	 * @param role
	 * @return true角色匹配
	 */
	private boolean validateRole(int role) {
		// Maps an ad's role code to whether the current host may see it: 0 everyone, 1 teachers
		// only, 2 parents only, 3 anyone but students, 4 students only, 5 anyone but parents, 6
		// anyone but teachers. Any other code hides the ad.
		boolean flag = true;
		ContactItem host = appContext.getHost();
		switch (role) {
		case 0:
			flag = true;
			break;
		case 1:
			if (!host.isTeacher()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		case 2:
			if (!host.isParent()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		case 3:
			if (host.isStudent()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		case 4:
			if (!host.isStudent()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		case 5:
			if (host.isParent()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		case 6:
			if (host.isTeacher()) {
				flag = false;
				break;
			}
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * 处理新传入的Intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come before poscessExtraData, which reads getIntent(); without it the old
		// launch intent's extras would still be read.
		super.onNewIntent(intent);
		// 设置新Intent，否则getIntent仍是上一个Intent
		setIntent(intent);
		// The extras are handled only when the account is remembered and a user id is stored.
		// Otherwise the login screen opens and this activity finishes.
		boolean isRemember = sharedPreferenceUtils
				.getBoolean("key_is_remember_account");
		String user_id = sharedPreferenceUtils
				.getString("key_user_id", "");
		// 如果记住了账号，直接处理传入的参数
		if (isRemember && StringUtils.isNotBlank(user_id)) {
			poscessExtraData();
		} else {
			Intent myIntent = new Intent(Main.this, LoginView.class);
			startActivity(myIntent);
			finish();
		}
	}

	/**
	 * 处理从班会传过来的参数
	 */
	private void poscessExtraData() {
		// Maps the requested view type to a tab index: WEIKE, TESTING, NOTIFICATION and HOMEWORK
		// go to 3 (applications), CHAT to 0, COMMENT_AT_ME to 4, and anything else to 1 (home).
		int index = 1;
		if (getIntent().hasExtra("key_view_type")) {

			String type = getIntent().getExtras().getString(
					"key_view_type");
			// Enum.valueOf throws IllegalArgumentException if the key_view_type string does not
			// name a ViewType constant.
			currViewType = Enum.valueOf(ViewType.class, type);
		}
		if ((currViewType == ViewType.TWEET_WEIKE
				|| currViewType == ViewType.TESTING
				|| currViewType == ViewType.TWEET_NOTIFIFATION || currViewType == ViewType.TWEET_HOMEWORK)) {
			index = 3;
		} else if (currViewType == ViewType.CHAT) {
			// 默认到聊天
			index = 0;
		} else if (currViewType == ViewType.TWEET_COMMENT_AT_ME) {
			// 默认到个人
			index = 4;
		}
		// Without extras nothing switches, so a plain launch stays on the adapter's starting page.
		// With extras, even an index of 1 calls toPage.
		if (getIntent().getExtras() != null) {
			if (index > 0) {
				headerView.setHomeTitleGone();
			}
			fragmentTabAdapter.toPage(index);
		}

	}

	/**
	 * 初始化首页内容
	 */
	private void initFirstView() {
		// Runs 1.5 s after onCreate. If the tweet badge is still not GONE, it broadcasts
		// TWEET_HAS_NEW so the home feed can load new items.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tvTweetNewCount.getVisibility() != View.GONE) {
					Intent i = new Intent(
							"cn.com.melrolix.Message.TWEET_HAS_NEW");
					sendBroadcast(i);
				}

			}
		}, 1500);
	}

	/**
	 * 初始化底栏页面
	 * 
	 * @param savedInstanceState
	 */
	private void initTabs(Bundle savedInstanceState) {
		// Fragments are added in the order that fixes the tab indexes used by poscessExtraData and
		// the tab listener.
		fragments = new ArrayList<Fragment>();
		home = new Home();
		interactionFragment = new InteractionFragment();
		contactsView = new ContactGroupView();
		applicationView = new ApplicationView();
		settingsView = new SettingsView();

		fragments.add(interactionFragment);
		fragments.add(home);
		fragments.add(contactsView);
		fragments.add(applicationView);
		fragments.add(settingsView);

		fragmentTabAdapter = new FragmentTabAdapter(this, fragments,
				R.id.view_main_real_tab_content, llMenus);

		fragmentTabAdapter
				.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {

					// Runs on each tab selection: restyles the shared header for the chosen tab,
					// sets currViewType, and on some tabs starts a refresh. currentIndex is
					// updated last, so the index comparisons inside see the previously selected
					// tab.
					@Override
					public void OnRgsExtraCheckedChanged(LinearLayout ll,
							int checkedId, int index) {
						// 根据所选底栏修改标题栏
						switch (checkedId) {
						case R.id.widget_footer_conversation:
							headerView.getTitleTv().setCompoundDrawables(null,
									null, null, null);
							headerView.setHomeTitleGone();
							headerView.setTitle(R.string.message_list);
							headerView.getTweetDialogTitle().setVisibility(
									View.GONE);
							headerView.getCurrentVoiceView().setVisibility(
									View.GONE);
							headerView.getTitleConversion().setVisibility(
									View.GONE);
							headerView.getRightBottemTextView().setVisibility(
									View.GONE);
							headerView.getRivPlus().setVisibility(View.GONE);
							headerView.getTitleTv().setEnabled(false);
							currViewType = ViewType.INTERACTION;
							// A chat refresh broadcast goes out when the conversation badge is
							// showing or the tab is tapped again, and not while the fragment is
							// already refreshing.
							if ((tvConversationNewCount.getVisibility() != View.GONE || currentIndex==index)
									&& !interactionFragment.isRefreshing()) {// 更新对话数据
								Intent i = new Intent(
										"cn.com.melrolix.Message.CHAT_HAS_NEW");
								sendBroadcast(i);
							}

							// The menu flag refresh also counts the friend-apply icon, which the
							// broadcast condition above ignores.
							if (tvConversationNewCount.getVisibility() != View.GONE
									|| tvConversationNewIcon.getVisibility() != View.GONE
									|| currentIndex==index) {
								interactionFragment.refeshMenuFlag();
							}

							break;
						case R.id.widget_footer_home:
							// Same title setup as onCreate. The title stays enabled here only, and
							// it shows the typeName picked in the category popup when there is
							// one.
							if (appContext.getApps().contains("homeSquare")) {
								headerView.setHomeTitleGone();
								headerView.getTweetDialogTitle().setVisibility(
										View.GONE);
								headerView.getCurrentVoiceView().setVisibility(
										View.GONE);
								headerView.getRivPlus().setVisibility(View.GONE);
								headerView.getTitleConversion().setVisibility(
										View.GONE);
								headerView.getRightBottemTextView()
										.setVisibility(View.GONE);
								Drawable weiceJianChaUp = getResources()
										.getDrawable(
												R.drawable.icon_arrow_bottom_gray_small);
								weiceJianChaUp.setBounds(new Rect(0, 0,
										weiceJianChaUp.getIntrinsicWidth(),
										weiceJianChaUp.getIntrinsicHeight()));
								Drawable trans = getResources().getDrawable(
										R.drawable.icon_trans);
								trans.setBounds(new Rect(0, 0, trans
										.getIntrinsicWidth(), trans
										.getIntrinsicHeight()));
								headerView.getTitleTv().setCompoundDrawables(
										trans, null, weiceJianChaUp, null);
								if (StringUtils.isEmpty(typeName)) {
									headerView.setTitle(R.string.tv_sort);
								} else {
									headerView.setTitle(typeName);
								}
								headerView.getTitleTv().setEnabled(true);
							} else {
								headerView.setHomeTitleVisible();
							}

							// The tweet badge's visibility is passed into refreshTweetItems, and
							// the call is skipped while home is already refreshing.
							if ((tvTweetNewCount.getVisibility() != View.GONE || currentIndex==index)
									&& !home.isRefreshing()) {// 更新首页数据
								home.refreshTweetItems(tvTweetNewCount
										.getVisibility());
							}
							currViewType = ViewType.TWEET;
							break;
						case R.id.widget_footer_contacts:
							headerView.getTitleTv().setCompoundDrawables(null,
									null, null, null);
							headerView.setHomeTitleGone();
							headerView.setTitle(R.string.widget_footer_contacts);
							headerView.getTweetDialogTitle().setVisibility(
									View.GONE);
							headerView.getCurrentVoiceView().setVisibility(
									View.GONE);
							headerView.getTitleConversion().setVisibility(
									View.GONE);
							headerView.getRightBottemTextView().setVisibility(
									View.GONE);
							headerView.getRivPlus().setVisibility(View.VISIBLE);
							headerView.getTitleTv().setEnabled(false);
							currViewType = ViewType.CONTACTS;
							break;
						case R.id.widget_footer_applications:
							headerView.getTitleTv().setEnabled(false);
							headerView.getTitleTv().setCompoundDrawables(null,
									null, null, null);
							headerView.setHomeTitleGone();
							headerView
									.setTitle(R.string.widget_footer_application);
							headerView.getTweetDialogTitle().setVisibility(
									View.GONE);
							headerView.getCurrentVoiceView().setVisibility(
									View.GONE);
							headerView.getRivPlus().setVisibility(View.GONE);
							headerView.getTitleConversion().setVisibility(
									View.GONE);
							headerView.getRightBottemTextView().setVisibility(
									View.GONE);
							currViewType = ViewType.APP;
							break;
						case R.id.widget_footer_me:
							// Re-reads the stored count into the "me" badge and starts a
							// background signature refresh each time this tab is chosen.
							MessageCount messageCount = AppContext
									.getMessageCount();
							if (messageCount != null) {
								setTvMeNewCount(messageCount.getCount());
							}
							// 下载用户的签名
							freshSignature();

							headerView.getTitleTv().setCompoundDrawables(null,
									null, null, null);
							headerView.getRivPlus().setVisibility(View.GONE);
							headerView.setHomeTitleGone();
							headerView.setTitle(R.string.widget_footer_me);
							headerView.getTweetDialogTitle().setVisibility(
									View.GONE);
							headerView.getCurrentVoiceView().setVisibility(
									View.GONE);
							headerView.getTitleConversion().setVisibility(
									View.GONE);
							headerView.getRightBottemTextView().setVisibility(
									View.GONE);
							headerView.getTitleTv().setEnabled(false);
							currViewType = ViewType.ME;
							break;
						}
						// Updated after the switch, so the next selection compares against this
						// index; selecting the same tab again gives currentIndex == index.
						currentIndex=index;
					}
				});

	}

	/**
	 * app选项卡上更新val值
	 * 
	 * @param appId
	 *            更新字段
	 */
	public void flushAppNewMessage(String appId) {
		// Clears the unread flag that matches the opened app id. Nothing changes unless the app
		// badge is visible, the id is non-empty and a MessageCount exists.
		MessageCount messageCount = AppContext.getMessageCount();
		if (tvAppNewCount.getVisibility() != View.GONE && !StringUtils.isEmpty(appId) &&  messageCount!= null) {
			if (Constants.APP_ID_NOTIFICATION.equals(appId)) {
				messageCount.setHasNewNotice(false);
			}
			if (Constants.APP_ID_HOMEWORK.equals(appId)) {
				messageCount.setHasNewHomeWork(false);
			}
			if (Constants.APP_ID_WEIKE.equals(appId)) {
				messageCount.setNewMicro(false);
			}
			if (Constants.APP_ID_CEYAN.equals(appId)) {
				messageCount.setNewExam(false);
			}
			// The app badge is hidden only when all four flags (exam, micro, homework, notice) are
			// false; clearing one of several leaves it showing.
			if (!messageCount.isNewExam() && !messageCount.isNewMicro()
					&& !messageCount.getHasNewHomeWork()
					&& !messageCount.getHasNewNotice()) {
				tvAppNewCount.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 刷新片段视图的页签计数
	 * 
	 * @param fragment
	 *            页面片段
	 * @param count
	 *            页签新消息计数
	 */
	public void flushFragmentViewTabCount(FoxIocFragment fragment, int count) {
		// Only SettingsView or TweetView callers affect the "me" badge; a count of zero or less
		// hides it even though the text is still updated.
		if (fragment instanceof SettingsView || fragment instanceof TweetView) {
			tvMeNewCount.setText(count + "");
			if (count <= 0) {
				tvMeNewCount.setVisibility(View.GONE);
			} else {
				tvMeNewCount.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 取顶部标题栏View
	 * 
	 * @return 标题栏View
	 */
	public HeaderView getHeaderView() {
		return headerView;
	}

	/**
	 * 校验是否已加入班级，未加入则弹出加入班级的提示框
	 * 
	 * @return true已加入班级
	 */
	private boolean popJoinClassWindow() {
		// Returns false and shows the join-class dialog when OperAuthorVerify fails, so each
		// publish menu item calls it before opening an editor.
		boolean isHasClass = true;
		if (!appContext.OperAuthorVerify()) {
			// 这里写弹出框
			UIhelper.showJoinClassDialog(this, null);
			isHasClass = false;
		}
		return isHasClass;
	}

	/**
	 * 初始化弹出菜单
	 */
	private void initPathMenu() {
		pathMenu.setVisibility(View.VISIBLE);
		pathMenuNoSon.setVisibility(View.GONE);

		// The emotion item is hidden only for the school id checked in isShowEmotionSonMenu.
		if (isShowEmotionSonMenu()) {
			emotionSonMenu.setVisibility(View.VISIBLE);
		} else {
			emotionSonMenu.setVisibility(View.GONE);
		}

		// A tap on the central button toggles open or closed according to isPathMenuExpand; each
		// publish item first closes the menu, then checks class membership, then starts
		// NotePubView.
		pathMenu.setOnItemClickListener(new PathMenu.OnItemClickListener() {

			@Override
			public void onItemClick(View v, boolean isPathMenuExpand) {
				switch (v.getId()) {
				case R.id.view_main_menu_layout:
					if (isPathMenuExpand) {
						openPathMenu();
					} else {
						closePathMenu();
					}
					break;
				case R.id.view_main_menu_note_words:
					closePathMenu();
					if (popJoinClassWindow()) {
						editWordNote();
					}
					break;
				case R.id.view_main_menu_note_camera:
					closePathMenu();
					if (popJoinClassWindow()) {
						editPicNoteFromCamera();
					}
					break;
				case R.id.view_main_menu_note_album:
					closePathMenu();
					if (popJoinClassWindow()) {
						editPicNoteFromAlbum();
					}
					break;
				case R.id.view_main_menu_note_emotion:
					closePathMenu();
					// Emotion posts are limited to one per day: the value stored under the host's
					// id is compared with today's formatted date, and a match shows a failure
					// toast.
					if (popJoinClassWindow()) {
						// 今天已发布过则不能再发
						if (DateUtils.formatDay(new Date()).equals(
								sharedPreferenceUtils.getString(appContext
										.getHost().getId()))) {
							FoxToast.showToast(Main.this,
									R.string.view_emotion_tweet_publish_failer,
									Toast.LENGTH_SHORT);
						} else {
							editEmotionNote();
						}
					}
					break;
				default:
					break;
				}
			}
		});

		// ivPathMenuRect切换图标
		ivPathMenuRect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ivPathMenuRect is the overlay shown while the menu is open; tapping it closes
				// the menu only if it is expanded.
				if (pathMenu.isExpand()) {
					closePathMenu();
				}

			}
		});
	}

	/**
	 * 是否显示泰格泰丽
	 * 
	 * @return true显示,false不显示
	 */
	private boolean isShowEmotionSonMenu() {
		// The item is shown for every school except the one id compared here.
		boolean isShown = true;
		if ("114922".equals(appContext.getHost().getSchoolId())) {
			// 该学校不显示
			isShown = false;
		}
		return isShown;
	}

	/**
	 * 处理popwindow的item的单击事件
	 */
	private AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Log.e(TAG, "setTweetType = " + position);
			// Position 0 resets the feed type to 0; any other position p maps to
			// TweetView.TYPE_KIND + p, e.g. p = 2 gives TYPE_KIND + 2.
			home.setTweetType(position == 0 ? 0 : TweetView.TYPE_KIND + position);
			if (position == 0) {
				typeName = getString(R.string.tv_sort);
				headerView.getHomeFlag().setText(getString(R.string.tv_sort));
			} else {
				// The chosen label is saved in typeName so the home tab listener can restore it as
				// the title.
				typeName = tweetPopuWindow.getPositionStr(position);
				headerView.getHomeFlag().setText(
						tweetPopuWindow.getPositionStr(position));
			}
			headerView.setTitle(typeName);
			tweetPopuWindow.dismiss();
		}
	};

	public void initTweetDialogOnClick() {
		if (tweetPopuWindow != null) {
			tweetPopuWindow.show();
		}
	}

	public void toggleMsgFilterPanel() {

	}

	/**
	 * 关闭弹出菜单
	 */
	private void closePathMenu() {
		// Undoes every change made by openPathMenu and also hides the submenus: transparent
		// background, overlay hidden, add icon and green background restored, footer hidden.
		pathMenu.hideSonMenus();
		pathMenu.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		ivPathMenuRect.setVisibility(View.GONE);
		menuLayout.setBackgroundResource(R.drawable.green_rect_bg);
		menuLayout.setImageResource(R.drawable.add_un);
		footer.setVisibility(View.GONE);
	}

	/**
	 * 打开弹出菜单
	 */
	private void openPathMenu() {
		// 显示的ivPathMenuRect
		ivPathMenuRect.setVisibility(View.VISIBLE);
		// Only the overlay, button look and footer change here; the submenus are not shown by this
		// method.
		menuLayout.setBackgroundResource(R.drawable.transparent_rect_bg);
		menuLayout.setImageResource(R.drawable.add_did);
		footer.setVisibility(View.VISIBLE);
	}

	/**
	 * 点入写纯笔记页面
	 */
	private void editWordNote() {
		// Each editor entry opens NotePubView and passes the menu item id as key_main_menu_id, and
		// that id is the only thing that differs between the four methods.
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_words);
		startActivity(intent);

	}

	/**
	 * 进入写图片笔记页面，相机
	 */
	private void editPicNoteFromCamera() {
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_camera);
		startActivity(intent);
	}

	/**
	 * 进入写图片笔记页面，相册
	 */
	private void editPicNoteFromAlbum() {
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_album);
		startActivity(intent);
	}

	/**
	 * 泰格泰丽发说说
	 */
	private void editEmotionNote() {
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_emotion);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Main's onResume()");
		StatService.onResume(this);
		// Hides the friend-apply icon whenever the numeric conversation badge is visible on
		// screen.
		setConversationNewCountShown();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	public void onFinish() {
		// Sets isShutdown to false before finishing, so onDestroy only cancels the shared bitmap
		// loader instead of shutting it down; the next onCreate can then resume it. The relogin
		// broadcast takes this path.
		isShutdown = false;
		finish();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration done in onCreate, then clears key_ad_is_show, tells the version
		// manager it is being destroyed, stops ShareSDK and cancels all registered tasks.
		unregisterReceiver(messageBroadcast);//反注册广播(消息推送包含再内)  
		sharedPreferenceUtils.remove("key_ad_is_show");
		fragments = null;
		if (vm != null) {
			vm.OnDestory();
		}
		ShareSDK.stopSDK(this);
		// 取消异步任务
		TaskManager.getInstance().cancelAll();
		// A normal destroy calls shutdownNow on the bitmap loader. Finishing through onFinish
		// calls cancel instead, which onCreate can undo with resume.
		if (isShutdown) {
			AppContext.getInstance().getBitmapManager().getBitmapTools()
					.shutdownNow();
		} else {
			AppContext.getInstance().getBitmapManager().getBitmapTools()
					.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Defaults to true, and only onFinish sets it to false; onDestroy reads it to pick between
	 * shutdownNow and cancel.
	 */
	private boolean isShutdown = true;

	/**
	 * 加载用户的各类通知
	 */
	public void initMainTabs() {
		// Rebuilds every badge from the shared MessageCount; when no MessageCount exists, all
		// badges keep their current state.
		MessageCount messageCount = AppContext.getMessageCount();
		if (messageCount != null) {
			if (messageCount.getTweetCount() > 0) {
				tvTweetNewCount.setText(messageCount.getTweetCount() + "");
				tvTweetNewCount.setVisibility(View.VISIBLE);
			} else {
				tvTweetNewCount.setVisibility(View.GONE);
			}
			// A positive chat count shows the number and hides the friend-apply icon, so only one
			// conversation marker is visible at a time.
			if (messageCount.getChatMessageCount() > 0) {
				int chatMessageCount = messageCount.getChatMessageCount();
				tvConversationNewCount.setText(String
						.valueOf(chatMessageCount));
				tvConversationNewCount.setVisibility(View.VISIBLE);
				tvConversationNewIcon.setVisibility(View.GONE);
			} else {
				tvConversationNewCount.setVisibility(View.GONE);
			}
			// The app badge shows if any flag is set whose app key ("ceyan", "weike",
			// "banjitongzhi", "zuoye") is missing from the apps list; a flag whose key is in the
			// list does not light it.
			if ((messageCount.isNewExam() && !appContext.getApps().contains(
					"ceyan"))
					|| (messageCount.isNewMicro() && !appContext.getApps()
							.contains("weike"))
					|| (messageCount.getHasNewNotice() && !appContext
							.getApps().contains("banjitongzhi"))
					|| (messageCount.getHasNewHomeWork() && !appContext
							.getApps().contains("zuoye"))) {
				tvAppNewCount.setVisibility(View.VISIBLE);
			} else {
				tvAppNewCount.setVisibility(View.GONE);
			}
			// Friend-apply state is set last, and its setter calls setConversationNewCountShown
			// again.
			setTvMeNewCount(messageCount.getCount());
			setNewFriendApply(messageCount.isNewApply());
		}

	}

	/**
	 * 新增申请时，更改角标
	 * 
	 * @param count
	 */
	public void setConversationNewCount(int count) {
		// Four cases: visible with 0 hides the number and shows the icon if a friend request is
		// pending; visible with more than 0 updates the text; hidden with more than 0 shows the
		// number. Hidden with 0 changes nothing.
		if (this.tvConversationNewCount.getVisibility() == View.VISIBLE
				&& count == 0) {
			tvConversationNewCount.setVisibility(View.GONE);
			if (isNewFriendApply()) {
				tvConversationNewIcon.setVisibility(View.VISIBLE);
			}

		} else if (this.tvConversationNewCount.getVisibility() == View.VISIBLE
				&& count > 0) {
			tvConversationNewCount.setText(String.valueOf(count));
			tvConversationNewIcon.setVisibility(View.GONE);
		} else if (tvConversationNewCount.getVisibility() == View.GONE
				&& count > 0) {
			tvConversationNewCount.setVisibility(View.VISIBLE);
			tvConversationNewIcon.setVisibility(View.GONE);
			tvConversationNewCount.setText(String.valueOf(count));
		}
		// Stores the new count in the shared MessageCount, so a later initMainTabs shows the same
		// value.
		AppContext.getMessageCount().setChatMessageCount(count);
		setConversationNewCountShown();
	}

	/**
	 * 主程的场景配制文件
	 */
	@Override
	public String getBeanLocation() {
		// Override that gives the IoC base class the name of the bean configuration file used for
		// the @Inject fields.
		return "beans.xml";
	}

	/**
	 * 本地关联绑定的类文件
	 */
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * 取当前视图
	 * 
	 * @return ViewType
	 */
	public ViewType getCurrentType() {
		return currViewType;
	}

	/**
	 * 点击返回键
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always returns true. If the download bar is visible it asks to cancel; on
		// the home tab the fragment may consume it; otherwise the launcher comes to the front and
		// this activity is not finished.
		boolean isPerformed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vm != null && vDownload.isShown()) {
				vm.showCancelDialog();
			} else {
				if (currViewType == ViewType.TWEET) {
					if (home.onKeyDown(keyCode, event)) {
						return isPerformed;
					}
				}
				// 回到桌面
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// Starting the HOME category with NEW_TASK sends the app to the background.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		} else {
			isPerformed = super.onKeyDown(keyCode, event);

		}
		return isPerformed;
	}

	/**
	 * Inner receiver registered in onCreate; it reacts only to the four actions added to
	 * msgFilter.
	 */
	class MessageBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("cn.com.melrolix.Message.MESSAGE_RECEIVED".equals(intent
					.getAction())) {
				initMainTabs();

			} else if ("cn.com.melrolix.Settings.ACCOUNT_RELOGIN"
					.equals(intent.getAction())) {
				// 二次登录
				Intent i = new Intent(Main.this, AppStart.class);
				startActivity(i);
				// Starts AppStart, then finishes through onFinish, so the bitmap loader is only
				// cancelled and the new start can resume it.
				onFinish();

			} else if ("cn.com.melrolix.Message.TWEET_REFRESHED"
					.equals(intent.getAction())) {
				// A refreshed list clears only the badge's visibility; the stored counts in
				// MessageCount stay as they are.
				tvTweetNewCount.setVisibility(View.GONE);
			} else if ("cn.com.melrolix.Message.CONVERSATION_REFRESHED"
					.equals(intent.getAction())) {
				tvConversationNewCount.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 取文档图片框
	 * 
	 * @return ImageView
	 */
	public ImageView getHomeTweetImageView() {
		return headerView.getHomeTweetImageView();
	}

	public ImageView getHomeSquareImageView() {
		return headerView.getHomeSquareImageView();
	}

	/**
	 * 取文档图片框
	 * 
	 * @return ImageView
	 */
	public ImageView getTweetChoose() {
		return headerView.getTweetChoose();
	}

	/**
	 * 取内容标题
	 * 
	 * @return TextView
	 */
	public TextView getHomeFlag() {
		return headerView.getHomeFlag();
	}

	/**
	 * 取水平栏
	 * 
	 * @return ImageView
	 */
	public ImageView getHomeLineImageView() {
		return headerView.getHomeLineImageView();

	}

	public TextView getTweetTextView() {
		return headerView.getTweetText();
	}

	public TextView getSquareTextView() {
		return headerView.getSquareText();
	}

	/**
	 * 取是否有新的好友申请
	 * 
	 * @return true有新的申请
	 */
	public boolean isNewFriendApply() {
		return isNewFriendApply;
	}

	/**
	 * 设置是否申请有新申请，这是在图标上的提示
	 * 
	 * @param isNewFriendApply
	 *            true有新申请
	 */
	public void setNewFriendApply(boolean isNewFriendApply) {
		// Stores the flag and switches the contacts tab badge; the conversation icon is then
		// checked again against the numeric badge.
		this.isNewFriendApply = isNewFriendApply;
		if (isNewFriendApply) {
			tvFriendApplayNewIcon.setVisibility(View.VISIBLE);
		} else {
			tvFriendApplayNewIcon.setVisibility(View.GONE);
		}

		setConversationNewCountShown();

	}

	/**
	 * 处理角标
	 * */
	public void setTvMeNewCount(int meCount) {

		// Zero or negative counts hide the badge; positive ones show the number.
		if (meCount > 0) {
			tvMeNewCount.setText(String.valueOf(meCount));
			tvMeNewCount.setVisibility(View.VISIBLE);
		} else {
			tvMeNewCount.setVisibility(View.GONE);
		}
	}

	/**
	 * 取得是否有新的班级通知
	 * 
	 * @return true
	 */
	public boolean isHasNewClassNotice() {
		return hasNewClassNotice;
	}

	/**
	 * 消息上一非零类标时，其它指标就是隐藏
	 */
	private void setConversationNewCountShown() {
		// isShown also requires every ancestor to be visible, so the icon is only hidden when the
		// number can really be seen.
		if (tvConversationNewCount != null
				&& tvConversationNewCount.isShown()
				&& tvConversationNewIcon != null) {
			tvConversationNewIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * 取得是否有新的作业
	 * 
	 * @return
	 */
	public boolean isHasNewHomework() {
		return hasNewHomework;
	}

	/**
	 * 显示轻导页
	 */
	private void showGuideView() {
		// Shows the guide once. The flag is saved when the guide appears, not when it is
		// dismissed, so it does not return even if the app closes while it is showing.
		boolean isShown = sharedPreferenceUtils
				.getBoolean("key_show_guide");
		if (!isShown) {
			// 显示guide页
			guideView.setVisibility(View.VISIBLE);
			guideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					guideView.setVisibility(View.GONE);

				}
			});
			sharedPreferenceUtils.put(
					"key_show_guide", true);

		}

	}

	/**
	 * 刷新用户签名
	 */
	private void freshSignature() {
		final AlbumApiImpl albumApiImpl = new AlbumApiImpl();
		// The network call and JSON parsing run on a new thread; the result goes to the main
		// thread through handler. Any exception is printed and no message is sent.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Gson gson = new Gson();

					String json = albumApiImpl
							.freshSinature(Main.this);
					SignatureModel model = gson.fromJson(json,
							SignatureModel.class);
					// obtainMessage reuses a pooled Message bound to handler, which was created
					// with this activity on the main thread, so handleMessage runs there.
					Message msg = handler.obtainMessage();
					msg.what = HANDLER_SIGNATURE;
					msg.obj = model;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	static class MyHandler extends Handler {
		/**
		 * Keeps the activity only through a weak reference, so a pending message does not hold
		 * Main strongly.
		 */
		WeakReference<Main> reference;

		public MyHandler(Main activity) {
			reference = new WeakReference<Main>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The signature model is passed on to SignatureManager; other codes are ignored.
			switch (msg.what) {
			case HANDLER_SIGNATURE:
				SignatureModel model = (SignatureModel) msg.obj;
				// 签名刷新到SignatureManager中
				SignatureManager.getInstance().freshSignature(model);
				break;
			default:
				break;
			}
		}
	}
}
