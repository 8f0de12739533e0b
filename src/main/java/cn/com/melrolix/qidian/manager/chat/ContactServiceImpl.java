/*
 * Implements the contact service with local storage plus remote HTTP lookups. The add and list
 * methods open the chat database through initDB and save or query Contact entities through a
 * session. The network methods first call initBeans, which builds the shared HttpUtils from
 * beans.xml, then fetch JSON from paths under the configured host. They parse that JSON with Gson
 * into DTOs and turn each DTO into a Contact using the host. Login encrypts a JSON of the
 * credentials into the URL path, and on success it stores profile values in shared preferences
 * before returning the logged-in contact.
 */
package cn.com.melrolix.qidian.manager.chat;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Receivers;
import cn.com.melrolix.chat.core.exception.ContactLoginException;
import cn.com.melrolix.chat.core.service.ContactService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ContactDTO;
import cn.com.melrolix.qidian.manager.dto.ReceiversDTO;
import cn.com.melrolix.qidian.manager.dto.RelativeContactDto;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.utils.CustomPrivateKeyCipher;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人业务接口实现
 * 
 */
public class ContactServiceImpl implements ContactService {

    private Session session;
    private DbUtils db;
    private GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    private Gson gsonExtend = builder.create();
    /**
     * Default Gson that maps every field; it reads each server response here and writes the login
     * credential JSON.
     */
    private Gson gsonNormal = new Gson();
    public static final String TAG = "LeChat-ContactServiceImpl";

    private BeanFactory beanFactory;
    private HttpUtils httpUtils;

    /**
     * @param context
     * 初始化方法
     */
    private void initBeans(Context context){
        // The factory and httpUtils are built only on the first call, and later calls reuse that
        // HttpUtils. Every network method must call this first, since httpUtils stays null until
        // then.
        if(beanFactory == null){
            beanFactory = new XmlBeanFactory("beans.xml", context);
            httpUtils = (HttpUtils)beanFactory.getBean("httpUtils");
        }
    }
    /**
     * One cipher per service instance, used by getPrivateCipherAuthKey to encrypt each login
     * credential string.
     */
    private final CustomPrivateKeyCipher privateKeyCipher = new CustomPrivateKeyCipher(
            "CIPHER_KEY_PLACEHOLDER");

    @Override
    public void addContact(String userId, Contact contact, Context context) {
        // The database handle and session are recreated on every call before saving, so they
        // always match the given context.
        initDB(context);
        session.save(contact);
    }

    @Override
    public void addContacts(String userId, List<Contact> contacts, Context context) {
        initDB(context);
        // All saves share one transaction committed after the loop; an empty list begins and
        // commits without saving anything.
        Transaction tx = session.beginTransaction();
        for (Contact contact : contacts) {
            session.save(contact);
        }
        tx.commit();
    }

    /**
     * Replaces db and session on each call, which the storage methods depend on so that session is
     * never null when they use it.
     */
    private void initDB(Context context) {
        db = FoxDB.create(context, Constants.DB_NAME_CHAT, Constants.DB_VERSION_CHAT);
        session = new Session(db);
    }

    /** @see cn.com.melrolix.chat.core.service.ContactService#loadContacts(java.lang.String,android.content.Context) */
    @Override
    public Receivers loadContacts(String userId, Context context) throws HttpException {
        List<Contact> clazz = new ArrayList<Contact>();
        List<Contact> frend = new ArrayList<Contact>();
        Receivers receiver = new Receivers();
        initBeans(context);
        String url = "",result = "";
        url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(userId).append("/receivers/classify").toString();
        try{
        	result = httpUtils.httpGetForString(context, url);
        }catch(HttpException e){
        	// Any transport failure becomes an HttpException carrying the server-not-responding
        	// message.
        	throw new HttpException(R.string.ex_login_failed_server_not_response,context);
        }
        // An empty body or malformed JSON leaves receiver with neither list set, so the caller
        // gets a Receivers object instead of an exception.
        if(!StringUtils.isEmpty(result)){
            try{
	            ReceiversDTO receiversDTO = gsonNormal.fromJson(result, ReceiversDTO.class);
				// Each category is set only when the server sent at least one entry; otherwise
				// that list is never assigned on receiver.
				if (!CollectionUtils.isEmpty(receiversDTO.getClazz())) {
					for (ContactDTO dto : receiversDTO.getClazz()) {
						Contact contact = dto.toContact(httpUtils.getHost());
						clazz.add(contact);
					}
					receiver.setClazz(clazz);
				}
				if (!CollectionUtils.isEmpty(receiversDTO.getFriend())) {
					for (ContactDTO dto : receiversDTO.getFriend()) {
						Contact contact = dto.toContact(httpUtils.getHost());
						frend.add(contact);
					}
					receiver.setFriend(frend);
				}
            }catch(JsonSyntaxException e){
            	e.printStackTrace();
            }
        }
        return receiver;
        
    }

    @Override
    public List<Contact> listContactsBy(String userId, String groupId, Context context) {
        initDB(context);
        // Returns the rows whose group_id column equals groupId, mapped to Contact.
        return session.list("group_id = ?", new Object[] { groupId }, Contact.class);
    }

    /** @see cn.com.melrolix.chat.core.service.ContactService#login(java.lang.String, java.lang.String, boolean, android.content.Context) */
    @Override
    public Contact login(String username, String password, boolean isRememberMe, Context context) throws ContactLoginException {
        initBeans(context);
        String url = "", result = "";
        try {
            // 拼接URL
            url = new StringBuilder(String.valueOf(httpUtils.getHost()))
                    .append("services/lexin/login/")
                    .append(getPrivateCipherAuthKey(username, password)).toString();
            // formatUrl appends noSchoolLogin=true as a query parameter to a URL whose last path
            // segment is the encrypted credentials.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("noSchoolLogin", "true");
            url = httpUtils.formatUrl(url, params);
            // 调用网络接口
            result = httpUtils.httpGetForString(context, url);
        } catch (HttpException e) {
            // Transport failures map to server-not-responding. Any other exception while building
            // the URL or calling, such as one from encryption, maps to invalid username or
            // password.
            throw new ContactLoginException(context,R.string.ex_login_failed_server_not_response);
        }catch (Exception e) {
            throw new ContactLoginException(context,R.string.ex_login_failed_username_or_password_invalide);
        }
        // Stays null, and is returned as null, when the body is empty or the JSON can't be parsed.
        Contact contact = null;
        if (!StringUtils.isEmpty(result)) {
            try {
                ContactDTO contactDTO = gsonNormal.fromJson(result, ContactDTO.class);
                // On a failed response the server's message is preferred, and a blank one falls
                // back to the localized invalid-credentials text.
                if (!contactDTO.isSuccess()) {
                    if (StringUtils.isEmpty(contactDTO.getMessage())) {
                        throw new ContactLoginException(context,R.string.ex_login_failed_username_or_password_invalide);
                    } else {
                        throw new ContactLoginException(contactDTO.getMessage());
                    }
                } else {
                	//保存登录成功返回的信息
                    SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
                    // The success path stores the vfs URL and the credit values. A null credit
                    // value removes its key, so a value from an earlier login isn't left behind.
                    prefer.put("key_vfsUrl", contactDTO.getVfsUrl());
                    if (contactDTO.getCreditGet() == null) {
                        prefer.remove("key_creditGet");
                    } else {
                        prefer.put("key_creditGet",
                                contactDTO.getCreditGet());
                    }
                    if (contactDTO.getCreditLast() == null) {
                        prefer.remove("key_creditLast");
                    } else {
                        prefer.put("key_creditLast",
                                contactDTO.getCreditLast());
                    }
                    if (contactDTO.getCreditLevel() == null) {
                        prefer.remove("key_creditLevel");
                    } else {
                        prefer.put("key_creditLevel",
                                contactDTO.getCreditLevel());
                    }
                }
                // 校验返回的用户ID，防止意外情况
                if (StringUtils.isEmpty(contactDTO.getUserId())) {
                    // Reached only after a successful response, once preferences are already
                    // written; a missing userId still fails the login.
                    throw new ContactLoginException(context,R.string.ex_login_failed_username_or_password_invalide);
                } else {
                	//将登录用户的信息转换为contact
                    contact = contactDTO.toContact(httpUtils.getHost());
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return contact;
    }
	/** @see cn.com.melrolix.chat.core.service.ContactService#loadRelativeContacts(java.lang.String, android.content.Context) */
	@Override
	public List<Contact> loadRelativeContacts(String userId, Context context) throws HttpException {
		List<Contact> contacts = new ArrayList<Contact>();
		initBeans(context);
		String url = "",result = "";
		 // For userId "42", the path is "services/lexin/postMessage/essay/42/recipient" under the
		 // host.
		 url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/postMessage/essay/").append(userId).append("/recipient").toString();
		try{
			result = httpUtils.httpGetForString(context, url);
		}catch(HttpException e){
			throw new HttpException(R.string.ex_login_failed_server_not_response,context);
		}
        if(!StringUtils.isEmpty(result)){
            try{
				// The anonymous TypeToken subclass captures List<RelativeContactDto>, so Gson
				// builds typed elements rather than generic maps.
				List<RelativeContactDto> relativeContactDTOs = gsonNormal.fromJson(result,new TypeToken<List<RelativeContactDto>>(){}.getType());
				if (!CollectionUtils.isEmpty(relativeContactDTOs)) {
					for (RelativeContactDto dto : relativeContactDTOs) {
						Contact contact = dto.toContact(httpUtils.getHost());
						contacts.add(contact);
					}
				}
            }catch(JsonSyntaxException e){
            	e.printStackTrace();
            }
        }
        // Never null: an empty body, unparsable JSON or an empty array all yield an empty list.
        return contacts;
	}

    /**
     * 将用户名和密码序列化为JSON后加密，作为登录认证串
     */
    private String getPrivateCipherAuthKey(String username, String password) {
        // Credentials are serialized as a JSON object with username and password keys, and the
        // encrypted result becomes a path segment of the login URL.
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("password", password);
        String authKey = gsonNormal.toJson(map);
        return privateKeyCipher.encrypt(authKey);
    }

	
}
