/*
 * Wraps a chat-core Contact for the UI, either by copying every field of an existing contact or by
 * building one from an address-book User. The avatar is kept in photoJson as a Gson string limited
 * to @Expose fields. getPhoto decodes it once into a transient FoxBitmap, so the avatar is rebuilt
 * after deserialization. The role checks compare the role string with the inherited constants, and
 * toContact copies the fields back into a plain Contact.
 */
package cn.com.melrolix.qidian.model;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;

/**
 * 界面用的联系人：头像由 photoJson 解出，角色判断
 */
public class ContactItem extends Contact {

	private static final long serialVersionUID = -3064907734155385287L;

	private transient FoxBitmap photo;

	/**
	 * Copies field by field instead of sharing the object; the photo cache starts empty, so
	 * getPhoto decodes the copied photoJson on first use.
	 */
	public ContactItem(Contact contact) {
		super();
		this.setId(contact.getId());
		this.setName(contact.getName());
		this.setNameQuanPin(contact.getNameQuanPin());
		this.setNamePinYinHeadChar(contact.getNamePinYinHeadChar());
		this.setNameFirstPinYin(contact.getNameFirstPinYin());
		this.setNamePinyin(contact.getNamePinyin());
		this.setPhotoJson(contact.getPhotoJson());
		this.setType(contact.getType());
		this.setTeachCourse(contact.getTeachCourse());
		this.setFieldId(contact.getFieldId());
		this.setClustersJson(contact.getClustersJson());
		this.setUid(contact.getUid());
		// setStatus 同时写入 key_user_status，只复制有值的签名
		if (contact.getStatus() != null) {
			this.setStatus(contact.getStatus());
		}
		this.setForumId(contact.getForumId());
		this.setMsg(contact.getMsg());
		this.setSchoolId(contact.getSchoolId());
		this.setGroup(contact.getGroup());
		this.setClassId(contact.getClassId());
		this.setApps(contact.getApps());
		this.setAttachmentType(contact.getAttachmentType());
		this.setLoadingLatestTime(contact.getLoadingLatestTime());
		this.setRole(contact.getRole());
		this.setEcampus(contact.isEcampus());
		this.setDirector(contact.isDirector());
		this.setNewStructCourse(contact.isNewStructCourse());
		this.setPublishEssay(contact.isPublishEssay());
		this.setCreateForum(contact.isCreateForum());
	}

	/**
	 * 通讯录分组成员：id 为 userId，头像为服务器上该id的头像
	 */
	public ContactItem(User user, String baseUrl, String groupName) {
		super();
		// The same numeric user id becomes both id and uid; a null userId turns into the string
		// "null".
		String id = String.valueOf(user.getUserId());
		this.setId(id);
		this.setUid(id);
		this.setName(user.getName());
		this.setRole(user.getRole());
		// Maps the role to TYPE_TEACHER plus its position in this list, e.g. a parent gives
		// TYPE_TEACHER + 1 and an admin TYPE_TEACHER + 3; an unknown or null role gives -1 and so
		// type 0.
		int i = Arrays.asList(TEACHER, PARENT, STUDENT, ADMIN).indexOf(user.getRole());
		this.setType(i < 0 ? 0 : TYPE_TEACHER + i);
		this.photo = new FoxBitmap();
		photo.setId(id);
		photo.setUrl(Constants.buildLoadAvatarUrl(baseUrl, id));
		// The decoded object is cached and also written to photoJson, so toContact and the copy
		// constructor carry the avatar along.
		this.setPhotoJson(expandGson().toJson(photo));
	}

	private static Gson expandGson() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}

	/**
	 * 头像：由 photoJson 解出；没有时为服务器上该id的头像
	 */
	public FoxBitmap getPhoto() {
		// Decodes once and caches, so a later change to photoJson is not seen. Returns null when
		// photoJson is not JSON and the id is empty.
		if (photo == null) {
			if (StringUtils.isJson(getPhotoJson())) {
				photo = expandGson().fromJson(getPhotoJson(), FoxBitmap.class);
			} else if (!StringUtils.isEmpty(getId())) {
				photo = new FoxBitmap();
				photo.setId(getId());
				// This fallback uses the host of a new HttpUtils, where the User constructor uses
				// the baseUrl it was given.
				photo.setUrl(Constants.buildLoadAvatarUrl(new HttpUtils().getHost(), getId()));
			}
		}
		return photo;
	}

	public boolean isTeacher() {
		return TEACHER.equals(getRole());
	}

	public boolean isParent() {
		return PARENT.equals(getRole());
	}

	public boolean isStudent() {
		return STUDENT.equals(getRole());
	}

	public boolean isAdmin() {
		return ADMIN.equals(getRole());
	}

	/**
	 * Returns a new Contact with the same values; status is copied only when set, and the avatar
	 * travels only through photoJson.
	 */
	public Contact toContact() {
		Contact contact = new Contact();
		contact.setId(getId());
		contact.setName(getName());
		contact.setNameQuanPin(getNameQuanPin());
		contact.setNamePinYinHeadChar(getNamePinYinHeadChar());
		contact.setNameFirstPinYin(getNameFirstPinYin());
		contact.setNamePinyin(getNamePinyin());
		contact.setPhotoJson(getPhotoJson());
		contact.setType(getType());
		contact.setTeachCourse(getTeachCourse());
		contact.setFieldId(getFieldId());
		contact.setClustersJson(getClustersJson());
		contact.setUid(getUid());
		if (getStatus() != null) {
			contact.setStatus(getStatus());
		}
		contact.setForumId(getForumId());
		contact.setMsg(getMsg());
		contact.setSchoolId(getSchoolId());
		contact.setGroup(getGroup());
		contact.setClassId(getClassId());
		contact.setApps(getApps());
		contact.setAttachmentType(getAttachmentType());
		contact.setLoadingLatestTime(getLoadingLatestTime());
		contact.setRole(getRole());
		contact.setEcampus(isEcampus());
		contact.setDirector(isDirector());
		contact.setNewStructCourse(isNewStructCourse());
		contact.setPublishEssay(isPublishEssay());
		contact.setCreateForum(isCreateForum());
		return contact;
	}
}
