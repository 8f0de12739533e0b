/*
 * Parsed login response that also serves as a recipient entry. toContact turns it into a Contact.
 * The package-level newContact builds the base contact that ForumDTO and PmClassifyDTO also use.
 * Login-only fields such as success, message, vfsUrl and the credit values stay on the DTO and are
 * never copied into the Contact.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.qidian.entity.Configs;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.GsonBuilder;

import java.util.Arrays;

/**
 * 登录返回的用户信息，也是接收者列表中的联系人
 */
public class ContactDTO {

	private boolean success;
	private String message;
	private String vfsUrl;
	private String creditGet;
	private String creditLast;
	private String creditLevel;
	private String userId;
	private String name;
	private String role; // teacher / parent / student / admin
	private String schoolId;
	private String classId;
	private String status; // 个性签名
	private String apps; // 隐藏的应用
	private boolean director;
	private boolean ecampus;
	private Configs configs;

	public boolean isSuccess() { return success; }
	public String getMessage() { return message; }
	public String getVfsUrl() { return vfsUrl; }
	public String getCreditGet() { return creditGet; }
	public String getCreditLast() { return creditLast; }
	public String getCreditLevel() { return creditLevel; }
	public String getUserId() { return userId; }

	public Contact toContact(String host) {
		Contact contact = newContact(host, userId, name, role);
		contact.setSchoolId(schoolId);
		contact.setClassId(classId);
		contact.setApps(apps);
		contact.setDirector(director);
		contact.setEcampus(ecampus);
		// setStatus也写入key_user_status，只在服务器给出签名时调用
		if (status != null) {
			contact.setStatus(status);
		}
		// Without configs, the three permission flags keep the Contact's own defaults.
		if (configs != null) {
			contact.setCreateForum(configs.isCreateForum());
			contact.setNewStructCourse(configs.isNewStructCourse());
			contact.setPublishEssay(configs.isPublishEssay());
		}
		return contact;
	}

	/**
	 * 按id、名字、角色建联系人：类型由角色得出，头像为服务器上该id的头像
	 */
	static Contact newContact(String host, String id, String name, String role) {
		Contact contact = new Contact();
		contact.setId(id);
		contact.setUid(id);
		contact.setName(name);
		contact.setRole(role);
		// The type is TYPE_TEACHER plus the role's position in teacher, parent, student, admin.
		// For example, student is at index 2 and gives TYPE_TEACHER + 2. A null or unknown role
		// gives 0.
		int i = Arrays.asList(Contact.TEACHER, Contact.PARENT, Contact.STUDENT, Contact.ADMIN).indexOf(role);
		contact.setType(i < 0 ? 0 : Contact.TYPE_TEACHER + i);
		FoxBitmap photo = new FoxBitmap();
		photo.setId(id);
		photo.setUrl(Constants.buildLoadAvatarUrl(host, id));
		// Only FoxBitmap fields marked with @Expose go into the stored JSON. A new Gson is built
		// on every call.
		contact.setPhotoJson(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(photo));
		return contact;
	}
}
