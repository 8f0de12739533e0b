/*
 * Settings screen where the user picks the app language and turns message alerts on or off.
 * onCreate sets up the header, marks the current language button, and fills the checkboxes from
 * the stored NativeSetting before any listeners are attached. Each checkbox listener changes one
 * flag on the shared nativeSetting and then calls saveSettings. saveSettings writes the record to
 * the database and shared preferences, then starts or stops MessageService. A language click
 * reconfigures resources, clears cached data and broadcasts a relogin request.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.AppStart;
import cn.com.melrolix.qidian.manager.app.AppServiceImpl;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.foxutils.tool.ShortcutUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;

import java.util.Locale;

/**
 * @desc 给用户提供修改设置的界面，包括设置语言，通知等状态
 */
public class GeneralSettingsView extends FoxIocActivity {
	/*
	 * 保存设置
	 */
	private NativeSetting nativeSetting;
	/**
	 * Set from getApplication() at the start of onCreate; every later step, including the language
	 * check and the listeners, reads it.
	 */
	private AppContext appContext;
	private SharedPreferenceUtils sharedPreferenceUtils;

	/**
	 * Opened in onCreate before any checkbox listener is attached, so saveSettings always has a
	 * database to write to.
	 */
	private DbUtils db;
	@ViewInject(id = R.id.general_settings_msg_notification_message)
	CheckBox chkNotification;// 通知消息
	@ViewInject(id = R.id.general_settings_tweet)
	CheckBox chkTweet;// 新闻消息
	@ViewInject(id = R.id.general_settings_msg_chat_message)
	CheckBox chkChatMsg;// 私信消息
	@ViewInject(id = R.id.general_settings_sound)
	CheckBox chkSound;// 声音提醒
	@ViewInject(id = R.id.general_settings_vibration)
	CheckBox chkViberal;// 振动提醒

	// 语言设置
	@ViewInject(id = R.id.general_settings_lang_default)
	RadioButton rbLangDefault;
	@ViewInject(id = R.id.general_settings_lang_zh)
	RadioButton rbLangZh;
	@ViewInject(id = R.id.general_settings_lang_tw)
	RadioButton rbLangTw;
	@ViewInject(id = R.id.general_settings_lang_en)
	RadioButton rbLangEn;
	/**
	 * Button last marked by updateLangButtons; the language listener compares against it to skip
	 * clicks on the language already in use.
	 */
	RadioButton curLangRb;
	@ViewInject(id = R.id.view_settings_fetch_notifications)
	View llFetchNotifications;// 消息提醒设置

	private HeaderView headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_general);
		appContext = (AppContext) getApplication();

		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.setTitle(R.string.view_settings_system_settings);
		initSettingItems();

		// Runs before the click listeners exist, and setChecked does not fire click listeners, so
		// marking the current language switches nothing.
		setLangageName();
		// TitleLayout
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		llFetchNotifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GeneralSettingsView.this, SettingsMessageView.class));
			}
		});
		// 语言选择更新到配置
		View.OnClickListener lRbLang = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the button that is already current does nothing. For example, with
				// English marked, tapping English again skips the resource update, the cache
				// clearing and the broadcast.
				if (curLangRb == null || curLangRb != v) {
					updateLangButtons(v.getId());
					switch (v.getId()) {
					case R.id.general_settings_lang_zh:
						appContext.UpdateResConfiguration(Locale.CHINESE, false);
						break;
					case R.id.general_settings_lang_tw:
						appContext.UpdateResConfiguration(
								Locale.TRADITIONAL_CHINESE, false);
						break;
					case R.id.general_settings_lang_en:
						appContext.UpdateResConfiguration(Locale.ENGLISH, false);
						break;
					// Only the default button falls through here; it applies the device locale
					// with the flag set to true, while the explicit languages pass false.
					default:
						appContext
								.UpdateResConfiguration(Locale.getDefault(),
										true);
						break;
					}
					// After the locale changes, cached context data and the AppServiceImpl.db
					// store are emptied, and the ACCOUNT_RELOGIN broadcast asks receivers to log
					// in again under the new language.
					appContext.clearAllContextData();
					AppServiceImpl.db.clear();
					// 广播重新登录
					Intent intent = new Intent("cn.com.melrolix.Settings.ACCOUNT_RELOGIN");
					sendBroadcast(intent);
				}
			}
		};
		// 为RadioButton添加事件,当选择了语言时，整个APP更新至新语言
		rbLangDefault.setOnClickListener(lRbLang);
		rbLangZh.setOnClickListener(lRbLang);
		rbLangTw.setOnClickListener(lRbLang);
		rbLangEn.setOnClickListener(lRbLang);
		
		// 初始化通知设置
		nativeSetting = appContext.getNativeSetting();
		// These setChecked calls happen before the change listeners are attached, so loading the
		// stored values never triggers saveSettings. When no setting is stored, the checkboxes
		// keep their layout defaults.
		if (nativeSetting != null) {
			chkTweet.setChecked(nativeSetting.getIsTweet());
			chkChatMsg.setChecked(nativeSetting.getIsChatMessage());
			chkNotification.setChecked(nativeSetting.getIsNotification());
			chkSound.setChecked(nativeSetting.getIsSoundRemind());
			chkViberal.setChecked(nativeSetting.getIsVibrateRemind());
		}

		// 加载数据库
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		// 获取sharePreference
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);
		/*
		 * 设置提醒
		 */
		// 通知服务
		chkNotification
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// No stored setting yet, so one is created for the current host user on
						// the first toggle. The other four listeners follow the same pattern, and
						// later toggles reuse this object.
						if (nativeSetting == null) {
							nativeSetting = new NativeSetting();
							nativeSetting.setUserId(appContext.getHost()
									.getId());
						}
						nativeSetting.setIsNotification(isChecked);
						saveSettings();
					}
				});

		// 新闻
		chkTweet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
					nativeSetting.setUserId(appContext.getHost().getId());
				}
				nativeSetting.setIsTweet(isChecked);
				saveSettings();
			}
		});
		// 私信
		chkChatMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
					nativeSetting.setUserId(appContext.getHost().getId());
				}
				nativeSetting.setIsChatMessage(isChecked);
				saveSettings();
			}
		});
		// 声音提醒
		chkSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
					nativeSetting.setUserId(appContext.getHost().getId());
				}
				nativeSetting.setIsSoundRemind(isChecked);
				saveSettings();

			}
		});
		// 振动提醒
		chkViberal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
					nativeSetting.setUserId(appContext.getHost().getId());
				}
				nativeSetting.setIsVibrateRemind(isChecked);
				saveSettings();
			}
		});
	}

	/**
	 * The receive flag is the OR of chat, tweet and notification only; sound and vibration do not
	 * count. For example, tweet on with the other two off gives true, and all three off gives
	 * false even with sound on.
	 */
	private void saveSettings() {
		if (nativeSetting != null) {
			boolean isReceiveNotification = false;
			if (nativeSetting.getIsChatMessage()
					|| nativeSetting.getIsTweet()
					|| nativeSetting.getIsNotification()) {
				isReceiveNotification = true;
			}
			nativeSetting.setIsReceiveNotification(isReceiveNotification);
			try {
				// A database failure is only logged; the preference write and the service check
				// below still run.
				db.saveOrUpdate(nativeSetting);
			} catch (DbException e) {
				Log.e("FoxIoC-FoxIocActivity", e.getMessage());
			}
			sharedPreferenceUtils.put("key_settings_notification_remind",
					isReceiveNotification);
			// The service is toggled only when the flag and its running state disagree. A true
			// flag with no running service starts it, a false flag with a running service stops
			// it, and a match leaves it alone.
			if (nativeSetting.getIsReceiveNotification() != appContext.isServiceRunning(MessageService.class.getName())) {
				if (nativeSetting.getIsReceiveNotification()) {
					appContext.startMessageService();
				}else {
					 appContext.stopMessageService();
				}
			}
		}
	}

	private void CreateShotDialog() {

	}

	private void initSettingItems() {

	}

	@SuppressWarnings("unused")
	private void CreateShot() {
		// A launcher shortcut to AppStart is added only when hasShortcut reports none, so repeated
		// calls do not create duplicates.
		ShortcutUtils sc = new ShortcutUtils();
		if (!sc.hasShortcut(this)) {
			// 创建快捷启动方式
			sc.CreateShot(this, R.drawable.ic_launcher, AppStart.class);
		}
	}

	/**
	 * Marks the button for appContext.language by comparing language codes in this order; any
	 * other value selects the default button. Both Chinese choices keep the code zh, so the
	 * Traditional one is told apart by the locale the app's resources now use.
	 */
	private void setLangageName() {
		if (Locale.ENGLISH.getLanguage().equals(appContext.language)) {
			updateLangButtons(rbLangEn.getId());
		} else if (Locale.CHINESE.getLanguage().equals(appContext.language)
				&& !Locale.TRADITIONAL_CHINESE.equals(appContext.getResources().getConfiguration().locale)) {
			updateLangButtons(rbLangZh.getId());
		} else if (Locale.TRADITIONAL_CHINESE.getLanguage().equals(
				appContext.language)) {
			updateLangButtons(rbLangTw.getId());
		} else {
			updateLangButtons(rbLangDefault.getId());
		}
	}

	private void updateLangButtons(int activeBtn) {
		// Exactly the button whose id matches is checked and stored in curLangRb. An id that
		// matches none leaves all four unchecked, and curLangRb keeps its previous value.
		RadioButton[] langRbs = { rbLangDefault, rbLangZh, rbLangEn, rbLangTw };
		for (RadioButton langRb : langRbs) {
			langRb.setChecked(langRb.getId() == activeBtn);
			if (langRb.getId() == activeBtn) {
				curLangRb = langRb;
			}
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
