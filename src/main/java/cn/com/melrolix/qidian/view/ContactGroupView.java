/*
 * Shows two pages, contacts and discussion groups, in a ViewPager inside the Main activity, with
 * two title buttons that switch pages and a "+" popup offering add friend, create group and join
 * class. Create group shows a progress bar and runs loginTask on the app executor. loginTask logs
 * in again with the saved credentials and posts a result code to MyHandler, which acts on the code
 * and hides the bar. The page-change listener restyles the title buttons from the previous page
 * index. Activity results are passed on to the contacts page.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.exception.ContactLoginException;
import cn.com.melrolix.chat.core.service.ContactService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.dialog.GroupOperations;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <B>系统名称：</B>启典应用<BR>
 * <B>模块名称：</B>好友聊天、班级<BR>
 */
public class ContactGroupView extends FoxIocFragment {

    private ViewPager               mViewPager;
    private List<Fragment>          listfrag;
    private ContactsView            contactsView;
    private StudentsGroupView       groupsView;
    private RotateImageView         btnPlus;
    private ProgressBar             progressBar;
    private LinearLayout            curPanel;
    private LinearLayout            loCategoryPanel;
    private LinearLayout            loOpPanel;
    // 按钮
    private Button                  btnTitleContacts;
    private Button                  btnTitleGroups;
    /**
     * Index of the last selected page. It starts at 0 to match the first page, and onPageSelected
     * compares against it to decide whether the title buttons need restyling.
     */
    private int                     currIndex;
    private Resources               resources;
    private AppContext              appCtx;
    private Main                    mainActivity;
    private SectionsPagerAdapter    mSectionsPagerAdapter;
    @Inject
    private ContactService          contactService;
    /**
     * These three are filled by loginTask on the executor thread, from shared preferences, just
     * before each login.
     */
    private boolean                 isRememberMe;
    private String                  username;
    private String                  password;
    /**
     * Created when the fragment is constructed, so it uses the Looper of the constructing thread;
     * loginTask's results are handled there, not on the worker thread.
     */
    private MyHandler               loginHandler=new MyHandler(this);

    @Override
    public String getBeanLocation() {
        
        return "beans.xml";
    }
    
    @Override
    public Class<?> getViewClass() {
        
        return this.getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // The host activity must be Main; any other host makes this cast fail.
        this.mainActivity = (Main) this.getActivity();
        this.appCtx = AppContext.getInstance();
    }

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        final View view = inflater.inflate(R.layout.view_contact_and_group, null);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        this.btnPlus = (RotateImageView) view.findViewById(R.id.view_contacts_header_btn_plus);
        this.loCategoryPanel = (LinearLayout) view.findViewById(R.id.widget_category_panel);
        this.loOpPanel = (LinearLayout) view.findViewById(R.id.view_contacts_op_panel);
        final View headerBar = view.findViewById(R.id.header_contacts_headerbar);
        // 顶部“+”按钮
        this.btnPlus.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 弹出层视图
                final GroupOperations chooser = new GroupOperations(view.getContext(), headerBar);
                View opView = chooser.view;
                Button btnAddFriends = (Button) opView.findViewById(R.id.btn_add_firends);
                Button btnCreateGroup = (Button) opView.findViewById(R.id.btn_create_groups);
                Button btnJoinClass = (Button) opView.findViewById(R.id.btn_join_class);
                // 添加好友 Listener
                btnAddFriends.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Adding friends needs OperAuthorVerify to pass; otherwise the join-class
                        // dialog is shown instead. The popup is dismissed in both cases.
                        if(appCtx.OperAuthorVerify()) {
                            Intent intent = new Intent();
                            intent.setClass(appCtx, AddfriendsView.class);
                            getActivity().startActivity(intent);
                        } else {
                            UIhelper.showJoinClassDialog(getActivity(), null);
                        }
                        chooser.dismiss();
                    }
                });
                // 发起讨论组 Listener
                btnCreateGroup.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        if(appCtx.OperAuthorVerify()) {
                            
                            // The progress bar shown here is hidden again only in
                            // MyHandler.handleMessage, once loginTask has posted a code; with no
                            // network nothing is started and the bar stays hidden.
                            if (appCtx.isNetworkConnected()) {
                                progressBar.setVisibility(View.VISIBLE);
                                appCtx.getExecutor().execute(loginTask);
                            } else {
                                FoxToast.showToast(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
                            }
                        } else {
                            // 提示加入班级
                            UIhelper.showJoinClassDialog(getActivity(), null);
                        }
                        chooser.dismiss();
                    }
                });
                // 申请加入班级 Listener
                btnJoinClass.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                        // 本地已经有班级信息，提示重新加入班级，暂不提供此功能
                        try {
                            // A verified student only gets the re-join hint; anyone else,
                            // including a null appCtx, goes to the class-code page. Errors are
                            // printed, and dismissing the popup is still attempted afterwards.
                            if(appCtx != null && appCtx.OperAuthorVerify() &&
                                    "student".equals(appCtx.getHostRole())) {
                                FoxToast.showToast(getActivity(), R.string.re_join_hint, Toast.LENGTH_SHORT);
                            } else {
                                // 跳转到输入班级码的页面
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), JoinClassByCodeActivity.class);
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(chooser != null) {
                            try {
                                chooser.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The "+" button shows an up arrow while the popup is open, and the dismiss
                // listener restores the plus icon however the popup closes.
                chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(View v) {
                        
                        btnPlus.setImageResource(R.drawable.plus_white);
                    }
                });
                btnPlus.setImageResource(R.drawable.icon_arrow_up);
                chooser.show();
            }
        });

        // The order of this list sets the page positions: 0 is contacts and 1 is groups.
        // titleBtnHandler and onPageSelected rely on these indexes.
        this.listfrag = new ArrayList<Fragment>();
        this.contactsView    = new ContactsView();
        this.groupsView     = new StudentsGroupView();

        this.listfrag.add(this.contactsView);
        this.listfrag.add(this.groupsView);

        this.btnTitleContacts = (Button) view.findViewById(R.id.button_title_contacts);
        this.btnTitleGroups = (Button) view.findViewById(R.id.button_title_groups);

        this.btnTitleContacts.setOnClickListener(this.titleBtnHandler);
        this.btnTitleGroups.setOnClickListener(this.titleBtnHandler);        

        // The child fragment manager makes the two pages belong to this fragment rather than to
        // Main.
        this.mSectionsPagerAdapter = new SectionsPagerAdapter(this.getChildFragmentManager());

        this.mViewPager = (ViewPager) view.findViewById(R.id.pager_contacts_groups);
        this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
        this.mViewPager.setCurrentItem(0);
        // The listener is attached after setCurrentItem(0), so the first selection is not
        // reported; currIndex already starts at 0 to match.
        this.mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        this.resources = this.mainActivity.getResources();
        return view;
    }

    private View.OnClickListener titleBtnHandler = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        
            // These buttons only change the page. The button styling happens in onPageSelected,
            // which the page change triggers.
            switch (v.getId()) {
                // 顶部联系人按钮点击
                case R.id.button_title_contacts:
                    mViewPager.setCurrentItem(0);
                    break;
                // 顶部讨论组按钮点击
                case R.id.button_title_groups:
                    mViewPager.setCurrentItem(1);
                    break;
                default:
                    break;
            }
        }
    };

    class MyHandler extends Handler
  	{
		WeakReference<Fragment> reference; 
		
		public MyHandler(Fragment mFragment) 
		{ 
			reference=new WeakReference<Fragment>(mFragment); 
		} 

		@Override
		public void handleMessage(Message msg) 
		{
			// Results that arrive after the fragment was collected or detached from its activity
			// are dropped, including the progress-bar update.
			Fragment fragment=reference.get();
			// 离开页面后(碎片已脱离界面)才到的结果不再处理
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			// Codes from loginTask: 1 means creating a group is allowed, 5 means it is closed, 2
			// and 3 mean the school id is invalid, and 4 means login failed; 4 falls to default.
			switch (msg.what) 
			{
			case 1:
	                toCreateGroup();
				break;
			case 5:
			    FoxToast.showToast(getActivity(), R.string.create_group_has_closed,Toast.LENGTH_SHORT);
				break;
			case 2:
			case 3:
				// 没有学校或班级：提示加入班级
				UIhelper.showJoinClassDialog(getActivity(), null);
				break;
			default:
				// 其他则提示网络错误
			    FoxToast.showToast(getActivity(), R.string.ex_network_error,Toast.LENGTH_SHORT);
				break;
			}
			
			// 隐藏进度条
			progressBar.setVisibility(View.GONE);
			
			super.handleMessage(msg);
		}
  	}
    
    // 登录线程
    Runnable loginTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the executor thread; it reads the saved account each time, so a changed
                // login is picked up on the next tap.
                SharedPreferenceUtils sp = AppContext.getSharedPreferenceUtils();
                username = sp.getString("key_username");
                password = sp.getString("key_password");
                isRememberMe = sp.getBoolean("key_is_remember_account");
                Contact host = contactService.login(username, password, isRememberMe, getActivity());
                // 登录失败
                if (host == null) {
                    loginHandler.sendEmptyMessage(4);
                }
                // 登录成功
                else {
                    ContactItem hostContact = new ContactItem(host);
                    // 学校编号无效
                    if (!StringUtils.verfySchoolId(hostContact.getSchoolId())) {
                        if (hostContact.getType() == 5) {
                            loginHandler.sendEmptyMessage(3);
                        }
                        else {
                            loginHandler.sendEmptyMessage(2);
                        }
                    }
                    // 可以创建讨论组，直接跳转至新建讨论组
                    else if (host != null && host.isCreateForum()) {
                        loginHandler.sendEmptyMessage(1);
                    }
                    // 创建讨论组已关闭
                    else {
                        loginHandler.sendEmptyMessage(5);
                    }
                }
            } catch (ContactLoginException e) {
                Message msg = new Message();
                msg.obj = e;
                msg.what = 4;
                loginHandler.sendMessage(msg);
            }
        };
    };
    
    /**
     * 创建讨论组
     */
    private void toCreateGroup() {

        // Called from handleMessage after code 1, which has just checked that getActivity() is
        // non-null.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("ViewFlag", "group_view");
        intent.putExtras(b);
        intent.setClass(getActivity(), ContactsActivity.class);
        getActivity().startActivity(intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新的朋友页的结果转给联系人页
        contactsView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the ViewPager the two fragments built in onCreateView instead of creating new ones.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {

            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            
            // FragmentPagerAdapter calls this only when the manager has no fragment for that
            // position yet. After that the attached instance is reused, which may not be the one
            // in listfrag.
            return listfrag.get(position);
        }
      
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            
            super.destroyItem(container, position, object);
        }
      
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            super.setPrimaryItem(container, position, object);
        }
                  
        @Override
        public int getCount() {
            
            return listfrag.size();
        }
              
        @Override
        public int getItemPosition(Object object) {
          
            return super.getItemPosition(object);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * For example, moving from 0 to 1 sets contacts to normal and groups to pressed, then sets
         * currIndex to 1; selecting the page that is already current changes no style.
         */
        public void onPageSelected(int index) {

            switch (index) {
            // 切换到联系人
            case 0:
                if (currIndex == 1) {
                    // 修改标题按钮样式
                    setButtonLook(btnTitleContacts,
                            R.color.widget_footer_card_name_pressed,
                            R.drawable.icon_me_hl);
                    setButtonLook(btnTitleGroups,
                            R.color.widget_footer_card_name_normal,
                            R.drawable.icon_group_title);
                }
                break;
            // 切换到讨论组
            case 1:
                if (currIndex == 0) {
                    // 修改标题按钮样式
                    setButtonLook(btnTitleContacts,
                            R.color.widget_footer_card_name_normal,
                            R.drawable.icon_me);
                    setButtonLook(btnTitleGroups,
                            R.color.widget_footer_card_name_pressed,
                            R.drawable.icon_group_title_hl);
                }
                break;
            default:
                break;
            }

            // 设置当前Index为移动后的index
            currIndex = index;
        }

        // 按钮样式设置
        private void setButtonLook(Button btn, int colorId, int drawableId) {

            Resources resources = getResources();
            Drawable drawable = resources.getDrawable(drawableId);
            // The button must already have a top compound drawable, because the new icon takes
            // over its bounds and so keeps the same size and position.
            drawable.setBounds(btn.getCompoundDrawables()[1].copyBounds());
            btn.setCompoundDrawables(null, drawable, null, null);
            btn.setTextColor(resources.getColor(colorId));
        }
    }

}
