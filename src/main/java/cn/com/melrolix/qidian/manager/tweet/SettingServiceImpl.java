/*
 * Talks to the user privacy and avatar endpoints: each method calls initBeans to get HttpUtils
 * from beans.xml, sends one request and checks the JSON reply. The two privacy methods turn a
 * non-JSON body, a null parse, a JsonSyntaxException or success false into a SettingException. So
 * when they return normally, the server accepted the call. The avatar upload is more lenient and
 * throws only when a parsed reply says success false.
 */
package cn.com.melrolix.qidian.manager.tweet;

import android.content.Context;
import android.util.Log;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.PrivacySettingDTO;
import cn.com.melrolix.qidian.manager.dto.ServerResult;
import cn.com.melrolix.tweet.entity.PrivacySetting;
import cn.com.melrolix.tweet.exception.SettingException;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SettingServiceImpl implements SettingService {
	public static final String TAG = "Xiaoxin-SettingServiceImpl";
	private BeanFactory beanFactory;
	private GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	private Gson gson = builder.create();
	private Gson gsonNormal = new Gson();
	private HttpUtils httpUtils;

	/**
	 * Runs once per instance: after the first call beanFactory is set and httpUtils is reused,
	 * whatever context later calls pass.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}
	
	/**
	 * 获取隐私配置
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws SettingException
	 */
	@Override
	public PrivacySetting loadPrivacySetting(String userId, Context context) throws HttpException, SettingException {
		initBeans(context);
		
		String url = httpUtils.getHost() + "services/lexin/user/" + userId + "/privacy";
		String result = httpUtils.httpGetForString(context, url);
		Log.d(TAG, "result = " + result);
		
		PrivacySetting privacySetting = null;
		try {
			// The JSON check comes first, so a non-JSON body fails with ex_response_illegal
			// instead of reaching Gson.
			if (!StringUtils.isJson(result)) {
				throw new SettingException(R.string.ex_response_illegal, context);
			}
			
			Gson gson = new Gson();
			PrivacySettingDTO privacySettingDTO = gson.fromJson(result, PrivacySettingDTO.class);
			if (privacySettingDTO == null) {
				throw new SettingException(R.string.ex_response_illegal, context);
			}
			// A well-formed reply with success false becomes a SettingException carrying the
			// server's message. Only a successful DTO is converted with toPrivacySetting.
			if (!privacySettingDTO.getSuccess()) {
				throw new SettingException(privacySettingDTO.getMessage());
			}
			privacySetting = privacySettingDTO.toPrivacySetting();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw new SettingException(R.string.ex_response_illegal, context);
		}
		
		return privacySetting;
	}

	/**
	 * 更改隐私配置
	 * @param userId
	 * @param role
	 * @param params
	 * @param context
	 * @throws HttpException
	 * @throws SettingException
	 */
	@Override
	public void changePrivacySetting(String userId, String role, HashMap<String, Object> params, Context context) throws HttpException, SettingException {
		initBeans(context);
		
		String url = httpUtils.getHost() + "services/lexin/user/" + userId + "/privacy/update";
		// The caller's params map is posted unchanged as the form body, with no attachments.
		String result = httpUtils.httpPostForString(context, url, params, null);
		
		// Returns normally only if success is true; a body that fails to parse is a
		// SettingException too.
		try {
			if (!StringUtils.isJson(result)) {
				throw new SettingException(R.string.ex_response_illegal, context);
			}
			
			Gson gson = new Gson();
			ServerResult serverResult = gson.fromJson(result, ServerResult.class);
			if (serverResult == null) {
				throw new SettingException(R.string.ex_response_illegal, context);
			}
			if (!serverResult.getSuccess()) {
				throw new SettingException(serverResult.getMessage());
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			throw new SettingException(R.string.ex_response_illegal, context);
		}
	}

	/**
	 * 更改头像
	 * @param userId
	 * @param contact
	 * @param context
	 * @throws HttpException
	 * @throws SettingException
	 */
	@Override
	public void changeHeadPicture(String userId, Contact contact, Context context) throws HttpException, SettingException {
		initBeans(context);
		
		LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		try {
			// The photo is attached only when photoJson is non-empty JSON. Otherwise, or if Gson
			// rejects it, the upload still goes out with no file. The upload name is always
			// avatar.png, whatever the local file is called.
			if (!StringUtils.isEmpty(contact.getPhotoJson()) && StringUtils.isJson(contact.getPhotoJson())) {
				FoxBitmap fBitmap = gson.fromJson(contact.getPhotoJson(), FoxBitmap.class);
				attachments.put(fBitmap.getUri(), new File(fBitmap.getUri()));
				fileNames.add("avatar.png");
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		String url = httpUtils.getHost() + "services/lexin/user/" + userId + "/avatar/upload";
		String result = httpUtils.httpPostForString(context, url, null, attachments, fileNames);
		// A JSON answer with success false means the avatar was not changed; its message becomes
		// the exception text, as for the privacy settings.
		try {
			// A reply that is not JSON or fails to parse is ignored, and the method returns
			// normally.
			ServerResult serverResult = StringUtils.isJson(result) ? gsonNormal.fromJson(result, ServerResult.class) : null;
			if (serverResult != null && !serverResult.getSuccess()) {
				throw new SettingException(serverResult.getMessage());
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
}
