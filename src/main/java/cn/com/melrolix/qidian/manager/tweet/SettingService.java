package cn.com.melrolix.qidian.manager.tweet;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.tweet.entity.PrivacySetting;
import cn.com.melrolix.tweet.exception.SettingException;

import com.cysano.foxutils.exception.HttpException;

import java.util.HashMap;

/**
 * Per-user settings operations. Every method declares HttpException for the request itself, and
 * SettingException, which the implementation uses for unparsable or unsuccessful server responses.
 */
public interface SettingService {

	/**
	 * 加载隐私设置项
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws SettingException
	 */
	public PrivacySetting loadPrivacySetting(String userId, Context context) throws HttpException, SettingException;

	/**
	 * 更改隐私设置项
	 * 
	 * @param userId
	 * @param role
	 * @param params
	 * @param context
	 * @throws HttpException
	 * @throws SettingException
	 */
	public void changePrivacySetting(String userId, String role, HashMap<String, Object> params, Context context) throws HttpException, SettingException;

	/**
	 * 更改头像
	 * 
	 * @param userId
	 * @param contact
	 * @param context
	 * @throws HttpException
	 * @throws SettingException
	 */
	public void changeHeadPicture(String userId, Contact contact, Context context) throws HttpException, SettingException;
}
