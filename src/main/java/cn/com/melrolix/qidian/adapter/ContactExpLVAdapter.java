/*
 * Expandable-list adapter over contact groups. A group row shows an arrow that reflects expansion
 * and the group name with its member count; a child row shows a user's name and avatar. The counts
 * treat a null group list or a null member list as zero, but getChild and getChildView assume the
 * lists exist. Avatars load through the BitmapManager passed in, or the application-wide one when
 * null, using a URL built from host and the user id.
 */
package cn.com.melrolix.qidian.adapter;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.User;

import com.cysano.foxutils.media.BitmapManager;

/**
 * 联系人分组列表：组名(人数)，组内成员头像和姓名
 */
public class ContactExpLVAdapter extends BaseExpandableListAdapter {

	private List<ContactGroup> groups;
	private Context context;
	private String host;
	private BitmapManager bitmapManager;

	/**
	 * @param bitmapManager 为null时用AppContext的
	 */
	public ContactExpLVAdapter(List<ContactGroup> groups, Context context, String host, BitmapManager bitmapManager) {
		this.groups = groups;
		this.context = context;
		this.host = host;
		// Falls back to the shared manager when the argument is null, so callers may pass null.
		this.bitmapManager = bitmapManager != null ? bitmapManager : AppContext.getInstance().getBitmapManager();
	}

	@Override
	public int getGroupCount() {
		// A null group list gives 0, so the list shows no rows instead of failing.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<User> users = groups.get(groupPosition).getList();
		// A group with a null member list counts 0 and shows "name (0)".
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; with hasStableIds false they aren't relied on across data
		// changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_conversation_contact_group, null);
		}
		ImageView ivArrow = (ImageView) convertView.findViewById(R.id.view_item_contact_group_iv);
		// The arrow points down when expanded and right when collapsed; it is set on every bind
		// because views are recycled.
		ivArrow.setImageResource(isExpanded ? R.drawable.icon_arrow_bottom_gray_small
				: R.drawable.icon_arrow_right_gray_small);
		TextView tvName = (TextView) convertView.findViewById(R.id.view_item_contact_group_tv);
		// Uses getChildrenCount, so a group named Teachers with 3 members reads "Teachers (3)".
		tvName.setText(groups.get(groupPosition).getName() + " (" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_conversation_contact_child, null);
		}
		User user = groups.get(groupPosition).getList().get(childPosition);
		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.view_item_contact_child_icon);
		((TextView) convertView.findViewById(R.id.view_item_contact_child_tv)).setText(user.getName());
		// The numeric user id becomes a string used both in the avatar URL and as the loader's id
		// argument, together with the role.
		String userId = String.valueOf(user.getUserId());
		bitmapManager.loadAvatarBitmap(context, Constants.buildLoadAvatarUrl(host, userId), userId, user.getRole(),
				ivPhoto);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected, so child click listeners fire.
		return true;
	}
}
