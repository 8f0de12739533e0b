/*
 * Discussion group record. It converts to a Conversation for chat or a User for lists, and it can
 * be passed between Android components as a Parcelable. writeToParcel and CREATOR must keep the
 * same field order (id, fieldId, name), or values land in the wrong fields.
 */
package cn.com.melrolix.qidian.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.qidian.model.User;

import java.util.Date;

/**
 * 讨论组
 */
public class ForumDTO implements Parcelable {

	private long id;
	private long fieldId;
	private String name;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public void setFieldId(long fieldId) { this.fieldId = fieldId; }
	public String getName() { return name; }

	/**
	 * 会话的联系人id为讨论组id，会话id为fieldId，类型1
	 */
	public Conversation toConversation(String host, String hostUserId) {
		// With a null role the contact type is 0. The avatar URL is built from the group id.
		Contact contact = ContactDTO.newContact(host, String.valueOf(id), name, null);
		contact.setForumId(String.valueOf(id));
		contact.setFieldId(String.valueOf(fieldId));
		Conversation conversation = new Conversation();
		conversation.setId(String.valueOf(fieldId));
		conversation.setType(1);
		conversation.setContact(contact);
		conversation.setTitle(name);
		// The creation date is the time of conversion, not a value from the server.
		conversation.setCreateDate(new Date());
		return conversation;
	}

	public User toUser() {
		User user = new User();
		// The group id is used as the user id.
		user.setUserId(id);
		user.setName(name);
		return user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is id, fieldId, name, matching createFromParcel.
		dest.writeLong(id);
		dest.writeLong(fieldId);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<ForumDTO> CREATOR = new Parcelable.Creator<ForumDTO>() {
		@Override
		public ForumDTO createFromParcel(Parcel in) {
			ForumDTO dto = new ForumDTO();
			dto.id = in.readLong();
			dto.fieldId = in.readLong();
			dto.name = in.readString();
			return dto;
		}

		@Override
		public ForumDTO[] newArray(int size) {
			return new ForumDTO[size];
		}
	};
}
