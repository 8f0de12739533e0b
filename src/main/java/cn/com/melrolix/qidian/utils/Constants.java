/*
 * Collects the app's shared constants: notification type codes, bundle and broadcast keys, request
 * codes, file and folder names and an icon lookup table, plus three static helpers. Most fields
 * are final, but INTERVAL, PictureFromCamaraName, ACTION_CROP and ACTION_INTERRUPT_UPLOAD are
 * plain mutable statics, so every reader sees the last value any class assigned. The helpers build
 * an 11-letter answer option array, an AMR-NB MediaRecorder aimed at a given output file, and the
 * temporary picture folder under the SD card, which is created if missing. The class keeps no
 * instance state and is used only through static access.
 */
package cn.com.melrolix.qidian.utils;

import android.media.MediaRecorder;

import cn.com.melrolix.mmxx.R;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.SdCardUtils;

import java.io.File;
import java.util.HashMap;

public class Constants {

	/** 录音的有效长度 **/
	public static final int AUDIO_EFFECTIVE_LENGTH = 1;

	/**
	 * 消息通知类型 0:新的推文 1:聊天信息 2:评论提到我的 3:提到我的 4:新作业 5:新通知
	 * 6:微课 7:考试通知
	 */
	public static final int VALUE_NOTIFICATION_NEW_TWEET = 0;
	public static final int VALUE_NOTIFICATION_CHAT_MESSAGE = 1;
	public static final int VALUE_NOTIFICATION_COMMENT_AT_ME = 2;
	public static final int VALUE_NOTIFICATION_AT_ME = 3;
	public static final int VALUE_NOTIFICATION_NEW_HOMEWORK = 4;
	public static final int VALUE_NOTIFICATION_NEW_NOT = 5;
	public static final int VALUE_NOTIFICATION_MIRCO = 6;
	/**
	 * The notification codes run from 0 to 7 with no gaps or repeats, so each kind is told apart
	 * by its value alone; a new kind needs a number outside that range.
	 */
	public static final int VALUE_NOTIFICATION_EXAM = 7;

	/**
	 * 音频长度等配置
	 */
	public static final int ARM_AUDIO_QUENTITY_HIGH = 16000;
	/**
	 * Each format has a high and a low value; the low ARM value, 8000, is the same number
	 * buildMediaRecorder passes as a literal sampling rate.
	 */
	public static final int ARM_AUDIO_QUENTITY_LOW = 8000;
	public static final int THREE_GPP_AUDIO_QUENTITY_HIGH = 44100;
	public static final int THREE_GPP_AUDIO_QUENTITY_LOW = 22050;

	/**
	 * 入口Activity的启动模式
	 */
	public static final String KEY_ACTIVITY_LAUNCH_MODE = "key_activity_launch_mode";
	/**
	 * FOR_RESULT (1) and DIRECT (0) are the two values paired with KEY_ACTIVITY_LAUNCH_MODE and
	 * must stay distinct for a reader to tell the modes apart.
	 */
	public static final int VALUE_ACTIVITY_LAUNCH_MODE_FOR_RESULT = 1;
	public static final int VALUE_ACTIVITY_LAUNCH_MODE_DIRECT = 0;

	/**
	 * bundle key 集合
	 */

	public static final String KEY_AUDIOS_PATH = "key_audios_path";
	/**
	 * Bundle lookups match on the string value, not the field name, so a value put under one
	 * constant is found only by a lookup with an equal string; several values differ from their
	 * field names, for example KEY_HAS_SHOWNED holds "key_show_guide" and KEY_WELCOME_NEED_BACK
	 * holds "key_welcome_back".
	 */
	public static final String KEY_AUDIOS_ITEM_ID = "key_audios_item_id";
	public static final String KEY_AUDIOS_OP = "key_audios_op";
	public static final String KEY_SHARE = "key_share";
	public static final String KEY_URL = "key_url";
	public static final String KEY_CONTENT = "key_content";
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_USER_ID = "key_user_id";
	public static final String KEY_AD_IS_SHOW = "key_ad_is_show";
	public static final String KEY_USER_NAME = "key_user_name";
	public static final String KEY_USER_PHOTO = "key_user_photo";
	public static final String KEY_USERNAME = "key_username";
	public static final String KEY_PASSWORD = "key_password";
	public static final String KEY_VERSION = "key_version";
	public static final String KEY_APP_FLUSH_BOOLEAN = "key_flush_boolean";
	public static final String KEY_APPS = "key_apps";
	public static final String KEY_NEED_RELOGIN = "key_need_relogin";
	public static final String KEY_COURSE_CLASSES = "key_course_classes";
	public static final String KEY_ROLE = "key_role";
	public static final String KEY_CLASS_ID = "key_class_id";
	public static final String KEY_CLASSROOM_ID = "key_classroom_id";
	public static final String KEY_USER_STATUS = "key_user_status";
	public static final String KEY_USER_SCHOOL_ID = "key_user_school_id";
	public static final String KEY_USER_CENTER_ID = "key_user_center_id";
	/**
	 * These three values switch to camelCase after the prefix, unlike the snake_case of their
	 * neighbours, so any reader must copy them exactly.
	 */
	public static final String KEY_CREDIT_LAST = "key_creditLast";
	public static final String KEY_CREDIT_GET = "key_creditGet";
	public static final String KEY_CREDIT_LEVEL = "key_creditLevel";
	public static final String KEY_GROUP_INDEX = "key_group_index";
	public static final String KEY_GROUP_PUB_NUMBER = "key_group_pub_number";
	public static final String KEY_UPDATE_URL = "key_update_url";
	public static final String KEY_VFS_URL = "key_vfsUrl";
	public static final String KEY_UPDATE_VERSION = "key_update_version";
	public static final String KEY_WELCOME_NEED_BACK = "key_welcome_back";
	public static final String KEY_IS_REMEMBER_ACCOUNT = "key_is_remember_account";
	public static final String KEY_TWEET_TYPE = "key_tweet_type";
	public static final String KEY_LAST_UPDATE_TIME = "key_last_update_time";
	public static final String KEY_MAX_TWEET_ID = "key_max_tweet_id";

	public static final String KEY_COURSE_TITLE = "key_course_title";
	public static final String KEY_COURSE_HOMEWORK_ID = "key_course_homework_id";
	public static final String KEY_COURSE_ID = "key_course_id";
	public static final String KEY_COURSE_SUBJECT_ID = "key_course_subject_id";
	public static final String KEY_HOMEWORK_CLASS_DATA = "key_homework_class_data";
	public static final String KEY_USER_DIRECTOR = "key_user_director";
	public static final String KEY_USER_ECAMPUS = "key_user_ecampus";
	public static final String KEY_IMAGEPATH = "key_imagepath";
	public static final String KEY_TWEET_ID = "key_tweet_id";
	public static final String KEY_FORUMDTO = "key_forum_dto";
	public static final String KEY_TWEET_MODULE = "key_tweet_module";
	public static final String KEY_TWEET_ENTRY = "key_tweet_entry";// 入口
	public static final String KEY_TWEET_INDEX = "key_tweet_index";// 位置
	public static final String KEY_SETTING_LAGUAGE = "key_setting_language";// 设置语言
	public static final String SETTING_LANGUAGE_DEFAULT = "def";// 系统语言
	/**
	 * This value lacks the "key_" prefix that most keys in this group carry.
	 */
	public static final String KEY_CENTER_ROOM_UPDATE = "center_room_update";
	public static final String KEY_CONTACT_FLUSH_BOOLEAN = "key_contact_flush";
	public static final String KEY_MAIN_MENU_ID = "key_main_menu_id";
	public static final String KEY_CHAT_MESSAGE_ID = "key_chat_message_id";
	public static final String KEY_HAS_SHOWNED = "key_show_guide";
	public static final String KEY_ORGIN_PICTURE = "key_orgin_picture";
	public static final String KEY_PICTURE_DOWNLOAD_TYPE = "key_picture_download_type";
	public static final String KEY_PICTURE_ID = "key_picture_id";
	public static final String KEY_SETTINGS_MESSAGE_INTERVAL = "key_settings_message_interval";
	public static final String KEY_SETTINGS_NOTIFICATION_REMIND = "key_settings_notification_remind";
	public static final String KEY_TARGET_UID = "key_target_uid";
	public static final String KEY_IS_HAVE_NEW = "key_is_have_new";
	public static final String KEY_PICTURE = "key_picture";
	public static final String KEY_PICTURE_INDEX = "key_picture_index";
	public static final String EMOTION_TIME = "emotion_time";

	/**
	 * home界面更新时间
	 */
	public static final String KEY_HOME_REFRESH_DATE = "key_refresh_date";

	/**
	 * 通讯录模块
	 */
	public final static String KEY_CONTACT_ITEM = "key_contact_item";
	public final static String KEY_CONTACT_ID = "key_contact_id";

	/** From */
	public static final String KEY_VIEW_TYPE = "key_view_type";

	/** 时间间隔（毫秒） **/
	public static int INTERVAL = 60 * 1000;
	/**
	 * 相册、创建、拍照模块。
	 */
	public static final String ALBUM_CREATE = "cn.com.melrolix.Album_create";
	/**
	 * All values in the FROM_ and CAMERA_ groups are distinct strings, so a receiver can tell the
	 * sources apart with equals.
	 */
	public static final String FROM_EXAM_VIEW = "exam_view";
	public static final String FROM_FORWARD_VIEW = "forward_view";
	public static final String FROM_GROUP_VIEW = "group_view";
	public static final String FROM_GROUP_INFO_VIEW = "group_info_view";
	public static final String FROM_GROUP_MEMBERS_VIEW = "group_members_view";
	public static final String FROM_NOTICE_CONTANCTS_VIEW = "notice_contancts";
	public static final String KEY_FORUM_VIEW = "forum_view";
	public static final String CAMERA_TWEET = "start_from_tweet";
	public static final String CAMERA_CHAT = "start_from_chat";
	public static final String CAMERA_FILE = "start_from_file";
	public static final String CAMERA_NOTE = "start_from_note";
	public static final String CAMERA_PUB = "start_from_pub";
	public static final String CAMERA_HOME_WORK = "start_from_homework";
	public static final String CAMERA_GROUP_ALBUM = "start_from_group_album";
	public static final String CAMERA_GROUP_NOTICE = "start_from_group_notice";

	public static final String SPLASH_IMAGE_FILE_NAME = "splash.png";
	public static final String TWEET_TYPE_SQUARE = "type_square";
	public static final String TWEET_TYPE_LLLUSTRATED = "type_tweet";

	/**
	 * Because this flag is final and false, any branch guarded by it never runs unless the value
	 * is edited here.
	 */
	public static final boolean IS_XG_START = false;
	/**
	 * 聊天语音录制临时文件名字
	 */
	public static final String AUDIO_TEMP_NAME = "audio_temp.temp";

	/**
	 * APP_NAME is also the top folder on the SD card in buildTempPicturePath, so changing it moves
	 * where temporary pictures are written.
	 */
	public static final String APP_NAME = "Qidian";

	/**
	 * IMAGES is the second path segment in buildTempPicturePath, so renaming it also moves that
	 * folder.
	 */
	public static final String IMAGES = "images";
	public static final String AUDIOS = "audios";
	public static final String VIDEOS = "videos";
	public static final String TEMP_IMAGE = "temp.jpg";
	public static final String COMMA = ",";
	/**
	 * Holds the single character ", escaped in the Java literal.
	 */
	public static final String DOUBLE_QUOTATION = "\"";
	public static final int NOTE_WORDS_MAX_LENGTH = 1000;
	public static final int PUB_WORDS_MAX_LENGTH = 500;
	/**
	 * PUB_WEIKE_RESULTCODE (1) and WEIKE_RESULTCODE (0) must differ so a result handler can tell
	 * the two cases apart.
	 */
	public static final int PUB_WEIKE_RESULTCODE = 1;
	public static final int WEIKE_RESULTCODE = 0;

	/**
	 * 相机来源
	 */
	public static String PictureFromCamaraName;

	/**
	 * 从相册中获取图片
	 */
	public static final int REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM = 0;
	/**
	 * 从系统相机获取图片
	 */
	public static final int REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA = 1;
	/**
	 * Request codes 0 to 8 are each used once in this class; a new code must avoid all of them so
	 * a handler switching on the value can still tell the requests apart.
	 */
	public static final int REQUEST_TYPE_SELECT_NAME_FROM_GROUP = 2;
	public static final int REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE = 3;
	/**
	 * RequestType
	 */
	public static final int REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH = 4;

	public static final int REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS = 5;
	public static final int REQUEST_TYPE_GETIMAGE_BY_CROP = 6;

	/*** 作业接收人列表 */
	public static final int REQUEST_HOMEWORK_RECEIVER_VIEW = 7;

	/*** 文件来源请求 */
	public static final int REQUEST_TYPE_SELECT_FILE = 8;

	/**
	 * ACTION_CROP and ACTION_INTERRUPT_UPLOAD are not final, so any class can reassign them at
	 * runtime and every later reader gets the new string.
	 */
	public static String ACTION_CROP = "com.oed.camera.action.CROP";

	/*** 中断并删除文件上传请求 */
	public static String ACTION_INTERRUPT_UPLOAD = "com.oed.interrupt_upload_action";

	public static final String ACCOUNT_SETTINGS = "account_settings";

	public static final String ACCOUNT_DOWNLOAD = "account_download";

	// Notification
	public static final String ACTION_ACCOUNT_EXIT = "cn.com.melrolix.Settings.ACCOUNT_EXIT";
	/**
	 * Every action string in this group except ACTION_TO_JOIN_SCHOOL carries the cn.com.melrolix
	 * prefix; that one is the bare string "join_school".
	 */
	public static final String ACTION_ACCOUNT_CHANGED = "cn.com.melrolix.Settings.ACCOUNT_CHANGED";
	public static final String ACTION_ADD_ACCOUNT_SUCCESS = "cn.com.melrolix.Settings.ACCOUNT_ADD_SUCCESS";
	public static final String ACTION_ACCOUNT_RELOGIN = "cn.com.melrolix.Settings.ACCOUNT_RELOGIN";
	public static final String ACTION_TWEET_REFRESHED = "cn.com.melrolix.Message.TWEET_REFRESHED";
	public static final String ACTION_TWEET_HAS_NEW = "cn.com.melrolix.Message.TWEET_HAS_NEW";
	public static final String ACTION_CONVERSATION_REFRESHED = "cn.com.melrolix.Message.CONVERSATION_REFRESHED";
	public static final String ACTION_NEW_MSG_COUNT = "cn.com.melrolix.Message.MESSAGE_RECEIVED";
	public static final String ACTION_CHAT_HAS_NEW = "cn.com.melrolix.Message.CHAT_HAS_NEW";
	public static final String ACTION_AT_ME_HAS_NO = "cn.com.melrolix.Message.AT_HAS_NO";
	public static final String ACTION_AT_HAS_NEW = "cn.com.melrolix.Message.AT_HAS_NEW";
	public static final String ACTION_AUDIO_PLAY_FINISH = "cn.com.melrolix.Audio.PLAY_FINISH";
	public static final String ACTION_SERVICE_ON_DESTROY = "cn.com.melrolix.service.ON_DESTROY";
	public static final String ACTION_TO_JOIN_SCHOOL = "join_school";
	public static final String ACTION_HOMEWORK_HAS_NEW = "cn.com.melrolix.homework.HAS_NEW";

	public static final int CHAR_FORUM_TYPE = 1;

	/**
	 * The map is filled by double-brace initialisation, which makes it an anonymous HashMap
	 * subclass populated once when Constants is first loaded. The reference is final but the map
	 * stays writable, so a put() from any caller changes it for everyone. Keys mostly come in
	 * plain and _msg pairs that share one icon, but bjtlq_msg and kcfk_msg map to the _dot
	 * variants instead.
	 */
	public final static HashMap<String, Integer> AppIconMap = new HashMap<String, Integer>() {
		{
			put("bjtz", R.drawable.icon_class_notices);
			put("bjtz_msg", R.drawable.icon_class_notices);
			put("zy", R.drawable.icon_class_homework);
			put("zy_msg", R.drawable.icon_class_homework);
			put("cy", R.drawable.icon_ceyan_black);
			put("cy_msg", R.drawable.icon_ceyan_black);
			put("wk", R.drawable.icon_weike_black);
			put("wk_msg", R.drawable.icon_weike_black);
			put("sb", R.drawable.icon_note_black);
			put("sb_msg", R.drawable.icon_note_black);
			put("bjtlq", R.drawable.icon_message_black);
			put("bjtlq_msg", R.drawable.icon_message_black_dot);
			put("kcfk", R.drawable.icon_singnal_black);
			put("kcfk_msg", R.drawable.icon_singnal_black_dot);
			// From here on keys appear singly: tjyy, rss, bjxc, bjwj, jspd, jzpd and kcb have no
			// _msg entry, so a lookup with that suffix returns null.
			put("tjyy", R.drawable.icon_plus_pure_black);
			put("rss", R.drawable.rss);
			put("bjxc", R.drawable.icon_classalbum);
			put("bjwj", R.drawable.icon_classfile_black);
			/**
			 * 虚拟圈子
			 */
			put("jspd", R.drawable.icon_teacher_channel);
			put("jzpd", R.drawable.icon_parent_channel);
			put("kcb", R.drawable.icon_time_table);

		}

	};

	/** 获取A B C D选项 **/
	public static String[] getQuestOptions() {
		// Builds a new array on every call, so a caller may change it without affecting others.
		// Letters A to K sit at indexes 0 to 10, each followed by two spaces; for example index 3
		// gives "D  ", and any index of 11 or more is out of bounds.
		String[] questOptions = new String[11];

		questOptions[0] = "A  ";
		questOptions[1] = "B  ";
		questOptions[2] = "C  ";
		questOptions[3] = "D  ";
		questOptions[4] = "E  ";
		questOptions[5] = "F  ";
		questOptions[6] = "G  ";
		questOptions[7] = "H  ";
		questOptions[8] = "I  ";
		questOptions[9] = "J  ";
		questOptions[10] = "K  ";

		return questOptions;
	}

	/**
	 * 构建音频格式的mediaRecorder，amr格式属于压缩格式
	 * 
	 * @param audioPath 文件的路径
	 * @return MediaRecorder
	 */
	public static MediaRecorder buildMediaRecorder(String audioPath)
			throws Exception {
		// The recorder is returned unprepared: the caller must call prepare() and start() on it,
		// and release() when finished.
		MediaRecorder mediaRecorder = new MediaRecorder();

		/** 在做初始化之前先证重置 */
		mediaRecorder.reset();

		/** 从麦克风取得声音 */
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		/** 设置AMR格式，AMRNB编码，8K **/
		mediaRecorder.setAudioSamplingRate(8000);
		// The output format has to be set after the audio source and before the encoder and output
		// file, as MediaRecorder's state machine demands; a different order throws
		// IllegalStateException.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// Only the path is recorded here; no file is opened until the caller prepares the
		// recorder.
		mediaRecorder.setOutputFile(audioPath);

		return mediaRecorder;
	}

	/** 拍摄照片保存图片 **/
	public static String buildTempPicturePath() {
		// The folder is the SD card root, then APP_NAME, IMAGES and "pictures", joined by
		// FileUtils.buildFilePath.
		String path = FileUtils.buildFilePath(SdCardUtils.getSdCardPath(),
				APP_NAME, IMAGES, "pictures");
		File file = new File(path);
		// mkdirs also creates missing parent folders; the path is returned whether or not that
		// call succeeded.
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
}
