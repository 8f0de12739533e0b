/*
 * A chat-core Group for the UI that fetches its members through ContactService and compares by
 * group id.
 */
package cn.com.melrolix.qidian.model;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Group;
import cn.com.melrolix.chat.core.service.ContactService;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * 界面用的好友组
 */
public class GroupItem extends Group {

	private static final long serialVersionUID = -4573010853386294165L;

	/**
	 * 组内的联系人，查询失败时为null
	 */
	public List<Contact> getContacts(ContactService contactService, Context context) {
		try {
			// Lists the contacts for this group's id, with null as the first argument. An
			// HttpException is printed and null is returned, so callers must check for null.
			return contactService.listContactsBy(null, getId(), context);
		} catch (HttpException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so a GroupItem equals only another GroupItem with
		// the same id; two null ids count as equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		GroupItem other = (GroupItem) obj;
		return getId() == null ? other.getId() == null : getId().equals(other.getId());
	}
}
