/*
 * Holds one named group of class-notice receivers; getList returns the stored list as it is, which
 * may be null.
 */
package cn.com.melrolix.qidian.model;

import java.util.ArrayList;

/**
 * 班级通知的接收人分组
 */
public class ClassNoticeGroup {

	private String name;
	private ArrayList<ClassNoticeReceiver> list;

	public String getName() {
		return name;
	}

	public ArrayList<ClassNoticeReceiver> getList() {
		return list;
	}
}
