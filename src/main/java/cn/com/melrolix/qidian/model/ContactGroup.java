/*
 * Holds a named address-book group of users. getList never returns null: with no list set, it
 * creates and stores an empty ArrayList, and later calls return that same list.
 */
package cn.com.melrolix.qidian.model;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {

	private String name;
	private List<User> list;

	public ContactGroup() {
	}

	public ContactGroup(String name, List<User> list) {
		this.name = name;
		this.list = list;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<User> getList() {
		if (list == null) {
			list = new ArrayList<User>();
		}
		return list;
	}

	public void setList(List<User> list) {
		this.list = list;
	}
}
