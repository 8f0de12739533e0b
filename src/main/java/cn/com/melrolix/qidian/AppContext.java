/*
 * Application-wide singleton that holds the host user's state and in-memory caches for
 * conversations, contacts, tweets and settings, and starts the message, audio and player services.
 * onCreate publishes the instance, opens the account_settings preferences and builds the message,
 * remote and upload managers before applying the saved language; most other methods read the host
 * through getHost and the static preferences, so they need onCreate to have run first. Group,
 * forum and private-message lists given to the setters are flattened into a lookup map and a
 * search list. Tweets live in a main list and a square list that the praise and delete helpers
 * keep in step. clearAllContextData drops per-user state, and IntentMediaPlayer routes playback to
 * a concrete player when one is registered, otherwise to PlayerService.
 */
package cn.com.melrolix.qidian;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.chat.core.service.ContactService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.album.model.ClassModel;
import cn.com.melrolix.qidian.chat.MessageManager;
import cn.com.melrolix.qidian.chat.MessageManagerImpl;
import cn.com.melrolix.qidian.common.ExecutorProxy;
import cn.com.melrolix.qidian.common.comment.OnSendMessageListener;
import cn.com.melrolix.qidian.common.listener.AudioPlayActionListener;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.entity.LikeUser;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.manager.dto.UpdateData;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.media.MediaplayerListener;
import cn.com.melrolix.qidian.media.XxinMediaPlayer;
import cn.com.melrolix.qidian.model.AppItem;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ClassNoticeGroup;
import cn.com.melrolix.qidian.model.ClassNoticeReceiver;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.model.GroupItem;
import cn.com.melrolix.qidian.model.MediaState;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.model.NewFriend;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.model.ThreadStatus;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.service.AudioService;
import cn.com.melrolix.qidian.service.MessageService;
import cn.com.melrolix.qidian.service.PlayerService;
import cn.com.melrolix.qidian.utils.remote.RemoteJob;
import cn.com.melrolix.qidian.utils.remote.RemoteManager;
import cn.com.melrolix.qidian.utils.remote.RemoteManagerImpl;
import cn.com.melrolix.qidian.utils.upload.UploadTweetManager;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.com.melrolix.tweet.entity.Tweet;
import cn.com.melrolix.tweet.model.TweetListModel;

import com.camera.app.DemoApp;
import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.CrashHandler;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance exists per process; onCreate stores it in the static instance field, so getInstance
 * returns null until the application has been created.
 */
public class AppContext extends DemoApp{
	public static final String TAG = "LeChat-AppContext";
	private static AppContext instance;
	public static boolean isUpdateExist=true;
	public static SharedPreferenceUtils sharedPreferenceUtils;
	/**
	 * Shared counter object: setMessageCount copies values into it instead of replacing it, and
	 * clearAllContextData sets it to null so the next getMessageCount call builds a fresh one.
	 */
	public static MessageCount messageCount;
	private static NotificationManager notificationManager;
	private ContactItem host;
	/**
	 * "-1" means nothing seen yet, and clearAllContextData restores that value; volatile makes a
	 * write on one thread visible to readers on other threads.
	 */
	public static volatile String latestTweetId = "-1";//最新动态信息
	public static String latestChatId = "-1";//最新会话
	private ExecutorProxy executor;
	/** 微课中的导入的缓存 bitmap */
	private Bitmap tempBm;
	/** 拍照/录像 状态 */
	private String cameraAction;
	private MessageManager messageManager;
	private RemoteManager remoteManager;
	/**
	 * 上传管理者
	 */
	private UploadTweetManager mUploadManager;
	private CacheUtils cacheUtils;
	private String userAgent;
	/** 完美书写笔迹同步成功 */
	private boolean isAddHWSuccess = false;
	/** Bitmap管理类 */
	public BitmapManager bitmapManager;

	/**
	 * Keyed by contact id and filled by addConversationItem (type 0 only), getContactItemsBy and
	 * addContackItem; getContactItem searches this map first.
	 */
	private HashMap<String, ContactItem> contactItemMap = new HashMap<String, ContactItem>();// 联系
	/**
	 * Filled by addContactItem with type 2 and read back by getAllContactItems(2); searched second
	 * by getContactItem.
	 */
	private HashMap<String, ContactItem> clazzItemMap = new HashMap<String,ContactItem>();// 班级
	/**
	 * Filled by addContactItem with type 1 and read back by getAllContactItems(1); searched third
	 * by getContactItem.
	 */
	private HashMap<String, ContactItem> frendItemMap = new HashMap<String,ContactItem>();// 好友
	/**
	 * Keyed by the contact id of each conversation, whereas chatMessageItemMap below is keyed by
	 * the conversation's own id.
	 */
	private HashMap<String, ConversationItem> conversationItemMap = new HashMap<String, ConversationItem>();// 会话
	private HashMap<String, List<ChatMessageItem>> chatMessageItemMap = new HashMap<String, List<ChatMessageItem>>();// 聊天
	private List<GroupItem> groupItems = new ArrayList<GroupItem>();// 选项组
	private List<AppItem> appItems = new ArrayList<AppItem>();// 应用
	private List<TweetItem> tweetItems = new ArrayList<TweetItem>();// 动态
	/*
	 * 所有年级,所有科目,所有课程分类
	 */
	private List<TagItem> gradeList = new ArrayList<TagItem>();
	private List<TagItem> subjectList = new ArrayList<TagItem>();
	private List<TagItem> courseList = new ArrayList<TagItem>();

	private ArrayList<ContactItem> groupClassNoticelist = new ArrayList<ContactItem>();
	private List<ClassModel> classList = new ArrayList<ClassModel>();

	/**
	 * The getter and setter swap the whole list under the instance lock; volatile keeps the
	 * reference visible across threads.
	 */
	private volatile List<RemoteJob> waitRemoteJobs=new ArrayList<RemoteJob>();
	/**
	 *	设置基础数据相关
	 */
	private NativeSetting nativeSetting;
	/**懒加载*/
	private Gson gson;

	private Gson expandGson;

	public String language;//语言设置

	private WakeLock mWakeLock = null;

	/**
	 * Rebuilds the static preferences on first use from the instance, so it returns a usable
	 * object only once onCreate has set instance; onCreate normally fills the field already.
	 */
	public static SharedPreferenceUtils getSharedPreferenceUtils() {
		if (null == sharedPreferenceUtils) {
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
					"account_settings", instance);
		}
		return sharedPreferenceUtils;
	}

	/**
	 * Reads key_vfsUrl from the static preferences on every call and also stores it in the public
	 * vfsUrl field, so that field holds the last value read.
	 */
	public String getVfsUrl() {
		vfsUrl = sharedPreferenceUtils.getString("key_vfsUrl");
		return vfsUrl;
	}

	/**
	 * A null app list from the host is reported as an empty string, so callers can test or split
	 * it without a null check.
	 */
	public String getApps() {
		return getHost().getApps() == null ? "" : getHost().getApps();
	}

	private List<ForumDTO> forumList;
	private List<ContactGroup> groupList;
	private Map<Long, ContactItem> groupContactItemmap;
	private List<ContactItem> groupContactItemlist;
	private List<PmClassifyDTO> pmClassifyList;
	private List<ContactItem> contactItemlist;
	private boolean updateTime;// true：刷新更新时间 false:不刷新更新时间

	public ExecutorProxy getExecutor() {

		if (null == executor) {
			executor = new ExecutorProxy();
		}
		return executor;
	}

	public List<ForumDTO> getForumList() {
		return forumList;
	}

	/**
	 * Setting the forums rebuilds the contact search list at once so forum entries appear in it.
	 */
	public void setForumList(List<ForumDTO> forumList) {
		this.forumList = forumList;
		initContactSearchItems();
	}

	public synchronized List<RemoteJob> getWaitRemoteJobs() {
		return waitRemoteJobs;
	}

	public synchronized void setWaitRemoteJobs(List<RemoteJob> waitRemoteJobs) {
		this.waitRemoteJobs = waitRemoteJobs;
	}

	public List<ClassModel> getClassList() {
		return classList;
	}

	public void setClassList(List<ClassModel> classList) {
		this.classList = classList;
	}

	/**
	 * Returns null when called before onCreate has run.
	 */
	public static AppContext getInstance() {
		return instance;

	}

	public RemoteManager getRemoteManager() {
		return remoteManager;
	}

	public UploadTweetManager getUploadManager() {
		return mUploadManager;
	}

	public MessageManager getMessageManager() {
		return messageManager;
	}

	public boolean isUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(boolean updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 懒加载Bitmap管理类
	 * 
	 * @return BitmapManager
	 */
	public BitmapManager getBitmapManager() {
		// Created on first request and reused; the public field can also be read directly, where
		// it may still be null.
		if (bitmapManager == null)
			bitmapManager = new BitmapManager(this);
		return bitmapManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first so anything called below that reaches getInstance or
		// getSharedPreferenceUtils finds this object.
		instance = this;
		// Must be ready before initResConfig, which reads the saved language from these
		// preferences.
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.start(this);
		cacheUtils = new CacheUtils();
		cacheUtils.setContext(this);

		messageManager = new MessageManagerImpl(this);

		remoteManager = new RemoteManagerImpl(this);
		mUploadManager = new UploadTweetManager(this);
		// Runs last so the saved language is applied to resources after every manager has been
		// built.
		initResConfig(); //初始化多语言资源
	}

	public void setHost(ContactItem host) {

		this.host = host;
	}

	public String getPreferenceValue(String key) {
		return sharedPreferenceUtils.getString(key);
	}

	/**
	 * @return ContactItem
	 */
	public ContactItem getHost() {
		if (null == host) {
			// Built once from the stored account and then cached; setHost replaces it and
			// clearAllContextData clears it so the next call rereads the preferences.
			host = getHost(sharedPreferenceUtils);
		}
		return host;
	}

	public String getHostRole() {
		// Checks run in order, so a host marked as parent is reported as "parent" even if it is
		// also a student; anything that is neither parent nor student is reported as "teacher".
		return getHost().isParent() ? "parent" : (getHost().isStudent() ? "student" : "teacher");
	}

	public boolean isHostDirector() {
		return getHost().isDirector();
	}

	/**
	 * 是否全权管理员
	 * 
	 * @return
	 */
	public boolean isHostAdmin() {
		return getHost().isAdmin();
	}

	public boolean OperAuthorVerify() {
		// Grants the operation to an admin-type host, or to any host that has a non-empty
		// key_class_id stored.
		return getHost().getType() == Contact.TYPE_ADMIN || !StringUtils.isEmpty(sharedPreferenceUtils.getString("key_class_id"));
	}

	public boolean isHostTeacher() {
		return getHost().isTeacher();
	}

	public Gson gson() {
		if (null == gson) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected; with no active network the
		// result is false.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public Gson expandGson() {
		if (null == expandGson) {
			// This instance serializes and parses only fields marked with @Expose, unlike the
			// plain gson().
			GsonBuilder builder = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation();
			expandGson = builder.create();
		}
		return expandGson;
	}

	public void addConversationItem(ConversationItem conversationItem) {
		Contact contact = conversationItem.getContact();
		if (null != contact) {
			// Keyed by the contact's id, so a later conversation with the same contact replaces
			// the earlier entry.
			conversationItemMap.put(contact.getId(), conversationItem);
			// Only conversation type 0 also registers its contact in contactItemMap, overwriting
			// any item already there for that id.
			if (conversationItem.getConversationType() == 0) {
				contactItemMap.put(contact.getId(), new ContactItem(contact));
			}
		}
		// An empty or null message list is not stored, so any list already cached for this
		// conversation id stays in place.
		if (!CollectionUtils.isEmpty(conversationItem.getChatMessageItems())) {
			chatMessageItemMap.put(conversationItem.getId(),
					conversationItem.getChatMessageItems());
		}
	}

	public ConversationItem getConversationItem(String contactId) {
		return conversationItemMap.get(contactId);
	}

	public synchronized List<ConversationItem> getConversationItems() {
		// Returns a new list built from the map's values in the map's iteration order, so callers
		// can sort or change it without touching the cache.
		List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();
		for (String key : conversationItemMap.keySet()) {
			conversationItems.add(conversationItemMap.get(key));
		}
		return conversationItems;
	}

	public synchronized void removeConversation(String contactId) {
		conversationItemMap.remove(contactId);
	}

	public synchronized void clearAllConversationItems() {
		conversationItemMap.clear();
	}

	/**
	 * 聊天按照时间先后进排序
	 * 
	 * @param cis
	 */
	public void sortConversations(List<ConversationItem> cis) {

		// Orders conversations newest first: with times 100 and 200, 100 - 200 < 0 gives 1, so the
		// item at 100 sorts after the one at 200; equal times give 0 and keep their order.
		Comparator comp = new Comparator() {
			public int compare(Object obj, Object objB) {

				return ((ConversationItem) obj).getCreateDate().getTime()
						- ((ConversationItem) objB).getCreateDate().getTime() < 0 ? 1
						: ((ConversationItem) obj).getCreateDate().getTime()
								- ((ConversationItem) objB).getCreateDate()
										.getTime() > 0 ? -1 : 0;
			}
		};
		// A null list is left alone; otherwise the list is sorted in place.
		if (cis != null) {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(cis, comp);
		}
	}

	public List<ChatMessageItem> getChatMessageItems(String conversationId) {
		List<ChatMessageItem> chatMessageItems = chatMessageItemMap
				.get(conversationId);
		// A missing or empty list is replaced by a new empty list that is stored in the map, so
		// messages added to the returned list land in the cache.
		if (CollectionUtils.isEmpty(chatMessageItems)) {
			chatMessageItems = new ArrayList<ChatMessageItem>();
			chatMessageItemMap.put(conversationId, chatMessageItems);
		}
		return chatMessageItems;
	}

	public void addChatMessageItem(String converstaionId,
			ChatMessageItem chatMessageItem) {
		List<ChatMessageItem> chatMessageItems = getChatMessageItems(converstaionId);
		// Duplicates are judged by ChatMessageItem equality, so the same message added twice is
		// kept once.
		if (!chatMessageItems.contains(chatMessageItem)) {
			chatMessageItems.add(chatMessageItem);
		}
	}

	public ContactItem getContactItem(String contactId) {
		// Lookup order is contacts, classes, friends, then the group map; the first hit wins.
		ContactItem contactItem = contactItemMap.get(contactId);
		if (null == contactItem) {
			contactItem = clazzItemMap.get(contactId);
		}
		if (null == contactItem) {
			contactItem = frendItemMap.get(contactId);
		}
		if (contactItem == null) {
			// The group map is built lazily on the first miss; its keys are Long, so contactId
			// must parse as a number here or parseLong throws NumberFormatException.
			if (groupContactItemmap == null)
				initGroupContactItems();
			contactItem = groupContactItemmap.get(Long.parseLong(contactId));
		}
		return contactItem;
	}

	public ContactItem getContactItem(Contact contact) {

		return getContactItem(contact.getId());
	}

	public void addContactItem(ContactItem contactItem, int type) {
		// Type 1 stores a friend and type 2 a class; any other type is ignored.
		switch (type) {
		case 1:
			frendItemMap.put(contactItem.getId(), contactItem);
			break;
		case 2:
			clazzItemMap.put(contactItem.getId(), contactItem);
			break;
		default:
			break;
		}
	}

	public void clearAllContactItems() {
		contactItemMap.clear();
	}

	public void clearAllChatMessages() {
		chatMessageItemMap.clear();
	}

	public List<GroupItem> getGroupItems() {
		return groupItems;
	}

	public List<ContactGroup> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<ContactGroup> groupList) {
		this.groupList = groupList;
		initGroupContactItems();
		initContactSearchItems();
	}

	public void setClassNoticeGroupList(ArrayList<ClassNoticeGroup> list) {
		// Cleared first, so each call replaces the previous receivers instead of adding to them.
		groupClassNoticelist.clear();

		HttpUtils httpUtils = new HttpUtils();
		String baseUrl = httpUtils.getHost();
		if (list != null) {
			int gsize = list.size();
			for (int i = 0; i < gsize; i++) {
				String gname = list.get(i).getName();
				ArrayList<ClassNoticeReceiver> users = list.get(i).getList();
				if (users != null && users.size() > 0)
					for (int j = 0; j < users.size(); j++) {
						// Flattens every group into one list, tagging each receiver with the base
						// host URL and its group name; groups with null or empty lists contribute
						// nothing.
						groupClassNoticelist
								.add(new ContactItem(users.get(j), baseUrl,
										gname));
					}
			}
		}
	}

	/**
	 * 将赞的状态同步到广场缓存中对应的动态
	 * 
	 * @param praiseItem
	 */
	public void flushSquareCache(TweetItem praiseItem) {
		// Finds the square copy by TweetItem equality, since the praised item may be a different
		// object from the one cached here.
		int index = getSquareTweetItems().indexOf(praiseItem);
		if (index != -1) {
			TweetItem squareItem = getSquareTweetItems().get(index);
			squareItem.setPraiseCount(praiseItem.getPraiseCount());
			squareItem.setLove(praiseItem.isLove());
			// The host's own LikeUser entry is added at the front when liked, only if not already
			// present, and removed when unliked, keeping the like list in step with the praise
			// flag.
			LikeUser user = new LikeUser(getHost().getId(), getHost().getName(), getHost().getRole());
			if (praiseItem.isLove()) {
				if (!squareItem.getLikeUsers().contains(user)) {
					squareItem.getLikeUsers().add(0, user);
				}
			} else {
				squareItem.getLikeUsers().remove(user);
			}
		}
	}

	/**
	 * 将赞的状态同步到动态缓存中对应的动态
	 * 
	 * @param praiseItem
	 */
	public void flushTweetCache(TweetItem praiseItem) {
		// Same steps as flushSquareCache, applied to the main tweet list instead of the square
		// list.
		int index = getTweetItems().indexOf(praiseItem);
		if (index != -1) {
			TweetItem tweetItem = getTweetItems().get(index);
			tweetItem.setPraiseCount(praiseItem.getPraiseCount());
			tweetItem.setLove(praiseItem.isLove());
			LikeUser user = new LikeUser(getHost().getId(), getHost().getName(), getHost().getRole());
			if (praiseItem.isLove()) {
				if (!tweetItem.getLikeUsers().contains(user)) {
					tweetItem.getLikeUsers().add(0, user);
				}
			} else {
				tweetItem.getLikeUsers().remove(user);
			}
		}
	}

	/**
	 * 按数据来源同步另一份缓存，来源未知时两份都同步并保存动态缓存
	 * 
	 * @param praiseItem
	 */
	public void frushCacheWithType(TweetItem praiseItem) {
		if ("type_tweet".equals(praiseItem.getDataType())) {
			flushSquareCache(praiseItem);
		} else if ("type_square".equals(praiseItem.getDataType())) {
			flushTweetCache(praiseItem);
		} else {
			flushSquareCache(praiseItem);
			flushTweetCache(praiseItem);
			flushTweetCache();
		}
	}

	public ArrayList<ContactItem> getClassNoticeReceiverList() {
		return groupClassNoticelist;
	}

	public List<PmClassifyDTO> getPmClassifyList() {
		return pmClassifyList;
	}

	public void setPmClassifyList(List<PmClassifyDTO> pmClassifyList) {
		this.pmClassifyList = pmClassifyList;
		initContactSearchItems();
	}

	private void initGroupContactItems() {
		// Both the map and the list are replaced on every call, so with a null or empty groupList
		// they end up empty rather than null.
		groupContactItemmap = new HashMap<Long, ContactItem>();
		groupContactItemlist = new ArrayList<ContactItem>();
		HttpUtils httpUtils = new HttpUtils();
		String baseUrl = httpUtils.getHost();
		if (groupList != null && groupList.size() > 0) {

			try {
				for (ContactGroup group : groupList) {
					List<User> users = group.getList();
					if (users != null && users.size() > 0) {
						// The map is keyed by user id, so a user in two groups keeps only the last
						// group's entry, while the list keeps one entry per group membership.
						for (User user : users) {
							groupContactItemmap.put(user.getUserId(),
									new ContactItem(user, baseUrl, group
											.getName()));
							groupContactItemlist.add(new ContactItem(user,
									baseUrl, group.getName()));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 联系人与讨论组常在两个后台线程里同时载入完，各自重建这一份列表：同步，免得一人出现两次
	public synchronized void initContactSearchItems() {
		// Rebuilt from scratch in three passes: private-message categories, then group members,
		// then forums; the base URL comes from HttpUtils for building each item.
		HttpUtils httpUtils = new HttpUtils();
		String baseUrl = httpUtils.getHost();
		contactItemlist = new ArrayList<ContactItem>();
		ArrayList<ContactItem> templist = new ArrayList<ContactItem>();
		if (pmClassifyList != null && pmClassifyList.size() > 0) {
			for (int i = 0; i < pmClassifyList.size(); i++) {
				// Categories of type "notice" are left out of the search list.
				if (!pmClassifyList.get(i).getType().equals("notice")) {
					templist.add(new ContactItem(pmClassifyList.get(i).toUser(),
							baseUrl, null));
				}
			}
		}
		contactItemlist.addAll(templist);
		if (groupList != null && groupList.size() > 0) {
			for (ContactGroup group : groupList) {
				List<User> users = group.getList();
				boolean isNew;
				if (users != null && users.size() > 0) {
					for (User user : users) {
						ContactItem contactItem = new ContactItem(user, baseUrl,
								group.getName());
						isNew = true;
						// A group member is skipped only when its uid matches one of the
						// private-message entries in templist; the check does not look at members
						// already added from other groups.
						for (int i = 0; i < templist.size(); i++) {
							if (templist.get(i).getUid()
									.equals(contactItem.getUid())) {
								isNew = false;
							}
						}
						if (isNew) {
							contactItemlist.add(contactItem);
						}
					}
				}

			}
		}

		if (forumList != null && forumList.size() > 0) {
			ArrayList<ContactItem> tempForumList = new ArrayList<ContactItem>();
			for (ForumDTO forum : forumList) {
				boolean isNew = true;
				String forumId = String.valueOf(forum.getId());
				// A forum is skipped when any entry already in the search list carries the same
				// forum id, compared as a string.
				for (int i = 0; i < contactItemlist.size(); i++) {
					if (contactItemlist.get(i).getForumId() != null
							&& contactItemlist.get(i).getForumId()
									.equals(forumId)) {
						isNew = false;
					}
				}
				if (isNew) {
					tempForumList.add(new ContactItem(forum.toUser(), baseUrl,
							null));
				}
			}
			// New forum entries are collected apart and appended after the loop, so the duplicate
			// check above only sees entries from the first two passes.
			contactItemlist.addAll(tempForumList);
		}

	}

	public List<ContactItem> GetContactItemlist() {
		return contactItemlist;
	}

	private void clearAllGroupList() {
		if (null != forumList) {
			forumList.clear();
		}
		if (null != groupList) {
			groupList.clear();
		}
		if (null != groupContactItemlist) {
			groupContactItemlist.clear();
		}
		if (null != groupContactItemmap) {
			groupContactItemmap.clear();
		}
	}

	public List<ContactItem> getGroupContactItemList() {
		// An empty list triggers a rebuild as well as a null one, so an empty groupList causes a
		// rebuild on every call.
		if ((groupContactItemlist == null)
				|| ((groupContactItemlist != null) && (groupContactItemlist
						.size() == 0))) {
			initGroupContactItems();
		}
		return groupContactItemlist;
	}

	public synchronized List<ContactItem> getContactSearchItemList() {
		// Same lazy rebuild as the group list, but under the instance lock shared with
		// initContactSearchItems.
		if ((contactItemlist == null)
				|| ((contactItemlist != null) && (contactItemlist.size() == 0))) {
			initContactSearchItems();
		}
		return contactItemlist;
	}

	public ContactItem getGroupContactItem(long id, String name, String role) {
		if ((groupContactItemmap == null)
				|| ((groupContactItemmap != null) && (groupContactItemmap
						.size() == 0))) {
			initGroupContactItems();
		}
		ContactItem item;
		// A known user is returned wrapped in a new ContactItem built from the cached one; an
		// unknown id falls back to a bare Contact, for example id 42 becomes the string "42" with
		// the given name and role.
		if (groupContactItemmap != null && groupContactItemmap.containsKey(id)) {
			item = new ContactItem(groupContactItemmap.get(id));
		} else {
			Contact contact = new Contact();
			contact.setId(id + "");
			contact.setName(name);
			contact.setRole(role);
			item = new ContactItem(contact);
		}
		return item;
	}

	/**
	 * 将好友加入“我的好友”分组，分组不存在时新建并放在最前
	 * 
	 * @param friend
	 */
	public void addConversationContact(NewFriend friend) {
		boolean isContainsFriend = false;
		// A null group list is created here, so this method also works before setGroupList has
		// been called.
		if (null == groupList) {
			groupList = new ArrayList<ContactGroup>();
		}
		User user = new User(friend);
		if (groupList.size() > 0) {
			for (ContactGroup group : groupList) {
				// Every group named MY_FRIEND gets the user added once, judged by User equality;
				// the flag records that at least one such group exists.
				if (ConversionContact.MY_FRIEND.equals(group.getName())) {
					if (!group.getList().contains(user)) {
						group.getList().add(user);
					}
					isContainsFriend = true;
				}
			}
		}
		// Without a MY_FRIEND group, a new one holding only this friend is put at index 0 so it
		// comes first.
		if (groupList.size() == 0 || !isContainsFriend) {
			List<User> listUser = new ArrayList<User>();
			listUser.add(new User(friend));
			groupList.add(0, new ContactGroup(ConversionContact.MY_FRIEND,
					listUser));
		}
	}

	public void addGroupItem(GroupItem groupItem) {
		if (!groupItems.contains(groupItem)) {
			groupItems.add(groupItem);
		}
	}

	public GroupItem getGroupItem(int index) {
		// index must be within groupItems, or get throws IndexOutOfBoundsException.
		return groupItems.get(index);
	}

	public List<ContactItem> getContactItemsBy(int index,
			ContactService contactService, Context context) {
		List<ContactItem> contactItems = new ArrayList<ContactItem>();
		// The group item supplies the contacts; each one reuses the cached ContactItem for its id
		// or creates one and caches it, so repeated calls return the same objects.
		GroupItem groupItem = getGroupItem(index);
		List<Contact> contacts = groupItem
				.getContacts(contactService, context);
		if (!CollectionUtils.isEmpty(contacts)) {
			for (Contact contact : contacts) {
				ContactItem contactItem = contactItemMap.get(contact.getId());
				if (null == contactItem) {
					contactItem = new ContactItem(contact);
					contactItemMap.put(contactItem.getId(), contactItem);
				}
				contactItems.add(contactItem);
			}
		} else {

			return contactItems;
		}

		return contactItems;
	}

	public void addContackItem(ContactItem contactItem) {
		// Only adds when the id is absent, so unlike addConversationItem it never overwrites an
		// existing entry.
		if (contactItemMap != null
				&& contactItemMap.get(contactItem.getId()) == null) {
			contactItemMap.put(contactItem.getId(), contactItem);
		}
	}

	public List<ContactItem> getAllContactItems(int contactType) {
		List<ContactItem> contactItems = new ArrayList<ContactItem>();

		// Type 1 lists friends, 2 classes, 3 general contacts; any other type returns an empty
		// list.
		switch (contactType) {
		case 1:
			if (null != frendItemMap && frendItemMap.size() > 0) {
				for (String key : frendItemMap.keySet()) {
					contactItems.add(frendItemMap.get(key));
				}
			}
			break;
		case 2:
			if (null != clazzItemMap && clazzItemMap.size() > 0) {
				for (String key : clazzItemMap.keySet()) {
					contactItems.add(clazzItemMap.get(key));
				}
			}
			break;
		case 3:
			if (null != contactItemMap && contactItemMap.size() > 0) {
				for (String key : contactItemMap.keySet()) {
					contactItems.add(contactItemMap.get(key));
				}
			}
			break;
		default:
			break;
		}
		return contactItems;
	}

	public void addAppItem(AppItem appItem) {
		if (!appItems.contains(appItem)) {
			appItems.add(appItem);
		}
	}

	public List<AppItem> getAppItems() {
		return appItems;
	}

	public void addTweetItem(TweetItem tweetItem) {
		// Appends only when the list holds no equal TweetItem, so a reloaded tweet does not appear
		// twice.
		if (!tweetItems.contains(tweetItem)) {
			tweetItems.add(tweetItem);
		}
	}

	public void addTweetItemToFirst(TweetItem tweetItem) {
		// Same duplicate check, but the new item goes to the front of the list.
		if (!tweetItems.contains(tweetItem)) {
			tweetItems.add(0, tweetItem);
		}
	}

	/**
	 * @return List<TweetItem>
	 */
	public List<TweetItem> getTweetItems() {
		// Recreates the list if it was set to null, so callers never receive null.
		if (null == tweetItems) {
			tweetItems = new ArrayList<TweetItem>(0);
		}
		return tweetItems;
	}

	/**
	 * The view type names the list the deletion came from, so the other list is cleaned: SQUARE
	 * removes from the main list and MAIN from the square list; a null type does nothing.
	 */
	public synchronized void syncDeleteTweet(ViewType type, TweetItem item) {
		if (type != null) {
			if (ViewType.SQUARE == type && (getTweetItems().size() > 0) && getTweetItems().contains(item)) {
				getTweetItems().remove(item);
			} else if (ViewType.MAIN == type && (getSquareTweetItems().size() > 0) && getSquareTweetItems().contains(item)) {
				getSquareTweetItems().remove(item);
			}
		}
	}

	public void refreshDeletedCache(TweetItem item) {
		// Any tweet that quotes the deleted item, matched by equality and with a non-empty quoted
		// id, has that quote replaced by the deleted-item text, first in the main list and then in
		// the square list.
		for (TweetItem tweetItem : getTweetItems()) {
			if ((null != tweetItem.getReferedTweet()) && (!StringUtils.isEmpty(tweetItem.getReferedTweet().getId()))) {
				if (tweetItem.getReferedTweet().equals(item)) {
					tweetItem.getReferedTweet().setNone(getString(R.string.item_deleted_tips));
				}
			}
		}
		for (TweetItem tweetItem : getSquareTweetItems()) {
			if ((null != tweetItem.getReferedTweet()) && (!StringUtils.isEmpty(tweetItem.getReferedTweet().getId()))) {
				if (tweetItem.getReferedTweet().equals(item)) {
					tweetItem.getReferedTweet().setNone(getString(R.string.item_deleted_tips));
				}
			}
		}

		// After the quotes are marked, the deleted item itself is removed from both lists.
		if (getTweetItems().size() > 0) {
			if (getTweetItems().contains(item)) {
				getTweetItems().remove(item);
			}
		}
		if (getSquareTweetItems().size() > 0) {
			if (getSquareTweetItems().contains(item)) {
				getSquareTweetItems().remove(item);
			}
		}
	}

	public synchronized void addSquareTweetItem(TweetItem tweetItem) {
		// Same duplicate check as addTweetItem, applied to the square list under the instance
		// lock.
		if (!squareTweetItems.contains(tweetItem)) {
			squareTweetItems.add(tweetItem);
		}
	}

	public void addSquareTweetItemToFirst(TweetItem tweetItem) {
		if (!squareTweetItems.contains(tweetItem)) {
			squareTweetItems.add(0, tweetItem);
		}
	}

	/**
	 * @return List<TweetItem>
	 */
	public synchronized List<TweetItem> getSquareTweetItems() {
		// Lazily recreates the square list under the instance lock so callers never get null.
		if (null == squareTweetItems) {
			squareTweetItems = new ArrayList<TweetItem>(0);
		}
		return squareTweetItems;
	}

	/**
	 * @return List<TagItem>
	 */
	public List<TagItem> getGradeList() {
		return gradeList;
	}

	public void addGradeToList(TagItem grade) {
		// No duplicate check: adding the same grade twice keeps two entries; the subject and
		// course adders below behave the same.
		this.gradeList.add(grade);
	}

	public List<TagItem> getSubjectList() {
		return subjectList;
	}

	public void addSubjectToList(TagItem subject) {
		this.subjectList.add(subject);
	}

	public List<TagItem> getCourseList() {
		return courseList;
	}

	public void addCourseToList(TagItem course) {
		this.courseList.add(course);
	}

	public String getConversationCacheName() {
		// Cache file names are per host, for example host id 42 gives cache_conversation_42.data,
		// so users sharing a device do not read each other's cache.
		return new StringBuilder("cache_conversation").append("_")
				.append(getHost().getId()).append(".data").toString();
	}

	public String getTweetCacheName() {
		return new StringBuilder("cache_tweet").append("_")
				.append(getHost().getId()).append(".data").toString();
	}

	public String getContactCacheName() {
		return new StringBuilder("cache_contact").append("_")
				.append(getHost().getId()).append(".data").toString();
	}

	public String getAtMeTweetCacheName() {
		return new StringBuilder("cache_tweet_at_me").append("_")
				.append(getHost().getId()).append(".data").toString();
	}

	public String getCommentTweetCacheName() {
		return new StringBuilder("cache_tweet_comment").append("_")
				.append(getHost().getId()).append(".data").toString();
	}

	public String getPraiseTweetCacheName() {
		return new StringBuilder("cache_tweet_praise").append("_")
				.append(getHost().getId()).append(".data").toString();
	}
	
	/*
	 * 每门课程的作业提醒缓存
	 */
	public String getHomeworkTweetCacheName(String courseId) {
		// Per host and course, for example host 42 and course 7 give
		// cache_tweet_homework_42_7.data.
		return new StringBuilder("cache_tweet_homework").append("_")
				.append(getHost().getId()).append("_").append(courseId)
				.append(".data").toString();
	}
	
	/*
	 * 每个班级的通告提醒缓存
	 */
	public String getNotificationTweetCacheName(String classroomId) {
		return new StringBuilder("cache_tweet_notification").append("_")
				.append(getHost().getId()).append("_").append(classroomId)
				.append(".data").toString();
	}
	
	public String getPrivacySettingCacheName(){
		return new StringBuilder("cache_settings_privacy").append("_").append(getHost().getId())
				.append(".data").toString();
	}
	/**
	 * Exit
	 */
	public void Exit() {
		// Ends the whole process at once; no cleanup in this class runs first.
		System.exit(0);
	}

	/**
	 * 配置默认帐号
	 * 
	 * @param account
	 */
	public void setDefaultAccount(SharedPreferenceUtils sharedPreferenceUtils,
			Account account) {
		// Writes the account into the preferences under the same keys
		// getHost(SharedPreferenceUtils) reads back.
		sharedPreferenceUtils.put("key_user_id", account.getUserId());
		sharedPreferenceUtils.put("key_username", account.getUsername());
		sharedPreferenceUtils.put("key_password", account.getPassword());
		// Marks the account as remembered; removeDefaultAccount clears this flag together with the
		// other keys.
		sharedPreferenceUtils.put("key_is_remember_account", true);
		sharedPreferenceUtils.put("key_role", account.getRole());
		sharedPreferenceUtils.put("key_user_name", account.getName());
		sharedPreferenceUtils.put("key_user_photo", account.getPhotoJson());
		sharedPreferenceUtils.put("key_user_director", account.getDirector());
		sharedPreferenceUtils.put("key_user_school_id", account.getSchoolId());
		sharedPreferenceUtils.put("key_user_status", account.getStatus());
		sharedPreferenceUtils.put("key_user_ecampus", account.getEcampus());
		sharedPreferenceUtils.put("key_class_id", account.getClassId());
		sharedPreferenceUtils.put("key_apps", account.getApps());
	}

	public void removeDefaultAccount() {
		// Removes every key setDefaultAccount wrote, so a following getHost(SharedPreferenceUtils)
		// reads defaults for each field.
		sharedPreferenceUtils.remove("key_user_id", "key_username", "key_password",
				"key_is_remember_account", "key_role", "key_user_name",
				"key_user_name", "key_user_photo", "key_user_director",
				"key_user_school_id", "key_user_status", "key_user_ecampus",
				"key_class_id", "key_apps");

	}

	/**
	 * 从配置中读取默认帐号
	 * @return ContactItem
	 */
	public ContactItem getHost(SharedPreferenceUtils sharedPreferenceUtils) {

		// Builds a fresh item from stored values on every call; the integer flags for director and
		// ecampus count as true when non-zero, with 0 as the default.
		Contact contact = new Contact();
		contact.setId(sharedPreferenceUtils.getString("key_user_id"));
		contact.setName(sharedPreferenceUtils.getString("key_user_name"));
		contact.setType(sharedPreferenceUtils.getInt("key_role"));
		contact.setPhotoJson(sharedPreferenceUtils.getString("key_user_photo"));
		contact.setDirector(sharedPreferenceUtils.getInt("key_user_director", 0) != 0);
		contact.setSchoolId(sharedPreferenceUtils.getString("key_user_school_id"));
		contact.setStatus(sharedPreferenceUtils.getString("key_user_status"));
		contact.setEcampus(sharedPreferenceUtils.getInt("key_user_ecampus", 0) != 0);
		contact.setClassId(sharedPreferenceUtils.getString("key_class_id"));
		contact.setApps(sharedPreferenceUtils.getString("key_apps"));

		return new ContactItem(contact);
	}

	/**
	 * @return String
	 */
	public String getDevicesInfo() {

		return android.os.Build.MODEL;
	}

	/**
	 * 清除缓存目录
	 * 
	 * @param cacheUtils
	 */
	public void clearAllCaches(CacheUtils cacheUtils) {
		File dir = this.getCacheDir();
		// Passes the current time in milliseconds to clearCacheFolder and logs the number of files
		// it reports.
		int filesCount = cacheUtils.clearCacheFolder(dir, new Date().getTime());
		Log.d("Xiaoxin", "删除了" + filesCount + "个文件。");
	}

	public void startMessageService() {
		// Starting an already running service delivers another start request to it rather than
		// creating a second instance.
		Intent service = new Intent(AppContext.this, MessageService.class);
		startService(service);
	}

	public void stopMessageService() {
		Intent service = new Intent(AppContext.this, MessageService.class);
		stopService(service);
	}

	public String creditGet() {
		// Credit values are stored as strings and default to "0" when absent; creditLevel and
		// creditLast behave the same.
		return sharedPreferenceUtils.getString("key_creditGet", "0");

	}

	public String creditLevel() {
		return sharedPreferenceUtils.getString("key_creditLevel", "0");
	}

	public String creditLast() {
		return sharedPreferenceUtils.getString("key_creditLast", "0");
	}

	public void startAudioService(int op, TweetItem sourceData) {

		// Starts the service only for an item that has a voice attachment; otherwise the call does
		// nothing.
		if (null != sourceData) {

			if (null != sourceData.getVoice()) {

				Intent service = new Intent(AppContext.this, AudioService.class);
				Bundle bundle = new Bundle();
				// The service receives the operation code, the item id and the voice URI in the
				// extras bundle.
				bundle.putInt("key_audios_op", op);

				bundle.putString("key_audios_item_id", sourceData.getId());
				bundle.putString("key_audios_path", sourceData.getVoice()
						.getUri());
				service.putExtras(bundle);
				startService(service);
			}
		}
	}

	public void stopAudioService() {
		Intent service = new Intent(AppContext.this, AudioService.class);
		stopService(service);
	}

	/**
	 * 判断当前服务是否运行中 className 采取类名 例如: cn.com.melrolix.qidian.service.MessageService
	 * 
	 * @param className
	 * @return
	 */
	public boolean isServiceRunning(String className) {

		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName()
						.equals(className) == true) {
					isRunning = true;
					break;
				}
			}
			return isRunning;
		} else {
			return false;
		}
	}

	/**
	 * @return NativeSetting
	 */
	public NativeSetting getNativeSetting() {
		return nativeSetting;
	}

	public void setNativeSetting(NativeSetting nativeSetting) {
		this.nativeSetting = nativeSetting;
	}

	/**
	 * Set Notification
	 * 
	 * @param id
	 * @param msg
	 * @param i
	 * @param context
	 * 
	 */
	public void showMsgState(int id, String msg, Intent i, Context context) {
		// A unique action makes each Intent differ under Intent.filterEquals, so
		// PendingIntent.getActivity returns a new PendingIntent carrying this intent's extras
		// instead of an earlier one with request code 0.
		i.setAction(String.valueOf(System.currentTimeMillis()));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_IMMUTABLE);
		// Creating a channel whose id already exists does not make a second channel, so calling
		// this before every notification is harmless; the channel id is TAG.
		getNotificationManager().createNotificationChannel(new NotificationChannel(TAG,
				getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, TAG)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(msg)
				.setContentTitle(getString(R.string.notification)).setContentText(msg)
				.setContentIntent(pendingIntent).build();
		// Auto-cancel clears the notification when tapped; lights are always on, while sound and
		// vibration follow nativeSetting and stay off when it is null.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		if (null != nativeSetting && nativeSetting.getIsSoundRemind()) {

			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (null != nativeSetting && nativeSetting.getIsVibrateRemind()) {

			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Reusing an id replaces the notification shown under it; dismissMsgState cancels by the
		// same id.
		getNotificationManager().notify(id, notification);

	}

	public void dismissMsgState(int id) {
		getNotificationManager().cancel(id);
	}

	public NotificationManager getNotificationManager() {
		if (null == notificationManager) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * 是否已登录
	 * 
	 * @return Boolean
	 */
	public boolean isLogin() {

		// Reads the stored account fresh each time instead of the cached host, so the result
		// depends on what getString returns for key_user_id.
		ContactItem ci = getHost(sharedPreferenceUtils);
		return (ci != null) && (ci.getId() != null);
	}

	public synchronized void clearAllContextData() {
		// Resets per-user state: the latest ids go back to "-1", the max tweet id preference and
		// the in-memory contact maps are cleared, and the host is dropped.
		latestChatId = "-1";
		latestTweetId = "-1";
		getSharedPreferenceUtils().remove("key_max_tweet_id");
		contactItemMap.clear();
		frendItemMap.clear();
		clazzItemMap.clear();
		appItems.clear();
		messageCount = null;
		host=null;
		// The friend and class cache names are built with getContactCacheName, which calls getHost
		// and rereads the preferences because host was set to null just above.
		getCacheUtils().deleteCache("friend_"+getContactCacheName());
		getCacheUtils().deleteCache("clazz_"+getContactCacheName());
		// Removes every notification this app shows, then empties the group, forum and
		// group-contact collections.
		getNotificationManager().cancelAll();
		clearAllGroupList();
	}

	/**
	 * @return CacheUtils
	 */
	public CacheUtils getCacheUtils() {
		if (null != cacheUtils) {
			cacheUtils = new CacheUtils();
			cacheUtils.setContext(this);
		}
		return cacheUtils;
	}

	public WakeLock getmWakeLock() {
		if (null == mWakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// Created once and tagged with TAG; this method does not acquire it, so callers must
			// acquire and release it themselves.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					AppContext.TAG);
		}
		return mWakeLock;
	}

	public synchronized void flushTweetCache() {
		// Converts each non-null cached TweetItem to a Tweet and saves the whole list under the
		// host's tweet cache name; an empty list is still saved, replacing the previous file.
		List<Tweet> tweets = new ArrayList<Tweet>();
		List<TweetItem> tweetItems = getTweetItems();
		if (!CollectionUtils.isEmpty(tweetItems)) {
			for (TweetItem tweetItem : tweetItems) {
				if (null != tweetItem) {
					tweets.add(tweetItem.toTweet());
				}
			}
		}
		TweetListModel tweetListModel = new TweetListModel(tweets);
		cacheUtils.saveObject(tweetListModel, getTweetCacheName());
	}

	public String getCameraAction() {
		return cameraAction;
	}

	public void setCameraAction(String cameraAction) {
		this.cameraAction = cameraAction;
	}

	public List<AudioPlayActionListener> getAudioListenners() {
		if (null == audioListenners) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		return audioListenners;
	}

	/**
	 * Null list is recreated first; a listener already present is not added twice.
	 */
	public void addAudioListenner(AudioPlayActionListener audioListenner) {
		if (null == audioListenners) {
			audioListenners = new ArrayList<AudioPlayActionListener>(0);
		}
		if (!audioListenners.contains(audioListenner)) {
			audioListenners.add(audioListenner);
		}
	}

	public void audioListenerExecute(int op, String id, String uri) {
		// Listeners are called in the order they were added; a listener that adds or removes
		// listeners during this call makes the iterator throw ConcurrentModificationException.
		for (AudioPlayActionListener audioListenner : getAudioListenners()) {
			audioListenner.onPlayActionListenner(op, id, uri);
		}
	}

	private List<AudioPlayActionListener> audioListenners = new ArrayList<AudioPlayActionListener>(
			0);
	private List<TweetItem> squareTweetItems = new ArrayList<TweetItem>();

	public boolean changeTweetItemMediaState(String uri, String id,
			MediaState mediaState) {
		// Locks on the class, not the instance, so it is serialized with
		// changeSquareTweetItemMediaState and setMessageCount but not with the synchronized
		// instance methods.
		synchronized (AppContext.class) {
			boolean flag = false;
			for (TweetItem tweetItem : getTweetItems()) {
				// Both the voice URI and the tweet id must match; only the first matching item is
				// updated, and the return value tells whether one was found.
				if ((tweetItem.getVoice() != null)
						&& (!StringUtils.isEmpty(tweetItem.getVoice().getUri()))
						&& (tweetItem.getVoice().getUri().equals(uri))
						&& (!StringUtils.isEmpty(tweetItem.getId()))
						&& (tweetItem.getId().equals(id))) {

					tweetItem.setVoiceState(mediaState);

					flag = true;
					break;
				}
			}
			return flag;
		}
	}

	public boolean changeSquareTweetItemMediaState(String uri, String id,
			MediaState mediaState) {
		synchronized (AppContext.class) {
			boolean flag = false;
			for (TweetItem tweetItem : getSquareTweetItems()) {
				if ((tweetItem.getVoice() != null)
						&& (!StringUtils.isEmpty(tweetItem.getVoice().getUri()))
						&& (tweetItem.getVoice().getUri().equals(uri))
						&& (!StringUtils.isEmpty(tweetItem.getId()))
						&& (tweetItem.getId().equals(id))) {

					tweetItem.setVoiceState(mediaState);

					flag = true;
					break;
				}
			}
			return flag;
		}
	}

	public TweetItem findTweetItemByPath(String path) {
		TweetItem mediaItem = null;
		// Returns the first item whose voice URI equals path, or null when none matches or path is
		// null.
		for (TweetItem tweetItem : getTweetItems()) {
			if ((tweetItem.getVoice() != null)
					&& (!StringUtils.isEmpty(tweetItem.getVoice().getUri()))) {

				if (tweetItem.getVoice().getUri().equals(path)) {
					mediaItem = tweetItem;
					break;
				}
			}
		}
		return mediaItem;
	}

	public int findTweetItemIndexByPath(String path) {
		int position = -1;
		int index = 0;
		// index counts every item, including those without a voice, so the result is the item's
		// position in getTweetItems; -1 means not found.
		for (TweetItem tweetItem : getTweetItems()) {
			if ((tweetItem.getVoice() != null)
					&& (!StringUtils.isEmpty(tweetItem.getVoice().getUri()))) {

				if (tweetItem.getVoice().getUri().equals(path)) {
					position = index;
					break;
				}
			}
			index++;
		}
		return position;
	}

	private TweetItem currTweetItem;

	public TweetItem getCurrTweetComment() {

		return currTweetItem;
	}

	public void setCurrTweetComment(TweetItem tweetItem) {
		this.currTweetItem = tweetItem;
	}

	/**
	 * -1 is the value until setUploadWeikeState is called.
	 */
	private int uploadWeikeState = -1;

	public int getUploadWeikeState() {
		return uploadWeikeState;
	}

	public void setUploadWeikeState(int uploadWeikeState) {
		this.uploadWeikeState = uploadWeikeState;
	}

	public Bitmap getTempBm() {
		return tempBm;
	}

	public void setTempBm(Bitmap tempBm) {
		this.tempBm = tempBm;
	}

	/**
	 * 
	 * @param locale
	 * @param isDefault
	 */
	public void UpdateResConfiguration(Locale locale, boolean isDefault) {
		// A default request, a null locale and any language other than English or Chinese all
		// store "def" and apply the system locale; English and Chinese store their language code
		// and apply it.
		if (isDefault) {
			sharedPreferenceUtils.put("key_setting_language", "def"); // 保存设置语言
			language = "def";
			setResConfiguration(Locale.getDefault()); // 设置app语言
		} else {
			if (locale == null) {
				sharedPreferenceUtils.put("key_setting_language", "def");
				language = "def";
				setResConfiguration(Locale.getDefault());
			} else if (Locale.ENGLISH.getLanguage().equals(
					locale.getLanguage())) { // 英语则设置成英语
				language = locale.getLanguage();
				sharedPreferenceUtils.put("key_setting_language",
						locale.getLanguage()); // 保存设置语言
				setResConfiguration(locale);
			} else if (Locale.CHINESE.getLanguage().equals(
					locale.getLanguage())) { // 中文则设置成中文
				language = locale.getLanguage();
				sharedPreferenceUtils.put("key_setting_language",
						locale.getLanguage()); // 保存设置语言
				setResConfiguration(locale);
			} else {
				sharedPreferenceUtils.put("key_setting_language", "def"); // 保存设置语言
				language = "def";
				setResConfiguration(Locale.getDefault());
			}
		}

	}

	private void setResConfiguration(Locale locale) {
		Log.e("setResConfiguration", locale.getLanguage());
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		// Any language other than English or Chinese is shown in English; for example a French
		// system locale passed as default still saves "def" but sets the resources to English.
		if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) && !Locale.CHINESE.getLanguage().equals(
				locale.getLanguage())) {
			configuration.locale = Locale.ENGLISH;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		getResources().updateConfiguration(configuration, dm);
	}


	private void initResConfig() {
		// A missing setting reads as "def"; a stored "zh" or "en" selects that language, and any
		// other stored value falls back to the system default.
		String config = sharedPreferenceUtils.getString("key_setting_language", "def");
		if (config.equals("def")) { // 如果是默认语言则使用系统默认语言设置
			UpdateResConfiguration(Locale.getDefault(), true);
		} else if (config.equals(Locale.CHINESE.getLanguage())) { // 如果是中文
			UpdateResConfiguration(Locale.CHINESE, false);
		} else if (config.equals(Locale.ENGLISH.getLanguage())) {
			UpdateResConfiguration(Locale.ENGLISH, false);
		} else {
			UpdateResConfiguration(Locale.getDefault(), true);
		}
	}

	public String vfsUrl;
	/** 定义一个临时TweetItem */
	public TweetItem tempTweetItem;  
	
	public TweetItem getTempTweetItem() {
		return tempTweetItem;
	}

	public void setTempTweetItem(TweetItem tempTweetItem) {
		this.tempTweetItem = tempTweetItem;
	}
	
	public boolean isAddHWSuccess() {
		return isAddHWSuccess;
	}

	public void setAddHWSuccess(boolean isAddHWSuccess) {
		this.isAddHWSuccess = isAddHWSuccess;
	}

	public Map<String, UpdateData> getUpdataMaps() {
		return updateDataMaps;
	}

	/**
	 * Returned as the live map by getUpdataMaps, so callers add and remove entries directly.
	 */
	private Map<String, UpdateData> updateDataMaps = new HashMap<String, UpdateData>();

	private TweetItem mTweetItem;
	private IntentMediaPlayer mIntentPlayer;

	public TweetItem getCurrentAudioSource() {
		return mTweetItem;
	}

	/**
	 * Lazily creates the single facade player; its constructor is private, so this is the only way
	 * to obtain one.
	 */
	public IntentMediaPlayer getOpenMediaPlayer() {
		if (null == mIntentPlayer) {
			mIntentPlayer = new IntentMediaPlayer();
		}
		return mIntentPlayer;
	}

	private List<MediaplayerListener<TweetItem>> mPlayerListeners = new ArrayList<MediaplayerListener<TweetItem>>();

	public List<MediaplayerListener<TweetItem>> getBindPlayerListener() {
		return mPlayerListeners;
	}

	/**
	 * Binding goes through the facade, which stores the listener in mPlayerListeners once, judged
	 * by equality.
	 */
	public void bindPlayerListener(
			MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().registMediaListener(mediaplayerListener);
	}

	public void unbindPlayerListener(
			MediaplayerListener<TweetItem> mediaplayerListener) {
		getOpenMediaPlayer().unregistMediaListener(mediaplayerListener);
	}

	private XxinMediaPlayer<TweetItem> mMediaPlayer;

	/**
	 * Once set, the facade forwards controls to this player; while it is null, play falls back to
	 * starting PlayerService.
	 */
	public void setConcreteMediaPlayer(XxinMediaPlayer<TweetItem> mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	/**
	 * Facade that forwards each control to the concrete player when one is registered and
	 * otherwise either starts PlayerService or does nothing.
	 */
	public class IntentMediaPlayer implements XxinMediaPlayer<TweetItem> {
		private IntentMediaPlayer() {
		}

		private void startAction(String action) {
			Intent openPlayerService = new Intent(AppContext.this,
					PlayerService.class);
			openPlayerService.setAction(action);
			startService(openPlayerService);
		}

		@Override
		public void play() {
			// Without a concrete player the request goes to PlayerService with action "play";
			// stop, pause, forward and rewind simply do nothing in that case.
			if (null != mMediaPlayer) {
				mMediaPlayer.play();
			} else {
				startAction("play");
			}
		}

		@Override
		public boolean isPlaying() {
			// Reports false whenever no concrete player is registered.
			return null == mMediaPlayer ? false : mMediaPlayer.isPlaying();
		}

		@Override
		public void stop() {
			if (null != mMediaPlayer) {
				mMediaPlayer.stop();
			}
		}

		@Override
		public void pause() {
			if (null != mMediaPlayer) {
				mMediaPlayer.pause();
			}
		}

		@Override
		public void next() {
		}

		@Override
		public void prev() {
		}

		@Override
		public void setListener(
				MediaplayerListener<TweetItem> mediaplayerListener) {

		}

		public void registMediaListener(
				MediaplayerListener<TweetItem> mediaplayerListener) {
			// Duplicates are judged by equality, so a listener registered twice is stored once;
			// unregister removes it only if present.
			if (!mPlayerListeners.contains(mediaplayerListener)) {
				mPlayerListeners.add(mediaplayerListener);
			}
		}

		public void unregistMediaListener(
				MediaplayerListener<TweetItem> mediaplayerListener) {
			if (mPlayerListeners.contains(mediaplayerListener)) {
				mPlayerListeners.remove(mediaplayerListener);
			}
		}

		@Override
		public void forward(int time) {
			if (null != mMediaPlayer) {
				mMediaPlayer.forward(time);
			}
		}

		@Override
		public void rewind(int time) {
			if (null != mMediaPlayer) {
				mMediaPlayer.rewind(time);
			}
		}

		@Override
		public void bindAudioSource(TweetItem item) {
			// The source is stored even without a concrete player, so getCurrentAudioSource and
			// getBindedAudioSource return it either way.
			mTweetItem = item;
			if (null != mMediaPlayer) {
				mMediaPlayer.bindAudioSource(item);
			}
		}

		@Override
		public TweetItem getBindedAudioSource() {
			return mTweetItem;
		}

	}

	public static void setMessageCount(MessageCount count) {
		// A null count is ignored; otherwise each field is copied into the shared object under the
		// class lock, so code holding that object sees the new values.
		if (count != null) {
			synchronized (AppContext.class) {
				getMessageCount().setChatMessageCount(count.getChatMessageCount());
				getMessageCount().setCount(count.getCount());
				getMessageCount().setFeedid(count.getFeedid());
				getMessageCount().setHasNewHomeWork(count.getHasNewHomeWork());
				getMessageCount().setHasNewNotice(count.getHasNewNotice());
				getMessageCount().setNewApply(count.isNewApply());
				getMessageCount().setNewCommentCount(count.getNewCommentCount());
				getMessageCount().setNewExam(count.isNewExam());
				getMessageCount().setPmid(count.getPmid());
				getMessageCount().setTweetCount(count.getTweetCount());
				getMessageCount().setUsers(count.getUsers());
			}
		}
	}

	public static MessageCount getMessageCount() {
		// Lazily created with no lock; clearAllContextData sets the field to null, and the next
		// call builds a new empty count.
		if (messageCount == null) {
			messageCount = new MessageCount();
		}
		return messageCount;
	}

	public NativeSetting loadNativeSettings() {
		// Reads the first settings row whose userId equals the host id; if the query throws, the
		// error is logged and the field keeps its earlier value.
		DbUtils db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		WhereBuilder where = WhereBuilder.b("userId", "=", this.getHost()
				.getId());
		try {
			nativeSetting = db.findFirst(NativeSetting.class, where);
		} catch (DbException e) {
			Log.e(TAG, e.getMessage());
		}
		// With no stored row, every notification option, sound and vibration are switched on for
		// the host; this default is kept in memory only and is not written to the database here.
		if (null == nativeSetting) {
			// default setting
			nativeSetting = new NativeSetting();
			nativeSetting.setReceiveNotification(true);
			nativeSetting.setIsChatMessage(true);
			nativeSetting.setIsTweet(true);
			nativeSetting.setIsHomework(true);
			nativeSetting.setIsNotification(true);

			nativeSetting.setIsSoundRemind(true);
			nativeSetting.setIsVibrateRemind(true);
			nativeSetting.setUserId(this.getHost().getId());
		}
		setNativeSetting(nativeSetting);
		return nativeSetting;
	}

	public String getUserAgent() {
		if (StringUtils.isEmpty(userAgent)) {
			// Built once and cached; the first %s becomes the Android release, a slash, the
			// package name followed by the version name, an underscore and the version code, for
			// example 13/pkg1.2_5, then the model and build id fill the other two.
			String formatStr = "Mozilla/5.0 (Linux; U; Android %s; zh-cn; %s Build/%s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
			PackageInfo packageInfo;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				userAgent = String
						.format(formatStr,
								new StringBuilder(Build.VERSION.RELEASE)
										.append("/")
										.append(packageInfo.packageName)
										.append(packageInfo.versionName)
										.append("_")
										.append(packageInfo.versionCode)
										.toString(), Build.MODEL, Build.ID);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return userAgent;
	}

	/**
	 * 赞缓存id
	 */
	private volatile HashMap<String, ThreadStatus> praiseIdMap;
	

	/**
	 * Lazily created under the instance lock, so two threads asking at once get the same map.
	 */
	public synchronized HashMap<String, ThreadStatus> getPraiseIdMap() {
		if(null==praiseIdMap){
			praiseIdMap=new HashMap<String, ThreadStatus>();
		}
		return praiseIdMap;
	}

	private OnSendMessageListener mSendMsgListener;

	public void setOnSendMessageListener(OnSendMessageListener listener) {
		this.mSendMsgListener = listener;
	}

	/**
	 * Only the last listener set receives the parameters; with none set the call is dropped.
	 */
	public void notiySend(Map<String, Object> param) {
		if (null != mSendMsgListener) {
			mSendMsgListener.onSend(param);
		}
	}
	
}
