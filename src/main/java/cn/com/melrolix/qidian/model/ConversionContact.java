/*
 * Parses the server's address-book groups into ContactGroup objects. The three role subclasses add
 * nothing, so each one parses the same shape and differs only by its type.
 */
package cn.com.melrolix.qidian.model;

import java.util.List;

/**
 * 服务器返回的通讯录分组 {"groups":[{"name":..,"list":[{"userId":..,"name":..,"role":..}]}]}，按登录者的角色解析
 */
public class ConversionContact {

	public static final String MY_FRIEND = "我的好友";

	private List<ContactGroup> groups;

	public List<ContactGroup> getExGroups() {
		return groups;
	}

	public static class TeacherContact extends ConversionContact {
	}

	public static class ParentContact extends ConversionContact {
	}

	public static class StudentContact extends ConversionContact {
	}
}
