/*
 * Represents one chat contact persisted to table t_contact, with its name in several pinyin forms,
 * an int type code, a taught-course code, JSON-encoded photo and cluster data, a status, a group
 * and several permission flags. The type and course codes are the int constants declared at the
 * top, and getRole turns a teacher, parent, student or admin type into the matching role string
 * when no role is set. setStatus also copies the signed-in user's own status into shared
 * preferences. Equality and hashing depend on id alone.
 */
package cn.com.melrolix.chat.core.entity;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.tweet.entity.Attachment;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;
import com.cysano.foxutils.data.StringUtils;

import java.io.Serializable;

@Table(name = "t_contact")
public class Contact implements Serializable {

	private static final long serialVersionUID = 8725914561928925510L;

	/**
	 * Values stored in type; there is no code 3, and only codes 4 to 7 map to a role in getRole.
	 */
	public static final int TYPE_XIAO_NEI_TONG_ASSIST = 0; // 消息助手
	public static final int TYPE_EMAIL_ASSIST = 1; // 邮件
	public static final int TYPE_LE_ZHI_XING_NOTIFICATION = 2; // 乐知星会话
	public static final int TYPE_TEACHER = 4; // 老师
	public static final int TYPE_PARENT = 5; // 家长
	public static final int TYPE_STUDENT = 6; // 学生
	public static final int TYPE_ADMIN = 7; // 管理员

    /**
     * Values stored in teachCourse, numbered 0 to 11.
     */
    public static final int COURSE_CHINESE = 0; //语文
    public static final int COURSE_MATH = 1; //数学
    public static final int COURSE_ENGLISH = 2;//英语
    public static final int COURSE_PHYSICS = 3;//物理
    public static final int COURSE_CHEMISTRY = 4; //化学
    public static final int COURSE_BIOLOGY = 5;//生物
    public static final int COURSE_POLITICAL = 6;//政治
    public static final int COURSE_HISTORY = 7; //历史
    public static final int COURSE_GEOGRAPHY = 8;//地理
    public static final int COURSE_MUSIC = 9; //音乐
    public static final int COURSE_ART = 10;//美术
    public static final int COURSE_COMPUTER = 11;//信息技术

	/**
	 * Role strings that getRole derives from the type codes; setRole can still store any other
	 * value directly.
	 */
	public static final String ADMIN = "admin";

    public static final String STUDENT = "student";
    public static final String PARENT = "parent";
    public static final String TEACHER = "teacher";

	public static final String HW_RECEIVER = "HWReceiver";

	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;
	@Column(nullable = false)
	private String name;
	@Column(nullable = false)
	private String nameQuanPin;
	@Column(nullable = false)
	private String namePinYinHeadChar;
	@Column(nullable = false)
	private String nameFirstPinYin;
	private String namePinyin;

	/**
	 * Photo data kept as a JSON string; it is not parsed here.
	 */
	@Column
	private String photoJson;
	/**
	 * Holds a TYPE_ constant and feeds getRole when role is empty.
	 */
	@Column(nullable = false)
	private int type;// 类型
	/**
	 * Defaults to 0, which is also COURSE_CHINESE, so an unset course cannot be told apart from
	 * Chinese.
	 */
	@Column
	private int teachCourse;// 授课科目

	private String fieldId;
	@Column(nullable = false)
	private String clustersJson;

	private String uid;//用户id

	@Column
	private String status;// 用户状态：在线，离开，忙碌，隐身等状态

	private String forumId;
	private String msg;
	private String schoolId;

	/**
	 * Many contacts may share one group.
	 */
	@ManyToOne
	private Group group;// 好友组

	private String classId;
	private String apps;

	private Attachment.Type attachmentType;

	//最后的加载时间
	private long loadingLatestTime;

	private String role; //角色

	private boolean ecampus; //是否有下属单位
	private boolean director; //是否是领域主任
	private boolean newStructCourse; //是否开设新的课程
	private boolean publishEssay; //是否能和科任老师发布文章
	private boolean createForum; //是否能创建论坛

	public boolean isCreateForum() {
		return createForum;
	}
	public void setCreateForum(boolean createForum) {
		this.createForum = createForum;
	}
	public boolean isNewStructCourse() {
		return newStructCourse;
	}
	public void setNewStructCourse(boolean newStructCourse) {
		this.newStructCourse = newStructCourse;
	}
	public boolean isPublishEssay() {
		return publishEssay;
	}
	public void setPublishEssay(boolean publishEssay) {
		this.publishEssay = publishEssay;
	}
	public String getApps() {
		return apps;
	}
	public void setApps(String apps) {
		this.apps = apps;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public long getLoadingLatestTime() {
		return loadingLatestTime;
	}
	public void setLoadingLatestTime(long loadingLatestTime) {
		this.loadingLatestTime = loadingLatestTime;
	}
	public Attachment.Type getAttachmentType() {
		return attachmentType;
	}
	public void setAttachmentType(Attachment.Type attachmentType) {
		this.attachmentType = attachmentType;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getForumId() {
		return forumId;
	}
	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameQuanPin() {
		return nameQuanPin;
	}

	public void setNameQuanPin(String nameQuanPin) {
		this.nameQuanPin = nameQuanPin;
	}

	public String getNamePinYinHeadChar() {
		return namePinYinHeadChar;
	}

	public void setNamePinYinHeadChar(String namePinYinHeadChar) {
		this.namePinYinHeadChar = namePinYinHeadChar;
	}

	public String getNameFirstPinYin() {
		// Returns an empty string for null but leaves the field itself null.
		return nameFirstPinYin == null ? "" : nameFirstPinYin;
	}

	public void setNameFirstPinYin(String nameFirstPinYin) {
		this.nameFirstPinYin = nameFirstPinYin;
	}

	public String getPhotoJson() {
		return photoJson;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTeachCourse() {
		return teachCourse;
	}

	public void setTeachCourse(int teachCourse) {
		this.teachCourse = teachCourse;
	}

	public String getClustersJson() {
		return clustersJson;
	}

	public void setClustersJson(String clustersJson) {
		this.clustersJson = clustersJson;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// Only the signed-in user's own status is stored as "key_user_status"; other contacts'
		// statuses stay on the contact. This happens before the field is updated.
		if (id != null && id.equals(AppContext.getSharedPreferenceUtils().getString("key_user_id"))) {
			AppContext.getSharedPreferenceUtils()
					.put("key_user_status", status);
		}
		this.status = status;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public String getNamePinyin() {
		return namePinyin == null ? "" : namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	public boolean isDirector() {
		return director;
	}
	public void setDirector(boolean director) {
		this.director = director;
	}
	public String getSchoolId() {
		// Replaces a null or empty value with an empty string and stores it back, so after any
		// call the field is never null.
		if(StringUtils.isEmpty(schoolId)){
			schoolId = "";
		}
		return schoolId;
	}
	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}
	public boolean isEcampus() {
		return ecampus;
	}
	public void setEcampus(boolean ecampus) {
		this.ecampus = ecampus;
	}
	public String getRole() {
		// Derives the role lazily from type and caches it in the field; for example, type 5 with
		// no role yields "parent". Types 0, 1 and 2 match no case, so role is returned as it was,
		// possibly null, and once a role is cached a later setType does not change it.
		if(StringUtils.isEmpty(role)){
			switch (type){
				case Contact.TYPE_TEACHER:
					role = Contact.TEACHER;
					break;
				case Contact.TYPE_PARENT:
					role = Contact.PARENT;
					break;
				case Contact.TYPE_STUDENT:
					role = Contact.STUDENT;
					break;
				case Contact.TYPE_ADMIN:
					role = Contact.ADMIN;
					break;
			}
		}

		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Uses id only, matching equals: the result is 31 + id.hashCode(), or 31 when id is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two contacts are equal when both are exactly Contact with equal ids, including when both ids
	 * are null; changing id while the object is in a hash set or is a map key breaks lookup.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Contact other = (Contact) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
