/*
 * Shows a picker of recent conversations (people and forums) as targets for forwarding the chat
 * message passed in the "ForwardContent" extra. onCreate builds the list, whose header holds
 * contact and group links and a search box, then runs requesDatasTask on the app executor; that
 * task loads one page through tweetService, drops message and notice entries and posts the result
 * to MyHandler. MyHandler updates datas and the footer on the main thread. Paging sends the id of
 * the last loaded entry back to the service. Tapping a row opens a confirm dialog whose positive
 * button opens ChatView with the forward payload and closes this screen.
 */
package cn.com.melrolix.qidian.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.dialog.SearchDialog;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnTaskDoingListener so the list's pull-to-refresh and load-more gestures call
 * refreshingData and loadMoreData.
 */
public class ForwardActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener {

	/**
	 * Matched against PmClassifyDTO.getType(): person and forum entries can receive a forward,
	 * while message and notice entries are removed by filterDatas.
	 */
	private static final String TYPE_PERSON = "person";
	private static final String TYPE_FORUM = "forum";
	private static final String TYPE_NOTICE = "notice";
	private static final String TYPE_MESSAGE = "message";

	/**
	 * Codes posted from the worker runnables to MyHandler, where each selects one branch of
	 * handleMessage.
	 */
	private static final int REQUEST_DATAS_ERROR = 0;
	private static final int REQUEST_DATAS_SUCCESS = 1;
	private static final int REQUEST_MORE_DATAS_SUCCESS = 2;
	private static final int LOAD_CONTACT_SUCCESS = 3;

	/**
	 * Page size for loadPmClassify; a page of 15 or more entries, that is more than LIMIT - 1,
	 * marks that more data may exist.
	 */
	private static final int LIMIT = 15;

	@ViewInject(id = R.id.listView)
	public RefreshListView mListView;
	@ViewInject(id = R.id.tv_list_title)
	public TextView tvListTitle;

	@ViewInject(id = R.id.searchListView)
	public ListView searchListView;

	private HeaderView headerView;
	private RotateImageView headerBack;

	private View listHeaderView;
	private TextView tvContacts;
	private TextView tvGroup;

	private View headerViewLayout;

	private AppContext appContext;
	private LayoutInflater inflater;
	/**
	 * Created during construction, so it binds to the main thread's looper and handleMessage runs
	 * there; it holds the activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private BitmapManager bitmapManager;

	@Inject
	private TweetService tweetService;
	@Inject
	public HttpUtils httpUtils;

	private SearchDialog searchDialog;
	/**
	 * Written by the worker runnables and read by showFooterView after each success message
	 * reaches the main thread.
	 */
	private boolean isExistMoreData = false;

	/**
	 * Adapter backing list, changed only in MyHandler; requestMoreDatasTask reads its last element
	 * to choose the next page.
	 */
	private ArrayList<PmClassifyDTO> datas = new ArrayList<PmClassifyDTO>();
	private ForwardActivity.ChatContactsAdapter adapter;

	/**
	 * Stays null when the intent has no extras; it is passed unchanged to every screen this one
	 * opens.
	 */
	private ChatMessageItem forwardContent;
	/**
	 * Replaced on each row tap and set to null on cancel, so onDestroy only dismisses a dialog
	 * still held here.
	 */
	private FoxConfirmDialog forwardDialog;

	private DbUtils db;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_contacts_layout);

		headerViewLayout = findViewById(R.id.header_view);

		appContext = (AppContext) getApplication();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.hw_photo_default));

		// initHeaderView also creates listHeaderView, tvContacts and tvGroup through
		// initSearchView, so it must run before the header is added and the click listeners are
		// set below.
		initHeaderView(savedInstanceState);

		// uid and db are only used by the contact cache tasks, which start once the search box is
		// tapped.
		uid = appContext.getHost().getId();
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			forwardContent = (ChatMessageItem) b
					.getSerializable("ForwardContent");
		}

		// isExistMoreData is still false here, so the footer starts in its no-more-data state
		// until the first page arrives.
		showFooterView();
		adapter = new ChatContactsAdapter();
		// Passing false marks the header as not selectable; its row still counts in click
		// positions, which mOnItemClickListener subtracts.
		mListView.addHeaderView(listHeaderView, null, false);
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setAdapter(adapter);

		// Loads asynchronously; the loading animation started above ends when MyHandler calls
		// refreshingDataComplete and hideHeaderView.
		requesDatas();

		tvContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoContactsView();
			}
		});

		tvGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoGroupsView();
			}
		});
	}

	/**
	 * Hands the forward payload to ContactsActivity with the "forward_view" flag and finishes, so
	 * this picker is not left on the back stack.
	 */
	private void gotoContactsView() {
		Intent intent = new Intent(this, ContactsActivity.class);
		Bundle b = new Bundle();
		b.putString("ViewFlag", "forward_view");
		b.putSerializable("ForwardContent", forwardContent);
		intent.putExtras(b);
		startActivity(intent);
		finish();
	}

	/**
	 * Same hand-off as gotoContactsView, but to StudentsGroupActivity.
	 */
	private void gotoGroupsView() {
		Intent intent = new Intent(this, StudentsGroupActivity.class);
		Bundle b = new Bundle();
		b.putString("ViewFlag", "forward_view");
		b.putSerializable("ForwardContent", forwardContent);
		intent.putExtras(b);
		startActivity(intent);
		finish();
	}

	private void initHeaderView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.header_title_forward);
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initSearchView();
	}

	private void initSearchView() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeaderView = inflater.inflate(
				R.layout.forward_contacts_list_headerview, null);
		tvContacts = (TextView) listHeaderView.findViewById(R.id.tv_contacts);
		tvGroup = (TextView) listHeaderView.findViewById(R.id.tv_group);

		LinearLayout searchLayout = (LinearLayout) listHeaderView
				.findViewById(R.id.search_layout);

		View view = inflater.inflate(R.layout.widget_search, null);
		EditText etSearch = (EditText) view.findViewById(R.id.et_search_keyword);
		// Not focusable, so a tap fires the click listener and opens the search dialog instead of
		// a keyboard on this field.
		etSearch.setFocusable(false);
		etSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Built once and reused; later taps only rebind the activity and the contact
				// listener.
				if (searchDialog == null) {
					searchDialog = new SearchDialog(ForwardActivity.this,
							mHandler, appContext, "forward_view", null,
							forwardContent);
				}
				searchDialog.setActivity(ForwardActivity.this, false);
				searchDialog
						.setLoadContactsListener(new SearchDialog.LoadContactsListener() {

							@Override
							public void onLoadContactsListener() {
								// Lets the search dialog ask for contact data, which is rebuilt
								// only when the caches look incomplete.
								constructContacts();
							}
						});

				// The title bar is shown again only by the REQUEST_DATAS_ERROR case of MyHandler,
				// which SearchDialog can also reach since mHandler is passed to it.
				hidenTitleBar();
				searchDialog.show();
			}
		});
		searchLayout.addView(view);
	}

	private void hidenTitleBar() {
		if (headerViewLayout != null) {
			headerViewLayout.setVisibility(View.GONE);
		}
	}

	private void showTitleBar() {
		if (headerViewLayout != null) {
			headerViewLayout.setVisibility(View.VISIBLE);
		}
	}

	private void requesDatas() {
		appContext.getExecutor().execute(requesDatasTask);
	}

	private void requestMoreDatas() {
		appContext.getExecutor().execute(requestMoreDatasTask);
	}

	/**
	 * Contacts are rebuilt while the classify list was never loaded or the contact item list is no
	 * longer than it. The forum list is fetched only if it has never been set. Always returns false.
	 */
	private boolean constructContacts() {
		// Example: with 12 classify entries, a contact item list of 12 or fewer starts a rebuild,
		// 13 or more skips it.
		if (appContext.getPmClassifyList() == null
				|| appContext.GetContactItemlist().size() <= appContext
						.getPmClassifyList().size()) {
			appContext.getExecutor().execute(constructContactsTask);
		}

		if (appContext.getForumList() == null) {
			loadForumData();
		}
		return false;
	}

	private void loadForumData() {
		appContext.getExecutor().execute(loadForumDataTask);
	}

	private void loadContactsData() {
		appContext.getExecutor().execute(loadContactsDataTask);
	}

	private void filterDatas(ArrayList<PmClassifyDTO> tempPmClassify) {
		int pmcSize = tempPmClassify.size();
		// Walks from the end so removing index i never shifts an entry still to be visited. It
		// stops at the first empty type, so earlier entries stay: types [person, notice, "",
		// message] lose only message, and notice is kept.
		for (int i = pmcSize - 1; i > -1; i--) {
			String type = tempPmClassify.get(i).getType();
			if (StringUtils.isEmpty(type)) {
				break;
			} else if (TYPE_MESSAGE.equals(type) || TYPE_NOTICE.equals(type)) {
				tempPmClassify.remove(i);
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

	@Override
	public void refreshingData(RefreshListView view) {
		mListView.refreshingDataComplete();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreDatas();
	}

	/**
	 * With more data the load-more footer is enabled and its loading state reset; otherwise the
	 * list shows its end state.
	 */
	private void showFooterView() {
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	/**
	 * Runs on an executor thread and loads the first page, with both id arguments 0.
	 */
	private Runnable requesDatasTask = new Runnable() {

		@Override
		public void run() {
			try {
				isExistMoreData = false;
				ArrayList<PmClassifyDTO> tempPmClassify = tweetService
						.loadPmClassify(appContext.getHost().getId(), LIMIT, 0L,
								0L, appContext);

				// Example: 15 rows set isExistMoreData true, 14 leave it false. The count is taken
				// before filterDatas, so 15 rows holding 3 notices show 12 entries and still allow
				// load more. A null or empty page posts REQUEST_DATAS_ERROR.
				if ((tempPmClassify != null) && (tempPmClassify.size() > 0)) {
					if (tempPmClassify.size() > (LIMIT - 1)) {
						isExistMoreData = true;
					} else {
						isExistMoreData = false;
					}

					filterDatas(tempPmClassify);

					Message msg = new Message();
					msg.what = REQUEST_DATAS_SUCCESS;
					msg.obj = tempPmClassify;
					mHandler.sendMessage(msg);
				} else {
					isExistMoreData = false;
					mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
			} catch (HttpException e) {
				isExistMoreData = false;
				mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Loads the page after the last loaded entry by passing its id as the fourth argument.
	 */
	private Runnable requestMoreDatasTask = new Runnable() {
		@Override
		public void run() {
			try {
				isExistMoreData = false;
				// With no loaded entries nothing is requested and no message is posted.
				if ((datas != null) && (datas.size() > 0)) {
					ArrayList<PmClassifyDTO> tempPmClassify = tweetService
							.loadPmClassify(appContext.getHost().getId(), LIMIT,
									0L, (datas.get((datas.size() - 1))).getId(),
									appContext);

					// An empty page posts REQUEST_DATAS_ERROR, which leaves datas as it is and
					// does not touch the footer.
					if ((tempPmClassify != null) && (tempPmClassify.size() > 0)) {
						if (tempPmClassify.size() > (LIMIT - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						filterDatas(tempPmClassify);

						Message msg = new Message();
						msg.what = REQUEST_MORE_DATAS_SUCCESS;
						msg.obj = tempPmClassify;
						mHandler.sendMessage(msg);
					} else {
						isExistMoreData = false;
						mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
					}
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
			} catch (HttpException e) {
				isExistMoreData = false;
				mHandler.sendEmptyMessage(REQUEST_DATAS_ERROR);
				e.printStackTrace();
			}
		}

	};

	/**
	 * Reads cached contact groups for uid from the local database; on a hit they go into
	 * appContext, otherwise the network load is queued as a further executor task.
	 */
	private Runnable constructContactsTask = new Runnable() {
		public void run() {
			List<ContactGroup> list = DBContactsHelper.getInstance().findAll(
					db, uid);
			if ((list != null) && (list.size() > 0)) {

				appContext.setGroupList(list);
				mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);

			} else {
				loadContactsData();
			}
		}
	};

	/**
	 * Stores the forum list only when it is non-empty, so after an empty reply it stays null and
	 * the next constructContacts call requests it again. Errors are only printed and no message is
	 * posted.
	 */
	private Runnable loadForumDataTask = new Runnable() {
		@Override
		public void run() {
			try {
				ArrayList<ForumDTO> tempDatas = tweetService.loadForumList(
						appContext.getHost().getId(), ForwardActivity.this);
				if ((tempDatas != null) && (tempDatas.size() > 0)) {
					appContext.setForumList(tempDatas);
				}
			} catch (TweetException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Fetches receiver groups for the current host from the service path below and parses the
	 * reply by the host's role.
	 */
	private Runnable loadContactsDataTask = new Runnable() {
		public void run() {
			try {
				String loadContactsUrl = httpUtils.formatUrl(httpUtils
						.getHost()
						+ "services/lexin/pm/"
						+ appContext.getHost().getId()
						+ "/receivers/group/classify", null);

				String result = httpUtils.httpGetForString(appContext,
						loadContactsUrl);

				Gson gson = new Gson();

				// The JSON shape depends on the host's role. For none of the three roles, or an
				// empty reply, list stays null and nothing is stored or posted.
				List<ContactGroup> list = null;
				if (appContext.getHost().isTeacher()) {
					ConversionContact.TeacherContact contact = gson
							.fromJson(result,
									ConversionContact.TeacherContact.class);
					list = contact == null ? null : contact.getExGroups();
				} else if (appContext.getHost().isParent()) {
					ConversionContact.ParentContact contact = gson.fromJson(
							result, ConversionContact.ParentContact.class);
					list = contact == null ? null : contact.getExGroups();
				} else if (appContext.getHost().isStudent()) {
					ConversionContact.StudentContact contact = gson.fromJson(
							result, ConversionContact.StudentContact.class);
					list = contact == null ? null : contact.getExGroups();
				}

				// Success is posted before the save, so the main thread can build search items
				// while this thread writes the groups under uid for constructContactsTask to find
				// next time.
				if (list != null) {
					appContext.setGroupList(list);
					mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);

					DBContactsHelper.getInstance().save(db, list, uid);

				}
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
	};

	static class MyHandler extends Handler {
		WeakReference<ForwardActivity> reference = null;

		public MyHandler(ForwardActivity activity) {
			reference = new WeakReference<ForwardActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ForwardActivity activity = reference.get();
			// The activity may already have been collected
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_DATAS_ERROR:
				activity.showTitleBar();
				break;
			case REQUEST_DATAS_SUCCESS:
				// A first page replaces the list while REQUEST_MORE_DATAS_SUCCESS below appends.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<PmClassifyDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.showFooterView();
				break;
			case REQUEST_MORE_DATAS_SUCCESS:
				activity.datas.addAll((ArrayList<PmClassifyDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.showFooterView();
				break;
			case LOAD_CONTACT_SUCCESS:
				activity.appContext.initContactSearchItems();
				break;
			default:
				break;
			}

			// Runs for every code, including LOAD_CONTACT_SUCCESS and unknown ones, so any message
			// ends the list's refresh and header loading.
			activity.mListView.refreshingDataComplete();
			activity.mListView.hideHeaderView();
		}

	}

	/**
	 * Rows map one to one onto datas and item ids are positions.
	 */
	class ChatContactsAdapter extends BaseAdapter {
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

			ViewHolder holder;
			// Inflates and caches child views in a ViewHolder only for a new row; recycled rows
			// reuse the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_forward_layout, null);
				holder = new ViewHolder();
				holder.img_hw_photo = (ImageView) convertView
						.findViewById(R.id.img_hw_photo);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.identityBanner = convertView
						.findViewById(R.id.item_interaction_owner);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind because initFrom needs it and a new holder starts without it.
			holder.res = getResources();
			PmClassifyDTO classifyDto = datas.get(position);
			holder.initFrom(classifyDto);
			holder.tv_name.setText(classifyDto.getName());

			// getType() must be non-null here; forum rows get a fixed group avatar, others load
			// the avatar for the entry's uid.
			if (classifyDto.getType().equals("forum")) {
				holder.img_hw_photo
						.setImageResource(R.drawable.avatar_group_default);
			} else {
				bitmapManager.loadAvatarBitmap(appContext, Constants
						.buildLoadAvatarUrl(httpUtils.getHost(),
								datas.get(position).getUid()), datas.get(
						position).getUid(), "HWReceiver",
						holder.img_hw_photo);
			}

			return convertView;
		}

	}

	/**
	 * Holds a row's child views. initFrom colors the banner: forum type first, then role student,
	 * teacher or parent; any other role gets the group color. res must be set before it runs.
	 */
	static class ViewHolder {
		private ImageView img_hw_photo;
		private TextView tv_name;
		public Resources res;
		public View identityBanner;

		public void initFrom(PmClassifyDTO item) {
			if (identityBanner != null) {
				if (item.getType().equals("forum")) {
					identityBanner.setBackgroundColor(res
							.getColor(R.color.group_banner_color));
				} else if ("student".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res
							.getColor(R.color.student_banner_color));
				} else if ("teacher".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res
							.getColor(R.color.teacher_banner_color));
				} else if ("parent".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res
							.getColor(R.color.parent_banner_color));
				} else {
					identityBanner.setBackgroundColor(res
							.getColor(R.color.group_banner_color));
				}
			}
		}
	}

	private class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position counts header rows; with one header, tapping position 1 gives datas index
			// 0.
			int mposition = position - mListView.getHeaderViewsCount();
			PmClassifyDTO pmClassifyDTO = datas.get(mposition);

			if (pmClassifyDTO != null) {
				showForwardDialog(pmClassifyDTO);
			}
		}
	}

	/**
	 * Dismisses a still-held dialog so its window does not stay attached after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (forwardDialog != null) {
			forwardDialog.dismiss();
			forwardDialog = null;
		}
	}

	/**
	 * Builds a new dialog on each tap and replaces the field; the icon is the group default for
	 * forums, otherwise the entry's avatar.
	 */
	private void showForwardDialog(final PmClassifyDTO pmClassifyDTO) {
		forwardDialog = new FoxConfirmDialog(this, getResources().getString(
				R.string.dialog_forward_title_info), null);
		forwardDialog.hideContentTextView();
		forwardDialog.showAvatarImg();
		forwardDialog.setHasIconLayoutVisbile();

		ImageView iconImageView = forwardDialog.getAvatarIcon();
		TextView iconDescription = forwardDialog.getIconDescription();
		if (TYPE_FORUM.equals(pmClassifyDTO.getType())) {
			iconImageView.setBackgroundResource(R.drawable.avatar_group_default);
		} else {
			bitmapManager.loadAvatarBitmap(appContext, Constants
					.buildLoadAvatarUrl(httpUtils.getHost(),
							pmClassifyDTO.getUid()), pmClassifyDTO.getUid(),
					"HWReceiver", iconImageView);
		}

		iconDescription
				.setText(new StringBuilder(String.valueOf(pmClassifyDTO.getName())).toString());
		forwardDialog.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only person and forum types open ChatView; any other type just finishes
						// this screen.
						String type = pmClassifyDTO.getType();

						Intent intent = new Intent(ForwardActivity.this,
								ChatView.class);
						Bundle b = new Bundle();
						b.putString("ViewFlag", "forward_view");
						b.putSerializable("ForwardContent", forwardContent);

						if (TYPE_PERSON.equals(type)) {
							// Registers the conversation with 0 unread and clears the entry's
							// unread count before opening the chat with the person's uid as
							// contact id.
							Conversation conversation = pmClassifyDTO
									.toConversation(httpUtils.getHost());
							ConversationItem conversationItem = new ConversationItem(
									conversation, 0);
							appContext.addConversationItem(conversationItem);
							pmClassifyDTO.setUnreadCount(0);

							intent.putExtras(b);
							intent.putExtra("key_contact_id",
									pmClassifyDTO.getUid());
							startActivity(intent);
						} else if (TYPE_FORUM.equals(type)) {

							// Forum chats get the forum id as a string contact id plus a ForumDTO
							// holding only id and field id.
							Conversation conversation = pmClassifyDTO
									.toConversation(httpUtils.getHost());
							ConversationItem conversationItem = new ConversationItem(
									conversation, 0);
							appContext.addConversationItem(conversationItem);
							pmClassifyDTO.setUnreadCount(0);

							ForumDTO forumDTO = new ForumDTO();
							forumDTO.setId(pmClassifyDTO.getForumId());
							forumDTO.setFieldId(pmClassifyDTO.getFieldId());
							intent.putExtras(b);
							intent.putExtra("key_contact_id",
									String.valueOf(pmClassifyDTO.getForumId()));
							intent.putExtra("key_forum_dto", forumDTO);
							startActivity(intent);
						}
						finish();
					}
				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Hides instead of dismissing, so the field still points at the
								// dialog and onDestroy dismisses it later.
								forwardDialog.hide();
							}
						})
				.setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);

		forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing the field lets onDestroy skip a dialog that is already cancelled.
				if (forwardDialog != null) {
					forwardDialog = null;
				}
			}
		});
		forwardDialog.show();
	}
}
