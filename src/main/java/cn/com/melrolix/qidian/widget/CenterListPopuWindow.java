/*
 * A popup centred over the parent offering add friend, create discussion group and join class.
 * getView inflates the content and routes all clicks to onClick, which dismisses first and then
 * acts. Add friend and create group require OperAuthorVerify and otherwise show the join-class
 * dialog; join class is refused only for a verified student.
 */
package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;
import cn.com.melrolix.qidian.view.AddfriendsView;
import cn.com.melrolix.qidian.view.ContactsActivity;
import cn.com.melrolix.qidian.view.JoinClassByCodeActivity;

/**
 * 屏幕中央弹出的操作列表：添加好友、发起讨论组、加入班级
 */
public class CenterListPopuWindow extends PopupWindowHelper implements View.OnClickListener {

	private Activity activity;

	public CenterListPopuWindow(Activity activity, View decorView) {
		super(activity, decorView);
		this.activity = activity;
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.center_popuwindow, null);
		// Clicking the root outside the three items matches no case, so it only dismisses.
		view.setOnClickListener(this);
		view.findViewById(R.id.pop_add_friend).setOnClickListener(this);
		view.findViewById(R.id.pop_create_group).setOnClickListener(this);
		view.findViewById(R.id.pop_join_class).setOnClickListener(this);
		return view;
	}

	@Override
	public void show() {
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Dismissed before any activity starts, so the popup does not stay on screen behind it.
		dismiss();
		AppContext appContext = AppContext.getInstance();
		switch (v.getId()) {
		case R.id.pop_add_friend:
			if (appContext.OperAuthorVerify()) {
				activity.startActivity(new Intent(activity, AddfriendsView.class));
			} else {
				UIhelper.showJoinClassDialog(activity, null);
			}
			break;
		case R.id.pop_create_group:
			if (appContext.OperAuthorVerify()) {
				Intent intent = new Intent(activity, ContactsActivity.class);
				// ContactsActivity receives FROM_GROUP_VIEW under ViewFlag.
				intent.putExtra("ViewFlag", Constants.FROM_GROUP_VIEW);
				activity.startActivity(intent);
			} else {
				UIhelper.showJoinClassDialog(activity, null);
			}
			break;
		case R.id.pop_join_class:
			// 已在班级的学生不能再加入班级
			if (appContext.OperAuthorVerify() && "student".equals(appContext.getHostRole())) {
				FoxToast.showToast(activity, R.string.re_join_hint, Toast.LENGTH_SHORT);
			} else {
				activity.startActivity(new Intent(activity, JoinClassByCodeActivity.class));
			}
			break;
		}
	}
}
