/*
 * Declares local storage of chat groups: saving one group or a whole list, and reading back the
 * groups that belong to one owner id.
 */
package cn.com.melrolix.chat.core.service;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Group;

import java.util.List;

public interface GroupService {

	public String TAG = "LeChat-GroupService";

	/**
	 * 将群信息一次性的存入数据库
	 * 
	 * @param chatGroups
	 */
	public void addGroups(List<Group> chatGroups, Context context);

	public void addGroup(Group chatGroup, Context context);

	public List<Group> loadGroups(Context context, String ownerId);

}
