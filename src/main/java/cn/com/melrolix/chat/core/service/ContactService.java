package cn.com.melrolix.chat.core.service;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Receivers;
import cn.com.melrolix.chat.core.exception.ContactLoginException;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * 用户信息的业务
 * 
 */
public interface ContactService {

	/**
	 * ContactLoginException is unchecked because LeChatException extends RuntimeException, so this
	 * throws clause only documents it and callers are not forced to catch login failures.
	 */
	public Contact login(String username, String password, boolean ifExistUser, Context context)
			throws ContactLoginException;

	/**
	 * 从服务器端获取好友列表
	 * 
	 * @param userId
	 * @return
	 */
	public Receivers loadContacts(String userId, Context context) throws HttpException;

	/**
	 * 和当前用户有关系的好友列表
	 * 
	 * @param userId
	 * @return
	 */
	public List<Contact> loadRelativeContacts(String userId, Context context) throws HttpException;

	/**
	 * 添加好友
	 * 
	 * @param userId
	 * @param user
	 * @throws HttpException
	 */
	public void addContact(String userId, Contact user, Context context) throws HttpException;

	/**
	 * 批量添加好友
	 * 
	 * @param userId
	 * @param users
	 * @param context
	 * @throws HttpException
	 */
	public void addContacts(String userId, List<Contact> users, Context context) throws HttpException;

	/**
	 * 查询联系人
	 * 
	 * @param schoolId
	 * @param keyword
	 * @return
	 * @throws HttpException
	 */
	public List<Contact> listContactsBy(String schoolId, String keyword, Context context) throws HttpException;
}
