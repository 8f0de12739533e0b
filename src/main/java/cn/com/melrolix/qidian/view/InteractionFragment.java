package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.chat.core.exception.LeChatException;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.dialog.SearchDialog;
import cn.com.melrolix.qidian.enums.ExamMessageEnum;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.model.NewFriend;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.model.ThreadStatus;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.qidian.utils.EmotionUtils;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.CenterListPopuWindow;
import cn.com.melrolix.qidian.widget.CircleImageView;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.com.melrolix.tweet.entity.Attachment;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息列表：私信、群组、课程信息和公告
 */
public class InteractionFragment extends FoxIocFragment implements View.OnClickListener, RefreshListView.OnTaskDoingListener {

	@ViewInject(id = R.id.list)
	private RefreshListView mListView;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.view_contacts)
	public RelativeLayout llContacts;
	@ViewInject(id = R.id.view_contacts_group_top_ll)
	private LinearLayout llContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_tv)
	private TextView tvContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_iv)
	private ImageView ivContactTop;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	private ConversationAdapter adapter;

	private boolean isExistMoreData = true;
	private ArrayList<PmClassifyDTO> datas = new ArrayList<PmClassifyDTO>();
	private String itemNoticeTitleStr;
	private String itemNoticeMsgStr;
	private String itemMessageMsgStr;
	private String newFriendStr;
	private PmClassifyDTO deleteItem;
	private MyHandler mHandler = new MyHandler(this);
	private boolean isRefreshing = false;
	private ExecutorService exec = Executors.newSingleThreadExecutor();

	private static final int LIMIT = 10;
	private static final String TYPE_NOTICE = "notice";
	private static final String TYPE_MESSAGE = "message";
	private static final String TYPE_PERSON = "person";
	private static final String TYPE_FORUM = "forum";

	private static final int VIEW_STATE_CONVERSATION_REFRESH_SUCCESS = 1;

	private static final int VIEW_STATE_CONVERSATION_DELETE_SUCCESS = 2;

	private static final int VIEW_STATE_CONVERSATION_LOAD_SUCCESS = 3;

	private static final int VIEW_STATE_CONVERSATION_LOAD_MORE_SUCCESS = 4;

	private static final int LOAD_CONTACT_SUCCESS = 5;

	private static final int LOAD_CONTACT_ERROR = 6;

	private static final int VIEW_STATE_CONVERSATION_ERROR = 10;

	private static final int VIEW_NEW_COUNT = 10001;

	private SearchDialog searchDialog;

	private CenterListPopuWindow centerListPopuWindow;

	private FoxListViewDialog dialogOperater;

	@Inject
	public HttpUtils httpUtils;

	private Activity activity;

	@Inject
	private TweetService tweetService;

	@Inject
	private ConversationService conversationService;

	@Inject
	private CacheUtils cacheUtilsForConversation;

	private AppContext appContext;

	private BitmapManager bitmapManager;

	private DbUtils db;

	private boolean isStudent;

	private String uid;
	private View education_services_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		appContext = (AppContext) activity.getApplication();
		isStudent = appContext.getHost().isStudent();
		uid = appContext.getHost().getId();
		bitmapManager = appContext.getBitmapManager();
	}

	@Override
	public View onCreateView(FoxIocFragment.FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.interaction_layout, null);
		createView();
		itemNoticeTitleStr = getResources().getString(R.string.notice_tv_title);
		itemNoticeMsgStr = getResources().getString(R.string.item_notice_msg_info);
		itemMessageMsgStr = getResources().getString(R.string.view_title_exam_message);
		newFriendStr = getResources().getString(R.string.friends_friends);
		db = FoxDB.create(getActivity(), Constants.DB_NAME, Constants.DB_VERSION);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.melrolix.Message.CHAT_HAS_NEW");
		getActivity().registerReceiver(broadcastReceiver, filter);
		// onDestroyView shuts the executor down; a view made again needs a new one
		if (exec.isShutdown()) {
			exec = Executors.newSingleThreadExecutor();
		}
		requestDatas();
		initDeleteDialog();
		return view;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.com.melrolix.Message.MESSAGE_RECEIVED".equals(action)) {
				doMessageFlag();
			} else if ("cn.com.melrolix.Message.CHAT_HAS_NEW".equals(action)) {
				requestDatas();
			}
		}

	};

	private void showFooter() {
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}

	}

	private Runnable loadContactsDataTask = new Runnable() {

		@Override
		public void run() {
			List<ContactGroup> groups = null;
			try {
				String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/pm/" + appContext.getHost().getId() + "/receivers/group/classify", null);
				String json = httpUtils.httpGetForString(getActivity(), url);
				Gson gson = new Gson();
				if (appContext.getHost().isTeacher()) {
					groups = gson.fromJson(json, ConversionContact.TeacherContact.class).getExGroups();
				} else if (appContext.getHost().isParent()) {
					groups = gson.fromJson(json, ConversionContact.ParentContact.class).getExGroups();
				} else if (appContext.getHost().isStudent()) {
					groups = gson.fromJson(json, ConversionContact.StudentContact.class).getExGroups();
				}
				if (groups != null) {
					appContext.setGroupList(groups);
					mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
					DBContactsHelper.getInstance().save(db, groups, uid);
				} else {
					mHandler.sendEmptyMessage(LOAD_CONTACT_ERROR);
				}
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener plusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			centerListPopuWindow = new CenterListPopuWindow(activity, ((Main) activity).getWindow().getDecorView());
			centerListPopuWindow.show();
		}
	};

	public void refeshMenu(ArrayList<PmClassifyDTO> mPmClassifyDTOs, boolean forceRefresh) {
		MessageCount count = AppContext.getMessageCount();
		int allcount = 0;
		if (!CollectionUtils.isEmpty(mPmClassifyDTOs)) {
			for (int i = 0; i < mPmClassifyDTOs.size(); i++) {
				allcount += mPmClassifyDTOs.get(i).getUnreadCount();
			}
		}
		if (count != null) {
			int totalMessageCount = count.getChatMessageCount();
			if (totalMessageCount > allcount) {
				if (forceRefresh) {
					requestDatas();
				}
				allcount = totalMessageCount;
			}
		}

		if (getActivity() != null && getActivity() instanceof Main)
			((Main) getActivity()).setConversationNewCount(allcount);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void createView() {
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerview = mInflater.inflate(R.layout.layout_interaction_special_items_header, null);
		education_services_layout = headerview.findViewById(R.id.root_layout);
		education_services_layout.setOnClickListener(this);
		((Main)activity).getHeaderView().getRivPlus().setOnClickListener(plusClickListener);
		adapter = new ConversationAdapter();
		mListView.addHeaderView(headerview, null, false);
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		showFooter();
		mListView.setAdapter(adapter);

		mListView.setFocusableInTouchMode(true);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setOnTaskDoingListener(this);
		mListView.setFocusable(true);
		mListView.setOnItemLongClickListener(new InfragOnItemLongClickListener());
		doMessageFlag();
	}

	private boolean constructContacts() {
		if (appContext.GetContactItemlist() != null && appContext.getPmClassifyList() != null && appContext.GetContactItemlist().size() <= appContext.getPmClassifyList().size()) {
			appContext.getExecutor().execute(constructContactsTask);
		}
		if (appContext.getForumList() == null) {
			loadForumData();
		}
		return false;
	}

	private Runnable constructContactsTask = new Runnable() {

		@Override
		public void run() {

			List<ContactGroup> groups = DBContactsHelper.getInstance().findAll(db, uid);
			if (groups != null && groups.size() > 0) {
				appContext.setGroupList(groups);
				mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
			} else {
				loadContactsData();
			}
		}
	};

	private void loadForumData() {
		appContext.getExecutor().execute(loadForumDataTask);
	}

	private Runnable loadForumDataTask = new Runnable() {

		@Override
		public void run() {
			try {
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(appContext.getHost().getId(), getActivity());
				if (tempDatas != null && tempDatas.size() > 0) {
					appContext.setForumList(tempDatas);
				}
			} catch (TweetException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}

	};

	public boolean isRefreshing() {
		return isRefreshing;
	}

	private ThreadStatus refreshStatus = ThreadStatus.PENDING;
	private ThreadStatus loadMoreStatus = ThreadStatus.PENDING;

	public void requestDatas() {
		isRefreshing = true;
		if (refreshStatus == ThreadStatus.PENDING || refreshStatus == ThreadStatus.FINISHED) {
			exec.execute(new Runnable() {

				@Override
				public void run() {
					try {
						isExistMoreData = false;
						refreshStatus = ThreadStatus.RUNNING;
						ArrayList<PmClassifyDTO> tempPmClassify = tweetService.loadPmClassify(appContext.getHost().getId(), LIMIT, 0, 0, getActivity());
						if (tempPmClassify != null && tempPmClassify.size() > 0) {
							if (tempPmClassify.size() > (LIMIT - 1)) {
								isExistMoreData = true;
							} else {
								isExistMoreData = false;
							}
							for (int i = 0; i < tempPmClassify.size(); i++) {
								if (!TextUtils.isEmpty(tempPmClassify.get(i).getSysflag()) && appContext.getGroupList() != null && appContext.getGroupList().size() > 0) {
									appContext.addConversationContact(new NewFriend(tempPmClassify.get(i).getUid(), tempPmClassify.get(i).getName(), tempPmClassify.get(i).getRole()));
								}
							}
							if (tempPmClassify != null && tempPmClassify.size() > 0) {
								for (int i = 0; i < tempPmClassify.size(); i++) {
									if (tempPmClassify.get(i).getSysflag() != null && tempPmClassify.get(i).getSysflag().equals("friend-first-pm")) {
										PmClassifyDTO pmc = tempPmClassify.get(i);
										boolean isExist = DBContactsHelper.getInstance().isExist(db, uid, pmc.getUid());
										if (!isExist) {
											User user = new User();
											user.setUid(uid);
											user.setName(pmc.getName());
											user.setUserId(Long.valueOf(pmc.getUid()));
											user.setGname(newFriendStr);
											user.setIsNewF("new");
											DBContactsHelper.getInstance().save(db, user);
										}
									}
								}
							}

							Message msg = new Message();
							msg.what = VIEW_STATE_CONVERSATION_LOAD_SUCCESS;
							msg.obj = tempPmClassify;
							mHandler.sendMessage(msg);
						} else {
							isExistMoreData = false;
							mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
						}
					} catch (TweetException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
					} catch (HttpException e) {
						isExistMoreData = false;
						mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
						e.printStackTrace();
					} finally {
						isRefreshing = false;
						refreshStatus = ThreadStatus.FINISHED;
					}
				}
			});
		}
	}

	private void requestMoreDatas() {
		isRefreshing = true;
		if (loadMoreStatus == ThreadStatus.PENDING || loadMoreStatus == ThreadStatus.FINISHED) {
			exec.execute(new Runnable() {

				@Override
				public void run() {
					try {
						loadMoreStatus = ThreadStatus.RUNNING;
						isExistMoreData = false;
						if (datas != null && datas.size() > 0) {
							ArrayList<PmClassifyDTO> tempPmClassify = tweetService.loadPmClassify(appContext.getHost().getId(), LIMIT, 0, datas.get(datas.size() - 1).getId(), getActivity());
							if (tempPmClassify != null && tempPmClassify.size() > 0) {
								if (tempPmClassify.size() > (LIMIT - 1)) {
									isExistMoreData = true;
								} else {
									isExistMoreData = false;
								}
								Message msg = new Message();
								msg.what = VIEW_STATE_CONVERSATION_LOAD_MORE_SUCCESS;
								msg.obj = tempPmClassify;
								mHandler.sendMessage(msg);
							} else {
								isExistMoreData = false;
								mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
							}
						}
					} catch (TweetException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
					} catch (HttpException e) {
						isExistMoreData = false;
						mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_ERROR);
						e.printStackTrace();
					} finally {
						isRefreshing = false;
						loadMoreStatus = ThreadStatus.FINISHED;
					}
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		exec.shutdownNow();
		super.onDestroyView();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_layout:
			try{
				SharedPreferenceUtils sp  = AppContext.getSharedPreferenceUtils();
				String username = sp.getString("key_username");
				String password = sp.getString("key_password");
				String schoolId = sp.getString("key_user_school_id", "-1");
				
				if(StringUtils.isEmpty(username) || StringUtils.isEmpty(password)){
					FoxToast.showToast(this.getActivity(), R.string.login_timeout, Toast.LENGTH_SHORT);
					return ;
				}
				if(StringUtils.verfySchoolId(schoolId)){
					Intent i = null;
					i = new Intent(this.getActivity(), EducationWebViewActivity.class);
					i.putExtra("key_url", Constants.buildLocalInfoWebUrl(username, password));
					startActivity(i);
				}else{
					UIhelper.toJoinClassOrSchool(this.getActivity());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
			
		case R.id.tv_contact_layout:
			Intent i = new Intent(getActivity(), EducationWebViewActivity.class);
			i.putExtra("key_url", "http://www.baidu.com/");
			startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class ConversationAdapter extends BaseAdapter {

		ImageSpanUtils imageSpanUtils = new ImageSpanUtils(getActivity(), EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small), getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));

		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ConversationHolder holder = null;
			if (convertView == null) {
				holder = new ConversationHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.item_interaction, parent, false);
				holder.ivPhoto = (CircleImageView) convertView.findViewById(R.id.item_conversation_photo);
				holder.tvContent = (TextView) convertView.findViewById(R.id.item_conversation_content);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.item_conversation_title);
				holder.tvNewMsgCount = (TextView) convertView.findViewById(R.id.new_msg_count);
				holder.tvLatestChatDate = (TextView) convertView.findViewById(R.id.item_conversation_date);
				holder.ivArrow = (ImageView) convertView.findViewById(R.id.item_conversation_arrow);
				holder.newMsgDot = (ImageView) convertView.findViewById(R.id.new_msg_dot);
				holder.identityBanner = convertView.findViewById(R.id.item_interaction_owner);
				convertView.setTag(holder);
			} else {
				holder = (ConversationHolder) convertView.getTag();
			}
			holder.newMsgDot.setVisibility(View.GONE);
			holder.res = getResources();
			PmClassifyDTO pmClassify = datas.get(position);
			holder.initFrom(pmClassify);
			String itemType = pmClassify.getType();
			if (TYPE_PERSON.equals(itemType) || TYPE_FORUM.equals(itemType)) {
				if (pmClassify.getUnreadCount() > 0) {
					holder.tvNewMsgCount.setVisibility(View.VISIBLE);
					holder.tvNewMsgCount.setText(pmClassify.getUnreadCount() + "");
				} else {
					holder.tvNewMsgCount.setVisibility(View.GONE);
				}
			} else {
				holder.tvNewMsgCount.setVisibility(View.GONE);
			}
			if (TYPE_PERSON.equals(itemType)) {
				holder.tvContent.setVisibility(View.VISIBLE);
				if (pmClassify.getUid() != null && pmClassify.getRole() != null) {
					bitmapManager.loadAvatarBitmap(appContext, Constants.buildLoadAvatarUrl(httpUtils.getHost(), pmClassify.getUid()), pmClassify.getUid(), pmClassify.getRole(), holder.ivPhoto);
				}
				if (pmClassify.getName() != null) {
					holder.tvTitle.setText(pmClassify.getName());
				}
				if (!StringUtils.isEmpty(pmClassify.getMsg())) {
					imageSpanUtils.setImgTextView(holder.tvContent, pmClassify.getMsg());
				} else {
					imageSpanUtils.setImgTextView(holder.tvContent, getViewConversationContent(pmClassify.getAttachmentType()));
				}
			} else if (TYPE_FORUM.equals(itemType)) {
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.ivPhoto.setImageResource(R.drawable.avatar_group_default);
				if (pmClassify.getName() != null) {
					holder.tvTitle.setText(pmClassify.getName());
				}
				if (!StringUtils.isEmpty(pmClassify.getMsg())) {
					imageSpanUtils.setImgTextView(holder.tvContent, pmClassify.getMsg());
				} else {
					imageSpanUtils.setImgTextView(holder.tvContent, getViewConversationContent(pmClassify.getAttachmentType()));
				}
			} else if (TYPE_MESSAGE.equals(itemType)) {
				if (isStudent) {
					holder.tvContent.setText(pmClassify.getName() + getResources().getString(R.string.tv_send_someone_send) + getMessageType(pmClassify.getNtype()));
				} else {
					holder.tvContent.setText(getResources().getString(R.string.tv_send_someone) + getResources().getString(R.string.tv_send_someone_submit) + getMessageType(pmClassify.getNtype()));
				}

				holder.tvTitle.setText(itemMessageMsgStr);
				holder.ivPhoto.setImageResource(R.drawable.forum_class_message_icon);
				if (pmClassify.isHasNew())
					holder.newMsgDot.setVisibility(View.VISIBLE);
			} else {
				holder.tvContent.setText(pmClassify.getName() + itemNoticeMsgStr);
				holder.tvTitle.setText(itemNoticeTitleStr);
				holder.ivPhoto.setImageResource(R.drawable.forum_class_notice_icon);
				if (pmClassify.isHasNew())
					holder.newMsgDot.setVisibility(View.VISIBLE);
			}

			holder.tvLatestChatDate.setText(DateUtils.getDateToStr(Long.valueOf(pmClassify.getSendTime())));

			return convertView;
		}

		class ConversationHolder {
			public CircleImageView ivPhoto;
			public TextView tvContent;
			public TextView tvTitle;
			public TextView tvNewMsgCount;
			public ImageView ivArrow;
			public TextView tvLatestChatDate;
			public ImageView newMsgDot;
			public Resources res;
			public View identityBanner;

			public void initFrom(PmClassifyDTO item) {
				if (identityBanner != null) {
					if ("student".equals(item.getRole())) {
						identityBanner.setBackgroundColor(res.getColor(R.color.student_banner_color));
					} else if ("teacher".equals(item.getRole())) {
						identityBanner.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
					} else if ("parent".equals(item.getRole())) {
						identityBanner.setBackgroundColor(res.getColor(R.color.parent_banner_color));
					} else {
						identityBanner.setBackgroundColor(res.getColor(R.color.group_banner_color));
					}
				}
			}
		}
	}

	private void changeMenuCount(PmClassifyDTO dto) {
		MessageCount count = AppContext.getMessageCount();
		if (count != null) {
			int chatMsgCount = count.getChatMessageCount() - dto.getUnreadCount();
			if (chatMsgCount <= 0) {
				chatMsgCount = 0;
			}
			count.setChatMessageCount(chatMsgCount);
		}
		dto.setUnreadCount(0);
		refeshMenu(datas, false);
	}

	class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			int mPosition = position - mListView.getHeaderViewsCount();
			PmClassifyDTO dto = datas.get(mPosition);

			String type = dto.getType();
			TextView newMsgCount = (TextView) view.findViewById(R.id.new_msg_count);
			ImageView newMsgDot = (ImageView) view.findViewById(R.id.new_msg_dot);
			newMsgDot.setVisibility(View.GONE);
			if (newMsgCount != null && newMsgCount.isShown()) {
				newMsgCount.setVisibility(View.GONE);
			}
			if (TYPE_PERSON.equals(type)) {
				Conversation conversation = dto.toConversation(httpUtils.getHost());
				ConversationItem conversationItem = new ConversationItem(conversation, 0);
				appContext.addConversationItem(conversationItem);
				changeMenuCount(dto);
				dto.setUnreadCount(0);
				UIUtils.toChatView(activity, datas.get(mPosition).getUid());
			} else if (TYPE_NOTICE.equals(type)) {
				dto.setHasNew(false);
				gotoTweetCommonView(String.valueOf(dto.getClassId()));
			} else if (TYPE_FORUM.equals(type)) {
				Conversation conversation = dto.toConversation(httpUtils.getHost());
				ConversationItem conversationItem = new ConversationItem(conversation, 0);
				appContext.addConversationItem(conversationItem);
				changeMenuCount(dto);
				dto.setUnreadCount(0);
				ForumDTO forumDTO = new ForumDTO();
				forumDTO.setId(datas.get(mPosition).getForumId());
				forumDTO.setFieldId(datas.get(mPosition).getFieldId());
				UIUtils.toChatView(activity, String.valueOf(datas.get(mPosition).getForumId()), forumDTO);
			} else if (TYPE_MESSAGE.equals(type)) {
				gotoExamMessagesview();
			}
		}
	}

	private void gotoTweetCommonView(String classID) {
		Intent intent = new Intent(getActivity(), TweetCommonView.class);
		intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
		intent.putExtra("key_classroom_id", classID);
		startActivity(intent);
	}

	private void gotoExamMessagesview() {
		Intent intent = new Intent(getActivity(), ExamMessagesActivity.class);
		startActivity(intent);
	}

	private synchronized void doMessageFlag() {
		refeshMenuFlag();
	}

	public synchronized void refeshMenuFlag() {
		MessageCount count = AppContext.getMessageCount();
		if (count != null) {
			Message msg = new Message();
			msg.what = VIEW_NEW_COUNT;
			msg.obj = count;
			mHandler.sendMessage(msg);
		}
	}

	private void loadContactsData() {
		appContext.getExecutor().execute(loadContactsDataTask);
	}

	private static class MyHandler extends Handler {
		WeakReference<InteractionFragment> reference;

		public MyHandler(InteractionFragment fragment) {
			reference = new WeakReference<InteractionFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			InteractionFragment fragment = reference.get();
			// the fragment may already have been released
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_CONTACT_SUCCESS:
				fragment.appContext.initContactSearchItems();
				break;
			case VIEW_STATE_CONVERSATION_LOAD_SUCCESS:
				if (msg.obj != null) {
					fragment.datas.clear();
					fragment.datas.addAll((ArrayList<PmClassifyDTO>) msg.obj);
					fragment.adapter.notifyDataSetChanged();
					fragment.appContext.setPmClassifyList(fragment.datas);
					fragment.showFooter();
					fragment.refeshMenu(fragment.datas, false);
				}

				break;
			case VIEW_STATE_CONVERSATION_DELETE_SUCCESS:
				fragment.onConversationDelete((PmClassifyDTO) msg.obj);
				break;
			case VIEW_STATE_CONVERSATION_LOAD_MORE_SUCCESS:
				fragment.datas.addAll((ArrayList<PmClassifyDTO>) msg.obj);
				fragment.adapter.notifyDataSetChanged();
				fragment.appContext.setPmClassifyList(fragment.datas);
				fragment.showFooter();
				fragment.refeshMenu(fragment.datas, false);
				break;
			case VIEW_NEW_COUNT:
				MessageCount mc = (MessageCount) msg.obj;
				if (mc != null) {
					fragment.refeshMenu(fragment.datas, true);
					if (mc.isNewApply()) {
						((Main) fragment.activity).setNewFriendApply(true);
					} else
						((Main) fragment.activity).setNewFriendApply(false);
				}
				break;
			case VIEW_STATE_CONVERSATION_ERROR:
				String errorMsg = (String) msg.obj;
				fragment.showException(errorMsg);
				fragment.showFooter();
				break;
			case 0:
				if (fragment.activity instanceof Main) {
					((Main) fragment.activity).showTitleBar();
				} else if (fragment.activity instanceof ContactActivityView) {
					((ContactActivityView) fragment.activity).showTitleBar();
				}
				break;
			default:
				break;
			}
			fragment.mListView.refreshingDataComplete();
			super.handleMessage(msg);
		}
	}

	private void showException(String errorMsg) {
		if (!StringUtils.isEmpty(errorMsg)) {
			FoxToast.showException(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}

	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_CONVERSATION_ERROR;
		msg.obj = errorMsg;
		mHandler.sendMessage(msg);
	}

	private String getMessageType(ExamMessageEnum examType) {
		String typeStr = null;
		if (ExamMessageEnum.course_homework.equals(examType)) {
			typeStr = getResources().getString(R.string.hw_homework_title);
		} else if (ExamMessageEnum.course_media.equals(examType)) {
			typeStr = getResources().getString(R.string.titile_header);
		} else if (ExamMessageEnum.course_quiz.equals(examType)) {
			typeStr = getResources().getString(R.string.titile_exam_header);
		}
		return typeStr;
	}

	@Override
	public void refreshingData(RefreshListView view) {
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreDatas();
	}

	class InfragOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// 记下长按的会话本身：对话框开着时列表可能刷新，位置就不再是它
			deleteItem = datas.get(position - mListView.getHeaderViewsCount());
			// notice type cant long click
			if (!TYPE_NOTICE.equals(deleteItem.getType())) {
				dialogOperater.show();
			}

			return true;
		}

	}

	private void initDeleteDialog() {
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(), R.string.view_conversation_operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {

			@Override
			public void onDialogShow() {
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {

			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				deleteConversation(deleteItem);
				dialogOperater.hide();
			}
		});
	}

	private void deleteConversation(PmClassifyDTO item) {
		appContext.getExecutor().execute(new DeleteConversation(item));
	}

	private class DeleteConversation implements Runnable {
		PmClassifyDTO item = null;

		private DeleteConversation(PmClassifyDTO item) {
			this.item = item;
		}

		@Override
		public void run() {
			try {
				if (TYPE_PERSON.equals(item.getType())) {
					conversationService.deleteConversation(appContext.getHost().getId(), item.getUid(), getActivity());
				}else if(TYPE_FORUM.equals(item.getType())){
					conversationService.deleteConversation(String.valueOf(item.getForumId()), String.valueOf(item.getFieldId()), appContext.getHost().getId(), getActivity());
				}else{
					return ;
				}
				mHandler.obtainMessage(VIEW_STATE_CONVERSATION_DELETE_SUCCESS, item).sendToTarget();
			} catch (LeChatException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			}
		}
	}

	private void onConversationDelete(PmClassifyDTO dto) {
		// 列表可能已重新加载，行是新的对象：按联系人的uid或讨论组的id找回被删的那一行
		for (int i = 0; i < datas.size(); i++) {
			PmClassifyDTO row = datas.get(i);
			if (dto.getType().equals(row.getType()) && (TYPE_PERSON.equals(row.getType()) ? dto.getUid().equals(row.getUid()) : dto.getForumId() == row.getForumId())) {
				dto = datas.remove(i);
				break;
			}
		}
		changeMenuCount(dto);
		adapter.notifyDataSetChanged();
	}

	public String getViewConversationContent(Attachment.Type type) {
		String res = "";
		if (type == Attachment.Type.VIDEO) {
			res = getResources().getString(R.string.view_conversation_content_voice);
		} else if (type == Attachment.Type.PNG) {
			res = getResources().getString(R.string.view_conversation_content_picture);
		}
		return res;
	}
}
