/*
 * Lets the user pick who receives a piece of homework, class by class or through a name search,
 * and hands the picks back to the screen that started it. Class lists, a class's receivers and
 * search hits are fetched on the app executor, each task holding the shared lock. The results come
 * back as messages to MyHandler, which updates the lists on the main thread. Three adapters read
 * those lists: a horizontal strip of classes, a grid of the chosen class's receivers whose first
 * cell holds the select-all button, and a search result list. State arrives through intent extras
 * and is cached per class id in tempMapDatas. The OK button returns the selected receivers, that
 * cache and the class list under the same keys, so a later launch resumes where this one stopped.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.HorizontalListView;
import cn.com.melrolix.qidian.widget.LoadingDialog;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class HWReceiverActivity extends FoxIocActivity {

	private LayoutInflater inflater;

	private InputMethodManager imm;

	private BitmapManager bitmapManager;

	private AppContext appContext;

	private Resources res;

	@Inject
	public HttpUtils httpUtils;

	@ViewInject(id = R.id.lv_classes)
	private HorizontalListView mListView;
	@ViewInject(id = R.id.tv_hw_content)
	private TextView tvContent;

	@ViewInject(id = R.id.gv_classes_receiver)
	private GridView mGridView;

	@ViewInject(id = R.id.lv_seacher)
	private ListView mSearchListView;

	private LoadingDialog dialogLoading;

	@ViewInject(id = R.id.attach_layout)
	private LinearLayout attachLayout;

	private EditText etSearch;

	private ImageView img_delete;

	private LinearLayout searchLayout;

	private Button btn_search;

	private HWReceiverAdapter adapter;

	private HWReceiverPhtotoAdapter receiverAdapter;

	private HWSearchAdapter searchAdapter;

	//区分是学生，还是老师
	private boolean isStudent;

	private HeaderView headerView;

	private RotateImageView headerBack;

	private TextView headerRightTextView;

	private View headerViewLayout;

	private HomeWorkContentDTO homeWorkContent;

	/**
	 * Monitor shared by the three request tasks, so at most one request to homeWorkService from
	 * this activity runs at a time; the handler on the main thread does not take it.
	 */
	private String lock = new String();

	/**
	 * Classes shown in the top strip. After a load it holds the same element objects, in the same
	 * order, as cacheClassDatas, so a count set at one index is seen through both lists.
	 */
	private ArrayList<HWClassesDTO> datas = new ArrayList<HWClassesDTO>();

	/**
	 * Class list returned to the caller and read again on the next launch; the isChildAll flag of
	 * its first element seeds isAllChecked in onCreate.
	 */
	private ArrayList<HWClassesDTO> cacheClassDatas = new ArrayList<HWClassesDTO>();

	/**
	 * Receivers of the class in view. After each successful load a blank entry sits at index 0 for
	 * the select-all cell, so real receivers start at index 1.
	 */
	private ArrayList<HWClassReceiverDTO> receiverDatas = new ArrayList<HWClassReceiverDTO>();

	private ArrayList<HWClassReceiverDTO> searchDatas = new ArrayList<HWClassReceiverDTO>();
	//已经选中的接收者
	private ArrayList<HWClassReceiverDTO> selectedReceiverDatas = new ArrayList<HWClassReceiverDTO>();

	/**
	 * Receivers per class id, filled when a class's receivers are fetched; a class with no entry
	 * has not been loaded, and the select-all state compares a class's selected count with the
	 * size of its entry.
	 */
	private HashMap<String, ArrayList<HWClassReceiverDTO>> tempMapDatas = new HashMap<String, ArrayList<HWClassReceiverDTO>>();

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * that thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Index into datas of the class whose receivers are shown; it starts at 0, matching the class
	 * the first load marks as selected.
	 */
	private int isSelectedIndex = 0;

	private String receiverUnCheckCountStr;
	private String receiverCheckedCountStr;
	private String receiverCheckedAllStr;

	@Inject
	private HomeWorkService homeWorkService;

	/**
	 * Whether every receiver of the class in view is selected; it sets the select-all button's
	 * label and decides whether a tap on it selects or clears.
	 */
	private boolean isAllChecked = false;

	/**
	 * Selected receiver count for the class in view; a single toggle reloads it from the class's
	 * stored count first, and it is written back to both class lists.
	 */
	private int checkReceiverCount = 0;
	/**
	 * Message codes sent to MyHandler by the request tasks and by the activity itself.
	 */
	private static final int REQUEST_SUSSECC = 1000;
	private static final int REQUEST_RECEIVER_SUSSECC = 1001;
	private static final int REQUEST_ERROR = 1002;
	private static final int NETWORK_ERROR = 1003;
	private static final int REQUEST_SEARCH_SUSSECC = 1004;
	private static final int REQUEST_RECEIVER_ERROR = 1005;
	private static final int REQUEST_SEARCH_ERROR = 1006;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_receivers_layout);

		appContext = (AppContext) getApplication();

		res = appContext.getResources();

		isStudent = appContext.getHost().isStudent();

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Built with the default photo bitmap; both the receiver grid and the search list load
		// avatars through it.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.hw_photo_default));

		imm = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);

		receiverUnCheckCountStr = res.getString(R.string.hw_tv_receiver_uncheck);
		receiverCheckedCountStr = res.getString(R.string.hw_tv_receiver_checked);
		receiverCheckedAllStr = res.getString(R.string.hw_checked_all);

		initHeader(savedInstanceState);

		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);

		// Extras are present when the caller passes back an earlier result; each missing entry
		// falls back to an empty collection so later code can iterate without null checks.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			tempMapDatas = (HashMap<String, ArrayList<HWClassReceiverDTO>>) b.getSerializable("CacheDatas");
			if (tempMapDatas == null) {
				tempMapDatas = new HashMap<String, ArrayList<HWClassReceiverDTO>>();
			}
			selectedReceiverDatas = b.getParcelableArrayList("Receivers");
			if (selectedReceiverDatas == null) {
				selectedReceiverDatas = new ArrayList<HWClassReceiverDTO>();
			}
			cacheClassDatas = b.getParcelableArrayList("CacheClassDatas");
			if (cacheClassDatas == null) {
				cacheClassDatas = new ArrayList<HWClassesDTO>();
			}
		}

		adapter = new HWReceiverAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new mClassesOnItemClickListener());

		receiverAdapter = new HWReceiverPhtotoAdapter();
		mGridView.setAdapter(receiverAdapter);
		mGridView.setOnItemClickListener(new mReceiverOnItemClickListener());

		searchAdapter = new HWSearchAdapter();
		mSearchListView.setAdapter(searchAdapter);
		mSearchListView.setOnItemClickListener(new mSearchOnItemClickListener());

		// With cached classes the network load is skipped and the same message a fresh load would
		// post is sent, so both paths go through MyHandler.
		if (cacheClassDatas.size() > 0) {
			isAllChecked = cacheClassDatas.get(0).isChildAll();
			Message msg = new Message();
			msg.what = REQUEST_SUSSECC;
			msg.obj = cacheClassDatas;
			mHandler.sendMessage(msg);
		} else {
			requestHWClasses();
		}

	}

	/**
	 * Builds the title bar and the search bar and wires their listeners; it runs before the intent
	 * extras are read, which works because the listeners only read the lists when tapped.
	 */
	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.hw_homework_add_receiver_title);

		headerBack = headerView.getRivBack();
		headerRightTextView = headerView.getOperateTextView();
		headerRightTextView.setVisibility(View.VISIBLE);
		headerRightTextView.setText(R.string.tv_ok);

		//返回
		headerBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//确定，返回选择结果
		headerRightTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns the selection and both caches under the same keys onCreate reads, so
				// passing this result back into a new launch restores the screen.
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putParcelableArrayList("Receivers", selectedReceiverDatas);
				b.putSerializable("CacheDatas", tempMapDatas);
				b.putParcelableArrayList("CacheClassDatas", cacheClassDatas);
				intent.putExtras(b);

				setResult(RESULT_OK, intent);
				finish();
			}
		});

		headerViewLayout = findViewById(R.id.header_view);

		searchLayout = (LinearLayout) findViewById(R.id.list_layout);
		View headerSeacher = findViewById(R.id.search_layout);

		etSearch = (EditText) headerSeacher.findViewById(R.id.et_search);
		etSearch.setHint(R.string.hw_et_search_hint);
		img_delete = (ImageView) headerSeacher.findViewById(R.id.img_delete);
		btn_search = (Button) headerSeacher.findViewById(R.id.btn_search);

		etSearch.addTextChangedListener(new onTextWatcher());

		// Focus on the search box swaps the title bar for the search list; losing focus, for
		// example when searchLayout takes it on touch, goes back to the default view, which also
		// empties the box and the results.
		etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					headerViewLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
				} else {
					initDefaultView();
				}
			}
		});

		searchLayout.setOnTouchListener(new mInitSearchOnTouchListener());

		img_delete.setOnClickListener(new onClearETSeacherListener());
		btn_search.setOnClickListener(new onSeacherListener());
	}

	private void showSoftInput() {
		if (imm != null)
			try {
				// Toggles the soft keyboard; any exception from the input manager is printed and
				// ignored.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

			catch (Exception e) {
				e.printStackTrace();
			}

	}

	private void hideInput() {
		if (imm != null)
			try {
				// Any view attached to this window supplies the token; btn_search is used here.
				imm.hideSoftInputFromWindow(btn_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void clearETSearch() {
		etSearch.setText("");
		img_delete.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);
	}

	/**
	 * Returns to the title-bar layout: hides the search list, drops old results, hides the
	 * keyboard and empties the query.
	 */
	private void initDefaultView() {
		headerViewLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		searchDatas.clear();
		hideInput();
		clearETSearch();
	}

	//查询所有班级
	private void requestHWClasses() {
		// Runs on the app executor; the outcome reaches the screen only through a message to
		// mHandler.
		appContext.getExecutor().execute(requestHWClassesTask);
	}

	private void requestSearchReceiver(String name) {
		appContext.getExecutor().execute(new RequestSearchReceiver(name));
	}

	private void requestHWClassReceivers(String clsId) {
		appContext.getExecutor().execute(new RequestHWClassReceivers(clsId));
	}

	private void showLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null) {
			dialogLoading.hide();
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

	/**
	 * Loads the classes for the host id from appContext on a worker thread. A non-empty result is
	 * appended to cacheClassDatas and posted as REQUEST_SUSSECC; a null or empty result posts
	 * REQUEST_ERROR, which the handler ignores, and either exception type posts NETWORK_ERROR.
	 */
	private Runnable requestHWClassesTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				try {
					ArrayList<HWClassesDTO> tempDatas = homeWorkService.loadHWClasses(appContext
							.getHost().getId(), appContext);
					if (tempDatas != null && tempDatas.size() > 0) {
						// cacheClassDatas is filled from this worker thread; onCreate starts this
						// task only when that list is empty.
						cacheClassDatas.addAll(tempDatas);
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}

				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * Fetches one class's receivers. A non-empty list is stored in tempMapDatas under the class id
	 * before it is posted, so listeners that look up the shown class in the map find its entry; an
	 * empty list stores nothing and posts REQUEST_RECEIVER_ERROR.
	 */
	private class RequestHWClassReceivers implements Runnable {
		private RequestHWClassReceivers(String clsId) {
			this.clsId = clsId;
		}

		String clsId;

		@Override
		public void run() {
			synchronized (lock) {
				try {
					ArrayList<HWClassReceiverDTO> tempDatas = homeWorkService.loadHWClassReceivers(
							clsId, appContext);
					//缓存选中的班级接收者
					if (tempDatas != null && tempDatas.size() > 0) {
						tempMapDatas.put(clsId, tempDatas);
						Message msg = new Message();
						msg.what = REQUEST_RECEIVER_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_RECEIVER_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}

		}
	}

	/**
	 * Searches receivers by the typed name for the host id; hits replace searchDatas through
	 * REQUEST_SEARCH_SUSSECC, while no hits clear the list and show a no-data toast.
	 */
	private class RequestSearchReceiver implements Runnable {
		private RequestSearchReceiver(String name) {
			this.name = name;
		}

		private String name;

		@Override
		public void run() {
			synchronized (lock) {
				try {
					ArrayList<HWClassReceiverDTO> seacherReceives = homeWorkService.searchReceiver(
							appContext.getHost().getId(), name, appContext);
					if (seacherReceives != null && seacherReceives.size() > 0) {
						Message msg = new Message();
						msg.what = REQUEST_SEARCH_SUSSECC;
						msg.obj = seacherReceives;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_SEARCH_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}

		}
	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep a finished
	 * activity alive; once the activity has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<HWReceiverActivity> reference;

		public MyHandler(HWReceiverActivity activity) {
			reference = new WeakReference<HWReceiverActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HWReceiverActivity activity = reference.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case REQUEST_SUSSECC:
				//请求班级成功
				activity.datas.clear();
				activity.datas.addAll((ArrayList<HWClassesDTO>) msg.obj);
				// Marks the class at isSelectedIndex as selected; on the first load that is class
				// 0.
				activity.datas.get(activity.isSelectedIndex).setSelected(true);
				activity.adapter.notifyDataSetChanged();

				// An empty cache means nothing was passed in, so class 0's receivers are fetched;
				// otherwise class 0's cached list is shown, and if it has no entry the error
				// branch empties the grid.
				if (activity.tempMapDatas.isEmpty()) {
					activity.requestHWClassReceivers(activity.datas.get(0).getId());
				} else {
					ArrayList<HWClassReceiverDTO> caches = activity.tempMapDatas
							.get(activity.datas.get(0).getId());
					if (caches != null) {
						Message cacheMsg = new Message();
						cacheMsg.what = REQUEST_RECEIVER_SUSSECC;
						cacheMsg.obj = caches;
						// Posted rather than handled inline, so a cached list goes through the
						// same REQUEST_RECEIVER_SUSSECC branch as a fetched one.
						activity.mHandler.sendMessage(cacheMsg);
					} else {
						activity.mHandler.sendEmptyMessage(REQUEST_RECEIVER_ERROR);
					}
				}

				break;
			case REQUEST_RECEIVER_SUSSECC:
				//请求接收者成功
				activity.hideLoadingDialog();
				activity.receiverDatas.clear();
				activity.receiverDatas.addAll((ArrayList<HWClassReceiverDTO>) msg.obj);
				
				// The blank entry stands in for the select-all cell, and the grid adapter and
				// click listener both treat position 0 as that cell; a class of 30 receivers gives
				// 31 grid cells.
				activity.receiverDatas.add(0, new HWClassReceiverDTO());
				
				activity.receiverAdapter.notifyDataSetChanged();

				break;
			case REQUEST_SEARCH_SUSSECC:
				//搜索到学生
				activity.searchDatas.clear();
				activity.searchDatas.addAll((ArrayList<HWClassReceiverDTO>) msg.obj);
				activity.searchAdapter.notifyDataSetChanged();
				break;
			// An empty class list leaves the screen as it is, with no message shown.
			case REQUEST_ERROR:
				break;
			case REQUEST_SEARCH_ERROR:
				//搜索不到
				activity.searchDatas.clear();
				activity.searchAdapter.notifyDataSetChanged();
				FoxToast.showToast(activity.appContext, activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			case REQUEST_RECEIVER_ERROR:
				//接收者请求失败
				activity.hideLoadingDialog();
				activity.receiverDatas.clear();
				activity.receiverAdapter.notifyDataSetChanged();
				FoxToast.showToast(activity.appContext, activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			// Shared by all three requests; it hides the dialog but leaves every list as it was.
			case NETWORK_ERROR:
				//请求服务器错误，网络不好
				activity.hideLoadingDialog();
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adapter for the class strip; the selected class is drawn in green with its underline shown.
	 */
	class HWReceiverAdapter extends BaseAdapter {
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

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hw_receiver_layout, null);

				holder = new ViewHolder();

				holder.tv_class_name = (TextView) convertView.findViewById(R.id.tv_class_name);
				holder.tv_check_count = (TextView) convertView.findViewById(R.id.tv_check_count);
				holder.v_line = convertView.findViewById(R.id.v_line);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_class_name.setText(datas.get(position).getName());

			if (datas.get(position).isSelected()) {
				holder.tv_class_name.setTextColor(res.getColor(R.color.green));
				holder.v_line.setVisibility(View.VISIBLE);

			} else {
				holder.tv_class_name.setTextColor(Color.BLACK);
				holder.v_line.setVisibility(View.GONE);
			}
			// Zero gives the unchecked text; a count equal to the size of the class's cached
			// receivers gives the all-checked text; otherwise the count is formatted in, so 12
			// selected of 30 cached shows the checked text with 12. A class never loaded has no
			// cache entry, so a non-zero count there takes the formatted text.
			if (datas.get(position).getCount() == 0) {
				holder.tv_check_count.setText(receiverUnCheckCountStr);
			} else {
				if (tempMapDatas.get(datas.get(position).getId()) != null
						&& tempMapDatas.get(datas.get(position).getId()).size() == datas
								.get(position).getCount()) {
					holder.tv_check_count.setText(receiverCheckedAllStr);
				} else {
					holder.tv_check_count.setText(String.format(receiverCheckedCountStr, datas
							.get(position).getCount()));
				}
			}

			return convertView;
		}
	}

	class HWReceiverPhtotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return receiverDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return receiverDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReceiverViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hw_receiver_photo_layout, null);
				holder = new ReceiverViewHolder();

				holder.img_hw_photo = (ImageView) convertView.findViewById(R.id.img_hw_photo);
				holder.view_selected = convertView.findViewById(R.id.view_selected);
				holder.tv_hw_receiver_name = (TextView) convertView
						.findViewById(R.id.tv_hw_receiver_name);

				holder.btn_all_checked = (Button) convertView.findViewById(R.id.btn_all_checked);

				holder.photo_layout = (RelativeLayout) convertView.findViewById(R.id.photo_layout);
				holder.check_layout = (LinearLayout) convertView.findViewById(R.id.check_layout);

				convertView.setTag(holder);
				holder.btn_all_checked.setTag(holder);
			} else {
				holder = (ReceiverViewHolder) convertView.getTag();
			}

			holder.tv_hw_receiver_name.setText(position == 0 ? "" : receiverDatas.get(position).getName() + "");
			// Cell 0 is the select-all cell: its button shows only when at least one real receiver
			// follows, that is when the list size is above 1, and its photo area is hidden.
			if (position == 0) {
				if(receiverDatas.size()>1){
					holder.check_layout.setVisibility(View.VISIBLE);
				}
				else{
					holder.check_layout.setVisibility(View.GONE);
				}
				
				holder.photo_layout.setVisibility(View.GONE);

				// A new listener is set on each bind; it acts on whichever class is selected when
				// tapped.
				holder.btn_all_checked.setOnClickListener(new mCheckOnClickListener());

				//设置选中状态
				if (isAllChecked) {
					holder.btn_all_checked.setText(res.getString(R.string.hw_check_all_cancle));
				} else {
					holder.btn_all_checked.setText(res.getString(R.string.hw_check_all));
				}
			} else {
				holder.check_layout.setVisibility(View.GONE);
				holder.photo_layout.setVisibility(View.VISIBLE);
			}

			bitmapManager.loadAvatarBitmap(appContext,
					Constants.buildLoadAvatarUrl(httpUtils.getHost(), receiverDatas
							.get(position).getUid()), receiverDatas.get(position).getUid(),
					"HWReceiver", holder.img_hw_photo);

			// Either the receiver's own flag or membership in selectedReceiverDatas, tested by
			// contains and so by equals, shows the selection mark.
			if (receiverDatas.get(position).isSelected()
					|| selectedReceiverDatas.contains(receiverDatas.get(position))) {
				holder.view_selected.setVisibility(View.VISIBLE);
			} else {
				holder.view_selected.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	//搜索
	class HWSearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return searchDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return searchDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hw_work_answer_layout, null);

				holder = new SearchViewHolder();

				holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				// The class name goes into the view with id tv_date of the reused item layout.
				holder.tv_class = (TextView) convertView.findViewById(R.id.tv_date);

				convertView.setTag(holder);
			} else {
				holder = (SearchViewHolder) convertView.getTag();
			}

			bitmapManager.loadAvatarBitmap(appContext,
					Constants.buildLoadAvatarUrl(httpUtils.getHost(), searchDatas.get(position)
							.getUid()), searchDatas.get(position).getUid(), "student",
					holder.img_photo);
			holder.tv_name.setText(searchDatas.get(position).getName());
			holder.tv_class.setText(searchDatas.get(position).getClassName());

			return convertView;
		}
	}

	/**
	 * Shows the clear and search buttons as soon as the text is non-empty; hiding them is left to
	 * clearETSearch and the clear button.
	 */
	private class onTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!"".equals(s.toString())) {
				img_delete.setVisibility(View.VISIBLE);
				btn_search.setVisibility(View.VISIBLE);
			}
		}

	}

	//清除输入内容
	private class onClearETSeacherListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// setText fires afterTextChanged, which skips empty text, so the button state set here
			// stands.
			etSearch.setText("");
			btn_search.setVisibility(View.GONE);
		}
	}

	//开始搜索
	private class onSeacherListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before the request is queued; an empty query is still sent.
			hideInput();
			String name = etSearch.getText().toString();
			requestSearchReceiver(name);
		}
	}

	class mClassesOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int scrollWidth;

			// Tapping the class already selected does nothing.
			if (position != isSelectedIndex) {
				// MyHandler hides the dialog on the receiver result, on a receiver error or on a
				// network error, and the cached path below also posts REQUEST_RECEIVER_SUSSECC.
				showLoadingDialog();

				isAllChecked = false;
				checkReceiverCount = 0;

				scrollWidth = 0;
				// The offset assumes every class cell is as wide as the tapped one: position 3
				// with a 120-pixel cell gives 360.
				for (int i = 0; i < position; i++) {
					scrollWidth += view.getMeasuredWidth();
				}
				if (position != 0) {
					mListView.scrollTo(scrollWidth);
				}

				// isSelectedIndex still names the old class here, so its flag is cleared before
				// the index moves.
				datas.get(position).setSelected(true);
				datas.get(isSelectedIndex).setSelected(false);
				adapter.notifyDataSetChanged();

				isSelectedIndex = position;

				// With a cache entry, select-all is on when the class's count equals the cached
				// list size, such as 30 and 30; without one it stays false from the reset above.
				// cacheClassDatas is indexed like datas.
				if (tempMapDatas.get(datas.get(isSelectedIndex).getId()) != null) {
					if (cacheClassDatas.get(isSelectedIndex).getCount() == tempMapDatas.get(
							datas.get(isSelectedIndex).getId()).size()) {
						isAllChecked = true;
					} else {
						isAllChecked = false;
					}
				}

				ArrayList<HWClassReceiverDTO> receiverCacheDatas = tempMapDatas.get(datas.get(
						position).getId());
				// An empty cached list is treated like no cache, and the receivers are fetched
				// again; the previous class's receivers leave the grid so none can be tapped if the
				// fetch fails.
				if (receiverCacheDatas != null && receiverCacheDatas.size() > 0) {
					Message msg = new Message();
					msg.what = REQUEST_RECEIVER_SUSSECC;
					msg.obj = receiverCacheDatas;
					mHandler.sendMessage(msg);
				} else {
					receiverDatas.clear();
					receiverAdapter.notifyDataSetChanged();
					requestHWClassReceivers(datas.get(position).getId());
				}
			}
		}
	}

	//触摸搜索列表时让其获得焦点
	class mInitSearchOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			searchLayout.setFocusable(true);
			searchLayout.setFocusableInTouchMode(true);
			searchLayout.requestFocus();

			return false;
		}
	}

	class mReceiverOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 第0格是放全选按钮的占位格，不是学生
			if (position == 0) {
				return;
			}
			HWClassReceiverDTO receiver = receiverDatas.get(position);
			
			// Starts from the class's stored count, so selections restored from the intent or made
			// through search are included before this tap adds or removes one.
			checkReceiverCount = cacheClassDatas.get(isSelectedIndex).getCount();
			
			if (selectedReceiverDatas.contains(receiver)) {
				receiver.setSelected(false);
				selectedReceiverDatas.remove(receiver);

				checkReceiverCount--;
			} else {
				// Tags the receiver with the class in view; the search listener matches class
				// counts on this id.
				receiver.setClassId(datas.get(isSelectedIndex).getId());
				receiver.setSelected(true);
				selectedReceiverDatas.add(receiver);

				checkReceiverCount++;
			}
			receiverAdapter.notifyDataSetChanged();
			
			// datas and cacheClassDatas share their elements, so both calls write the same count,
			// and the strip then redraws its label.
			datas.get(isSelectedIndex).setCount(checkReceiverCount);
			cacheClassDatas.get(isSelectedIndex).setCount(checkReceiverCount);
			adapter.notifyDataSetChanged();
			
			// The shown receivers came from this class's entry in tempMapDatas, so the lookup
			// finds it; 29 of 30 selected plus this tap gives 30 and turns select-all on.
			if (checkReceiverCount == tempMapDatas.get(datas.get(isSelectedIndex).getId()).size()) {
				isAllChecked = true;
				datas.get(isSelectedIndex).setChildAll(true);
			} else {
				isAllChecked = false;
				datas.get(isSelectedIndex).setChildAll(false);
			}
			
			// Redraws the grid again so cell 0 shows the new select-all label.
			receiverAdapter.notifyDataSetChanged();
		}
	}

	//选择搜索到的接收者
	class mSearchOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HWClassReceiverDTO receiver = searchDatas.get(position);

			// A receiver already selected is not added twice, and no count changes.
			if (!selectedReceiverDatas.contains(receiver)) {
				receiver.setSelected(true);
				selectedReceiverDatas.add(receiver);

				int classesSize = datas.size();
				if (classesSize > 0) {
					for (int i = 0; i < classesSize; i++) {
						// Raises the count of each class whose id equals the receiver's class id;
						// the loop does not stop at the first match.
						if (datas.get(i).getId().equals(receiver.getClassId())) {
							datas.get(i).setCount(datas.get(i).getCount() + 1);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

			// The select-all state is then recomputed for the class currently shown, not for the
			// class of the search result; a class whose receivers did not load is not all checked.
			if (tempMapDatas.get(datas.get(isSelectedIndex).getId()) != null
					&& tempMapDatas.get(datas.get(isSelectedIndex).getId()).size() == datas.get(
					isSelectedIndex).getCount()) {
				isAllChecked = true;
				datas.get(isSelectedIndex).setChildAll(true);
			} else {
				isAllChecked = false;
				datas.get(isSelectedIndex).setChildAll(false);
			}

			// Leaves search mode, then moves focus to the tapped row so the search box gives it
			// up.
			initDefaultView();
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
	}

	/**
	 * Toggles every receiver of the class in view, and does nothing unless that class's receivers
	 * are cached in tempMapDatas. Clearing removes them from selectedReceiverDatas and sets the
	 * count to 0; selecting adds the missing ones and sets the count to the cached size, for
	 * example 30.
	 */
	class mCheckOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String currentClsId = datas.get(isSelectedIndex).getId();
			ArrayList<HWClassReceiverDTO> currentReceiver = tempMapDatas.get(currentClsId);
			if (currentReceiver != null) {
				if (isAllChecked) {
					for (HWClassReceiverDTO receiver : currentReceiver) {
						receiver.setSelected(false);
						if (selectedReceiverDatas.contains(receiver)) {
							selectedReceiverDatas.remove(receiver);
						}
					}
					isAllChecked = false;
					datas.get(isSelectedIndex).setChildAll(false);
					checkReceiverCount = 0;
				} else {
					for (HWClassReceiverDTO receiver : currentReceiver) {
						receiver.setSelected(true);
						if (!selectedReceiverDatas.contains(receiver)) {
							selectedReceiverDatas.add(receiver);
						}
					}

					isAllChecked = true;
					datas.get(isSelectedIndex).setChildAll(true);
					checkReceiverCount = tempMapDatas.get(currentClsId).size();
				}

				receiverAdapter.notifyDataSetChanged();
				datas.get(isSelectedIndex).setCount(checkReceiverCount);
				cacheClassDatas.get(isSelectedIndex).setCount(checkReceiverCount);
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Views of one grid cell; check_layout holds the select-all button used only in cell 0, and
	 * photo_layout holds the avatar used in the other cells.
	 */
	static class ReceiverViewHolder {
		private LinearLayout check_layout;

		private RelativeLayout photo_layout;

		private ImageView img_hw_photo;

		private View view_selected;

		private TextView tv_hw_receiver_name;

		private Button btn_all_checked;
	}

	static class SearchViewHolder {
		private ImageView img_photo;

		private TextView tv_name;

		private TextView tv_class;
	}
	
	/**
	 * Views of one class cell in the strip; v_line is the underline shown under the selected
	 * class.
	 */
	static class ViewHolder {
		private TextView tv_class_name;

		private TextView tv_check_count;

		private View v_line;
	}
}
