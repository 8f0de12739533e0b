/*
 * Shows and edits message notification settings: a master receive switch, four category toggles,
 * sound and vibration toggles, and a fetch interval picked from a list dialog. Flags start from
 * the application's NativeSetting, initNotificationSettings copies them into the checkboxes, and
 * one shared listener keeps the master switch and the category toggles consistent. The interval
 * index and the master state also go to the account_settings preferences as they change. onPause
 * writes every flag to the database, then starts or stops MessageService and updates the global
 * interval to match.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class SettingsMessageView extends FoxIocActivity{


	private HeaderView headerView;
	private FoxListViewDialog dialogMessageInterval;
	private ListDialogAdapter adtMessageInteval;
	private DbUtils db;
	@ViewInject(id=R.id.view_settings_msg_receive_notification)
	private CheckBox cbTurn;
	@ViewInject(id=R.id.view_settings_msg_chat_message)
	private CheckBox toggleChatMessage;
	@ViewInject(id=R.id.view_settings_tweet)
	private CheckBox toggleTweetRemind;
	@ViewInject(id=R.id.view_settings_msg_homework_message)
	private CheckBox toggleHomeworkMessage;
	@ViewInject(id=R.id.view_settings_msg_notification_message)
	private CheckBox toggleNotificationMessage;
	@ViewInject(id=R.id.view_settings_sound)
	private CheckBox toggleSoundRemind;
	@ViewInject(id=R.id.view_settings_vibration)
	private CheckBox toggleVibrationRemind;
	@ViewInject(id=R.id.view_settings_chat_box)
	private View vChatSetting;
	@ViewInject(id=R.id.view_settings_tweet_box)
	private View vTweetSetting;
	@ViewInject(id=R.id.view_settings_homework_box)
	private View vHomeworkSetting;
	@ViewInject(id=R.id.view_settings_notification_box)
	private View vNotification;
	@ViewInject(id=R.id.view_settings_sound_box)
	private View vSoundSetting;
	@ViewInject(id=R.id.view_settings_vibration_box)
	private View vVibrationSetting;
	@ViewInject(id=R.id.view_settings_msg_receive_interval)
	private LinearLayout llMsgReceiveInterval;
	@ViewInject(id=R.id.view_settings_msg_select_interval)
	private TextView tvSelectMsgReceiveInterval;
	
	
	
	
	/**
	 * Index into messageIntervals; 1 picks the second option. Any value used with get must stay in
	 * 0..3, the range of the four options built in onCreate.
	 */
	private int selectedMsgReceiveIndex=1;
	
	
	/**
	 * Working copies of the settings: saveNativeSettings writes them, and the checkbox listener
	 * updates them before the views are reset from them.
	 */
	private boolean isTurnOnCheck=true;
	private boolean isTweetCheck=true;
	private boolean isChatMessageCheck=true;

	private boolean isSoundRemind=true;
	private boolean isVibrationRemi=true;
	
	private boolean isHomeworkCheck=true;
	private boolean isNotificationMsgCheck=true;


	private List<TagItem> messageIntervals;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private NativeSetting nativeSetting;
	private AppContext appContext;
	
	/**
	 * One listener serves every checkbox and dispatches on the view id. Because it calls
	 * setChecked on other boxes, one change can cascade: unchecking the last category unchecks
	 * cbTurn, whose case then hides and unchecks everything else.
	 */
	private CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			switch(buttonView.getId()){
			case R.id.view_settings_msg_receive_notification:
				isTurnOnCheck=isChecked;
				// Turning the master on first shows every row and checks every toggle; each
				// setChecked re-enters this listener and sets the matching flag to true, so
				// initNotificationSettings below reads all-true flags.
				if(isChecked){
					setViewVisable(true, View.VISIBLE);
				}
				// On false the flags are left as they were, so initNotificationSettings takes its
				// else branch and setViewVisable unchecks the toggles, which in turn clears each
				// category flag through this listener.
				initNotificationSettings();
				// The master state is also kept in preferences, apart from the database record
				// written on pause.
				sharedPreferenceUtils.put("key_settings_notification_remind", isChecked);
				break;
			case R.id.view_settings_tweet:
				isTweetCheck=isChecked;
				setTurnOnChecked();
				break;
			case R.id.view_settings_msg_chat_message:
				isChatMessageCheck=isChecked;
				setTurnOnChecked();
				break;	
			case R.id.view_settings_msg_homework_message:
				isHomeworkCheck=isChecked;
				setTurnOnChecked();
				break;
			case R.id.view_settings_msg_notification_message:
				isNotificationMsgCheck=isChecked;
				setTurnOnChecked();
				break;
			case R.id.view_settings_sound:
				isSoundRemind=isChecked;
				if(!isTweetCheck&&!isSoundRemind){
					toggleSoundRemind.setChecked(false);
				}
				break;
			case R.id.view_settings_vibration:
				isVibrationRemi=isChecked;
				if(!isTweetCheck&&!isVibrationRemi){
					toggleVibrationRemind.setChecked(false);
				}
				break;
			}
		}
		
		// Switches off the master toggle once every message category is off
		private void setTurnOnChecked(){
			if(!isTweetCheck&&!isChatMessageCheck&&!isHomeworkCheck&&!isNotificationMsgCheck){
				cbTurn.setChecked(false);
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_msg);
		appContext=(AppContext)this.getApplication();
		// Same preference file as the interval key read further down.
		sharedPreferenceUtils=SharedPreferenceUtils.getInstances("account_settings", this);
		headerView=new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		db = FoxDB.create(this, cn.com.melrolix.qidian.manager.utils.Constants.DB_NAME, cn.com.melrolix.qidian.manager.utils.Constants.DB_VERSION);
		
		// Each option pairs a label with a number; obj.toString() of that number, e.g. "60000", is
		// the form stored in NativeSetting.timeInterval and matched in loadNativeSettings.
		messageIntervals=new ArrayList<TagItem>();
		messageIntervals.add(new TagItem(getString(R.string.message_thirty_second),Integer.valueOf(30000)));
		messageIntervals.add(new TagItem(getString(R.string.message_one_minute),Integer.valueOf(60000)));
		messageIntervals.add(new TagItem(getString(R.string.message_two_minute),Integer.valueOf(120000)));
		messageIntervals.add(new TagItem(getString(R.string.message_five_minute),Integer.valueOf(300000)));
		
		// Flags must be loaded before initNotificationSettings copies them into the checkboxes.
		loadNativeSettings();
		initNotificationSettings();
		adtMessageInteval=new ListDialogAdapter(messageIntervals, false, this);
		dialogMessageInterval=new FoxListViewDialog(this, R.string.view_settings_fetch_interval_select,adtMessageInteval);
		// The preference value, defaulting to 1, replaces any index found by loadNativeSettings; a
		// stored value outside 0..3 would make the get below throw.
		selectedMsgReceiveIndex = sharedPreferenceUtils.getInt("key_settings_message_interval", 1);
		messageIntervals.get(selectedMsgReceiveIndex).setSelected(true);
		tvSelectMsgReceiveInterval.setText(messageIntervals.get(selectedMsgReceiveIndex).getTitle());
		
		dialogMessageInterval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clear the old highlight before moving the index so only one option stays marked
				// selected.
				if(selectedMsgReceiveIndex>=0)messageIntervals.get(selectedMsgReceiveIndex).setSelected(false);
				selectedMsgReceiveIndex=position;
				// Stored right away so a later onCreate picks it up; the database copy waits for
				// onPause.
				sharedPreferenceUtils.put("key_settings_message_interval",Integer.valueOf(selectedMsgReceiveIndex));
				TagItem intervalItem=messageIntervals.get(selectedMsgReceiveIndex);
				tvSelectMsgReceiveInterval.setText(intervalItem.getTitle());
				intervalItem.setSelected(true);
				dialogMessageInterval.hide();
			}
		});
		
		llMsgReceiveInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMessageInterval.show();
				dialogMessageInterval.flush();
			}
		});
	}


	/**
	 * Copies the stored flags when the application holds a NativeSetting; with null, the field
	 * defaults (all true, index 1) remain. The interval loop compares strings, e.g. stored
	 * "120000" matches index 2; no match leaves the index unchanged.
	 */
	private void loadNativeSettings(){
		nativeSetting=appContext.getNativeSetting();
		if(null!=nativeSetting){
			isTurnOnCheck=nativeSetting.getIsReceiveNotification();
			isChatMessageCheck=nativeSetting.getIsChatMessage();
			isTweetCheck=nativeSetting.getIsTweet();
			isSoundRemind=nativeSetting.getIsSoundRemind();
			isHomeworkCheck=nativeSetting.getIsHomework();
			isNotificationMsgCheck=nativeSetting.getIsNotification();
			isVibrationRemi=nativeSetting.getIsVibrateRemind();
			for(int i=0;i<messageIntervals.size();i++){
				if(messageIntervals.get(i).obj.toString().equals(nativeSetting.getTimeInterval())){
					selectedMsgReceiveIndex=i;
					break;
				}
			}
		}
	}
	
	/**
	 * Builds or updates the record from the working flags and the selected option, saves it, then
	 * applies it. A DbException is only logged, so reLoad still runs with the in-memory values.
	 */
	private void saveNativeSettings(){
		if(null==nativeSetting){
			nativeSetting=new NativeSetting();
		}
		nativeSetting.setIsNotification(isNotificationMsgCheck);
		nativeSetting.setIsHomework(isHomeworkCheck);
		// The user id comes from the current host, which must be non-null when the activity
		// pauses.
		nativeSetting.setUserId(appContext.getHost().getId());
		nativeSetting.setReceiveNotification(isTurnOnCheck);
		nativeSetting.setIsChatMessage(isChatMessageCheck);
		nativeSetting.setIsTweet(isTweetCheck);
		nativeSetting.setTimeInterval(messageIntervals.get(selectedMsgReceiveIndex).obj.toString());
		nativeSetting.setIsSoundRemind(isSoundRemind);
		nativeSetting.setIsVibrateRemind(isVibrationRemi);
		try {
			db.saveOrUpdate(nativeSetting);
		} catch (DbException e) {
			Log.e("FoxIoC-FoxIocActivity", e.getMessage());
		}
		reLoad();
	}
	
	private void reLoad(){
		// Acts only when the running state of MessageService differs from the master switch, so
		// repeated pauses neither restart a running service nor stop a stopped one.
		if(isTurnOnCheck!=appContext.isServiceRunning(MessageService.class.getName())){
			if(isTurnOnCheck){
				appContext.startMessageService();
			}else{
				appContext.stopMessageService();
			}
		}
		// Parses the stored string back to a number, e.g. "30000" becomes 30000, and publishes it
		// through the shared Constants.INTERVAL.
		Constants.INTERVAL=Integer.parseInt(nativeSetting.getTimeInterval());
	}
	
	/**
	 * Pushes the flags into the checkboxes. On the first call from onCreate each setChecked runs
	 * before the listener is attached, so initial loading triggers no callbacks; on later calls
	 * from the listener it is already attached and changes cascade.
	 */
	private void initNotificationSettings(){
		cbTurn.setChecked(isTurnOnCheck);
		cbTurn.setOnCheckedChangeListener(listener);
		
		toggleChatMessage.setChecked(isChatMessageCheck);
		toggleChatMessage.setOnCheckedChangeListener(listener);
		
		toggleTweetRemind.setChecked(isTweetCheck);
		toggleTweetRemind.setOnCheckedChangeListener(listener);
		
		
		toggleHomeworkMessage.setChecked(isHomeworkCheck);
		toggleHomeworkMessage.setOnCheckedChangeListener(listener);
		
		
		toggleNotificationMessage.setChecked(isNotificationMsgCheck);
		toggleNotificationMessage.setOnCheckedChangeListener(listener);
		
		// Sound and vibration rows are shown and refreshed only while the master switch is on.
		if(isTurnOnCheck){
			vSoundSetting.setVisibility(View.VISIBLE);
			toggleSoundRemind.setChecked(isSoundRemind);
			toggleSoundRemind.setOnCheckedChangeListener(listener);
			
			vVibrationSetting.setVisibility(View.VISIBLE);
			toggleVibrationRemind.setChecked(isVibrationRemi);
			toggleVibrationRemind.setOnCheckedChangeListener(listener);
		}else{			
			setViewVisable(false,View.GONE);
		}			
	}
	
	/**
	 * Sets every category, sound and vibration row to one visibility and every toggle to one
	 * checked state; once the listener is attached, each toggle change runs it.
	 */
	private void setViewVisable(boolean isChecked,int visibility){
		vChatSetting.setVisibility(visibility);
		toggleChatMessage.setChecked(isChecked);
		vTweetSetting.setVisibility(visibility);
		toggleTweetRemind.setChecked(isChecked);
		vHomeworkSetting.setVisibility(visibility);
		toggleHomeworkMessage.setChecked(isChecked);
		vNotification.setVisibility(visibility);
		toggleNotificationMessage.setChecked(isChecked);
		vSoundSetting.setVisibility(visibility);
		toggleSoundRemind.setChecked(isChecked);
		vVibrationSetting.setVisibility(visibility);
		toggleVibrationRemind.setChecked(isChecked);
	}
	
	@Override
	protected void onPause() {
		// Saving here means every exit through pause persists the settings and re-syncs the
		// service.
		saveNativeSettings();
		// Closes the page-tracking span opened in onResume.
		StatService.trackEndPage(this, getString(R.string.view_settings_new_msg_remind));
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Dismiss the dialog before the activity goes so its window is not left attached, then
		// drop the reference.
		if(dialogMessageInterval!=null){
			dialogMessageInterval.dismiss();
			dialogMessageInterval=null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		headerView.setTitle(R.string.view_settings_new_msg_remind);
		StatService.trackBeginPage(this, getString(R.string.view_settings_new_msg_remind));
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

}
