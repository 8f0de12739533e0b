/*
 * Shows the signed-in user's contacts as an expandable pull-to-refresh list, with a header that
 * holds a search box and a new-friends entry. onCreateView builds the header and then calls
 * initData. initData takes the group list cached in AppContext; if that is missing it reads the
 * local database on a background executor, and if the database is empty it fetches the list from
 * the server. The background tasks store their result in groupList and AppContext, then post to
 * contactsHandler, which calls update() to rebuild the adapter. A broadcast receiver keeps the
 * new-friend badge in step with AppContext.getMessageCount(); it is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.adapter.ContactExpLVAdapter;
import cn.com.melrolix.qidian.dialog.SearchDialog;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.RefreshExpListView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTaskDoingListener so that a pull-to-refresh on elvContacts calls refreshingData.
 */
public class ContactsView extends FoxIocFragment implements RefreshExpListView.OnTaskDoingListener {
  /**
   * Written by the executor tasks and read on the handler's thread. The child click listener
   * indexes it by group and child position, so it must match the list the current adapter was
   * built from.
   */
  private List<ContactGroup> groupList;
  private AppContext appContext;
  private Activity activity;
  private ImageView applyImageView;
  private LinearLayout llNewfriends;
  private LinearLayout check_photo_layout;

  @ViewInject(id = R.id.view_contacts_elv)
  private RefreshExpListView elvContacts;
  @ViewInject(id = R.id.loading_box)
  private View vLoading;
  @ViewInject(id = R.id.loading)
  private ProgressBar ivLoading;
  @ViewInject(id = R.id.view_contacts_group_top_ll)
  private LinearLayout llContactTop;
  @ViewInject(id = R.id.view_contacts_group_top_iv)
  private ImageView ivContactTop;
  @ViewInject(id = R.id.view_contacts_group_top_tv)
  private TextView tvContactTop;
  private SearchDialog searchDialog;
  private int the_group_expand_position = -1;
  private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
  private int count_expand = 0;
  private DbUtils db;
  private ContactExpLVAdapter adtContact;
  private String uid;
  @Inject
  public HttpUtils httpUtils;
  /**
   * Message codes for contactsHandler. Every message first hides the loading view and ends the
   * list's refresh state, so VIEW_LOAD_FAIL needs no case of its own.
   */
  private static final int VIEW_LOAD_FAIL = -1;
  private static final int VIEW_LOAD_SUCCESS = 1;
  private static final int VIEW_REFRESH_SUCCESS = 2;
  private static final int VIEW_LOAD_DB_FAIL = 7;
  private ContactsHandler contactsHandler = new ContactsHandler(this);

  /**
   * Holds the fragment only weakly, so queued messages do not keep a released fragment alive. The
   * same handler is passed to SearchDialog.
   */
  private static class ContactsHandler extends Handler {
    WeakReference<ContactsView> reference;

    public ContactsHandler(ContactsView contactsView) {
      reference = new WeakReference<ContactsView>(contactsView);
    }

    @Override
    public void handleMessage(Message msg) {
      ContactsView contactsView = reference.get();
      // the fragment may already have been released
      if (contactsView == null) {
        return;
      }
      contactsView.hideLoading();
      // Code 0 shows the title bar again after the search click hid it, but only when the host is
      // a ContactActivityView.
      switch (msg.what) {
        case 0:
          if (!(contactsView.activity instanceof Main) && contactsView.activity instanceof ContactActivityView) {
            ((ContactActivityView) contactsView.activity).showTitleBar();
          }
          break;
        case VIEW_LOAD_SUCCESS:
          contactsView.update();
          break;
        case VIEW_REFRESH_SUCCESS:
          contactsView.update();
          FoxToast.showToast(contactsView.getActivity(), R.string.view_contacts_refresh_success, Toast.LENGTH_SHORT);
          break;
        // An empty database starts the network load, which gives the order cache, then database,
        // then server.
        case VIEW_LOAD_DB_FAIL:
          contactsView.loadContactsData();
          break;
      }

      contactsView.elvContacts.refreshingDataComplete();
      super.handleMessage(msg);
    }
  }


  @Override
  public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.view_contacts, null);
    activity = getActivity();
    appContext = (AppContext) activity.getApplication();
    uid = appContext.getHost().getId();
    // db must exist before initData, because the database and network tasks read and write it.
    db = FoxDB.create(activity, Constants.DB_NAME, Constants.DB_VERSION);
    createView();
    initData();
    // refreshApplyView needs applyImageView, which createView assigns from the header, so
    // createView must run first.
    refreshApplyView(AppContext.getMessageCount());
    IntentFilter filter = new IntentFilter();
    filter.addAction("cn.com.melrolix.Message.MESSAGE_RECEIVED");
    getActivity().registerReceiver(broadcastReceiver, filter);
    return view;
  }

  private void initData() {
    // A list kept from an earlier view is replaced by the AppContext copy with its flags
    // untouched. Otherwise the AppContext copy has every user's checked and has flags cleared
    // before display, and a null or empty copy falls back to the database.
    if (groupList != null && groupList.size() > 0) {
      groupList = appContext.getGroupList();
      contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
    } else {
      if (appContext.getGroupList() != null && appContext.getGroupList().size() > 0) {
        groupList = appContext.getGroupList();
        int initGroupSize = groupList.size();
        for (int i = 0; i < initGroupSize; i++) {
          List<User> userList = groupList.get(i).getList();
          if (userList != null) {
            for (User user : userList) {
              user.setChecked(false);
              user.setHas(false);
            }
          }
        }
        contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
      } else {
        loadContactsDataFromDB();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("cn.com.melrolix.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
        refreshApplyView(AppContext.getMessageCount());
      }
    }
  };

  /**
   * A null count hides the badge. Otherwise the badge shows only while isNewApply() is true.
   * Called from onCreateView and from the receiver.
   */
  private synchronized void refreshApplyView(MessageCount messageCount) {
    if (messageCount == null) {
      applyImageView.setVisibility(View.GONE);
      return;
    }
    if (messageCount.isNewApply()) {
      applyImageView.setVisibility(View.VISIBLE);
    } else {
      applyImageView.setVisibility(View.GONE);
    }
  }

  private void update() {
    if (getActivity() != null) {
      // Skipped once the fragment is detached, because getActivity() is then null. Each call
      // builds a new adapter rather than notifying the old one.
      adtContact = new ContactExpLVAdapter(groupList, getActivity(), httpUtils.getHost(), null);
      elvContacts.setAdapter(adtContact);
    }
  }

  private void createView() {
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.layout_conversion_contact_header, null);
    llNewfriends = (LinearLayout) view.findViewById(R.id.view_contacts_new_friends_ll);
    check_photo_layout = (LinearLayout) view.findViewById(R.id.check_photo_layout);
    applyImageView = (ImageView) view.findViewById(R.id.new_friends_icon);
    EditText etSearch = (EditText) view.findViewById(R.id.et_search_keyword);
    // Not focusable, so a tap runs the click listener and opens the search dialog instead of
    // editing the field.
    etSearch.setFocusable(false);
    etSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is created once and reused. Each open hides the title bar of a Main or
        // ContactActivityView host.
        if (searchDialog == null) {
          searchDialog = new SearchDialog(getActivity(), contactsHandler, appContext);
        }
        searchDialog.setActivity(activity, true);
        if (activity instanceof Main) {
          ((Main) activity).hidenTitleBar();
        } else if (activity instanceof ContactActivityView) {
          ((ContactActivityView) activity).hidenTitleBar();
        }
        searchDialog.show();
      }
    });
    // 家长模式下没有新的朋友
    if (appContext.getHost().isParent()) {
      llNewfriends.setVisibility(View.GONE);
    } else {
      llNewfriends.setVisibility(View.VISIBLE);
    }
    llNewfriends.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Opening new friends clears the badge and Main's apply flag before the result comes back
        // through onActivityResult.
        applyImageView.setVisibility(View.GONE);
        if (activity instanceof Main) {
          ((Main) activity).setNewFriendApply(false);
        }
        Intent intent = new Intent(getActivity(), NewfriendsView.class);
        // 作为子Fragment时由父Fragment发起，结果才能经它回到这里
        (getParentFragment() != null ? getParentFragment() : ContactsView.this).startActivityForResult(intent, cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS);
      }
    });
    elvContacts.addHeaderView(view);
    // A null indicator removes the default expand arrow from the group rows.
    elvContacts.setGroupIndicator(null);
    elvContacts.setFocusableInTouchMode(true);
    elvContacts.setFocusable(true);
    elvContacts.removeFooterView();
    elvContacts.setOnTaskDoingListener(this);
    elvContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Opens the clicked contact's profile. Returning false leaves the list's default
        // child-click handling in place.
        seeProfile(String.valueOf(groupList.get(groupPosition).getList().get(childPosition).getUserId()), String.valueOf
            (groupList.get(groupPosition).getList().get(childPosition).getRole()), SignatureActivity.TYPE_FRIEND);
        return false;
      }
    });
  }

  // 显示加载视图
  private void showLoading() {
    vLoading.setVisibility(View.VISIBLE);
  }

  // 隐藏加载视图
  private void hideLoading() {
    vLoading.setVisibility(View.GONE);
  }

  /**
   * Unlike loadContactsDataFromDB, this does not show the loading view. Both pull-to-refresh and
   * the database fallback end here.
   */
  private void loadContactsData() {
    appContext.getExecutor().execute(loadContactsDataTask);
  }

  private Runnable loadContactsDataTask = new Runnable() {
    @Override
    public void run() {
      try {
        // For a host id of 42, this appends services/lexin/pm/42/receivers/group/classify to
        // httpUtils.getHost() before formatUrl processes it.
        String urlStr = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(appContext.getHost
            ().getId()).append("/receivers/group/classify").toString();
        urlStr = httpUtils.formatUrl(urlStr, null);
        String data = httpUtils.httpGetForString(getActivity(), urlStr);
        Gson gson = new Gson();
        List<ContactGroup> group = null;
        ConversionContact.TeacherContact teacherContact = null;
        ConversionContact.ParentContact parentContact = null;
        ConversionContact.StudentContact studentContact = null;
        // The JSON shape depends on the user's role. A user who is none of teacher, parent or
        // student, or an empty reply, leaves group null, which is reported as a failure.
        if (appContext.getHost().isTeacher()) {
          teacherContact = gson.fromJson(data, ConversionContact.TeacherContact.class);
          group = teacherContact == null ? null : teacherContact.getExGroups();
        } else if (appContext.getHost().isParent()) {
          parentContact = gson.fromJson(data, ConversionContact.ParentContact.class);
          group = parentContact == null ? null : parentContact.getExGroups();
        } else if (appContext.getHost().isStudent()) {
          studentContact = gson.fromJson(data, ConversionContact.StudentContact.class);
          group = studentContact == null ? null : studentContact.getExGroups();
        }
        // On success the server list replaces the in-memory copy, the AppContext copy and this
        // user's database rows. The old rows are deleted before saving so that old groups do not
        // remain.
        if (group != null) {
          groupList = group;
          appContext.setGroupList(group);
          DBContactsHelper.getInstance().deleteByUid(db, uid);
          DBContactsHelper.getInstance().save(db, group, uid);
          contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
        } else {
          contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
        }
      } catch (HttpException e) {
        e.printStackTrace();
        contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
        contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
      }
    }
  };

  private void loadContactsDataFromDB() {
    showLoading();
    appContext.getExecutor().execute(loadContactsDataFromDBTask);
  }

  private Runnable loadContactsDataFromDBTask = new Runnable() {
    @Override
    public void run() {
      // Rows are read by uid, so only the signed-in user's cached groups come back.
      List<ContactGroup> group = DBContactsHelper.getInstance().findAll(db, uid);
      // A null or empty result posts VIEW_LOAD_DB_FAIL, which the handler turns into a network
      // load.
      if (group != null && group.size() > 0) {
        groupList = group;
        appContext.setGroupList(group);
        contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
      } else {
        contactsHandler.sendEmptyMessage(VIEW_LOAD_DB_FAIL);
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (resultCode) {
      case cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS:
        // The new-friends screen sets key_contact_flush when contacts changed. The list is then
        // rebuilt from the AppContext copy with no server call.
        if (data.getBooleanExtra("key_contact_flush", false)) {
          groupList = appContext.getGroupList();
          update();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onDestroyView() {
    // Pairs with the registerReceiver call in onCreateView. Unregistering a receiver that is not
    // registered throws IllegalArgumentException, so the two calls must stay matched.
    getActivity().unregisterReceiver(broadcastReceiver);
    super.onDestroyView();
  }

  @Override
  public void refreshingData(RefreshExpListView view) {
    // Clears this user's cached rows before the server load. If that load fails, the database
    // stays empty until a later load succeeds.
    DBContactsHelper.getInstance().delete(db, uid);
    loadContactsData();
  }

  @Override
  public void loadMoreData(RefreshExpListView view) {
  }

  /**
   * Started from the activity rather than the fragment, so no result returns to this fragment.
   */
  private void seeProfile(String autherId, String role, String type) {
    Intent intent = new Intent();
    intent.putExtra("key_user_center_id", autherId);
    intent.putExtra(SignatureActivity.TYPE, type);
    intent.putExtra(SignatureActivity.ROLE, role);
    intent.setClass(activity, SignatureActivity.class);
    activity.startActivity(intent);
  }

}
