/*
 * Implements the conversation service by mixing remote calls with local storage. Listing, unread
 * counts, marking as read and deleting go through HttpUtils against paths under the configured
 * host. Adding and updating write Conversation entities into the local chat database. Network
 * methods call initBeans first, which builds HttpUtils from beans.xml only once per instance, and
 * storage methods call initDB, which opens a new Session each time. List responses are parsed into
 * ConversationDTO lists and converted using the host, while count responses are parsed into
 * MessageCountDTO and returned to the caller as JSON strings.
 */
package cn.com.melrolix.qidian.manager.chat;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.exception.LeChatException;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.ConversationDTO;
import cn.com.melrolix.qidian.manager.dto.MessageCountDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话业务接口实现类
 * 
 */
public class ConversationServiceImpl implements ConversationService {

    private Session session;
    private DbUtils db;
    public static final String TAG = "LeChat-ConversationServiceImpl";

    private BeanFactory beanFactory;
    private HttpUtils httpUtils;
    /**
     * @param context
     * 初始化方法
     */
    private void initBeans(Context context){
        // HttpUtils is built only on the first call and then reused; until then httpUtils is null,
        // so network methods call this before using it.
        if(beanFactory == null){
            beanFactory = new XmlBeanFactory("beans.xml", context);
            httpUtils = (HttpUtils)beanFactory.getBean("httpUtils");
        }
    }
    /**
     * Creates a new database handle and Session on each call, replacing the previous ones.
     */
    private void initDB(Context context) {
        db = FoxDB.create(context, Constants.DB_NAME_CHAT, Constants.DB_VERSION_CHAT);
        session = new Session(db);
    }

	/**
	 * 加载指定用户的会话列表
	 * @param userId 用户ID
	 * @param context 安卓上下文
	 * @return
	 * @throws HttpException
	 */
	@Override
	public List<Conversation> loadConversations(String userId, Context context) throws HttpException {
		List<Conversation> conversations = new ArrayList<Conversation>();
		this.initBeans(context);
		// 组装
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/")
		        .append(userId).append("/list?page=1&limit=10").toString();
		// Always requests the first page with a limit of 10. An HttpException from this call isn't
		// caught here and reaches the caller.
		String result = httpUtils.httpGetForString(context, url);
		if (StringUtils.isEmpty(result)) {
		    return conversations;
		} else {
			try {
				Gson gson = new Gson();
				// The TypeToken captures the generic element type so that Gson produces
				// ConversationDTO objects.
				List<ConversationDTO> conversationDTOs = gson.fromJson(result,new TypeToken<List<ConversationDTO>>() {}.getType());
				if (!CollectionUtils.isEmpty(conversationDTOs)) {
				    for (ConversationDTO dto : conversationDTOs) {
				        Conversation conversation = dto.toConversation(httpUtils.getHost());
				        conversations.add(conversation);
				    }
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return conversations;
	}
	/** @see cn.com.melrolix.chat.core.service.ConversationService#loadConversations(java.lang.String, com.cysano.foxdb.engine.Pager, android.content.Context) */
	@Override
	public void loadConversations(String userId, Pager<Conversation> pager, Context context) throws HttpException {
		List<Conversation> conversations = new ArrayList<Conversation>();
		this.initBeans(context);
		String url = "";
		// 组装
		Map<String, Object> params = new HashMap<String, Object>();
		// The pager supplies the page and page size; for example, page 2 with 20 records sends
		// page=2 and limit=20.
		params.put("page", pager.getCurrentPage());
		params.put("limit", pager.getRecordsNumber());
		url = httpUtils.formatUrl(new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(userId).append("/list").toString(), params);
		String result = httpUtils.httpGetForString(context, url);
		// An empty body returns without touching the pager, so its previous content stays.
		if (StringUtils.isEmpty(result)) {
		    return;
		} else {
			try {
				Gson gson = new Gson();
				List<ConversationDTO> conversationDTOs = gson.fromJson(result,new TypeToken<List<ConversationDTO>>() {}.getType());
				if (!CollectionUtils.isEmpty(conversationDTOs)) {
				    for (ConversationDTO dto : conversationDTOs) {
				        Conversation conversation = dto.toConversation(httpUtils.getHost());
				        conversations.add(conversation);
				    }
				    // Content is replaced only when the server returned at least one item; an
				    // empty array or malformed JSON leaves the pager unchanged.
				    pager.setContent(conversations);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			return;
		}
	}

    @Override
    public void addConversation(String userId, Conversation conversation, Context context) {
        initDB(context);
        session.save(conversation);
    }

    @Override
    public void addConversations(String userId, List<Conversation> conversations, Context context) {
        initDB(context);
        // All saves run in one transaction that is committed after the loop.
        Transaction tx = session.beginTransaction();
        for (Conversation conversation : conversations) {
            session.save(conversation);
        }
        tx.commit();
    }

    /** @see cn.com.melrolix.chat.core.service.ConversationService#updateConversation(java.lang.String, cn.com.melrolix.chat.core.entity.Conversation, android.content.Context) */
    @Override
    public void updateConversation(String userId, Conversation conversation, Context context) {
        initDB(context);
        // Updates the existing row for this entity in the freshly opened session.
        session.update(conversation);
    }

	/** @see cn.com.melrolix.chat.core.service.ConversationService#flushMessageCount(java.lang.String, android.content.Context) */
	@Override
	public String flushMessageCount(String userId, Context context) throws HttpException,
			LeChatException {
		this.initBeans(context);
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/user/")
				.append(userId).append("/new/count").toString();
		// HttpException propagates to the caller, and an empty or malformed body makes the method
		// return null.
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		if (!StringUtils.isEmpty(result)) {
			try {
				MessageCountDTO dto = gson.fromJson(result, MessageCountDTO.class);
				// The DTO is converted to its message-count object and serialized again, so the
				// caller gets that object's JSON shape rather than the raw server body.
				return gson.toJson(dto.toMessageCount());
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String flushMessageCount(String userId, String latestTweetId,
			String latestChatMessageId, Context context) throws HttpException,
			LeChatException {
		this.initBeans(context);
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/user/")
				.append(userId).append("/new/count").toString();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// feedId is sent only for a real id. A null, empty or "-1" value leaves the URL as
		// ".../new/count" with no query.
		if (!StringUtils.isEmpty(latestTweetId) && !latestTweetId.equals("-1"))
		{
			params.put("feedId", latestTweetId);
		}
		// formatUrl runs only when there is at least one parameter.
		if (params.size() > 0)
		{
			url = httpUtils.formatUrl(url, params);
		}
		String result = httpUtils.httpGetForString(context, url);
		// A response that StringUtils.isJson rejects becomes a LeChatException carrying the
		// illegal-response message.
		if (!StringUtils.isJson(result)) {
			throw new LeChatException(context,R.string.ex_response_illegal);
		}
		Gson gson = new Gson();
		String messageCountJson = null;
		if (StringUtils.isJson(result)) {
			try {
				MessageCountDTO dto = gson.fromJson(result, MessageCountDTO.class);
				messageCountJson = gson.toJson(dto.toMessageCount());
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Past the isJson check, this is null only when Gson fails to parse the body.
		return messageCountJson;
	}

	/** @see cn.com.melrolix.chat.core.service.ConversationService#setMessagesRead(java.lang.String, java.lang.String, android.content.Context) */
	@Override
	public void setMessagesRead(String userId, String chatUserId, Context context) throws HttpException, LeChatException {
        initBeans(context);
        String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(userId)
        		.append("/conversation/").append(chatUserId).append("/readed").toString();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The response body is ignored, so failure shows only as a thrown exception.
        url = httpUtils.formatUrl(url, params);
        httpUtils.httpGetForString(context, url);
	}

	@Override
	public void deleteConversation(String userId, String chatUserId,
			Context context) throws HttpException, LeChatException {
		initBeans(context);
		// The conversation is named by chatUserId as the last path segment, and the response is
		// ignored.
		String url= new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(userId).append("/removeSession/").append(chatUserId).toString();
		httpUtils.httpGetForString(context, url);
	}
	@Override
	public void deleteConversation(String forumId, String fieldid,
			String userId, Context context) throws HttpException, LeChatException {
		initBeans(context);
		// forumId fills the path slot, and fieldid is appended verbatim as the fieldId query
		// without going through formatUrl.
		String url= new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(userId).append("/removeSession/").append(forumId).append("?fieldId=").append(fieldid).toString();
		httpUtils.httpGetForString(context, url);
	}

}
