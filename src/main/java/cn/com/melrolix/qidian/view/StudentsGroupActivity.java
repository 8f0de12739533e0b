/*
 * Shows the class group forum list for the host user as a pull-to-refresh screen, which can also
 * act as a picker for forwarding a chat message. onResume and pull-to-refresh both call
 * requestDatas, which runs requestDatasTask on the app executor. A non-empty result from
 * tweetService.loadForumList is cached in appContext and posted to mHandler, which replaces datas,
 * notifies GroupAdapter and ends the refresh animation. A tap turns the chosen ForumDTO into a
 * conversation item, then either opens the chat or, when the intent's ViewFlag is "forward_view",
 * asks for confirmation before forwarding ForwardContent to that group.
 */
package cn.com.melrolix.qidian.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 班群Activity
 */
public class StudentsGroupActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener, AdapterView.OnItemClickListener{
	
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	private GroupAdapter adapter;
	/**
	 * Backing list for GroupAdapter; only MyHandler changes it, on the main thread, while the
	 * background task never touches it.
	 */
	private ArrayList<ForumDTO> datas = new ArrayList<ForumDTO>();
	private AppContext appContext;
	private LayoutInflater inflater;
	@Inject
	public HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	/**
	 * Message codes sent from requestDatasTask to mHandler: data ready, empty result or service
	 * error, and network failure.
	 */
	private static final int VIEW_DATAS_REFRESH = 1;
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int NETWORK_ERROR = 0;
	/**
	 * Read from the launching intent; "forward_view" switches the screen into forward-picker mode.
	 */
	private String viewFlag;
	private ChatMessageItem forwardContent;
	private FoxConfirmDialog forwardDialog;
	private HeaderView headerView;
	private RotateImageView rivPlus;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_group_layout);
		appContext = (AppContext) getApplication();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Extras may be absent, which leaves viewFlag and forwardContent null and means normal
		// list mode.
		Bundle b = this.getIntent().getExtras();
		if(b !=null){
			viewFlag = b.getString("ViewFlag");
			forwardContent = (ChatMessageItem) b.getSerializable("ForwardContent");
		}
		// Must come after the extras are read, because initHeaderView shows or hides the plus
		// button based on viewFlag.
		initHeaderView(savedInstanceState);
		adapter = new GroupAdapter();
		mListView.setAdapter(adapter);
		mListView.showHeaderView(); 	// 自动加载
		mListView.startLoadingAnimation();
		mListView.removeFooterView(); 	// 删除底部栏
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen returns to the front, for example after coming back from a
		// chat, not only on first creation.
		requestDatas();
	}
	
	private void initHeaderView(Bundle bundle){
		headerView = new HeaderView(this,ViewType.STUDENT_GROUP);
		headerView.onCreate(bundle);
		headerView.setTitle(getResources().getString(R.string.interaction_group));
		rivPlus = headerView.getRivPlus();
		// Forward mode hides the plus button so the screen serves only as a target picker.
		if(viewFlag != null && "forward_view".equals(viewFlag)){
			rivPlus.setVisibility(View.GONE);
		}else{
			rivPlus.setVisibility(View.VISIBLE);
		}
		rivPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Users who fail OperAuthorVerify get the join-class dialog instead of the
				// contacts picker.
				if(appContext.OperAuthorVerify()){
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("ViewFlag", "group_view");
					intent.putExtras(b);
					intent.setClass(appContext, ContactsActivity.class);
					// Started for result with request code 0; ViewFlag "group_view" tells
					// ContactsActivity which screen called it.
					startActivityForResult(intent, 0);					
				}else{
					UIhelper.showJoinClassDialog(StudentsGroupActivity.this, null);
				}
			}
		});
	}
	
	private void requestDatas(){
		// Runs the load off the main thread; the result comes back only through mHandler.
		appContext.getExecutor().execute(requestDatasTask);
	}
	
	private Runnable requestDatasTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(appContext.getHost().getId(), StudentsGroupActivity.this);
				// A null or empty list is reported as VIEW_LOAD_FAIL, the same as a
				// TweetException, so the user sees the no-data toast and the forum list cached in
				// appContext stays as it was.
				if(tempDatas!=null && tempDatas.size()>0){
					appContext.setForumList(tempDatas);
					Message msg = new Message();
					msg.obj = tempDatas;
					msg.what =  VIEW_DATAS_REFRESH;
					mHandler.sendMessage(msg);
				}else{
					mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (HttpException e) {
				// HttpException maps to NETWORK_ERROR, which the handler shows as a warning rather
				// than a plain toast.
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};
	
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}


	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}


	@Override
	public void refreshingData(RefreshListView view) {
		requestDatas();
	}


	/**
	 * Left empty: the request has no paging and onCreate removes the footer.
	 */
	@Override
	public void loadMoreData(RefreshListView view) {

	}


	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions include header rows, so with one header a tap at position 1 maps to
		// datas index 0.
		int mPosition = position - mListView.getHeaderViewsCount();
		ForumDTO dto = datas.get(mPosition);
		Conversation conversation = dto.toConversation(httpUtils.getHost(), appContext.getHost().getId());
		ConversationItem conversationItem = new ConversationItem(conversation, 0);
		// The conversation is registered with appContext before the branch, so it exists in both
		// forward and chat modes.
		appContext.addConversationItem(conversationItem);
		if(viewFlag != null && "forward_view".equals(viewFlag)){
			ForumDTO fm = datas.get(mPosition);
			if(fm !=null){
				showForwardDialog(fm);
			}
		}else{
			// Opens the chat with the forum id, converted to a string, as the contact id.
			UIUtils.toChatView(this, String.valueOf(datas.get(mPosition).getId()), dto);
		}
	}
	
	private void showForwardDialog(final ForumDTO fm){
		// Builds a new dialog on each call and keeps it in forwardDialog so the negative button
		// can hide it.
		forwardDialog = new FoxConfirmDialog(StudentsGroupActivity.this, getResources().getString(R.string.dialog_forward_title_info), null);
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescription();
		iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
		// Appending "" turns a null name into the text "null" instead of passing null.
		iconDescription.setText(fm.getName() + "");
		forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the original ViewFlag and ForwardContent on so ChatView receives the
				// message to forward, together with the group id and DTO.
				Intent intent = new Intent(StudentsGroupActivity.this,ChatView.class);
				Bundle b = new Bundle();
				b.putString("ViewFlag", viewFlag);				
				b.putSerializable("ForwardContent", forwardContent);
				intent.putExtras(b);
				intent.putExtra("key_contact_id", String.valueOf(fm.getId()));
				intent.putExtra("key_forum_dto", fm);
				startActivity(intent);
				// Closes the picker so going back from the chat does not return here.
				StudentsGroupActivity.this.finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				forwardDialog.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		
		forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Drops the reference once the dialog is cancelled; the next confirmation builds a
				// fresh one.
				if(forwardDialog !=null){
					forwardDialog = null;
				}
			}
		});
		forwardDialog.show();
	}
	
	class GroupAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; the list has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated and tagged with a ViewHolder; a recycled row reads its
			// holder back from the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_student_group, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(datas.get(position).getName());
			return convertView;
		}
		
	}
	
	/**
	 * Caches the name TextView per row so getView does not call findViewById every time.
	 */
	static class ViewHolder{
		private TextView tv_name;
	}
	
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that builds the
	 * activity, the main thread, where handleMessage then runs.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
    static class MyHandler extends Handler {
        /**
         * Weak, so pending messages do not keep a finished activity alive.
         */
        WeakReference<StudentsGroupActivity> reference;
        public MyHandler(StudentsGroupActivity activity) {
            reference = new WeakReference<StudentsGroupActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
        	StudentsGroupActivity activity = reference.get();
        	// the activity may already have been released
        	if (activity == null) {
        		return;
        	}
            switch (msg.what) {
                case VIEW_DATAS_REFRESH:
                    @SuppressWarnings("unchecked")
					ArrayList<ForumDTO> tempDatas = (ArrayList<ForumDTO>)msg.obj;
                    // Checked again here; an empty list leaves the current rows unchanged.
                    if(tempDatas!=null && tempDatas.size()>0){
                    	// Clearing and refilling keeps the same list instance that GroupAdapter
                    	// reads.
                    	activity.datas.clear();
                    	activity.datas.addAll(tempDatas);
                    	activity.adapter.notifyDataSetChanged();
                		activity.mListView.refreshingDataComplete(); // 重置成初始状态	
                    }
                    break;
                case VIEW_LOAD_FAIL:
                	// Both failure cases still end the refresh so the loading header does not stay
                	// on.
                	FoxToast.showToast(activity.appContext, activity.getResources().getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
                	activity.mListView.refreshingDataComplete(); // 重置成初始状态
                    break;
                case NETWORK_ERROR:
                	FoxToast.showWarning(activity.appContext, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
                	activity.mListView.refreshingDataComplete(); // 重置成初始状态
                	break;
            }
            super.handleMessage(msg);
        };
    };


}
