/*
 * Shows the signed-in host's conversation list, and through the header swaps it for a child
 * contacts fragment. At start the rows come from a cache file when one exists and is not marked
 * failed; otherwise they come from a server refresh. Loads and deletes run as Runnables on the app
 * executor and report back through MyHandler, which applies each result on its own thread
 * according to a message code. Two broadcasts drive updates: a changed chat count starts a
 * refresh, and a new-chat notice always does. Rows are merged and sorted through AppContext, and
 * the unread total is pushed to the Main activity's tab when the fragment sits inside it.
 */
package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.chat.core.exception.LeChatException;
import cn.com.melrolix.chat.core.model.ConversationListModel;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ListDialogAdapter;
import cn.com.melrolix.qidian.dialog.FoxListViewDialog;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.TagItem;
import cn.com.melrolix.qidian.utils.EmotionUtils;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表
 */
public class ConversationView extends FoxIocFragment {
	public final static String TAG = "Xiaoxin-ConversationView";
	
	/**
	 * Message codes for MyHandler. Background tasks send one of these, and handleMessage picks the
	 * next step from it. ERROR carries the error text in obj, LOAD and REFRESH may carry a
	 * replacement row list, and DELETE carries nothing.
	 */
	public final static int VIEW_STATE_CONVERSATION_LOAD_SUCCESS = 0x0000;
	public final static int VIEW_STATE_CONVERSATION_REFRESH_SUCCESS = 0x0001;
	public final static int VIEW_STATE_CONVERSATION_DELETE_SUCCESS = 0x0002;
	public final static int VIEW_STATE_CONVERSATION_ERROR = 0x000a;
	
	private Activity activity;
	private AppContext appContext;
	private ViewType currentType;
	/**
	 * Container for the child ContactsView. selectContacts shows it in place of lvConversations,
	 * and selectChat hides it again.
	 */
	@ViewInject(id = R.id.view_contacts)
	public RelativeLayout llContacts;
	@ViewInject(id = R.id.view_conversations)	
	private RefreshListView lvConversations;
	/**
	 * Created by showConversationView during onCreateView. onResume and setNewCount use it without
	 * a null check, so it must exist before either of them runs.
	 */
	private ConversationAdapter adtConversation;
	private HeaderView headerView; //顶部
	private BitmapManager bitmapManager;
	@Inject
	private CacheUtils cacheUtilsForConversation;
	
	/**
	 * Child contacts fragment. It is created on the first switch to contacts and only shown again
	 * on later switches.
	 */
	private ContactsView cvfragment;
	/**
	 * 广播接收器
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A count broadcast refreshes only when the chat count has changed (see setNewCount).
			// A new-chat broadcast always refreshes.
			if("cn.com.melrolix.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				setNewCount(AppContext.getMessageCount(), false);
			} else if("cn.com.melrolix.Message.CHAT_HAS_NEW".equals(intent.getAction())) {
				refreshConversations(); //获取聊天记录	
			}
		}
	};
	@Inject
	private ConversationService conversationService;
	@Inject
	public HttpUtils httpUtils;
	/**
	 * Page request used by load-more. It is rebuilt for currentPage on each load-more, and
	 * loadConversationsTask sets it to page one if it is still null. Refresh uses its own page-one
	 * pager and leaves this field alone.
	 */
	private Pager<Conversation> pager;
	private List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();
	private FoxListViewDialog dialogOperater;
	
	/**
	 * Last page requested by load-more. It is reset to 1 when a refresh result arrives, so the
	 * next load-more asks for page 2.
	 */
	private int currentPage = 1;
	/**
	 * Cleared at the start of every load and set again only when a full page (at least
	 * CONVERSATION_NUMBER_PER_PAGE rows) came back. It decides whether the list offers load-more
	 * or shows no-more-data.
	 */
	private boolean isExistMoreData = true;
	/**
	 * Chat count that last started a refresh. It starts at 0 and only setNewCount changes it.
	 */
	private int newChatMessageCount = 0;
	/**
	 * Item chosen by the last long press. The delete dialog's click and onConversationDelete both
	 * read it.
	 */
	private ConversationItem deleteItem;
	/**
	 * When true, the next refresh result rebuilds the tab count from all rows and the server count
	 * (refeshMenu). Otherwise only the locally read count is subtracted (localRefreshMenu). Only
	 * refeshMenu clears it, and only when there are rows.
	 */
	private boolean needUpdateMenu = false;
	
	/**
	 * 上次已读的对话数量
	 */
	private int readedCount;
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters below. initConversationList binds conversationItems and
		// showConversationView creates the adapter before the cache load, the list listeners and
		// setNewCount use either of them.
		View view = inflater.inflate(R.layout.view_conversation, null);
		activity = this.getActivity();
		
		currentType = ViewType.CONVERSATION;
		appContext = (AppContext)activity.getApplication();	
		
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.default_student));
		
		cacheUtilsForConversation.setContext(this.getActivity());
		
		headerView = new HeaderView(activity, ViewType.CONVERSATION);
		headerView.onCreate(savedInstanceState);
		
		appContext.clearAllConversationItems();
		
		conversationItems.clear();
		
		initConversationList();
		
		showConversationView();
		
		// A cache that exists and is not marked failed is read synchronously on this thread.
		// Otherwise the server is asked, and needUpdateMenu makes that result rebuild the tab
		// count from scratch.
		if(cacheUtilsForConversation.isExistDataCache(appContext.getConversationCacheName()) 
				&& !cacheUtilsForConversation.isCacheDataFailure(appContext.getConversationCacheName())) {
			loadConversationsFromCache();
		} else {
			needUpdateMenu = true;
			refreshConversations(); //获取聊天记录	
		}
		
		// The operation dialog has a single entry, delete. Its item click below therefore ignores
		// the position and always deletes deleteItem.
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(this.getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, this.getActivity(), false);
		dialogOperater = new FoxListViewDialog(this.getActivity(), R.string.view_conversation_operation, adtReceiver);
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				deleteConversation(deleteItem.getContact().getId());
				dialogOperater.hide();
			}
		});
		
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View view) {
				switch(view.getId()) {
				case R.id.widget_header_conversion_chat:
					selectChat();
					break;
				case R.id.widget_header_conversion_contacts:
					selectContacts();
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		lvConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list puts one row before the items and one after them, so both are skipped
				// and the rest map to position - 1. Example: with 3 items, positions 1 to 3 are
				// indices 0 to 2, and positions 0 and 4 are ignored.
				if(position == 0 || position == (conversationItems.size() + 1)) return;
				ConversationItem conversationItem = conversationItems.get(position - 1);
				Contact contact = conversationItem.getContact();
				// Only type 0 (a chat with a contact) opens anything. Other types fall through the
				// switch and the click does nothing.
				switch(conversationItem.getConversationType()) {
				
				case 0:
					if (contact == null) {
						return;
					}	
					// The unread count is cleared and redrawn before readedCount is taken. That
					// value is what localRefreshMenu subtracts when the next refresh result
					// arrives.
					conversationItem.clearNewMessageCount();
					
					adtConversation.notifyDataSetChanged();
					appContext.addConversationItem(conversationItem);
					
					readedCount = conversationItem.getNewMsgCount();
					UIUtils.toChatView(activity, contact.getId());
					break;
				}
				
			}
		});
		
		lvConversations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses the same offset as the item click. Returning false for the extra rows
				// leaves their long press unconsumed.
				if(position == 0 || position == (conversationItems.size() + 1)) return false;
				ConversationItem conversationItem = conversationItems.get(position - 1);
				
				switch(conversationItem.getConversationType()) {
				
				case 0:
					dialogOperater.show();
					// The item itself is kept, not its index: a refresh while the dialog is open or
					// the delete runs re-sorts the list, and the index would name another item.
					deleteItem = conversationItem;
					break;
				}
				return true;
			}
		});
		
		lvConversations.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			
			@Override
			public void refreshingData(RefreshListView refreshListView) {
				refreshConversations();
			}
			
			@Override
			public void loadMoreData(RefreshListView refreshListView) {
				// Example: after a refresh currentPage is 1, so the first load-more requests page
				// 2 and the next one page 3.
				currentPage += 1;
				
				pager = new Pager<Conversation>(Constants.CONVERSATION_NUMBER_PER_PAGE, currentPage);
				loadConversationsFromServer();
			}
		});
		
		// Registered here and unregistered in onDestroyView, so broadcasts reach this fragment
		// only while its view exists.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.melrolix.Message.CHAT_HAS_NEW");
		getActivity().registerReceiver(broadcastReceiver, filter);
		
		// With isFirst true this only redraws. newChatMessageCount stays 0, so the first broadcast
		// with a non-zero chat count triggers a refresh.
		setNewCount(AppContext.getMessageCount(), true);
		return view;
	}
	
	public ViewType getConversationViewType(){
		return currentType;
	}
	
	/**
	 * 初始化会话列表
	 */
	private void initConversationList() {
		ConversationItem itemAtMe = new ConversationItem(null, 1);
		Contact atMeContact = new Contact();
		atMeContact.setId(Constants.CONTACT_ID_AT_ME);
		itemAtMe.setContact(atMeContact);
		
		ConversationItem itemComment = new ConversationItem(null, 2);
		Contact commentContact = new Contact();
		commentContact.setId(Constants.CONTACT_ID_COMMENT);
		itemComment.setContact(commentContact);
		
		if (!appContext.getHost().isParent()) {
			ConversationItem itemPraise = new ConversationItem(null, 3);
			Contact praiseContact = new Contact();
			praiseContact.setId(Constants.CONTACT_ID_PRAISE);
			itemPraise.setContact(praiseContact);
		}
		
		// From here on, the adapter and the click handlers read the list that AppContext returns.
		conversationItems = appContext.getConversationItems();
		
	}


	private void loadConversationsFromCache() {
		// Assumes no more data unless the cached list holds a full page. Example: with a page size
		// of 20, a cache of 20 rows enables load-more, while 19 rows shows no-more-data.
		isExistMoreData = false;
		
		ConversationListModel conversationListModel = (ConversationListModel) cacheUtilsForConversation.readObject(appContext.getConversationCacheName());
		if(conversationListModel != null) {
			List<Conversation> conversations = conversationListModel.getConversations();
			if(!CollectionUtils.isEmpty(conversations)) {
				for(Conversation conversation : conversations) {
					appContext.addConversationItem(new ConversationItem(conversation, 0));
				}
				conversationItems = appContext.getConversationItems();
				if(!CollectionUtils.isEmpty(conversationItems)) {
					appContext.sortConversations(conversationItems);
				}
				if(conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
			}
		}
		// Sent without a list, so MyHandler keeps conversationItems as set above and only redraws.
		conversationHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_LOAD_SUCCESS);
	}

	private MyHandler conversationHandler = new MyHandler(this);
	/**
	 * Static, and holds the fragment only through a weak reference, so queued messages do not keep
	 * the fragment alive. The no-argument Handler constructor binds it to the Looper of the thread
	 * that constructs the fragment.
	 */
	static class MyHandler extends Handler {
		
		/**
		 * WeakReference to the outer fragment
		 */
		WeakReference<ConversationView> reference;;
		
		public MyHandler(ConversationView fragment) {
			this.reference = new WeakReference<ConversationView>(fragment);
		}
		
		@Override
		public void handleMessage(android.os.Message msg) {
			ConversationView fragment = this.reference.get();
			// 后台任务排好的新列表(obj)在主线程才换给适配器，随后通知列表
			if(msg.obj instanceof List) {
				fragment.conversationItems = (List<ConversationItem>)msg.obj;
			}
			switch(msg.what) {
			case VIEW_STATE_CONVERSATION_LOAD_SUCCESS:
				fragment.showConversationView();
				break;
			case VIEW_STATE_CONVERSATION_REFRESH_SUCCESS:
				fragment.onConversationRefreshed();
				break;
			case VIEW_STATE_CONVERSATION_DELETE_SUCCESS:
				fragment.onConversationDelete();
				break;
			case VIEW_STATE_CONVERSATION_ERROR:
				// For ERROR, obj is a String rather than a List, so the list swap above was
				// skipped.
				String errorMsg = (String)msg.obj;				
				fragment.showException(errorMsg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * 删除聊天列表项
	 */
	private void onConversationDelete() {
		// Uses deleteItem from the long press. The list may have been refreshed since, so its row
		// is found again by the contact id.
		String contactId = deleteItem.getContact().getId();
		// The row is removed from AppContext first, then from the adapter's list by contact id;
		// the loop stops at the first match.
		appContext.removeConversation(contactId);
		for(int i = 0; i < conversationItems.size(); i++) {
			if(contactId.equals(conversationItems.get(i).getContact().getId())) {
				conversationItems.remove(i);
				break;
			}
		}
		adtConversation.notifyDataSetChanged();
		
		List<Conversation> conversationList = new ArrayList<Conversation>();
		for(ConversationItem item : conversationItems) {
			// Each remaining item goes in as a Conversation, so the cache is rewritten with exactly
			// the rows still in the list.
			conversationList.add(item);
		}
		// The cache is saved from the rows that are left, so a later start from cache does not
		// bring the deleted row back.
		conversationCacheUpdate(conversationList);
	}
	
	private void selectContacts(){
		// Parent hosts get no operate button. Other hosts get it, labelled for adding friends.
		currentType = ViewType.CONTACTS;
		if(appContext.getHost().isParent()) {
			headerView.getOperateTextView().setVisibility(View.GONE);
		}else {
			headerView.getOperateTextView().setVisibility(View.VISIBLE);
			headerView.getOperateTextView().setText(R.string.addnewfriends);
		}
		headerView.selectConversionContacts();
		llContacts.setVisibility(View.VISIBLE);
		lvConversations.setVisibility(View.GONE);
		FragmentManager fmanager = getChildFragmentManager();
		try {
			FragmentTransaction ft = fmanager.beginTransaction();
			
			// On the first switch, replace puts ContactsView into the container. Popping any
			// "contact" entry inclusively before adding a new one keeps at most one such entry on
			// the child back stack.
			if(cvfragment==null){
				cvfragment = new ContactsView();
				ft.replace(R.id.view_contacts, cvfragment);
				
				fmanager.popBackStack("contact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ft.addToBackStack("contact");
			}else{
				ft.show(cvfragment);
			}
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// 好友申请的提醒只在主页中
		if(activity instanceof Main) setApplyIconVisible(((Main)activity).isNewFriendApply() ? View.VISIBLE : View.GONE);	
	}

	public void setApplyIconVisible(int visible){
		if(cvfragment==null)
			return;
	}
	
	public void selectChat(){
		// Only the container is hidden and the contacts fragment stays attached, so switching back
		// reuses it.
		currentType = ViewType.CONVERSATION;
		headerView.getRightBottemTextView().setVisibility(View.GONE);
		headerView.selectConversionChat();
		llContacts.setVisibility(View.GONE);
		lvConversations.setVisibility(View.VISIBLE);
	}
	
	private void deleteConversation(String chatUserId) {
		// Each delete is a new Runnable holding the contact id. Its result comes back as
		// DELETE_SUCCESS or ERROR.
		appContext.getExecutor().execute(new deleteConversation(chatUserId));
	}
	
	private void loadConversationsFromServer() {
		// Shared Runnable. Its result comes back as LOAD_SUCCESS carrying the sorted row list, or
		// as ERROR.
		appContext.getExecutor().execute(loadConversationsTask);
	}
	
	private void refreshConversations() {
		// Shared Runnable. Its result comes back as REFRESH_SUCCESS, or as ERROR when the request
		// fails.
		appContext.getExecutor().execute(refreshConversationsTask);
	}
	
	private void onConversationRefreshed() {
		// Runs after MyHandler has swapped in the new list, or kept the old one when the page was
		// empty. Resetting to page 1 matches the page-one request the refresh made.
		currentPage = 1;
		
		lvConversations.refreshingDataComplete();
		if(!CollectionUtils.isEmpty(conversationItems)) {
			// The first row after sorting is recorded as the latest chat.
			AppContext.latestChatId = conversationItems.get(0).getId();
		}
		
		if(adtConversation == null) {
			adtConversation = new ConversationAdapter();
			if(!CollectionUtils.isEmpty(conversationItems)) {
				lvConversations.setAdapter(adtConversation);
			}
		} else {
			adtConversation.notifyDataSetChanged();
		}
		
		if(isExistMoreData) {
			lvConversations.loadMoreDataComplete();
		} else {
			lvConversations.noMoreDataToBeLoaded();
		}
		
		// The full recount runs only when a count change or a cold start asked for it. After a
		// plain row click, the cheaper local subtraction is used.
		if(needUpdateMenu) {
			refeshMenu(false);
		} else {
			localRefreshMenu(readedCount);
		}
		
	}
	
	/**
	 * 如果不需要更新头部的提醒数，则不进行重绘
	 * 此方法使用于有点击集合中的项为打开一个默认的已读状态情况
	 * @param readedCount
	 */
	private void localRefreshMenu(int readedCount) {
		// Example: rows with 2 and 4 unread and readedCount 2 give 6 - 2 = 4 on the tab. When not
		// inside Main, nothing is shown.
		int count = 0;
		for(int i = 0; i < conversationItems.size(); i++) {
			count += conversationItems.get(i).getNewMsgCount();
		}
		
		Main main = this.getActivity() instanceof Main ? (Main)this.getActivity() : null;
		if(main != null) {
			main.setConversationNewCount(count - readedCount);
		}
		
	}
	
	/**
	 * 更新头部提醒数
	 * @param isCheckMessage
	 */
	private void refeshMenu(boolean isCheckMessage) {
		// Example: the rows sum to 3 and the server count is 5. With isCheckMessage false the tab
		// shows 5, the larger value; with true, or with no server count, it shows 3.
		MessageCount messageCount = AppContext.getMessageCount();
		
		int count = 0;
		if(!CollectionUtils.isEmpty(conversationItems)) {			
			for(int i = 0; i< conversationItems.size(); i++) {
				count += conversationItems.get(i).getNewMsgCount();
			}
			if(!(this.getActivity() instanceof Main)) {
				// 单独成页时没有页签提醒
			} else if(messageCount != null && isCheckMessage == false) {
				((Main)this.getActivity()).setConversationNewCount(count > messageCount.getChatMessageCount() ? count : messageCount.getChatMessageCount());							
			} else {
				((Main)this.getActivity()).setConversationNewCount(count);
			}			
			needUpdateMenu = false;
		}
	}
	
	private void showConversationView() {
		// Used for cache and load-more results. Unlike onConversationRefreshed, it attaches the
		// adapter even when the list is empty.
		if(adtConversation == null) {
			adtConversation = new ConversationAdapter();
			lvConversations.setAdapter(adtConversation);
			
			if(!CollectionUtils.isEmpty(conversationItems)) {
				AppContext.latestChatId = conversationItems.get(0).getId();
			}
		} else {
			adtConversation.notifyDataSetChanged();
		}
		
		if(isExistMoreData) {
			lvConversations.loadMoreDataComplete();
		} else {
			lvConversations.noMoreDataToBeLoaded();
		}
	}


	private void showException(String errorMsg) {
		// Ends the pull-to-refresh state for any error, including a failed delete or load-more. It
		// then shows a toast only when there is text.
		lvConversations.refreshingDataComplete();
		
		if(!StringUtils.isEmpty(errorMsg)) {
			FoxToast.showException(this.getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}
	
	private void sendErrorMessage(String errorMsg) {
		// Can be called from executor threads; the message is handled on MyHandler's thread.
		android.os.Message msg = new android.os.Message();
		msg.what = VIEW_STATE_CONVERSATION_ERROR;
		msg.obj = errorMsg;
		conversationHandler.sendMessage(msg);
	}

	class ConversationAdapter extends BaseAdapter {
		
		private ImageSpanUtils imageSpanUtils;
		
		public ConversationAdapter() {
			// Emotion tags in a row's text are drawn as images, and the same small dimension sets
			// both sizes of each image.
			imageSpanUtils = new ImageSpanUtils(getActivity(), EmotionUtils.getEmotionTags(),
					EmotionUtils.getEmotionNames(),
					getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small), 
					getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));
		}

		@Override
		public int getCount() {
			return conversationItems.size();
		}

		@Override
		public Object getItem(int position) {
			return conversationItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ConversationHolder {
			public TextView tvContent;
			public ImageView ivPhoto;
			public ImageView ivArrow;
			public TextView tvTitle;
			public TextView tvNewMsgCount;
			public TextView tvLatestChatDate;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationHolder holder;
			// Standard holder pattern: views are looked up once per inflated row, and recycled
			// rows reuse them through the tag.
			if(convertView == null) {
				holder = new ConversationHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.item_conversation, null);
				holder.ivPhoto = (ImageView)convertView.findViewById(R.id.item_conversation_photo);
				holder.tvContent = (TextView)convertView.findViewById(R.id.item_conversation_content);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.item_conversation_title);
				holder.tvNewMsgCount = (TextView)convertView.findViewById(R.id.new_msg_count);		
				holder.tvLatestChatDate = (TextView)convertView.findViewById(R.id.item_conversation_date);
				holder.ivArrow = (ImageView)convertView.findViewById(R.id.item_conversation_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ConversationHolder)convertView.getTag();
			}
			
			ConversationItem conversationItem = conversationItems.get(position);
			// When no contact details are found, the avatar load is skipped.
			ContactItem contactItem = appContext.getContactItem(conversationItem.getContact());
		
			switch(conversationItem.getConversationType()) {	
			
			case 0:
				if(contactItem != null) {
					bitmapManager.loadAvatarBitmap(appContext, contactItem.getPhoto().getUrl(), 
							contactItem.getPhoto().getId(), contactItem.getRole(), holder.ivPhoto);				
				}
				// Show types 0 and 1 are text with emotion images. Type 2 shows the voice label
				// and type 3 the picture label.
				switch(conversationItem.getShowType()) {
				case 0:
				case 1:
					imageSpanUtils.setImgTextView(holder.tvContent, conversationItem.getContent());
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.tvContent.setText(R.string.view_conversation_content_voice);
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.tvContent.setText(R.string.view_conversation_content_picture);
					holder.tvContent.setVisibility(View.VISIBLE);
					break;
				}		
				
				holder.tvTitle.setText(conversationItem.getTitle());
				holder.ivArrow.setVisibility(View.GONE);
				
				// An empty listener still makes the avatar clickable, so a tap on it is taken by
				// the image and does not reach the row's item click.
				holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});				
				break;
			}
			
			// A positive count is shown as a number, -1 as "*", and zero or any other value hides
			// the badge.
			if(conversationItem.getNewMsgCount() > 0) {
				holder.tvNewMsgCount.setText(new StringBuilder().append(conversationItem.getNewMsgCount()).toString());
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
			} else if(conversationItem.getNewMsgCount() == -1) {
				holder.tvNewMsgCount.setText("*");
				holder.tvNewMsgCount.setVisibility(View.VISIBLE);
			} else {
				holder.tvNewMsgCount.setVisibility(View.GONE);
			}
			
			if(conversationItem.getConversationType() == 0) {
				holder.tvLatestChatDate.setVisibility(View.VISIBLE);
				// Only type 0 rows have a date; it is formatted from the item's creation time in
				// milliseconds.
				holder.tvLatestChatDate.setText(DateUtils.getDateToStr(Long.valueOf(conversationItem.getCreateDate().getTime())));
			} else {
				holder.tvLatestChatDate.setVisibility(View.GONE);
			}
			return convertView;
		}
	
	}
	
	@Override
	public void onResume() {
		// Updates the latest chat id and redraws, since a chat opened from here may have changed
		// the rows.
		if(!CollectionUtils.isEmpty(conversationItems)) {
			AppContext.latestChatId = conversationItems.get(0).getId();
		}
		adtConversation.notifyDataSetChanged();
		super.onResume();
		// Starts page tracking under the footer label; onPause ends it with the same label.
		StatService.trackBeginPage(appContext, getString(R.string.widget_footer_conversation));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(appContext, getString(R.string.widget_footer_conversation));
	}
	
	private void setNewCount(MessageCount messageCount, boolean isFirst){
		
		//detect conversation refresh or not 
		if(messageCount.getChatMessageCount() != newChatMessageCount && isFirst == false) {
			refreshConversations();
			newChatMessageCount = messageCount.getChatMessageCount();
			needUpdateMenu = true;
		}
		adtConversation.notifyDataSetChanged();
	}
	


	@Override
	public void onDestroyView() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// That case is printed and ignored, so view teardown still completes.
		try {
			getActivity().unregisterReceiver(broadcastReceiver);;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	
	public boolean isRefreshing() {
		return lvConversations.isRefreshing();
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	private class deleteConversation implements Runnable {
		
		private String chatUserId;
		
		private deleteConversation(String chatUserId) {
			this.chatUserId = chatUserId;
		}

		@Override
		public void run() {
			// Both failure types are reported the same way, as an ERROR message carrying the
			// exception text.
			try {
				conversationService.deleteConversation(appContext.getHost().getId(), this.chatUserId, getActivity());
				conversationHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_DELETE_SUCCESS);
			} catch (LeChatException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			}
		}

	}

	private Runnable loadConversationsTask = new Runnable() {

		@Override
		public void run() {
			// Runs on an executor thread. A failed request ends here with an ERROR message and no
			// list.
			isExistMoreData = false;
			if(pager == null) {
				pager = new Pager<Conversation>(Constants.CONVERSATION_NUMBER_PER_PAGE, 1);
			}
			try {
				conversationService.loadConversations(appContext.getHost().getId(), pager, activity);
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			List<Conversation> conversations = pager.getContent();
			// 适配器正读着conversationItems，这里只排序副本，交给MyHandler换上
			List<ConversationItem> items = new ArrayList<ConversationItem>(conversationItems);
			if(!CollectionUtils.isEmpty(conversations)) {
				for(Conversation conversation : conversations) {
					ConversationItem conversationItem = new ConversationItem(conversation, 0);
					appContext.addConversationItem(conversationItem);
				}
				
				// When the page had rows, AppContext's merged list replaces the copy. Either way,
				// the list is sorted here before being handed to the main thread.
				items = appContext.getConversationItems();
				if(conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
			}
			if(!CollectionUtils.isEmpty(items)) {
				appContext.sortConversations(items);
			}
			conversationHandler.obtainMessage(VIEW_STATE_CONVERSATION_LOAD_SUCCESS, items).sendToTarget();
		}	
		
	};
	
	private Runnable refreshConversationsTask = new Runnable() {

		@Override
		public void run() {
			// Always asks for page one through its own pager, so a refresh never uses the
			// load-more page.
			isExistMoreData = false;
			
			Pager<Conversation> newPager = new Pager<Conversation>(Constants.CONVERSATION_NUMBER_PER_PAGE, 1);
			try {
				conversationService.loadConversations(appContext.getHost().getId(), newPager, getActivity());
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			
			List<Conversation> conversations = newPager.getContent();
			// 新列表交给MyHandler在主线程换上；空页时保留原列表
			List<ConversationItem> items = null;
			if(!CollectionUtils.isEmpty(conversations)) {
				for(Conversation conversation : conversations) {
					ConversationItem conversationItem = new ConversationItem(conversation, 0);
					appContext.addConversationItem(conversationItem);
				}
				
				items = appContext.getConversationItems();
				if(!CollectionUtils.isEmpty(items)) {
					appContext.sortConversations(items);
				}
				
				if(conversations.size() >= Constants.CONVERSATION_NUMBER_PER_PAGE) {
					isExistMoreData = true;
				}
				
				// Only page one is cached, and only when it is non-empty.
				conversationCacheUpdate(conversations);
			} 
			
			// A null obj fails MyHandler's instanceof List check, and that is how an empty page
			// keeps the current rows.
			conversationHandler.obtainMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS, items).sendToTarget();
		
		}	
		
	};
	
	private void conversationCacheUpdate(List<Conversation> conversations) {
		// Overwrites the cache under the host's cache name. It is called from the refresh thread
		// and, after a delete, from MyHandler's thread.
		ConversationListModel conversationListModel = new ConversationListModel(conversations);
		cacheUtilsForConversation.saveObject(conversationListModel, appContext.getConversationCacheName());
	}
	
	

	/**
	 * 会话列表单独成页（AppStart.toConversationView）：标题栏下放本页
	 */
	public static class Host extends FoxIocFragmentActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Stacks the header layout above a frame that fills the rest of the screen and holds
			// the fragment.
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			View.inflate(this, R.layout.widget_header, root);
			FrameLayout content = new FrameLayout(this);
			content.setId(R.id.view_main_real_tab_content);
			root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			setContentView(root);
			// Added only on a fresh start. After recreation the fragment manager restores the
			// fragment itself, and adding it again would create a second copy.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.view_main_real_tab_content, new ConversationView()).commit();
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
}
