/*
 * Runs the Android login screen. login() checks the two fields, locks the form and hands loginTask
 * to the app executor. That task calls contactService.login, saves an Account row (updating any
 * row already stored for the same user) and posts a result code to MyHandler, which on the main
 * thread opens Main, shows an error, opens the join-class screen or pops a warning. The same
 * handler also moves layoutScro up or down when the root ChatMsgLinearLayout changes height, such
 * as when the soft keyboard opens. It uses the bottom edge of the login button, which is measured
 * once and cached in shared preferences. onCreate also starts a silent version-update check, and
 * the back key offers to cancel a download while the download widget is showing.
 */
package cn.com.melrolix.qidian.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.exception.ContactLoginException;
import cn.com.melrolix.chat.core.service.ContactService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.dialog.RegistDialog;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.manager.VersionManager;
import cn.com.melrolix.qidian.manager.app.AppService;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.widget.AboutView;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;

public class LoginView extends FoxIocActivity{
private AppContext appContext;
	
	public static final String TAG = "Xiaoxin-LoginView";
	
	/**
	 * Message codes for MyHandler. loginTask posts the login results, and resizeListener posts
	 * ROOT_LAYOUT_CHANGED with an Integer height change in obj.
	 */
	private static final int VIEW_STATE_LOGIN_SUCCESS = 0;
	private static final int VIEW_STATE_LOGIN_FAILED = 1;
	private static final int VIEW_STATE_LOGIN_SERVER_ERROR = 2;
	private static final int ROOT_LAYOUT_CHANGED = 3;
	private static final int VIEW_STATE_JOIN_CLASS = 4;
	private static final int VIEW_STATE_POP_WINDOW = 5;
	
	@ViewInject(id = R.id.view_login_username)
	private AutoCompleteTextView actvUsername;
	
	@ViewInject(id = R.id.view_login_password)
	private EditText etPassword;
	
	@ViewInject(id = R.id.view_login_forget_password)
	private Button btnForgetPassword;
	
	@ViewInject(id = R.id.view_login_positive)
	private Button rivLogin;
	
	@ViewInject(id = R.id.view_regeist_positive)
	private Button rivRegist;
	
	/**
	 * Shake animation played on whichever field is empty when login is pressed.
	 */
	@ViewInject(id=R.anim.shake)
	private Animation animShake;

	@ViewInject(id = R.id.xiaoxin_loading)
	private ProgressBar vLoading;
	
	@ViewInject(id=R.id.login_layout)
	private ChatMsgLinearLayout layoutLogin;
	
	@ViewInject(id=R.id.view_regeist_layout)
	private LinearLayout regeistLayout;
	
	@Inject
	private AppService appService;
	// 下载控件
	@ViewInject(id = R.id.widget_download)
	private View vDownload;
	@ViewInject(id = R.id.widget_download_value)
	private TextView tvDownloadValue;
	@ViewInject(id = R.id.widget_download_pb)
	private ProgressBar pbDownload;
	/**
	 * Singleton taken in onCreate. onKeyDown uses it to cancel downloads and onDestroy releases
	 * it.
	 */
	private VersionManager vm;

	
	private InputMethodManager imm;
	
	private RegistDialog registDialog;
	
	/**
	 * Written on the main thread in login() before loginTask is queued, then read by loginTask on
	 * the executor thread.
	 */
	private String username;
	private String password;
	/**
	 * login() always sets this to true, so every successful login is stored as the default
	 * account.
	 */
	private boolean isRememberMe;
	
	@Inject
	private ContactService contactService;
	private DbUtils db;
	
	@Inject
	private HttpUtils httpUtils;
	
	private SharedPreferenceUtils sharedPreferenceUtils;
	/**
	 * Pixels between the bottom of the login button and the bottom of the screen. setHeight
	 * recomputes it, and a large keyboard shrink uses it to limit how far layoutScro is pushed up.
	 */
	private int rivLoginMarginBottom =0;
	
	@ViewInject(id=R.id.layout_scro)
	LinearLayout layoutScro;
	
	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a closed
	 * screen alive. Messages that arrive after the activity has been collected are dropped.
	 */
	static class MyHandler extends Handler {
        	WeakReference<LoginView> reference;
            
            public MyHandler(LoginView activity) {
            	reference = new WeakReference<LoginView>(activity);
            }
            
            @Override
            public void handleMessage(Message msg) {
            	LoginView activity = reference.get();
            	if (activity == null) {
            		return;
            	}
                switch (msg.what) {
                case VIEW_STATE_LOGIN_SUCCESS:
                	activity.onLoginSuccess();
                    break;
                case VIEW_STATE_LOGIN_FAILED:
                    {
                    	// obj carries the exception caught by loginTask; its message becomes the
                    	// toast text.
                    	Exception e = (Exception) msg.obj;
                    	activity.onLoginFailed(e.getMessage());
                    }
                    break;
                case VIEW_STATE_LOGIN_SERVER_ERROR:
                    activity.onLoginFailed(activity.appContext.getResources().getString(R.string.msg_server_errror));
                    break;
               case ROOT_LAYOUT_CHANGED:{
            	   // change is the new root height minus the old one. A negative value means the
            	   // layout shrank, as when the keyboard opens; a positive value means it grew.
            	   int change = (Integer)msg.obj;
            	   ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) activity.layoutScro.getLayoutParams();
            	  
            	   // On a growth under 250 px, an earlier shift is undone by the same amount. For
            	   // example, top -200, bottom 200 and change 150 give top -50 and bottom 50. A
            	   // growth of 250 px or more resets all margins to zero.
            	   if(change>0){
                	   if(change<250){
                		   //判断设备尺寸
			
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int screenHeight = dm.heightPixels ; 
			if(activity.loginMarginHeight==0){
				activity.setLoginMargin();
			}
			 activity.rivLoginMarginBottom =  screenHeight - activity.loginMarginHeight;
			
        		
                		   int  bottom  = layoutParams.bottomMargin;
                		   int top = layoutParams.topMargin;
                		   // A zero top margin means the layout was never shifted, so the margins
                		   // are simply reset.
                		   if(top!=0){
                			   layoutParams.setMargins(0,top+change, 0, bottom-change);
                    		   activity.layoutScro.setLayoutParams(layoutParams);
                		   }else{
                			   layoutParams.setMargins(0, 0, 0, 0);
        		  			 activity.layoutScro.setLayoutParams(layoutParams);
                		   }
                	}else{
                			layoutParams.setMargins(0, 0, 0, 0);
                			activity.layoutScro.setLayoutParams(layoutParams);
                	}
                   }else{
                	   // On a shrink under 250 px, an existing shift is pushed further. For
                	   // example, top -100, bottom 100 and change -50 give top -150 and bottom
                	   // 150.
                	   if(change>-250){
                		   //判断设备尺寸
			 activity.setHeight();
			
                		  int top  = layoutParams.topMargin;
                		  int bottom = layoutParams.bottomMargin;
                		   if(top!=0){
                			   layoutParams.setMargins(0,top+change, 0, bottom-change);
                    		   activity.layoutScro.setLayoutParams(layoutParams);
                		   }else{
                			   layoutParams.setMargins(0, 0, 0, 0);
        		  			 activity.layoutScro.setLayoutParams(layoutParams);
                		   }
                		  
                	   }else{
                		   // On a large shrink: if the space below the button exceeds the shrink,
                		   // only the bottom margin changes. For example, 600 and -400 give bottom
                		   // -400. Otherwise the top becomes space plus change, so 300 and -400
                		   // give top -100 and bottom -300.
                		   if(activity.rivLoginMarginBottom>(-change)){
                			   layoutParams.setMargins(0, 0,0,change );
                			   activity.layoutScro.setLayoutParams(layoutParams);
                		   }else{
                			   layoutParams.setMargins(0, activity.rivLoginMarginBottom+change, 0, -activity.rivLoginMarginBottom );
                			   activity.layoutScro.setLayoutParams(layoutParams);
                		   }
                	   }
                   }
               }
                    break;
                // The account has no valid school. This opens the join screen, restores the form
                // without a toast and listens for the broadcast that closes this screen.
                case VIEW_STATE_JOIN_CLASS:
                	UIhelper.toJoinClassOrSchool(activity);
                	activity.onLoginFailed(null);
                	activity.registExitInfoReceiver();
                    break;
                // Role type 5 without a valid school only gets a warning dialog; the form is
                // restored silently.
                case VIEW_STATE_POP_WINDOW:
                	activity.popWarningDialog();
                	activity.onLoginFailed(null);
                    break;
                default:
                	
                    break;
                }
                super.handleMessage(msg);
            }
        }
 
	/**
	 * Created during field initialisation, so it is bound to the main thread's looper and its
	 * messages run on the UI thread.
	 */
	private MyHandler loginHandler = new MyHandler(this);
	
	private ChatMsgLinearLayout.OnResizeListener resizeListener = new ChatMsgLinearLayout.OnResizeListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
       	 // The margin change is applied in a later handler pass rather than inside the size
       	 // callback. A zero old or new height, as on the first layout, is not treated as a resize.
       	 int change = h-oldh;
       	 if(oldh!=0&&h!=0)
       	  {
       		 Message message = loginHandler.obtainMessage();
       		 message.what = ROOT_LAYOUT_CHANGED;
       		 message.obj = change;
       		 loginHandler.sendMessage(message);
       	 }
        }
    };
   
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Recomputes rivLoginMarginBottom whenever a field is touched, before the keyboard
			// appears. Returning false lets the field still handle the touch.
			setHeight();
			return false;
		}
	};
	/**
	 * Screen y of the login button's bottom edge; 0 means it is not yet known.
	 */
	int loginMarginHeight =0;
    private void setLoginMargin() {
		// The cached value is loaded first, so the button is measured only while nothing has been
		// saved.
		loginMarginHeight =sharedPreferenceUtils.getInt("marginHight", 0);
		if(loginMarginHeight==0){
	    	int y = 0;
	    	int [] location =new int[2];
	    	// The top of the button on screen plus its unconstrained measured height gives its
	    	// bottom edge. For example, y 900 and h 120 give 1020, which is then saved.
	    	rivLogin.getLocationOnScreen(location);
	    	y = location[1];
	    	
	    	rivLogin.measure(View.MeasureSpec.makeMeasureSpec(0,
	    			View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
	    					View.MeasureSpec.UNSPECIFIED));
	    	
	    	int  h  = rivLogin.getMeasuredHeight();

	    	loginMarginHeight = y+h;
	    	sharedPreferenceUtils.put("marginHight", loginMarginHeight);
		}
    }
    
    private void setHeight() {
    	//判断设备尺寸
    			
    			DisplayMetrics dm = new DisplayMetrics();
    			this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
    			int screenHeight = dm.heightPixels ;
    			if(loginMarginHeight==0){
    				setLoginMargin();
    			}
    			 // For example, a 1920 px screen with the button bottom at 1020 gives 900.
    			 rivLoginMarginBottom =  screenHeight - loginMarginHeight;
    }
	
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_login);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sharedPreferenceUtils = AppContext.getSharedPreferenceUtils();
		
		// Opens the database that loginTask writes the Account into.
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		actvUsername.setOnTouchListener(touchListener);
		UIhelper.registAccountFilter(actvUsername);
		etPassword.setOnTouchListener(touchListener);
		// Extras key_username and key_password prefill the fields. Without extras the username is
		// cleared and takes focus.
		Bundle bundle = getIntent().getExtras();
		if(null!=bundle){
			username = bundle.getString("key_username");
			password = bundle.getString("key_password");
			if(!StringUtils.isEmpty(username))
				actvUsername.setText(username);
			if(!StringUtils.isEmpty(password))
				etPassword.setText(password);
		}else{
			actvUsername.setText("");
			actvUsername.requestFocus();
		}
		layoutLogin.setOnResizeListener(resizeListener);
		
		rivLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
		rivRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegist();
            }
        });
		AboutView about = new AboutView(this,httpUtils.getHost());
		about.onCreate(savedInstanceState);
		
		if (vm == null) {
			vm = VersionManager.getInstance();
		}
		// The update check runs with its version toast turned off, so nothing shows when the app
		// is up to date.
		vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);
		vm.initDownloadData(appService ,this, httpUtils.getHost());
		vm.setShowVersionToast(false);
		vm.checkUpdate();
	}
	
	/**
	 * Finishes this screen, so pressing back in Main does not return to login.
	 */
	public void  toMainView(){
		Intent i = new Intent(LoginView.this, Main.class);
		startActivity(i);
		finish();
	}
	
	private void showRegist() {
		// The dialog is built once and reused on later taps.
		if(registDialog==null){
			registDialog = new RegistDialog(this,httpUtils.getHost());
		}
		registDialog.show();
	}

	/**
	 * The username is checked before the password, so each attempt reports at most one missing
	 * field.
	 */
	public void login() {
		username = actvUsername.getText().toString();
		password = etPassword.getText().toString();
		isRememberMe= true;
		
		if(StringUtils.isEmpty(username)){
			actvUsername.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_username_not_found, Toast.LENGTH_SHORT);
			return;
		}
		if(StringUtils.isEmpty(password)){
			etPassword.startAnimation(animShake);
			FoxToast.showException(this, R.string.ex_password_not_found, Toast.LENGTH_SHORT);
			return;
		}
		// The keyboard is hidden and the form locked before the task is queued, so the fields
		// cannot change while loginTask reads username and password.
		imm.hideSoftInputFromWindow(actvUsername.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		
		onLogining();
		appContext.getExecutor().execute(loginTask);
	}
	
	private void onLoginSuccess() {
		toMainView();
	}

	private void onLogining() {
		rivLogin.setVisibility(View.GONE);
		rivRegist.setVisibility(View.GONE);
		vLoading.setVisibility(View.VISIBLE);
		actvUsername.setEnabled(false);
		etPassword.setEnabled(false);
	}

	/**
	 * Puts the form back to its idle state and clears the remember flag in preferences. A toast
	 * appears only for a non-empty message, so the null passed by the join-class and warning cases
	 * stays silent.
	 */
	private void onLoginFailed(String errorMsg) {
		rivLogin.setVisibility(View.VISIBLE);
		rivRegist.setVisibility(View.VISIBLE);
		vLoading.setVisibility(View.GONE);
		actvUsername.setEnabled(true);
		etPassword.setEnabled(true);
		vLoading.clearAnimation();
		
		sharedPreferenceUtils.put("key_is_remember_account", false);
		
		if(!StringUtils.isEmpty(errorMsg))
			FoxToast.showExceptionAtBottom(this, getString(R.string.ex_login_prefix,errorMsg), Toast.LENGTH_SHORT);
	}

	/**
	 * Runs on the executor thread. It never touches views itself; every outcome is reported
	 * through loginHandler.
	 */
	Runnable loginTask = new Runnable() {
		
		@Override
		public void run() {
			Contact contact;
			try {
				contact = contactService.login(username, password, isRememberMe, LoginView.this);
				// A null contact from the service is reported as a server error.
				if(null == contact )
					loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SERVER_ERROR);
				else{
					ContactItem host = new ContactItem(contact);
					appContext.setHost(host);
					Account account = new Account();
					account.setUserId(host.getId());
					account.setPassword(password);
					account.setPhotoJson(host.getPhotoJson());
					account.setUsername(username);
					account.setName(host.getName());
					account.setRole(host.getType());
					account.setOwenerId(host.getId());
					account.setDirector(host.isDirector()?1:0);
					account.setSchoolId(host.getSchoolId());
					account.setStatus(host.getStatus());
					account.setEcampus(host.isEcampus()?1:0);
					account.setClassId(host.getClassId());
					account.setApps(contact.getApps());
			
					// An existing row is matched on both userId and owenerId, each set to the host
					// id. Update reuses that row's id, so each user keeps a single row.
					WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", host.getId()).and("owenerId", "=", host.getId());
					try {
						long count = db.count(Account.class, whereBuilder);
						if(count>0){
							account.setId(db.findFirst(Account.class, whereBuilder).getId());
							db.update(account);
						}else{
							db.save(account);
						}
					} catch (DbException e) {
						Message msg = new Message();
						msg.obj = e;
						msg.what=VIEW_STATE_LOGIN_FAILED;
						loginHandler.sendMessage(msg);
						return;
					} 
					if(isRememberMe){
						//保存默认的账号
						appContext.setDefaultAccount(sharedPreferenceUtils, account);
					}
					// Only a valid school id leads to the main screen; otherwise the role decides
					// between the dialog and the join screen.
					if(!StringUtils.verfySchoolId(host.getSchoolId())){
						//角色类型为5时弹出提示框，否则跳转加入班级或学校
						if(host.getType()==5){
							loginHandler.sendEmptyMessage(VIEW_STATE_POP_WINDOW);
						}else{
							loginHandler.sendEmptyMessage(VIEW_STATE_JOIN_CLASS);
						}
					}else{
						loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SUCCESS);
					}
				}
			}  catch (ContactLoginException e) {
				// A rejected login: the exception travels in obj so the handler can show its
				// message.
				Message msg = new Message();
				msg.obj = e;
				msg.what=VIEW_STATE_LOGIN_FAILED;
				loginHandler.sendMessage(msg);
			}

			
		}
	};
	@Override
	protected void onPause() {
		// Page tracking is ended here and begun again in onResume, so each visible period is
		// counted.
		StatService.trackEndPage(this, getString(R.string.view_login_positive));
		super.onPause();
	}
	@Override
	protected void onResume() {
		StatService.trackBeginPage(this, getString(R.string.view_login_positive));
		super.onResume();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(vm!=null){
			vm.OnDestory();
		}
		// Unregistering a receiver that was never registered throws, so this is done only after
		// registExitInfoReceiver has run.
		if(isExitReceiverRegisted){
			unregisterReceiver(receiver);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the download widget is showing, back opens the cancel dialog and the key is
		// consumed; otherwise normal handling applies.
		boolean flag = false;
		if (vm != null && vDownload.isShown()) {
			vm.showCancelDialog();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.e("onnewIntent", "onnewintent"+rivLoginMarginBottom);
		super.onNewIntent(intent);
	}
	
	
	/**
	 * Closes this screen when the "com.oed.login.finish" broadcast arrives, once it has been
	 * registered from the join-class case.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
       	 finish();
        }
    };
	
    private void popWarningDialog(){
    	FoxConfirmDialog foxDialog = new FoxConfirmDialog(this, R.string.sys_exit_title,R.string.must_have_access_code);
    	foxDialog.setCanceledOnTouchOutside(true);
	    foxDialog.setOnPositiveButtonClickListener(null);
		foxDialog.setOnNegativeButtonClickListener(null);
		foxDialog.show();
    }
    
    /**
     * Set by registExitInfoReceiver and checked in onDestroy.
     */
    private boolean isExitReceiverRegisted;

    private void registExitInfoReceiver(){
		IntentFilter filter = new IntentFilter("com.oed.login.finish");
		registerReceiver(receiver, filter);
		isExitReceiverRegisted = true;
    }
}
