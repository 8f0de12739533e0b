/*
 * Embeds the class group forum list as a fragment inside the Main activity, reusing the group list
 * layout with its header bar hidden. onResume and pull-to-refresh call requestDatas, which runs
 * requestDatasTask on appContext's executor. A non-empty result from tweetService.loadForumList is
 * cached in appContext and posted to mHandler, which swaps it into datas and ends the refresh. A
 * tap registers the group's conversation with appContext, then either opens the chat or, in
 * forward mode, asks for confirmation before forwarding to that group.
 */
package cn.com.melrolix.qidian.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 班群列表View
 */
public class StudentsGroupView extends FoxIocFragment implements RefreshListView.OnTaskDoingListener, AdapterView.OnItemClickListener{
	
	private RefreshListView mListView;
	private GroupAdapter adapter;
	private ArrayList<ForumDTO> datas = new ArrayList<ForumDTO>();
	private AppContext appContext;
	/**
	 * Kept from onCreateView and reused by GroupAdapter to inflate rows.
	 */
	private FoxLayoutInflater inflater;
	@Inject
	public HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	/**
	 * Host activity, used as the context for the chat view, the dialog and the service call.
	 */
	private Main mainActivity;
	/**
	 * Message codes sent from requestDatasTask to mHandler: data ready, empty result or service
	 * error, and network failure.
	 */
	private static final int VIEW_DATAS_REFRESH = 1;
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int NETWORK_ERROR = 0;
	private String viewFlag;
	private ChatMessageItem forwardContent;
	private FoxConfirmDialog forwardDialog;
	
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the group list layout; its headerView is hidden below, so the fragment shows only
		// the list.
		View view = inflater.inflate(R.layout.students_group_layout, null);
		appContext = (AppContext) this.getActivity().getApplication();
		this.inflater = inflater;
		// The cast requires this fragment to be attached to a Main instance, or it throws
		// ClassCastException.
		mainActivity = (Main) this.getActivity();
		View headerView = view.findViewById(R.id.headerView);
		headerView.setVisibility(View.GONE);
		mListView = (RefreshListView) view.findViewById(R.id.listView);
		adapter = new GroupAdapter();
		mListView.setAdapter(adapter);
		mListView.showHeaderView(); 	// 自动加载
		mListView.startLoadingAnimation();
		mListView.removeFooterView(); 	// 删除底部栏
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, not only when its view is first created.
		requestDatas();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Positions include the list's header rows, so with one header a tap at position 1 maps to
		// datas index 0.
		int mPosition = position - mListView.getHeaderViewsCount();
		ForumDTO dto = datas.get(mPosition);
		Conversation conversation = dto.toConversation(httpUtils.getHost(), appContext.getHost().getId());
		ConversationItem conversationItem = new ConversationItem(conversation, 0);
		// Registered with appContext before the branch, so the conversation exists whichever path
		// follows.
		appContext.addConversationItem(conversationItem);
		if(viewFlag != null && "forward_view".equals(viewFlag)){
			ForumDTO fm = datas.get(mPosition);
			if(fm !=null){
				showForwardDialog(fm);
			}
		}else{
			// Opens the chat from mainActivity with the forum id, converted to a string, as the
			// contact id.
			UIUtils.toChatView(mainActivity, String.valueOf(datas.get(mPosition).getId()), dto);
		}
	}
	
	private void showForwardDialog(final ForumDTO fm){
		// A new dialog is built on each call with mainActivity as its context and kept in
		// forwardDialog for the negative button.
		forwardDialog = new FoxConfirmDialog(mainActivity, getResources().getString(R.string.dialog_forward_title_info), null);
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescription();
		iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
		iconDescription.setText(fm.getName() + "");
		forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mainActivity,ChatView.class);
				Bundle b = new Bundle();
				b.putString("ViewFlag", viewFlag);				
				b.putSerializable("ForwardContent", forwardContent);
				intent.putExtras(b);
				intent.putExtra("key_contact_id", String.valueOf(fm.getId()));
				intent.putExtra("key_forum_dto", fm);
				// Starts ChatView without finishing anything, so Main stays beneath it.
				startActivity(intent);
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
	
	private void requestDatas(){
		// Runs the load off the main thread; results come back only through mHandler.
		appContext.getExecutor().execute(requestDatasTask);
	}
	
	private Runnable requestDatasTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(appContext.getHost().getId(), mainActivity);
				// A null or empty list is reported as VIEW_LOAD_FAIL, like a TweetException, and
				// leaves the cached forum list in appContext untouched.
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
				// HttpException maps to NETWORK_ERROR, which the handler shows as a warning.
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
	 * Left empty: the request has no paging and onCreateView removes the footer.
	 */
	@Override
	public void loadMoreData(RefreshListView view) {
	}

	private class GroupAdapter extends BaseAdapter{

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// New rows are inflated with the stored inflater and tagged with a ViewHolder;
				// recycled rows read their holder back from the tag.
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
	
	private static class ViewHolder{
		private TextView tv_name;
	}

	/**
	 * Created during field initialisation, so it binds to the looper of the thread creating the
	 * fragment, the main thread, where handleMessage runs.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
    static class MyHandler extends Handler {
        /**
         * Weak, so pending messages do not keep a released fragment alive.
         */
        WeakReference<StudentsGroupView> reference;
        public MyHandler(StudentsGroupView view) {
            reference = new WeakReference<StudentsGroupView>(view);
        }
        @Override
        public void handleMessage(Message msg) {
        	StudentsGroupView view = reference.get();
        	// the fragment may already have been released
        	if (view == null) {
        		return;
        	}
            switch (msg.what) {
                case VIEW_DATAS_REFRESH:
                    @SuppressWarnings("unchecked")
					ArrayList<ForumDTO> tempDatas = (ArrayList<ForumDTO>)msg.obj;
                    // Checked again here; an empty list leaves the current rows unchanged.
                    if(tempDatas!=null && tempDatas.size()>0){
                    	view.datas.clear();
                    	view.datas.addAll(tempDatas);
                    	view.adapter.notifyDataSetChanged();
                		view.mListView.refreshingDataComplete(); // 重置成初始状态	
                    }
                    break;
                case VIEW_LOAD_FAIL:
                	// Any exception from reading resources or showing the toast, for example once
                	// the fragment is no longer attached, is only logged, so
                	// refreshingDataComplete still runs.
                	try{FoxToast.showToast(view.appContext, view.getResources().getString(R.string.no_data_msg), Toast.LENGTH_SHORT);}catch (Exception e) {
						e.printStackTrace();
					}
                	view.mListView.refreshingDataComplete(); // 重置成初始状态
                    break;
                case NETWORK_ERROR:
                	try{FoxToast.showWarning(view.appContext, view.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);}catch (Exception e) {
						e.printStackTrace();
					}
                	view.mListView.refreshingDataComplete(); // 重置成初始状态
                	break;
            }
            super.handleMessage(msg);
        };
    };
	
}
