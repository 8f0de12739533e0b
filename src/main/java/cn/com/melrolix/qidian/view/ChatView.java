/*
 * Runs one chat screen for a conversation or a single contact: it resolves the conversation from
 * the launching intent, loads the newest page of stored messages on the app executor, and shows
 * them in a pull-down list drawn by the inner ChatMessageAdapter. Background tasks hand their
 * results to MyHandler as what codes, and the handler applies them on the main thread by appending
 * rows, scrolling, starting voice playback or showing an error toast. Once the first page is
 * shown, ChatMessageThread polls for newer incoming messages every five seconds, and each
 * pull-down loads the next older page. Outgoing text, voice and picture messages are built by
 * createChatMessageItem from shared fields such as attachmentPath and pictureId, appended to
 * chatMessageItems and passed to the message manager, whose msgSendCommplted callback records the
 * result. The lifecycle methods, onNewIntent, the download listener and the adapter all share
 * chatMessageItems and the two audio indexes.
 */
package cn.com.melrolix.qidian.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.service.ChatMessageService;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ChatPictureAdapter;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.chat.MessageManager;
import cn.com.melrolix.qidian.chat.MessageObserver;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.manager.MediaDownloadManager;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.service.ChatService;
import cn.com.melrolix.qidian.utils.EmotionUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.MsgEditView;
import cn.com.melrolix.qidian.widget.PicGridView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.media.VoiceRecorder;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.sslcs.multiselectalbum.Bimp;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 聊天视图控制类(包括群聊，单人聊天，好友提醒聊天)
 *
 */
public class ChatView extends FoxIocActivity implements MsgEditView.OnActionListener, MessageObserver
{
	/**
	 * Log tag written by ChatMessageThread when its polling is interrupted.
	 */
	public static final String TAG = "Xiaoxin-ChatView";
	/**
	 * 加载聊天历史消息
	 */
	public static final int VIEW_STATE_LOADING_CHAT_MESSAGES = 0;
	/**
	 * 载入聊天记录成功
	 */
	public static final int VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS = 1;
	/**
	 * 已加载完成(最早)的聊天消息
	 */
	public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE = 6;
	/**
	 * 接收新消息
	 */
	public static final int VIEW_STATE_RECEIVE_NEW_MESSAGE = 4;
	/**
	 * 已加载更早的聊天消息
	 */
	public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS = 5;
	/**
	 * 语音加载完成
	 */
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 3;
	/**
	 * 更新聊天消息状态
	 */
	public static final int VIEW_STATE_MESSGAE_STATE_CHANGED = 2;
	/**
	 * 添加消息至列表底部
	 */
	public static final int VIEW_STATE_ADD_MESSAGES_BOTTOM = 0;
	/**
	 * 加载消息出错
	 */
	public static final int VIEW_STATE_ERROR = -1;
	public static final String PICTURES_ACTION = "pictures_action";
	// 上下文
	private AppContext appContext;
	// 消息管理器
	private MessageManager messageManager;
	// 聊天消息集合
	private List<ChatMessageItem> chatMessageItems = new ArrayList<ChatMessageItem>(0);
	// 消息记录
	private ChatMessageAdapter adtChatMessage;
	/**
	 * Bound through the annotation to the view with this id in view_chat; onCreate uses it,
	 * lvMessages and llRecorderBox through showLoadingView right after setContentView.
	 */
	@ViewInject(id = R.id.loading)
	// 加载视图
	private ProgressBar ivLoading;
	// 语音录制窗口
	@ViewInject(id = R.id.view_chat_recorder_box)
	private LinearLayout llRecorderBox;
	/**
	 * Unread badge: onReceiveNewMessage shows the running count of polled messages in it, and a
	 * tap hides it, zeroes msgCount and jumps to the last row.
	 */
	@ViewInject(id = R.id.ic_msg_text)
	private TextView icMsgText;
	/**
	 * 语音效果bmp
	 */
	@ViewInject(id = R.id.view_chat_recorder_bmp)
	private ImageView ivRecorderBmp;
	// 设置按钮
	private RotateImageView btnSettings;
	// 消息输入视图
	private MsgEditView msgEditView;
	// 消息列表
	@ViewInject(id = R.id.view_chat_content_listview)
	private RefreshListView lvMessages;
	/**
	 * Layout whose size changes reach resizeListener, which posts ROOT_LAYOUT_CHANGED so the list
	 * is redrawn and moved to its last row.
	 */
	@ViewInject(id = R.id.chat_panel)
	private ChatMsgLinearLayout chatPanel;
	// 当前的好友信息
	private ContactItem currentContactItem;
	// 当前的会话Id,发送消息时或者读取消息时用户
	private String currentContactId;
	// 当前的会话
	private ConversationItem currentConversationItem;
	// 上一个播放语音的消息Item索引
	private int prevAudioPlayChatMessageIndex = -1;
	// 当前播放语音消息的Item索引
	private int currentAudioPlayChatMessageIndex = 0;
	/**
	 * Holds page 1 of the history, CHAT_MESSAGE_NUMBER_PER_PAGE messages, filled by the first
	 * load; older pages use a new Pager built from currentPage, so this one is not reused for
	 * them.
	 */
	private Pager<ChatMessage> pager = new Pager<ChatMessage>(Constants.CHAT_MESSAGE_NUMBER_PER_PAGE, 1);
	@Inject
	private ExceptionUtils exceptionUtils;
	@Inject
	private ConversationService conversationService;
	/**
	 * Loads history pages, polls for new incoming messages and removes stored messages; every call
	 * to it in this class runs on the executor or the polling thread, never on the main thread.
	 */
	@Inject
	private ChatMessageService chatMessageService;
	/**
	 * Rebuilt by initVoiceRecorder at each recording start around the new MediaRecorder, animating
	 * ivRecorderBmp with recorderEffectPicResources.
	 */
	private VoiceRecorder voiceRecorder;
	private MediaRecorder mediaRecorder;
	private ClipboardManager clipboardManager;
	/**
	 * Player for the voice being heard, or null once stopAudio has released it; playAudio releases
	 * an older player only when prevAudioPlayChatMessageIndex is not -1.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Local file of the latest voice recording or prepared picture; createChatMessageItem reads it
	 * for classify 2 and 3, so initVoiceRecorder, createImage or createForwardImage must set it
	 * just before that call.
	 */
	private String attachmentPath;
	/**
	 * UUID naming the .amr file of the current recording and reused as the id of its FoxAudio.
	 */
	private String attachmentId;
	/**
	 * Recorded duration from VoiceRecorder, checked against AUDIO_EFFECTIVE_LENGTH and stored as
	 * the audio length.
	 */
	private int mediaLength;
	/**
	 * Path returned when the camera is launched; onActivityResult reads it to find the new shot.
	 */
	private String photoName;
	private BitmapManager bitmapManager;
	/**
	 * Pictures wider than normalWidth pixels are scaled down to it before saving, and each saved
	 * picture also gets a thumbnail thumbWidth pixels wide.
	 */
	private int normalWidth = 0;
	private int thumbWidth = 0;
	/**
	 * Page asked for by the next pull-down; raised before each older-page load and set back to 1
	 * by onNewIntent.
	 */
	private int currentPage = 1;
	/**
	 * Bounds given to the rounded-corner step when a single picture finishes loading in
	 * loadOnePicture.
	 */
	private int maxPicWidth;
	private int maxPicHeight;
	@Inject
	private HttpUtils httpUtils;
	// 消息接收线程
	private ChatMessageThread chatMessageThread;
	/**
	 * myUid and myPhotoUrl give the avatar for outgoing rows without a lookup per row.
	 */
	private String myUid;
	private String myPhotoUrl;
	/**
	 * Titles shown by the long-press dialog; the long-click handler rewrites it for the pressed
	 * message's classify and adtReceiver displays it.
	 */
	List<TagItem> operationsList = new ArrayList<TagItem>();
	ListDialogAdapter adtReceiver;
	/**
	 * Built by initDeleteDialog in onCreate and again in onNewIntent.
	 */
	private FoxListViewDialog dialogOperater;
	/**
	 * Position of the long-pressed row, read by the dialog item handler to find the message to
	 * copy, forward or delete.
	 */
	private int operatePosition;
	private HeaderView headerView;
	/**
	 * Type of the open conversation; CHAR_FORUM_TYPE decides whether the settings button is shown.
	 */
	private int chatType;
	/**
	 * Group data from the key_forum_dto extra, passed on to GroupInfoActivity by the settings
	 * button; onNewIntent replaces it only when the new intent carries one.
	 */
	ForumDTO forumDTO;
	/**
	 * Built lazily by getAnimation and getFadeOutAnimation, then shared by every row.
	 */
	private Animation animSending;
	private Animation animFadeOut;
	/**
	 * Size of the placeholder a single picture shows before its bitmap arrives and resizes it.
	 */
	private int singleImageWidth;
	private int singleImageHeight;
	/**
	 * Id of the picture being prepared; set before createImage or createForwardImage, which name
	 * the files after it, and read again by createChatMessageItem for the attachment id.
	 */
	private String pictureId;
	/**
	 * Count of polled messages since the badge was last tapped.
	 */
	private int msgCount;
	/**
	 * Obtained through getInstance; its download listener is set in onCreate and again in
	 * onNewIntent.
	 */
	private MediaDownloadManager mediaDownloadManager;
	/**
	 * Pixel offset of header_title_length, passed as the maximum ems of the header title.
	 */
	private int titleMaxEms;
	/**
	 * 语音录制效果资源
	 */
	private static final int[] recorderEffectPicResources = new int[]
	{
		R.drawable.bmp_recorder_active0, R.drawable.bmp_recorder_active1,
		R.drawable.bmp_recorder_active2, R.drawable.bmp_recorder_active3,
		R.drawable.bmp_recorder_active4, R.drawable.bmp_recorder_active5,
		R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5,
		R.drawable.bmp_recorder_active5, R.drawable.bmp_recorder_active5
	};
	/**
	 * 时间排序
	 */
	private Comparator<ChatMessageItem> comparator = new Comparator<ChatMessageItem>()
	{
		// Orders rows by id parsed as a number; locally created rows use the creation time in
		// milliseconds until a successful send swaps in getObjId. If either id is null the pair
		// counts as equal, and since Collections.sort is stable such rows keep their relative
		// order.
		@Override
		public int compare(ChatMessageItem lhs, ChatMessageItem rhs)
		{
			int compareTo = 0;
			if (lhs.getId() != null && rhs.getId() != null)
			{
				// An id that is not a number makes parseLong throw NumberFormatException, which
				// ends the whole sort.
				Long _lhs = Long.parseLong(lhs.getId());
				Long _rhs = Long.parseLong(rhs.getId());
				compareTo = _lhs.compareTo(_rhs);
			}
			return compareTo;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so every message it handles
	 * runs there; background code goes through it to change the list and views.
	 */
	private MyHandler messageHandler = new MyHandler(this);

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		// Order matters here: the layout is set before any bound view is used, and showLoadingView
		// hides the list until the first history page arrives through the handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_chat);
		titleMaxEms = this.getResources().getDimensionPixelOffset(R.dimen.header_title_length);
		maxPicWidth = (int) getResources().getDimension(R.dimen.single_pic_max_width);
		maxPicHeight = (int) getResources().getDimension(R.dimen.single_pic_max_heigth);
		singleImageWidth = (int) getResources().getDimension(R.dimen.chat_view_image_width);
		singleImageHeight = (int) getResources().getDimension(R.dimen.chat_view_image_height);
		// 获取应用程序数据
		this.appContext = (AppContext) getApplication();
		// Reads the host's id and photo URL once for drawing outgoing rows.
		this.myUid = appContext.getPreferenceValue("key_user_id");
		this.myPhotoUrl = appContext.getHost().getPhoto().getUrl();
		this.bitmapManager = appContext.getBitmapManager();
		// Used by the copy option of the long-press dialog.
		this.clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		initDeleteDialog();
		normalWidth = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size);
		thumbWidth = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size_thumb);
		// The listener attaches the finished file to the row at currentAudioPlayChatMessageIndex,
		// which the balloon click sets just before calling download, then posts
		// VIEW_STATE_VOICE_DOWNLOAD_SUCCESS so playback starts on the main thread; a file that
		// already exists takes the same path.
		mediaDownloadManager = MediaDownloadManager.getInstance(this);
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener()
		{
			@Override
			public void onMediaDownloaded(FoxMedia foxMedia)
			{
				ChatMessageItem chatMessageItem = chatMessageItems.get(currentAudioPlayChatMessageIndex);
				if (chatMessageItem != null)
				{
					chatMessageItem.setVoice((FoxAudio) foxMedia);
				}
				messageHandler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia)
			{
				ChatMessageItem chatMessageItem = chatMessageItems.get(currentAudioPlayChatMessageIndex);
				if (chatMessageItem != null)
				{
					chatMessageItem.setVoice((FoxAudio) foxMedia);
				}
				messageHandler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
			}
		});
		// Header for the chat view type; its back button and settings button are wired below.
		this.headerView = new HeaderView(this, ViewType.CHAT);
		headerView.onCreate(savedInstanceState);
		// 监听退出按钮事件
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener()
		{
			@Override
			public boolean onClick(View view)
			{
				// Broadcasts CHAT_HAS_NEW before closing, the same as the hardware back key in
				// onKeyDown.
				ChatView.this.sendBroadcast(new Intent("cn.com.melrolix.Message.CHAT_HAS_NEW"));
				ChatView.this.finish();
				return false;
			}
		});
		// 创建设置按钮
		btnSettings = headerView.getRivSetting();
		// Input bar; this activity receives its send, voice and attachment events as its
		// OnActionListener.
		msgEditView = new MsgEditView(this);
		msgEditView.onCreate(savedInstanceState);
		msgEditView.setOnActionListener(this);
		// 显示加载
		showLoadingView();
		// Message manager that sends outgoing items; this activity registers as its observer in
		// onResume.
		messageManager = AppContext.getInstance().getMessageManager();
		// 获取会话Id
		Bundle bundle = this.getIntent().getExtras();
		forumDTO = this.getIntent().getParcelableExtra("key_forum_dto");
		// 没有要打开的会话(如AppStart.toChatView不带参数)时关闭页面
		if (bundle == null || bundle.getString("key_contact_id") == null)
		{
			finish();
			return;
		}
		this.currentContactId = bundle.getString("key_contact_id");
		// A cached conversation is preferred, then a cached contact; only when both are missing is
		// the serialized key_contact_item from the extras used.
		currentContactItem = appContext.getContactItem(currentContactId);
		currentConversationItem = appContext.getConversationItem(currentContactId);
		if (this.currentContactItem == null && this.currentConversationItem == null)
		{
			this.currentContactItem = (ContactItem) bundle.getSerializable("key_contact_item");
		}
		// 构建聊天消息列表
		if (currentConversationItem != null)
		{
			headerView.getTitleTv().setMaxEms(titleMaxEms);
			headerView.setTitle(currentConversationItem.getTitle());
			// The conversation type selects the forum or contact loader in both history tasks and
			// decides the settings button.
			chatType = currentConversationItem.toConversation().getType();
			if (cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == chatType)
			{
				// 设置设置按钮widget业务处理
				btnSettings.setVisibility(View.VISIBLE);
				// For a group, the settings button opens GroupInfoActivity with forumDTO under
				// both the ForumDTO and key_forum_dto keys and closes this chat.
				btnSettings.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(ChatView.this, GroupInfoActivity.class);
						Bundle b = new Bundle();
						b.putParcelable("ForumDTO", forumDTO);
						b.putParcelable("key_forum_dto", forumDTO);
						intent.putExtras(b);
						startActivity(intent);
						overridePendingTransition(0, 0);
						ChatView.this.finish();
					}
				});
			}
			else
			{
				// INVISIBLE keeps the button's space in the header; onNewIntent uses GONE instead.
				btnSettings.setVisibility(View.INVISIBLE);
			}
		}
		else if (currentContactItem != null)
		{
			// With only a contact, a new empty local Conversation with a fresh UUID id is built so
			// messages can be sent before any history exists.
			headerView.getTitleTv().setMaxEms(titleMaxEms);
			headerView.setTitle(currentContactItem.getName());
			Conversation conversation = new Conversation();
			conversation.setChatMessages(new ArrayList<ChatMessage>());
			conversation.setContact(currentContactItem.toContact());
			conversation.setContent(null);
			conversation.setCreateDate(new Date());
			conversation.setNewMsgCount(0);
			conversation.setShowType(0);
			conversation.setTitle(currentContactItem.getName());
			conversation.setType(currentContactItem.getType());
			currentConversationItem = new ConversationItem(conversation, 0);
			currentConversationItem.setId(StringUtils.getUUID());
		}
		// 加载消息
		loadChatMessages();
		// Only pull-down refresh is used here; the load-more callback below is empty.
		lvMessages.noMoreDataToBeLoaded();
		// 设置任务处理器
		lvMessages.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener()
		{
			// Each pull-down raises currentPage before the task reads it, so the first pull after
			// opening asks for page 2.
			@Override
			public void refreshingData(RefreshListView view)
			{
				// 启动后台任务，通过异步方式加载更多的消息
				currentPage++;
				// Runs loadEarlyChatMessages on the executor; its result returns through the
				// handler.
				appContext.getExecutor().execute(loadEarlyChatMessages);
			}

			@Override
			public void loadMoreData(RefreshListView view)
			{
			}
		});
		// 启动监听服务
		Intent chatIntent = new Intent(this, ChatService.class);
		// ChatService runs while this screen exists and is stopped in onDestroy.
		startService(chatIntent);
		// Hooks layout resizes, lets the list work with the input bar, and makes the badge
		// clickable.
		chatPanel.setOnResizeListener(resizeListener);
		lvMessages.attachMsgEditView(msgEditView);
		icMsgText.setOnClickListener(icMsgClickListener);
		// Opening with ViewFlag forward_view sends the ForwardContent message at once as a new
		// outgoing message of this chat.
		if (bundle != null)
		{
			String viewFlag = bundle.getString("ViewFlag");
			if (viewFlag != null)
			{
				if ("forward_view".equals(viewFlag))
				{
					// 转发消息
					ChatMessageItem forwardContent = (ChatMessageItem) bundle.getSerializable("ForwardContent");
					if (forwardContent != null)
					{
						ChatMessageItem cmitem = null;
						// Text is forwarded as type 0. A picture message is forwarded as type 3
						// after its cached thumbnail is copied by createForwardImage (nothing is
						// sent when none is cached); if both getPictures and getPicture are set,
						// getPicture wins.
						if (forwardContent.getPictures() == null && forwardContent.getPicture() == null)
						{
							cmitem = createChatMessageItem(forwardContent.getWords(), 0);
						}
						else
						{
							String path = null;
							if (forwardContent.getPictures() != null)
							{
								// The first picture's thumbnail URL is looked up in the bitmap
								// disk cache; only a cached file can be copied into the new
								// outgoing picture.
								path = getBitmapManager().getBitmapFilePathFromDiskCache(Constants.buildThumbPictureUrl(httpUtils.getHost(), forwardContent.getPictures().get(0)));
								pictureId = forwardContent.getPictures().get(0).getId();
							}
							if (forwardContent.getPicture() != null)
							{
								path = getBitmapManager().getBitmapFilePathFromDiskCache(Constants.buildThumbPictureUrl(httpUtils.getHost(), forwardContent.getPicture()));
								pictureId = forwardContent.getPicture().getId();
							}
							// 缩略图不在磁盘缓存时没有可转发的图片
							if (path != null)
							{
								// Writes the picture and its thumbnail as pictureId.png and sets
								// attachmentPath, which createChatMessageItem reads next.
								createForwardImage(path);
								cmitem = createChatMessageItem(null, 3);
							}
						}
						// A null cmitem, from an uncached picture or a missing contact, is ignored
						// by sendChatMessageItem.
						sendChatMessageItem(cmitem);
					}
				}
			}
		}
	}

	/**
	 * 监听组件尺寸变化事件
	 */
	private ChatMsgLinearLayout.OnResizeListener resizeListener = new ChatMsgLinearLayout.OnResizeListener()
	{
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// Posts to the handler, which treats ROOT_LAYOUT_CHANGED like
			// VIEW_STATE_ADD_MESSAGES_BOTTOM and scrolls to the last row.
			messageHandler.sendEmptyMessage(ROOT_LAYOUT_CHANGED);
		}
	};
	/**
	 * Handler code for a panel resize; 8 lies outside the values the VIEW_STATE constants use.
	 */
	private static final int ROOT_LAYOUT_CHANGED = 8;
	/**
	 * 提示未读的消息数
	 */
	private View.OnClickListener icMsgClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			icMsgText.setVisibility(View.GONE);
			msgCount = 0;
			// The list has a pull header at position 0, so position size is the last message.
			lvMessages.setSelection(chatMessageItems.size());
		}
	};

	/**
	 * 将消息设置为已读任务
	 */
	private Runnable readMessagesTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs on the executor; any exception is only printed, so a failed read mark is
				// not shown to the user.
				conversationService.setMessagesRead(appContext.getHost().getId(), currentConversationItem.getContact().getId(), ChatView.this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * 回退消息加载完成
	 */
	public void onEarlyChatMessageLoadComplete()
	{
		// Closes the pull header when no older page exists.
		lvMessages.refreshingDataComplete();
	}

	/**
	 * Redraws and jumps to the last message; with an empty list nothing happens. Used after a
	 * send, a send-state change and a resize.
	 */
	public void translationListView()
	{
		int index = chatMessageItems.size() - 1;
		if (index >= 0)
		{
			if (adtChatMessage != null)
			{
				// 通知刷新UI
				adtChatMessage.notifyDataSetChanged();
			}
			// 列表有下拉头，最后一条消息的位置即消息数
			this.lvMessages.setSelection(this.chatMessageItems.size());
		}
	}

	/**
	 * Marks read on the executor; called when the adapter is first bound and again in onDestroy.
	 */
	private void readMessages()
	{
		appContext.getExecutor().execute(readMessagesTask);
	}

	/**
	 * 初始化语音工具
	 */
	private void initVoiceRecorder()
	{
		// Each recording gets a new UUID and a file of that name with the .amr suffix in the audio
		// folder. If building the MediaRecorder throws, the error is only printed and
		// mediaRecorder keeps its previous value.
		attachmentId = StringUtils.getUUID();
		attachmentPath = StringUtils.concat(new String[] { Constants.buildAudioPath(), attachmentId, ".amr" });
		try
		{
			mediaRecorder = cn.com.melrolix.qidian.utils.Constants.buildMediaRecorder(attachmentPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		voiceRecorder = new VoiceRecorder(mediaRecorder, this.ivRecorderBmp, recorderEffectPicResources);
	}

	/**
	 * 重载消息，将新记录添加到聊天记录当中
	 */
	private Runnable loadEarlyChatMessages = new Runnable()
	{
		// Loads the page at currentPage into a fresh Pager. Forum chats use loadChatForumMessages
		// with the host id, others loadChatMessages. A load error posts an error toast, yet the
		// code still reads whatever the pager holds; an empty result posts
		// VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE, which closes the pull header.
		@Override
		public void run()
		{
			Pager<ChatMessage> newPager = new Pager<ChatMessage>(Constants.CHAT_MESSAGE_NUMBER_PER_PAGE, currentPage);
			if (cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == currentConversationItem.toConversation().getType())
			{
				try
				{
					chatMessageService.loadChatForumMessages(appContext.getHost().toContact(), appContext.getHost().getId(),
						currentConversationItem.toConversation(), newPager, ChatView.this);
				}
				catch (HttpException e)
				{
					e.printStackTrace();
					sendErrorMessage(e.getMessage());
				}
			}
			else
			{
				try
				{
					chatMessageService.loadChatMessages(appContext.getHost().toContact(), currentConversationItem.toConversation(), newPager, ChatView.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					sendErrorMessage(e.getMessage());
				}
			}
			List<ChatMessage> chatMessages = newPager.getContent();
			if (!CollectionUtils.isEmpty(chatMessages))
			{
				// 在主线程加入列表(onEarlyChatMessageLoadSuccess)，列表布局时条数才不会已变
				List<ChatMessageItem> older = new ArrayList<ChatMessageItem>();
				for (ChatMessage msg : chatMessages)
				{
					// 将消息项塞入缓存当中
					older.add(new ChatMessageItem(msg));
				}
				// The converted rows travel in msg.obj, so chatMessageItems is changed only by the
				// handler on the main thread.
				Message msg = messageHandler.obtainMessage(VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS, older);
				msg.sendToTarget();
			}
			// 无消息可载入
			else
			{
				messageHandler.sendEmptyMessage(VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE);
			}
		}
	};

	/**
	 * 加载信息历史
	 */
	private Runnable loadChatMessages = new Runnable()
	{
		// First history load. It fills chatMessageItems directly on the executor, then sorts and
		// adjusts read marks, and only then posts VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS, the
		// message that creates the adapter on first open.
		@Override
		public void run()
		{
			try
			{
				// With no conversation resolved the task stops before posting success, so the
				// loading view stays up.
				if (currentConversationItem == null)
					return;
				Conversation conversation = currentConversationItem.toConversation();
				
				// Forum chats load through loadChatForumMessages with the host id as well; other
				// chats through loadChatMessages.
				if (cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == conversation.getType())
				{
					chatMessageService.loadChatForumMessages(appContext.getHost().toContact(), appContext.getHost().getId(), conversation, pager, ChatView.this);
				}
				else
				{
					chatMessageService.loadChatMessages(appContext.getHost().toContact(), currentConversationItem.toConversation(), pager, ChatView.this);
				}
			}
			catch (HttpException e)
			{
				// Only HttpException is caught here; any other exception ends the task before the
				// success message.
				e.printStackTrace();
				// 载入失败要提示，不然空列表像是没有消息
				sendErrorMessage(e.getMessage());
			}
			// Reads pager.getContent after the load, whether or not it failed.
			List<ChatMessage> chatMessages = pager.getContent();
			if (!CollectionUtils.isEmpty(chatMessages))
			{
				int count = chatMessages.size();
				for (int i = 0; i < count; i++)
				{
					ChatMessage msg = chatMessages.get(i);
					// 将消息项塞入缓存当中
					chatMessageItems.add(new ChatMessageItem(msg));
				}
			}
			// Runs even when the load threw (the error is shown too), so the list is still shown,
			// possibly empty.
			currentConversationItem.setChatMessageItems(chatMessageItems);
			// Hands the list to the conversation item and re-initializes it before sorting;
			// onEarlyChatMessageLoadSuccess repeats the same three steps.
			currentConversationItem.init();
			sortChatMessages(chatMessageItems);
			// 设置是否已读
			if (!CollectionUtils.isEmpty(chatMessageItems))
			{
				// Among outgoing rows (inOrOut 1) a read row keeps its read mark only when the
				// next outgoing row is unread or it is the last outgoing row. Example: read flags
				// T, T, F, T become F, T, F, T. Each next row is checked before its own step can
				// change it.
				List<Integer> outIndexes = new ArrayList<Integer>();
				for (int i = 0; i < chatMessageItems.size(); i++)
				{
					if (chatMessageItems.get(i).getInOrOut() == 1)
					{
						outIndexes.add(i);
					}
				}
				for (int i = 0; i < outIndexes.size(); i++)
				{
					if (i < outIndexes.size() - 1 && (chatMessageItems.get(outIndexes.get(i))).getIsRead())
					{
						if ((chatMessageItems.get(outIndexes.get(i + 1))).getIsRead())
						{
							(chatMessageItems.get(outIndexes.get(i))).setIsRead(false);
						}
					}
				}
			}
			// 绑定成功后将会话列表展示出来
			messageHandler.sendEmptyMessage(VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS);
		}
	};

	/**
	 * 加载聊天记录
	 */
	private void loadChatMessages()
	{
		appContext.getExecutor().execute(loadChatMessages);
	}

	/**
	 * 接收新聊天消息
	 */
	public void receiveNewChatMessages()
	{
		// Runs on ChatMessageThread. Asks for incoming messages after the cursor from
		// getChatInLastId; a failure is printed and treated as no new messages.
		List<ChatMessage> chatMessages = null;
		try
		{
			chatMessages = chatMessageService.receiveChatMessages(appContext.getHost().toContact(), currentConversationItem.toConversation(), getChatInLastId(), this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!CollectionUtils.isEmpty(chatMessages))
		{
			List<ChatMessageItem> list = new ArrayList<ChatMessageItem>();
			/**
			 * 将缓存加入消息当中
			 */
			for (ChatMessage msg : chatMessages)
			{
				ChatMessageItem item = new ChatMessageItem(msg);
				// Rows already in the list, as decided by ChatMessageItem.equals, are dropped so a
				// repeated poll does not show a message twice.
				if (!chatMessageItems.contains(item))
					list.add(item);
			}
			if (list.size() > 0)
			{
				// A single row needs no sorting.
				if (list.size() > 1)
				{
					// 对临时的消息列表做排序
					sortChatMessages(list);
				}
				// Runs on ChatMessageThread; the batch joins the list on the main thread when the
				// handler gets VIEW_STATE_RECEIVE_NEW_MESSAGE.
				// 重新移到到底部
				Message msg = messageHandler.obtainMessage();
				msg.what = VIEW_STATE_RECEIVE_NEW_MESSAGE;
				// arg1 carries the batch size for the badge, obj the rows themselves.
				msg.arg1 = list.size();
				msg.obj = list;
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 获取列表中最大的接收消息Id
	 *
	 * @return
	 */
	private String getChatInLastId()
	{
		// Poll cursor: the largest id among incoming rows (inOrOut 0), else the id of the last
		// row, or null for an empty list. Example: incoming ids 12 and 15 with an outgoing 20 give
		// "15"; only outgoing rows 18 and 20, with 20 last, give "20".
		if (this.chatMessageItems == null || this.chatMessageItems.size() == 0)
			return null;
		long chatInlastId = -1;
		for (ChatMessageItem item : this.chatMessageItems)
		{
			if (item.getInOrOut() == 0)
			{
				chatInlastId = Math.max(chatInlastId, Long.parseLong(item.getId()));
			}
		}
		if (chatInlastId == -1)
		{
			chatInlastId = Long.parseLong(this.chatMessageItems.get(this.chatMessageItems.size() - 1).getId());
		}
		return String.valueOf(chatInlastId);
	}

	/**
	 * 对临时的消息列表做排序
	 */
	private synchronized void sortChatMessages(List<ChatMessageItem> list)
	{
		// Synchronized on the activity, the same monitor as refreshListView, so a sort and a
		// redraw request do not interleave.
		Collections.sort(list, this.comparator);
	}

	/**
	 * 播放语音
	 */
	private void playAudio()
	{
		// Runs on the main thread from VIEW_STATE_VOICE_DOWNLOAD_SUCCESS once the tapped voice is
		// on disk. The new index then becomes prev, so stopAudio from onDestroy, recording or
		// deletion targets this row.
		ChatMessageItem chatMessageItem = chatMessageItems.get(currentAudioPlayChatMessageIndex);
		// A previous player is stopped and released and its item's animation cleared before a new
		// MediaPlayer replaces it.
		if (mediaPlayer != null && prevAudioPlayChatMessageIndex != -1)
		{
			// 停止播放并释放播放器
			mediaPlayer.stop();
			mediaPlayer.release();
			// 设置为false则停止显示播放动画
			chatMessageItems.get(prevAudioPlayChatMessageIndex).setPlayAudio(false);
			refreshListView();
		}
		// 开始播放对应的Item
		prevAudioPlayChatMessageIndex = currentAudioPlayChatMessageIndex;
		mediaPlayer = new MediaPlayer();
		// The completion callback reads currentAudioPlayChatMessageIndex when playback ends,
		// clearing the animation of the row last tapped.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				stopAudio(currentAudioPlayChatMessageIndex);
			}
		});
		try
		{
			// Playback errors are swallowed; the row then stays without the playing animation and
			// mediaPlayer still holds the new player.
			PhoneUtils.playAudio(mediaPlayer, chatMessageItem.getVoice().getUri());
			// 设置为true则显示播放动画
			chatMessageItem.setPlayAudio(true);
			refreshListView();
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (SecurityException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * 停止音频播放
	 *
	 * @param chatMessageItemIndex
	 */
	private void stopAudio(int chatMessageItemIndex)
	{
		// With no player this does nothing. Otherwise the player is released and set to null, so
		// the next playAudio builds a new one, and the row at the given index, which must exist,
		// stops its animation.
		if (mediaPlayer != null)
		{
			mediaPlayer.seekTo(0);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			ChatMessageItem chatMessageItem = chatMessageItems.get(chatMessageItemIndex);
			// 设置为false则停止显示播放动画
			chatMessageItem.setPlayAudio(false);
			refreshListView();
		}
	}

	/**
	 * 显示加载效果
	 */
	private void showLoadingView()
	{
		// Hides the input bar, list and recorder box and shows the spinner; used before each
		// history load.
		this.msgEditView.getWidgetChatLayout().setVisibility(View.GONE);
		// 加载视图显示
		this.ivLoading.setVisibility(View.VISIBLE);
		// 消息记录列表隐藏
		this.lvMessages.setVisibility(View.GONE);
		llRecorderBox.setVisibility(View.GONE);
	}

	/**
	 * 显示消息列表
	 */
	private void showChatMessageList()
	{
		// 初始化消息输入框
		this.msgEditView.getWidgetChatLayout().setVisibility(View.VISIBLE);
		// 加载视图隐藏
		this.ivLoading.setVisibility(View.GONE);
		// 语音录入框隐藏
		this.llRecorderBox.setVisibility(View.GONE);
		// 构建数据追加器
		if (adtChatMessage == null)
		{
			// The adapter is created only on the first successful load, and marking messages read
			// happens only then; later loads redraw the existing adapter.
			this.adtChatMessage = new ChatMessageAdapter();
			// 绑定适配器至列表视图
			this.lvMessages.setAdapter(this.adtChatMessage);
			// 设置列表为已读
			readMessages();
		}
		else
		{
			refreshListView();
		}
		// The list is shown and moved to its last message; the header row makes position size the
		// last message.
		this.lvMessages.setVisibility(View.VISIBLE);
		// 设置选择范围
		this.lvMessages.setSelection(this.chatMessageItems.size());
		// 启动消息接收线程
		if (this.chatMessageThread == null)
		{
			// The polling thread starts once per conversation; as a daemon it does not keep the
			// process alive, and onNewIntent clears the field so the next load starts a new one.
			this.chatMessageThread = new ChatMessageThread();
			this.chatMessageThread.setDaemon(true);
			this.chatMessageThread.start();
		}
	}

	/**
	 * 更新已读的消息记录
	 *
	 * @param older
	 */
	private void onEarlyChatMessageLoadSuccess(List<ChatMessageItem> older)
	{
		// Older rows are appended, then the full list is re-sorted by id, which moves them above
		// the rows already shown. setSelectionFromTop(count, prefItemOffet) then places list
		// position count 30 pixels above the top, near the seam between the newly loaded and
		// earlier rows; for example after 20 older rows the view lands around the 20th row instead
		// of jumping to the top.
		int count = older.size();
		chatMessageItems.addAll(older);
		currentConversationItem.setChatMessageItems(chatMessageItems);
		currentConversationItem.init();
		sortChatMessages(chatMessageItems);
		// 将列表移到至合适的位置
		this.lvMessages.refreshingDataComplete();
		// 通知刷新UI
		if (count > 0)
		{
			refreshListView();
		}
		if (count >= 1)
		{
			this.lvMessages.setSelectionFromTop(count, prefItemOffet);
		}
	}

	/**
	 * The badge shows the running total: msgCount 2 and a batch of 3 show 5 and store 5. The list
	 * is redrawn but not scrolled, so the reader stays where they were.
	 */
	private void onReceiveNewMessage(int count)
	{
		// 通知刷新UI
		refreshListView();
		icMsgText.setVisibility(View.VISIBLE);
		icMsgText.setText(new StringBuilder().append(this.msgCount + count).toString());
		this.msgCount += count;
	}

	/**
	 * Pixel offset used when restoring position after older rows load; a negative value moves the
	 * row above the list top.
	 */
	private int prefItemOffet = -30;

	@Override
	protected void onResume()
	{
		// Registration lasts only from onResume to onPause, so the manager reaches this screen as
		// observer only while it is in front.
		super.onResume();
		// 统计页面数量
		StatService.trackBeginPage(this, getString(R.string.stat_chatview));
		// 绑定接收器
		messageManager.registerMessageObserver(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// 移除统计页面
		StatService.trackEndPage(this, getString(R.string.stat_chatview));
		messageManager.deregisterMessageObserver(this);
	}

	/**
	 * A chat that ends with no messages removes its conversation from app state. The polling
	 * thread is interrupted only while alive; interrupting its sleep ends its loop. ChatService is
	 * stopped here to match startService in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		// 如果聊天消息为空，则将该会话清除
		if (CollectionUtils.isEmpty(chatMessageItems))
		{
			appContext.removeConversation(currentContactId);
		}
		// 消息未读标识清空
		if (currentConversationItem != null)
		{
			currentConversationItem.clearNewMessageCount();
		}
		// 停止语音播放
		stopAudio(this.prevAudioPlayChatMessageIndex);
		// 将界面标注为已读
		readMessages();
		// 结束消息接收线程
		if (chatMessageThread != null)
		{
			if (chatMessageThread.isAlive())
			{
				chatMessageThread.interrupt();
				chatMessageThread = null;
			}
		}
		Intent chatIntent = new Intent(this, ChatService.class);
		stopService(chatIntent);
		// 销毁
		super.onDestroy();
	}

	@Override
	public String getBeanLocation()
	{
		// Bean definition resource name returned to the IoC base class.
		return "beans.xml";
	}

	/**
	 * Input bar callbacks this screen does not need.
	 */
	@Override
	public void onMessageChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void onMessageInputBoxSelected()
	{
	}

	/**
	 * 按住语音录制
	 */
	@Override
	public void onVoiceRecordingStart()
	{
		// Any IOException or RuntimeException while starting hides the recorder box and deletes
		// the file through onRecorderError. A voice that is playing is stopped first.
		try
		{
			if (this.prevAudioPlayChatMessageIndex > -1)
			{
				stopAudio(this.prevAudioPlayChatMessageIndex);
			}
			llRecorderBox.setVisibility(View.VISIBLE);
			initVoiceRecorder();
			voiceRecorder.startRecording();
		}
		catch (IOException e)
		{
			onRecorderError();
		}
		catch (RuntimeException e)
		{
			onRecorderError();
		}
	}

	/**
	 * 录音异常时处理
	 */
	private void onRecorderError()
	{
		// Deletes the file at attachmentPath, which after initVoiceRecorder is the current
		// recording's file.
		llRecorderBox.setVisibility(View.GONE);
		File file = new File(attachmentPath);
		FileUtils.deleteFile(file);
	}

	/**
	 * 手指上移，取消语音录制
	 */
	@Override
	public void onVoiceRecordingCancle()
	{
		// onRecorderError runs after the try in every case, so a cancelled recording is always
		// deleted; after an exception it runs twice.
		llRecorderBox.setVisibility(View.GONE);
		try
		{
			voiceRecorder.stopRecording();
		}
		catch (IllegalStateException e)
		{
			onRecorderError();
		}
		catch (Exception e)
		{
			onRecorderError();
		}
		onRecorderError();
	}

	/**
	 * 手指放开，完成语音录制
	 */
	@Override
	public void onVoiceRecordingComplete()
	{
		// Recordings shorter than AUDIO_EFFECTIVE_LENGTH are deleted and reported by toast through
		// the handler; longer ones become classify 2 messages from attachmentPath, attachmentId
		// and mediaLength. Errors while stopping delete the file.
		llRecorderBox.setVisibility(View.GONE);
		try
		{
			voiceRecorder.stopRecording();
			mediaLength = voiceRecorder.getRecordDuration();
			if (mediaLength >= cn.com.melrolix.qidian.utils.Constants.AUDIO_EFFECTIVE_LENGTH)
			{
				ChatMessageItem item = createChatMessageItem(null, 2);
				msgEditView.setMessageClassify(2);
				sendChatMessageItem(item);
			}
			else
			{
				onRecorderError();
				sendErrorMessage(getString(R.string.ex_audio_not_length_enough));
			}
		}
		catch (IllegalStateException e)
		{
			onRecorderError();
		}
		catch (Exception e)
		{
			onRecorderError();
		}
	}

	/**
	 * 添加图片附件
	 */
	@Override
	public void onPictureAttachmentClick()
	{
		// Picture and camera attachments need OperAuthorVerify to pass; otherwise the join-class
		// dialog is shown instead.
		if (!appContext.OperAuthorVerify())
		{
			UIhelper.showJoinClassDialog(this, null);
		}
		else
		{
			UIhelper.startTakePicture(this, "start_from_chat");
		}
	}

	/**
	 * 添加拍摄照片附件功能
	 */
	@Override
	public void onCameraAttachmentClick()
	{
		if (!appContext.OperAuthorVerify())
		{
			UIhelper.showJoinClassDialog(this, null);
		}
		else
		{
			// The returned path is kept for onActivityResult.
			photoName = UIhelper.startActionCamera(this, "start_from_chat");
		}
	}

	/**
	 * The remaining attachment actions have no behavior on this screen.
	 */
	@Override
	public void onVideoAttachmentClick()
	{
	}

	@Override
	public void onCameraShootingAttachmentClick()
	{
	}

	@Override
	public void onLocationAttachmentClick()
	{
	}

	@Override
	public void onBusinessCardAttachmentClick()
	{
	}

	@Override
	public void onFacetimeAttachmentClick()
	{
	}

	/**
	 * 发送聊天消息或者将消息写入
	 *
	 * @param words
	 * @param messageClassify
	 */
	@Override
	public void onSendMessageClick(String words, int messageClassify)
	{
		// Invalid input shows a warning for 1000 ms and keeps the text. The contact id "10" skips
		// the authorization check that every other chat must pass. A null item, from a missing
		// contact, leaves the input untouched.
		if (!StringUtils.isValidInput(words))
		{
			FoxToast.showWarning(this, R.string.warn_invalid_input, 1000);
			return;
		}
		if (!"10".equals(currentContactId) && !appContext.OperAuthorVerify())
		{
			UIhelper.showJoinClassDialog(this, null);
			return;
		}
		ChatMessageItem item = createChatMessageItem(words, messageClassify);
		if (item != null)
		{
			sendChatMessageItem(item);
			// 发出后才清空输入框，被拒绝时保留所输入的文字
			msgEditView.messageSendComplete();
		}
	}

	/**
	 * 发送消息
	 *
	 * @param item
	 */
	private void sendChatMessageItem(final ChatMessageItem item)
	{
		// 添加至集合(没有当前联系人时createChatMessageItem给出null，不加也不发)
		if (chatMessageItems != null && item != null)
		{
			// Can be called from the executor through sendChatMessage, so the row joins the list
			// on the main thread and the redraw is posted to the handler.
			runOnUiThread(new Runnable()
			{
				// runOnUiThread runs at once when already on the main thread; from the executor
				// the add is queued, so sendMessage and the scroll request may run before the row
				// joins the list.
				@Override
				public void run()
				{
					chatMessageItems.add(item);
				}
			});
			// 通过异步方式发送消息
			messageManager.sendMessage(item);
			// 通知刷新UI
			messageHandler.sendEmptyMessage(VIEW_STATE_ADD_MESSAGES_BOTTOM);
		}
	}

	/**
	 * 发送图片信息
	 */
	private void sendChatMessageItems()
	{
		// 通过异步方式发送消息
		if (!CollectionUtils.isEmpty(Bimp.drr))
		{
			// Sends the pictures queued in Bimp.drr on the executor; nothing happens when none are
			// queued.
			appContext.getExecutor().execute(sendChatMessage);
		}
	}

	private Runnable sendChatMessage = new Runnable()
	{
		@Override
		public void run()
		{
			// Pictures are handled one at a time because pictureId and attachmentPath are
			// overwritten for each: a new id, createImage writes the files, then a classify 3
			// message is built and sent. The queue is cleared afterward.
			for (int i = 0; i != Bimp.drr.size();)
			{
				String path = Bimp.drr.get(i++);
				pictureId = StringUtils.getUUID();
				createImage(path);
				ChatMessageItem item = createChatMessageItem(null, 3);
				sendChatMessageItem(item);
			}
			Bimp.drr.clear();
			msgEditView.setMessageClassify(3);
		}
	};

	/**
	 * 创建消息项
	 *
	 * @param words
	 * @param messageClassify
	 * @return
	 */
	private ChatMessageItem createChatMessageItem(String words, int messageClassify)
	{
		// Returns null when currentContactItem is null. The message is outgoing (inOrOut 1),
		// unread and in send state 0; its id is the current time in milliseconds as a string, so
		// the comparator can parse it until msgSendCommplted replaces it.
		ChatMessage chatMessage = new ChatMessage();
		ChatMessageItem chatMessageItem = null;
		// Returns null when currentContactItem is null; onSendMessageClick and
		// sendChatMessageItem check for that.
		if (currentContactItem != null)
		{
			chatMessage.setContact(currentContactItem.toContact());
			chatMessage.setConversation(currentConversationItem.toConversation());
			chatMessage.setIsRead(false);
			chatMessage.setCreateDate(new Date());
			chatMessage.setInOrOut(1);
			chatMessage.setMessageClassify(messageClassify);
			chatMessage.setSendState(0);
			chatMessage.setRole(currentContactItem.getRole());
			// Sizes are in kilobytes, rounded: a 3,700-byte file gives round(3.61) = 4.
			float fileSize;
			switch (messageClassify)
			{
			case 0:
			case 1:
				chatMessage.setAttachmentJson(null);
				break;
			// Voice uses the recording file as both uri and url, with download state 2 as for
			// pictures.
			case 2:
				FoxAudio foxAudio = new FoxAudio();
				foxAudio.setId(attachmentId);
				foxAudio.setDownloadState(2);
				foxAudio.setLength(mediaLength);
				File file = new File(attachmentPath);
				fileSize = Math.round(file.length() / 1024f);
				foxAudio.setSize(fileSize);
				foxAudio.setSuffix("amr");
				foxAudio.setUri(attachmentPath);
				foxAudio.setUrl(attachmentPath);
				chatMessage.setAttachmentJson(appContext.expandGson().toJson(foxAudio));
				chatMessage.setWords(null);
				break;
			case 3:
				FoxBitmap foxBitmap = new FoxBitmap();
				foxBitmap.setDownloadState(2);
				// The picture id is pictureId plus the extension of attachmentPath, such as
				// "abc.jpg" for a picture saved as abc.jpg, matching the file createImage wrote;
				// url holds the bare pictureId.
				foxBitmap.setId(new StringBuilder(String.valueOf(pictureId)).append(".").append(FileUtils.getExt(attachmentPath)).toString());
				file = new File(attachmentPath);
				fileSize = Math.round(file.length() / 1024f);
				foxBitmap.setSize(fileSize);
				foxBitmap.setUri(attachmentPath);
				foxBitmap.setUrl(pictureId);
				chatMessage.set_attachmentJson(appContext.expandGson().toJson(foxBitmap));
				chatMessage.setWords(null);
				break;
			}
			// words is set after the switch, so it replaces the null written for voice and
			// pictures; callers pass null for those.
			chatMessage.setWords(words);
			chatMessage.setId(String.valueOf(System.currentTimeMillis()));
			// Voice items use the one-argument constructor, all other classifies the two-argument
			// one with true.
			if (messageClassify == 2)
			{
				chatMessageItem = new ChatMessageItem(chatMessage);
			}
			else
			{
				chatMessageItem = new ChatMessageItem(chatMessage, true);
			}
			chatMessageItem.setPlayAudio(false);
		}
		return chatMessageItem;
	}

	/**
	 * An intent with an action sends the pictures queued in Bimp.drr. Otherwise the screen
	 * switches conversation: polling stops, audio and paging state reset, the list is cleared, and
	 * the contact resolution and history load of onCreate run again.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		initDeleteDialog();
		if (intent != null && intent.getAction() != null)
		{
			sendChatMessageItems();
		}
		else
		{
			// 获取群组信息
			if (intent.getParcelableExtra("key_forum_dto") != null)
			{
				// forumDTO is replaced only when the new intent carries one.
				forumDTO = intent.getParcelableExtra("key_forum_dto");
			}
			// 结束消息接收线程
			if (chatMessageThread != null)
			{
				// The thread is interrupted and the field cleared so showChatMessageList starts a
				// new poller after the next load.
				chatMessageThread.interrupt();
			}
			chatMessageThread = null;
			btnSettings.setVisibility(View.GONE);
			// 重置当前页数
			currentPage = 1;
			// 取消前一个语音播放事件
			stopAudio(prevAudioPlayChatMessageIndex);
			// Reset so rows of the new conversation are not addressed by indexes from the old
			// list.
			prevAudioPlayChatMessageIndex = -1;
			currentAudioPlayChatMessageIndex = 0;
			// 重置分页管理器
			currentPage = 1;
			// 清楚消息的list
			chatMessageItems.clear();
			// The listener is set again with the same body as in onCreate.
			mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener()
			{
				@Override
				public void onMediaDownloaded(FoxMedia foxMedia)
				{
					ChatMessageItem chatMessageItem = chatMessageItems.get(currentAudioPlayChatMessageIndex);
					if (chatMessageItem != null)
					{
						chatMessageItem.setVoice((FoxAudio) foxMedia);
					}
					messageHandler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
				}

				@Override
				public void onMediaAlreadyExist(FoxMedia foxMedia)
				{
					ChatMessageItem chatMessageItem = chatMessageItems.get(currentAudioPlayChatMessageIndex);
					if (chatMessageItem != null)
					{
						chatMessageItem.setVoice((FoxAudio) foxMedia);
					}
					messageHandler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
				}
			});
			// 设置设置按钮
			btnSettings = headerView.getRivSetting();
			btnSettings.setVisibility(View.GONE);
			// 尝试加载聊天消息
			showLoadingView();
			// 获取会话Id
			Bundle bundle = intent.getExtras();
			this.currentContactId = bundle.getString("key_contact_id");
			currentContactItem = appContext.getContactItem(currentContactId);
			currentConversationItem = appContext.getConversationItem(currentContactId);
			// 若当前的好友信息与会话都为空，则从传入的数据里面提取
			if (currentContactItem == null && currentConversationItem == null)
			{
				currentContactItem = (ContactItem) bundle.getSerializable("key_contact_item");
			}
			// 构建聊天消息列表
			if (currentConversationItem != null)
			{
				headerView.getTitleTv().setMaxEms(titleMaxEms);
				headerView.setTitle(currentConversationItem.getTitle());
				chatType = currentConversationItem.toConversation().getType();
				// Group chats get the settings button; this copy passes forumDTO only under
				// key_forum_dto.
				if (cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == chatType)
				{
					// 设置设置按钮widget业务处理
					btnSettings.setVisibility(View.VISIBLE);
					btnSettings.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(ChatView.this, GroupInfoActivity.class);
							Bundle b = new Bundle();
							b.putParcelable("key_forum_dto", forumDTO);
							intent.putExtras(b);
							startActivity(intent);
							overridePendingTransition(0, 0);
							ChatView.this.finish();
						}
					});
				}
				else
				{
					btnSettings.setVisibility(View.GONE);
				}
			}
			else if (currentContactItem != null)
			{
				headerView.getTitleTv().setMaxEms(titleMaxEms);
				headerView.setTitle(currentContactItem.getName());
				Conversation conversation = new Conversation();
				conversation.setChatMessages(new ArrayList<ChatMessage>());
				conversation.setContact(currentContactItem.toContact());
				conversation.setContent(null);
				conversation.setCreateDate(new Date());
				conversation.setNewMsgCount(0);
				conversation.setShowType(0);
				conversation.setTitle(currentContactItem.getName());
				conversation.setType(currentContactItem.getType());
				currentConversationItem = new ConversationItem(conversation, 0);
				currentConversationItem.setId(StringUtils.getUUID());
			}
			// 加载消息
			loadChatMessages();
		}
	}

	/**
	 * Invoked when camera be shot
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 处理拍照后的信息
		if (Activity.RESULT_OK == resultCode && requestCode == cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA)
		{
			// Only a successful camera result is handled: the shot at photoName gets a new
			// pictureId, is scaled and saved by createImage, and is sent as a classify 3 message.
			File photo = new File(photoName);
			pictureId = StringUtils.getUUID();
			createImage(photo.getPath());
			ChatMessageItem item = createChatMessageItem(null, 3);
			sendChatMessageItem(item);
		}
	}

	/**
	 * Decodes the file, turns it upright by its stored rotation, caps its width at normalWidth,
	 * saves it to the picture folder as pictureId plus the source extension and points
	 * attachmentPath there, then saves a thumbWidth-wide copy under the same name in the thumb
	 * folder. Example: a 2000-pixel photo with normalWidth 640 is saved 640 wide. Both bitmaps are
	 * recycled at the end.
	 */
	private void createImage(String originalPath)
	{
		Bitmap originPic = BitmapFactory.decodeFile(originalPath);
		int degree = PhoneUtils.readPictureDegree(originalPath);
		if (degree != 0)
		{
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		Bitmap picture;
		if (originPic.getWidth() > normalWidth)
		{
			picture = BitmapUtils.zoomByWidth(originPic, normalWidth);
			// The original is recycled only when a scaled copy replaced it; otherwise picture is
			// the same bitmap and is recycled below.
			originPic.recycle();
		}
		else
			picture = originPic;
		// First,Create the normal picture and persist to SdCard
		String imagePath = Constants.buildPicturePath();
		String imageName = new StringBuilder(String.valueOf(pictureId)).append(".").append(FileUtils.getExt(originalPath)).toString();
		attachmentPath = new StringBuilder(String.valueOf(imagePath)).append(imageName).toString();
		BitmapUtils.persistImageToSdCard(imagePath, imageName, picture);
		// Then,Create the thumb picture and persist to SdCard
		imagePath = Constants.buildThumbPicturePath();
		Bitmap thumbPicture = BitmapUtils.zoomByWidth(picture, thumbWidth);
		BitmapUtils.persistImageToSdCard(imagePath, imageName, thumbPicture);
		if (!picture.isRecycled())
		{
			picture.recycle();
		}
		if (!thumbPicture.isRecycled())
		{
			thumbPicture.recycle();
		}
	}

	/**
	 * Same steps as createImage, but the saved name always ends in .png whatever the source
	 * extension, and since createChatMessageItem builds the attachment id from attachmentPath,
	 * that id ends in .png too.
	 */
	private void createForwardImage(String originalPath)
	{
		Bitmap originPic = BitmapFactory.decodeFile(originalPath);
		int degree = PhoneUtils.readPictureDegree(originalPath);
		if (degree != 0)
		{
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		Bitmap picture;
		if (originPic.getWidth() > normalWidth)
		{
			picture = BitmapUtils.zoomByWidth(originPic, normalWidth);
			originPic.recycle();
		}
		else
			picture = originPic;
		// First,Create the normal picture and persist to SdCard
		String imagePath = Constants.buildPicturePath();
		String imageName = new StringBuilder(String.valueOf(pictureId)).append(".").append("png").toString();
		attachmentPath = new StringBuilder(String.valueOf(imagePath)).append(imageName).toString();
		BitmapUtils.persistImageToSdCard(imagePath, imageName, picture);
		// Then,Create the thumb picture and persist to SdCard
		imagePath = Constants.buildThumbPicturePath();
		Bitmap thumbPicture = BitmapUtils.zoomByWidth(picture, thumbWidth);
		BitmapUtils.persistImageToSdCard(imagePath, imageName, thumbPicture);
		if (!picture.isRecycled())
		{
			picture.recycle();
		}
		if (!thumbPicture.isRecycled())
		{
			thumbPicture.recycle();
		}
	}

	/**
	 * 发送错误信息
	 *
	 * @param errorMsg
	 */
	private void sendErrorMessage(String errorMsg)
	{
		// Callable from any thread; the toast appears when the handler runs VIEW_STATE_ERROR on
		// the main thread.
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		messageHandler.sendMessage(msg);
	}

	/**
	 * 显示错误信息
	 *
	 * @param errorMsg
	 */
	private void showErrorMessage(String errorMsg)
	{
		FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
	}

	/**
	 * 拦截Back键，执行超类方法，默认状态未显示消息记录窗口
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The input bar gets the key first and, if it consumes it, nothing else runs. Otherwise
		// back broadcasts CHAT_HAS_NEW and finishes, and the key still goes to the superclass.
		if (this.msgEditView.onKeyDown(keyCode, event))
		{
			return true;
		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				ChatView.this.sendBroadcast(new Intent("cn.com.melrolix.Message.CHAT_HAS_NEW"));
				ChatView.this.finish();
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Built once with a 1500 ms duration; every row shares this instance, and each row that starts
	 * it sets its own listener on it.
	 */
	public Animation getFadeOutAnimation()
	{
		if (animFadeOut == null)
		{
			animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			animFadeOut.setDuration(1500);
		}
		return animFadeOut;
	}

	/**
	 * Rotation shown on rows in send state 0, built once with a 1000 ms duration.
	 */
	public Animation getAnimation()
	{
		if (animSending == null)
		{
			animSending = AnimationUtils.loadAnimation(this, R.anim.circle);
			animSending.setDuration(1000);
		}
		return animSending;
	}

	/**
	 * 聊天消息接收线程
	 *
	 */
	private class ChatMessageThread extends Thread
	{
		/**
		 * Sleeps five seconds before each poll, so the first check comes five seconds after the
		 * list appears. An interrupt during the sleep ends the loop through the catch; one during
		 * a poll is seen at the next loop test.
		 */
		@Override
		public void run()
		{
			try
			{
				while (!Thread.interrupted())
				{
					Thread.sleep(5000);
					receiveNewChatMessages();
				}
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "receiver message task is interrupted");
			}
		}
	}

	/**
	 * 聊天消息列表适配器类
	 *
	 */
	private class ChatMessageAdapter extends BaseAdapter
	{
		/**
		 * Draws message words with emotion tags replaced by images.
		 */
		private ImageSpanUtils imageSpanUtils = new ImageSpanUtils(ChatView.this, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames());

		public ChatMessageAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return chatMessageItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return chatMessageItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * inOrOut 0 (incoming) and 1 (outgoing) pick the left or right layout; getViewTypeCount of
		 * 2 matches these two values, so a recycled view always has the layout of its type.
		 */
		@Override
		public int getItemViewType(int position)
		{
			ChatMessageItem chatMessageItem;
			chatMessageItem = chatMessageItems.get(position);
			return chatMessageItem != null ? chatMessageItem.getInOrOut() : -1;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ChatMessageHolder holder;
			// Views are inflated per type and looked up once, then reused through the holder.
			if (convertView == null)
			{
				holder = new ChatMessageHolder();
				if (getItemViewType(position) == 0)
				{
					convertView = getLayoutInflater().inflate(R.layout.item_chat_left, null);
				}
				else
				{
					convertView = getLayoutInflater().inflate(R.layout.item_chat_right, null);
				}
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.item_chat_photo);
				holder.llBalloon = (LinearLayout) convertView.findViewById(R.id.item_chat_message_body);
				holder.ivPictures = (LinearLayout) convertView.findViewById(R.id.item_chat_pictures);
				holder.ivSendFail = (ImageView) convertView.findViewById(R.id.item_chat_state_send_fail);
				holder.ivSending = (ImageView) convertView.findViewById(R.id.item_chat_state_sending);
				holder.ivSendSuccess = (ImageView) convertView.findViewById(R.id.item_chat_state_send_success);
				holder.tvBuinessCard = (TextView) convertView.findViewById(R.id.item_chat_business_card);
				holder.tvCreateDate = (TextView) convertView.findViewById(R.id.chat_time_mark);
				holder.tvFacetime = (TextView) convertView.findViewById(R.id.item_chat_facetime);
				holder.tvLocation = (TextView) convertView.findViewById(R.id.item_chat_location);
				holder.llVoice = (LinearLayout) convertView.findViewById(R.id.item_chat_voice);
				holder.ivVoice = (ImageView) convertView.findViewById(R.id.item_chat_voice_icon);
				holder.tvVoice = (TextView) convertView.findViewById(R.id.item_chat_voice_length);
				holder.tvWords = (TextView) convertView.findViewById(R.id.item_chat_words);
				holder.tvIsRead = (TextView) convertView.findViewById(R.id.item_chat_isread);
				holder.chatMessageName = (TextView) convertView.findViewById(R.id.item_chat_message_name);
				holder.chatTimeLayout = (LinearLayout) convertView.findViewById(R.id.time_mark_layout);
				holder.chatNewsLayout = (LinearLayout) convertView.findViewById(R.id.item_chat_news_layout);
				holder.tvFriNews = (TextView) convertView.findViewById(R.id.item_chat_tv_news);
				holder.llContent = (LinearLayout) convertView.findViewById(R.id.item_chat_content);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ChatMessageHolder) convertView.getTag();
			}
			final ChatMessageItem chatMessageItem = chatMessageItems.get(position);
			// A row named friend-first-pm shows only its words in the news layout and skips all
			// other content.
			if (chatMessageItem.getName() != null && "friend-first-pm".equals(chatMessageItem.getName().trim()))
			{
				holder.chatNewsLayout.setVisibility(View.VISIBLE);
				imageSpanUtils.setImgTextView(holder.tvFriNews, chatMessageItem.getWords());
				holder.llContent.setVisibility(View.GONE);
			}
			else
			{
				holder.chatNewsLayout.setVisibility(View.GONE);
				holder.llContent.setVisibility(View.VISIBLE);
				// 处理头像点击事件
				holder.ivPhoto.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The left avatar opens the sender's profile, the right one the host's
						// own.
						if (getItemViewType(position) == 0)
						{
							seeProfile(chatMessageItem.getUid(), chatMessageItem.getRole(), SignatureActivity.TYPE_FRIEND);
						}
						else
						{
							seeProfile(appContext.getHost().getId(), appContext.getHostRole(), SignatureActivity.TYPE_SELF);
						}
					}
				});
				// 加载头像
				if (chatMessageItem.getInOrOut() == 0)
				{
					// Incoming avatars load by sender uid; in group chats the sender's name is
					// shown above the message.
					getBitmapManager().loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost(), chatMessageItem.getUid()), chatMessageItem.getUid(),
						chatMessageItem.getRole(), holder.ivPhoto);
					if (cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == chatMessageItem.getConversation().getType())
					{
						holder.chatMessageName.setVisibility(View.VISIBLE);
						holder.chatMessageName.setText(new StringBuilder().append(chatMessageItem.getName()).toString());
					}
					else
					{
						holder.chatMessageName.setVisibility(View.GONE);
					}
				}
				else if (chatMessageItem.getInOrOut() == 1)
				{
					getBitmapManager().loadAvatarBitmap(appContext, myPhotoUrl, myUid, appContext.getHostRole(), holder.ivPhoto);
				}
				// 根据消息类型绘制消息内容
				FoxAudio foxAudio;
				// 0 and 1 are text, 2 voice, 3 pictures, 4 a picture placeholder, and 5 to 7 show
				// the location, business card or facetime view. Each of these cases sets every
				// content view, since a recycled row may hold another classify.
				switch (chatMessageItem.getMessageClassify())
				{
				case 0:
				case 1:
					holder.ivPictures.setVisibility(View.GONE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.GONE);
					holder.tvWords.setVisibility(View.VISIBLE);
					imageSpanUtils.setImgTextView(holder.tvWords, chatMessageItem.getWords());
					break;
				case 2:
					holder.ivPictures.setVisibility(View.GONE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.VISIBLE);
					holder.tvWords.setVisibility(View.GONE);
					// Without voice data the length label is hidden.
					foxAudio = chatMessageItem.getVoice();
					if (foxAudio != null)
					{
						String timeLong = DateUtils.formatTimeLong(foxAudio.getLength(), 12);
						holder.tvVoice.setVisibility(View.VISIBLE);
						holder.tvVoice.setText(timeLong);
					}
					else
					{
						holder.tvVoice.setVisibility(View.GONE);
					}
					break;
				case 3:
					holder.ivPictures.setVisibility(View.VISIBLE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.GONE);
					// The container is cleared first, since a recycled row still holds the
					// previous message's pictures.
					holder.ivPictures.removeAllViews();
					final List<FoxBitmap> foxBitmaps = chatMessageItem.getPictures();
					if (!CollectionUtils.isEmpty(foxBitmaps))
					{
						// More than two pictures go in a three-column grid, exactly two side by
						// side as thumbnails, and one through loadOnePicture.
						if (foxBitmaps.size() > 2)
						{
							// 配图网格
							final PicGridView subView = new PicGridView(ChatView.this);
							subView.setNumColumns(3);
							subView.setVerticalSpacing(2);
							subView.setHorizontalSpacing(2);
							subView.setSelector(R.color.transparent);
							subView.setAdapter(new ChatPictureAdapter(foxBitmaps, ChatView.this, httpUtils.getHost(), getBitmapManager()));
							subView.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									loadBigPictures(foxBitmaps, position);
								}
							});
							holder.ivPictures.addView(subView);
						}
						// 当一个列表有2张图的时候，逐张显示缩略图
						else if (foxBitmaps.size() > 1)
						{
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ChatView.this.getResources().getDimensionPixelOffset(R.dimen.view_chat_picture_width),
								ChatView.this.getResources().getDimensionPixelOffset(R.dimen.view_chat_picture_height));
							params.setMargins(2, 0, 0, 0);
							for (FoxBitmap foxBitmap : foxBitmaps)
							{
								ImageView subView = new ImageView(ChatView.this);
								subView.setLayoutParams(params);
								subView.setImageResource(R.drawable.pic_image_loading_thumb);
								holder.ivPictures.addView(subView);
								getBitmapManager().loadBitmap(Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap), null, subView, null);
							}
						}
						// 如果只有1张则单独显示
						else
						{
							loadOnePicture(holder.ivPictures, foxBitmaps.get(0), chatMessageItem);
						}
					}
					// A single getPicture is drawn after the list, so an item with both shows
					// both.
					FoxBitmap foxBitmap = chatMessageItem.getPicture();
					if (foxBitmap != null)
					{
						loadOnePicture(holder.ivPictures, foxBitmap, chatMessageItem);
					}
					if (StringUtils.isEmpty(chatMessageItem.getWords()))
					{
						holder.tvWords.setVisibility(View.GONE);
					}
					else
					{
						imageSpanUtils.setImgTextView(holder.tvWords, chatMessageItem.getWords());
						holder.tvWords.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
					holder.ivPictures.setVisibility(View.VISIBLE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.GONE);
					holder.tvWords.setVisibility(View.GONE);
					holder.ivPictures.setBackgroundResource(R.drawable.pic_image_loading_thumb);
					break;
				case 5:
					holder.ivPictures.setVisibility(View.GONE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.VISIBLE);
					holder.llVoice.setVisibility(View.GONE);
					holder.tvWords.setVisibility(View.GONE);
					break;
				case 6:
					holder.ivPictures.setVisibility(View.GONE);
					holder.tvBuinessCard.setVisibility(View.VISIBLE);
					holder.tvFacetime.setVisibility(View.GONE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.GONE);
					holder.tvWords.setVisibility(View.GONE);
					break;
				case 7:
					holder.ivPictures.setVisibility(View.GONE);
					holder.tvBuinessCard.setVisibility(View.GONE);
					holder.tvFacetime.setVisibility(View.VISIBLE);
					holder.tvLocation.setVisibility(View.GONE);
					holder.llVoice.setVisibility(View.GONE);
					holder.tvWords.setVisibility(View.GONE);
					break;
				}
				// 处理时间
				boolean isShowDate = adjustNeedUpdateTime(position);
				// The time header appears only where adjustNeedUpdateTime says so.
				if (isShowDate)
				{
					holder.chatTimeLayout.setVisibility(View.VISIBLE);
					holder.tvCreateDate.setText(DateUtils.getDateToStr(chatMessageItem.getCreateDate().getTime()));
				}
				else
				{
					if (holder.chatTimeLayout.getVisibility() != View.GONE)
					{
						holder.chatTimeLayout.setVisibility(View.GONE);
					}
				}
				// 判断消息是否发送成功
				if (!chatMessageItem.isSendComplete())
				{
					// 消息发送失败，显示发送失败图标
					if (chatMessageItem.getSendState() == -1)
					{
						// Failure is marked complete right away, so the next redraw takes the
						// complete branch, which adds the resend click.
						holder.ivSendFail.setVisibility(View.VISIBLE);
						holder.ivSending.setVisibility(View.GONE);
						holder.ivSending.clearAnimation();
						holder.ivSendSuccess.setVisibility(View.GONE);
						// 设置是否发送成功的标志位
						chatMessageItem.setSendComplete(true);
					}
					else if (chatMessageItem.getSendState() == 1)
					{
						holder.ivSendFail.setVisibility(View.GONE);
						holder.ivSending.setVisibility(View.GONE);
						holder.ivSending.clearAnimation();
						holder.ivSendSuccess.setVisibility(View.VISIBLE);
						final ImageView ivSendSuccess = holder.ivSendSuccess;
						final ImageView ivSending = holder.ivSending;
						if (ivSendSuccess.getVisibility() == View.VISIBLE)
						{
							// The success icon fades out over 1500 ms and only then marks the item
							// complete and redraws the list, so it is shown once.
							Animation fadeOut = getFadeOutAnimation();
							// The success icon fades over 1500 ms; on its end the item is marked
							// complete and the list redrawn.
							fadeOut.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
									ivSending.clearAnimation();
									ivSending.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									ivSendSuccess.setVisibility(View.GONE);
									// 设置是否发送成功的标志位
									chatMessageItem.setSendComplete(true);
									// 淡出完才重绘：在getView里通知会再次布局、重启淡出
									notifyDataSetChanged();
								}
							});
							ivSendSuccess.startAnimation(fadeOut);
						}
						else
						{
							holder.ivSendFail.setVisibility(View.GONE);
							holder.ivSendSuccess.setVisibility(View.GONE);
							holder.ivSending.clearAnimation();
							holder.ivSending.setVisibility(View.GONE);
						}
						holder.ivSendFail.setVisibility(View.GONE);
						holder.ivSending.clearAnimation();
						ivSending.setVisibility(View.GONE);
					}
					// 正在发送信息，显示发送中的转动图标
					else if (chatMessageItem.getSendState() == 0)
					{
						// Sending spins the icon until the state changes.
						holder.ivSendFail.setVisibility(View.GONE);
						holder.ivSending.setVisibility(View.VISIBLE);
						holder.ivSendSuccess.setVisibility(View.GONE);
						// 执行发送中的转动动画
						holder.ivSending.startAnimation(getAnimation());
					}
				}
				// 消息已发送完成
				else
				{
					// 消息发送失败，显示发送失败图标
					if (chatMessageItem.getSendState() == -1)
					{
						// A failed message keeps the fail icon; a tap resends the same item from
						// send state 0.
						holder.ivSendFail.setVisibility(View.VISIBLE);
						// 重新发送
						holder.ivSendFail.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// 设置消息发送状态变更
								chatMessageItem.setSendComplete(false);
								chatMessageItem.setSendState(0);
								// 通过异步方式发送消息
								messageManager.sendMessage(chatMessageItem);
								// 通知刷新UI
								refreshListView();
							}
						});
						holder.ivSendSuccess.setVisibility(View.GONE);
						holder.ivSending.clearAnimation();
						holder.ivSending.setVisibility(View.GONE);
					}
					else
					{
						holder.ivSendFail.setVisibility(View.GONE);
						// The click is cleared so a recycled view does not resend another row's
						// message.
						holder.ivSendFail.setOnClickListener(null);
						holder.ivSendSuccess.setVisibility(View.GONE);
						holder.ivSending.clearAnimation();
						holder.ivSending.setVisibility(View.GONE);
					}
				}
				// 处理消息是否已读的UI显示
				holder.tvIsRead.setVisibility(View.GONE);
				// 处理消息体点击事件
				holder.llBalloon.setOnClickListener(new View.OnClickListener()
				{
					// Voice: if not playing, the position becomes currentAudioPlayChatMessageIndex
					// before the download, which the listener uses to attach the file and start
					// playAudio; if playing, it stops. Pictures: all of the item's pictures open
					// in the gallery at index 0.
					@Override
					public void onClick(View v)
					{
						switch (chatMessageItem.getMessageClassify())
						{
						case 2:
							if (!chatMessageItem.isPlayAudio())
							{
								currentAudioPlayChatMessageIndex = position;
								FoxAudio voice = chatMessageItem.getVoice();
								voice.setUrl(Constants.buildAudioUrl(httpUtils.getHost(), (String) voice.obj));
								// Clears the file-download and file-save listeners before
								// downloading.
								mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
								mediaDownloadManager.download(voice);
							}
							else
							{
								stopAudio(position);
							}
							break;
						case 3:
							List<FoxBitmap> list = new ArrayList<FoxBitmap>();
							if (!CollectionUtils.isEmpty(chatMessageItem.getPictures()))
							{
								list.addAll(chatMessageItem.getPictures());
							}
							FoxBitmap bitmap = chatMessageItem.getPicture();
							if (bitmap != null)
							{
								list.add(bitmap);
							}
							loadBigPictures(list, 0);
							break;
						}
					}

				});
				// Text offers copy, forward and delete, voice only delete, pictures forward and
				// delete; the options list is rewritten before show. Other classifies open no
				// dialog, but the long press is still consumed.
				holder.llBalloon.setOnLongClickListener(new View.OnLongClickListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public boolean onLongClick(View v)
					{
						switch (chatMessageItem.getMessageClassify())
						{
						case 0:
							operationsList.clear();
							operationsList.add(new TagItem(getString(R.string.copy)));
							operationsList.add(new TagItem(getString(R.string.view_title_tweets_relay)));
							operationsList.add(new TagItem(getString(R.string.delete)));
							operatePosition = position;
							dialogOperater.show();
							adtReceiver.notifyDataSetChanged();
							break;
						case 2:
							operationsList.clear();
							operationsList.add(new TagItem(getString(R.string.delete)));
							operatePosition = position;
							dialogOperater.show();
							adtReceiver.notifyDataSetChanged();
							break;
						case 3:
							operationsList.clear();
							operationsList.add(new TagItem(getString(R.string.view_title_tweets_relay)));
							operationsList.add(new TagItem(getString(R.string.delete)));
							operatePosition = position;
							dialogOperater.show();
							adtReceiver.notifyDataSetChanged();
							break;
						}
						// 长按已处理，松手时不再当作点击(打开大图或播放语音)
						return true;
					}
				});
				// 判断是否用来展示正在播放消息的动画
				AnimationDrawable ad = (AnimationDrawable) holder.ivVoice.getBackground();
				// The voice icon's background must be an AnimationDrawable in both item layouts
				// for this cast. It runs while the item plays and is reset to its first frame when
				// stopped.
				if (chatMessageItem.isPlayAudio())
				{
					// 执行转动动画
					if (!ad.isRunning())
						ad.start();
				}
				else
				{
					// 停止转动动画
					if (ad.isRunning())
					{
						ad.stop();
						ad.selectDrawable(0);
					}
				}
			}
			return convertView;
		}

		/**
		 * 加载照片
		 *
		 * @param ivPictures
		 * @param foxBitmap
		 * @param chatMessageItem
		 */
		private void loadOnePicture(LinearLayout ivPictures, final FoxBitmap foxBitmap, final ChatMessageItem chatMessageItem)
		{
			// For any send state other than 2 the local thumbnail path is passed as the file name
			// beside the URL. Once loaded, the bitmap is rounded with radius 30 within maxPicWidth
			// by maxPicHeight and the view is resized to it.
			String fileName = null;
			if (chatMessageItem.getSendState() != 2)
			{
				fileName = new StringBuilder(String.valueOf(Constants.buildThumbPicturePath())).append(File.separator).append(foxBitmap.getId()).toString();
			}
			String url = Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap);
			ImageView subView = new ImageView(ChatView.this);
			subView.setImageResource(R.drawable.half_rect_bg);
			// Placeholder size until the bitmap arrives.
			subView.setLayoutParams(new LinearLayout.LayoutParams(singleImageWidth, singleImageHeight));
			ivPictures.addView(subView);
			getBitmapManager().loadBitmap(url, fileName, subView, new DefaultBitmapLoadCallBack<ImageView>()
			{
				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from)
				{
					bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 30.0F, maxPicWidth, maxPicHeight);
					container.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
					container.setImageBitmap(bitmap);
				}
			});
		}

		// 显示大图
		private void loadBigPictures(List<FoxBitmap> list, int pos)
		{
			// The pictures go to GalleryView as a JSON list with the start index and the chat
			// download type.
			Intent intent = new Intent(ChatView.this, GalleryView.class);
			intent.putExtra("key_picture", appContext.expandGson().toJson(list));
			intent.putExtra("key_picture_index", pos);
			intent.putExtra("key_picture_download_type", GalleryView.GalleryType.CHAT_PIC.toString());
			startActivity(intent);
		}

		/**
		 * 创建消息列表展示的ViewHolder
		 *
		 */
		class ChatMessageHolder
		{
			// 头像
			public ImageView ivPhoto;
			// 消息文本
			public TextView tvWords;
			// 发送失败
			public ImageView ivSendFail;
			// 发送中
			public ImageView ivSending;
			// 发送成功
			public ImageView ivSendSuccess;
			// 创建时间
			public TextView tvCreateDate;
			// 消息是否已读
			public TextView tvIsRead;
			// 消息气泡
			public LinearLayout llBalloon;
			// 语音信息
			public LinearLayout llVoice;
			// 播放动画
			public ImageView ivVoice;
			// 语音时长
			public TextView tvVoice;
			// 位置信息
			public TextView tvLocation;
			// 商务卡片
			public TextView tvBuinessCard;
			// 小视频
			public TextView tvFacetime;
			// 配图
			public LinearLayout ivPictures;
			/**
			 * 消息姓名
			 */
			public TextView chatMessageName;
			/**
			 * chatTimeLayout wraps the time mark; chatNewsLayout with tvFriNews replaces llContent
			 * for friend-first-pm rows.
			 */
			public LinearLayout chatTimeLayout;
			public LinearLayout chatNewsLayout;
			public TextView tvFriNews;
			public LinearLayout llContent;
		}
	}

	/**
	 * Removes a stored message by id on the executor after its row has left the list.
	 */
	private class DeleteTask implements Runnable
	{
		private String id;

		private DeleteTask(String id)
		{
			this.id = id;

		}

		@Override
		public void run()
		{
			chatMessageService.removeChatMessages(appContext.getHost().getId(), id, appContext);
		}
	}

	/**
	 * 初始化消息操作对话框
	 *
	 */
	private void initDeleteDialog()
	{
		// The dialog's adapter shares operationsList, so the long-click handler only rewrites that
		// list and notifies before show. The dialog is flushed each time it is shown.
		adtReceiver = new ListDialogAdapter(operationsList, false, this, false);
		dialogOperater = new FoxListViewDialog(this, R.string.view_conversation_operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener()
		{
			@Override
			public void onDialogShow()
			{
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide()
			{
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The pressed row comes from operatePosition and the action from the chosen title
				// text.
				ChatMessageItem chatMessageItem = chatMessageItems.get(operatePosition);
				String typeItem = operationsList.get(position).getTitle();
				operationsList.add(new TagItem(getString(R.string.copy)));
				operationsList.add(new TagItem(getString(R.string.view_title_tweets_relay)));
				operationsList.add(new TagItem(getString(R.string.delete)));
				if (getString(R.string.copy).equals(typeItem))
				{
					// Set the clipboard's primary clip.
					if (clipboardManager != null)
					{
						clipboardManager.setPrimaryClip(ClipData.newPlainText("Simple text", new StringBuilder().append(chatMessageItem.getWords()).toString()));
					}
				}
				else if (getString(R.string.view_title_tweets_relay).equals(typeItem))
				{
					// Forward passes the whole item to ForwardActivity and closes this chat.
					if (chatMessageItem == null)
					{
						return;
					}
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("ForwardContent", chatMessageItem);
					intent.putExtras(b);
					intent.setClass(appContext, ForwardActivity.class);
					startActivity(intent);
					ChatView.this.finish();
				}
				else if (getString(R.string.delete).equals(typeItem))
				{
					// The row leaves the UI first; DeleteTask removes the stored message on the
					// executor. A playing voice is stopped first, since its index shifts with the
					// removal and its completion would read past the list.
					stopAudio(prevAudioPlayChatMessageIndex);
					// The row leaves the list and the list is redrawn before the stored copy is
					// deleted.
					chatMessageItems.remove(chatMessageItem);
					adtChatMessage.notifyDataSetChanged();
					appContext.getExecutor().execute(new DeleteTask(chatMessageItem.getId()));
				}
				dialogOperater.hide();
			}
		});
	}

	/**
	 * 更新消息发送状态
	 */
	@Override
	public void msgSendCommplted(ChatMessageItem messageItem)
	{
		// 标记消息为已发送完成
		messageItem.setSendComplete(true);
		// The row is found by indexOf and the same item put back at its index. On success the
		// local id becomes getObjId, and a picture's local file is added to the disk cache under
		// its thumbnail URL, where forwarding looks it up. The redraw goes through the handler;
		// flush runs even if the row is gone.
		int index = chatMessageItems.indexOf(messageItem);
		if (index != -1)
		{
			chatMessageItems.remove(index);
			chatMessageItems.add(index, messageItem);
			// 如果发送成功
			if (messageItem.getSendState() != -1)
			{
				messageItem.setId(messageItem.getObjId());
				FoxBitmap fbm = messageItem.getPicture();
				if (fbm != null)
				{
					bitmapManager.addImageFileToDiskCache(Constants.buildThumbPictureUrl(httpUtils.getHost(), messageItem.getPicture()), messageItem.getPicture().getUri(), 90);
				}
			}
			messageHandler.sendEmptyMessage(VIEW_STATE_MESSGAE_STATE_CHANGED);
		}
		currentConversationItem.flush(messageItem, this);
	}

	/**
	 * 判断是否需要显示消息时间
	 *
	 * @param position
	 * @return
	 */
	private boolean adjustNeedUpdateTime(int position)
	{
		// A list of one row always shows its time. Other rows compare with the next row, and the
		// last row compares the row before it with its own time. Example with five rows: positions
		// 0 to 2 check against the next row, position 4 against row 3, and position 3 never shows
		// a time.
		Date to;
		Date from;
		boolean updateTime = false;
		ChatMessageItem chatMessageItem = chatMessageItems.get(position);
		from = chatMessageItem.getCreateDate();
		if (chatMessageItems.size() == 1)
		{
			updateTime = true;
		}
		else if ((position + 1) < (chatMessageItems.size() - 1))
		{
			to = chatMessageItems.get(position + 1).getCreateDate();
			updateTime = DateUtils.adjustNeedUpdate(from, to);
		}
		else if (position == chatMessageItems.size() - 1)
		{
			to = from;
			updateTime = DateUtils.adjustNeedUpdate(chatMessageItems.get(chatMessageItems.size() - 2).getCreateDate(), to);
		}
		return updateTime;
	}

	/**
	 * 处理查看资料
	 *
	 * @param uid
	 * @param role
	 * @param type
	 */
	private void seeProfile(String uid, String role, String type)
	{
		// Opens SignatureActivity for the given user, passing role and whether it is a friend or
		// self.
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.setClass(this, SignatureActivity.class);
		startActivity(intent);
	}

	/**
	 * Falls back to the app instance's manager when the field is still null.
	 */
	private BitmapManager getBitmapManager()
	{
		if (bitmapManager == null)
			bitmapManager = AppContext.getInstance().getBitmapManager();
		return bitmapManager;
	}

	/**
	 * 处理界面状态消息
	 *
	 */
	static class MyHandler extends Handler
	{
		/**
		 * Only a weak reference is held, so queued messages do not keep a finished activity alive;
		 * get returns null once it is collected.
		 */
		WeakReference<ChatView> reference;

		public MyHandler(ChatView activity)
		{
			reference = new WeakReference<ChatView>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ChatView activity = reference.get();
			switch (msg.what)
			{
			// Skipped when the activity is finishing, so no list or polling thread is set up for a
			// closing screen.
			case VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS:
			{
				if (!activity.isFinishing())
				{
					// 移除加载中视图，显示消息列表
					activity.showChatMessageList();
				}
				break;
			}
			case VIEW_STATE_MESSGAE_STATE_CHANGED:
			{
				activity.translationListView();
				break;
			}
			// Starts playback of the downloaded voice.
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
			{
				activity.playAudio();
				break;
			}
			case VIEW_STATE_RECEIVE_NEW_MESSAGE:
			{
				// 绘制消息列表
				int count = msg.arg1;
				// Polled rows join the list here, on the main thread, before the redraw.
				activity.chatMessageItems.addAll((List<ChatMessageItem>) msg.obj);
				activity.onReceiveNewMessage(count);
				break;
			}
			case VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS:
			{
				activity.onEarlyChatMessageLoadSuccess((List<ChatMessageItem>) msg.obj);
				break;
			}
			case VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE:
			{
				activity.onEarlyChatMessageLoadComplete();
				break;
			}
			// VIEW_STATE_ADD_MESSAGES_BOTTOM is 0, the same value as
			// VIEW_STATE_LOADING_CHAT_MESSAGES, so any what of 0 and a panel resize both scroll to
			// the last row.
			case VIEW_STATE_ADD_MESSAGES_BOTTOM:
			case ROOT_LAYOUT_CHANGED:
			{
				activity.translationListView();
				break;
			}
			case VIEW_STATE_ERROR:
			{
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
			}
			}
		}
	}

	@Override
	public Class<?> getViewClass()
	{
		// Returns the runtime class of this activity to the base class.
		return ChatView.this.getClass();
	}

	/**
	 * Synchronized on the activity like sortChatMessages; does nothing before the adapter exists.
	 */
	private synchronized void refreshListView()
	{
		if (adtChatMessage != null)
		{
			adtChatMessage.notifyDataSetChanged();
		}
	}
}
