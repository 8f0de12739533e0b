/*
 * Sends, stores and fetches chat messages. Local methods open a fresh FoxDB session on the chat
 * database and read or save ChatMessage rows, attaching their contact and conversation. Remote
 * methods lazily create an HTTP helper from "beans.xml", build URLs under the host's
 * "services/lexin/pm/" path, and convert JSON lists of ChatMessageDTO into ChatMessage objects.
 * Paged results are written into the caller's Pager. Forum conversations add a fieldId carrying
 * the conversation id.
 */
package cn.com.melrolix.qidian.manager.chat;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.service.ChatMessageService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.ChatMessageDTO;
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
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ChatMessageServiceImpl implements ChatMessageService{
	
	public final static String TAG = "LeChat-ChatMessageServiceImpl";
	
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	private FoxDB db;
	/**
	 * Reassigned by each call to initDB, so every local operation works on its own new session.
	 */
	private Session session;
	
	private void initBeans(Context context){
		if(beanFactory == null){
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}
	/**
	 * Opens the chat database by name and version and wraps it in a new Session on every call. The
	 * old session is simply replaced.
	 */
	private void initDB(Context context){
		session = new Session(FoxDB.create(context, Constants.DB_NAME_CHAT, Constants.DB_VERSION_CHAT));
	}
	/**
	 * 加载或者更新消息列表
	 */
	@Override
	public List<ChatMessage> loadChatMessages(Context context,String conversationId) {
		this.initDB(context);
		Transaction tx = session.beginTransaction();
		// Reads every stored message whose conversation_id matches, then fills in each message's
		// related contact and conversation objects inside the same transaction.
		List<ChatMessage> chatMessages = session.list("conversation_id = ?", new Object[]{conversationId}, ChatMessage.class);
		if(!CollectionUtils.isEmpty(chatMessages)){
			for (ChatMessage chatMessage : chatMessages) {
				Contact contact = session.findObjectFrom(chatMessage, "contact", Contact.class);
				chatMessage.setContact(contact);
				Conversation conversation = session.findObjectFrom(chatMessage, "conversation", Conversation.class);
				chatMessage.setConversation(conversation);
			}
		}
		// Commits only after the relation lookups. An exception before this line leaves the
		// transaction uncommitted.
		tx.commit();
		return chatMessages;
	}
	/**
	 * sendChatMessage
	 */
	@Override
	public ChatMessageDTO sendChatMessage(String uid, ChatMessage chatMessage,Context context)throws HttpException, FileNotFoundException {
		this.initBeans(context);
		Map<String, Object> parameters = new HashMap<String, Object>();
		Map<String, File> attachments = null;
		Conversation conversation = chatMessage.getConversation();
		// Forum conversations tell the server which forum the message belongs to by sending the
		// conversation id as fieldId.
		if(cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == conversation.getType()){
			parameters.put("fieldId",conversation.getId());
		}
		// Gson reads only fields marked @Expose when it parses the attachment JSON.
		GsonBuilder gsonb = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson gson = gsonb.create();
		// Classify 0 and 1 send text as "msg", 2 uploads an audio file plus its duration, 3
		// uploads an image file. Any other value sends only the optional fieldId.
		switch (chatMessage.getMessageClassify()) {
		case 0:
		case 1:
			parameters.put("msg",chatMessage.getWords());
			break;
		case 2:
			attachments = new HashMap<String, File>();
			try {
				FoxAudio foxAudio = gson.fromJson(chatMessage.getAttachmentJson(), FoxAudio.class);
				if(foxAudio != null){
					File file = new File(foxAudio.getUri());
					if(!file.exists()){
						// A missing local file stops the send with a localized message, before any
						// HTTP request is made.
						throw new FileNotFoundException(context.getString(R.string.ex_file_not_found));
					}else{
						// The upload map uses the file's URI as its key.
						attachments.put(foxAudio.getUri(), file);
					}
					parameters.put("duration",foxAudio.getLength());
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			attachments = new HashMap<String, File>();
			try {
				FoxBitmap foxBitmap = gson.fromJson(chatMessage.get_attachmentJson(), FoxBitmap.class);
				// If the JSON is the literal null, foxBitmap is null and the request goes out with
				// an empty attachment map.
				if(foxBitmap != null)
				{
					File file = new File(foxBitmap.getUri());
					if(!file.exists()){
						throw new FileNotFoundException(context.getString(R.string.ex_file_not_found));
					}else{
						attachments.put(foxBitmap.getUri(), file);
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(uid)
				.append("/send/").append(chatMessage.getContact().getId()).toString();
		// For text messages attachments is still null, so the request carries only form
		// parameters.
		String chatMessageJson = httpUtils.httpPostForString(context, url, parameters, attachments);
		try{
			if(StringUtils.isJson(chatMessageJson)){
				return new Gson().fromJson(chatMessageJson, ChatMessageDTO.class);
			}
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Returns null when the reply is not JSON or cannot be parsed into a ChatMessageDTO.
		return null;
	
	}
	/**
	 * 单条添加聊天消息
	 */
	@Override
	public void addChatMessage(ChatMessage chatMessage,Context context) {
		this.initDB(context);
		// Saves one message outside any explicit transaction.
		session.save(chatMessage);
	}
	/**
	 * 批量添加聊天消息
	 */
	@Override
	public void addChatMessages(List<ChatMessage> chatMessages,Context context) {
		this.initDB(context);
		// Wraps the batch in one transaction so all saves are committed together.
		Transaction tx = session.beginTransaction();
		for (ChatMessage chatMessage : chatMessages) {
			session.save(chatMessage);
		}
		tx.commit();
	}
	
	/**
	 * 加载历史消息
	 */
	@Override
	public void loadChatMessages(Contact host,Conversation conversation,Pager<ChatMessage> pager,Context context) throws HttpException {
		this.initBeans(context);
		// Asks for the page and page size given by the pager, for the thread between the host and
		// the conversation's contact.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(host.getId())
				.append("/conversation/").append(conversation.getContact().getId())
				.append("?page=").append(pager.getCurrentPage())
				.append("&limit=").append(pager.getRecordsNumber())
				.toString();
		String result = httpUtils.httpGetForString(context,url);
		List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			try{
				Gson gson = new Gson();
				List<ChatMessageDTO> chatMessageDTOs = gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>(){}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOs)){
					for (ChatMessageDTO chatMessageDTO : chatMessageDTOs) {
						chatMessages.add(chatMessageDTO.toChatMessage(httpUtils.getHost(),conversation,host));
					}
					
				}
				// The pager's content is replaced only on a successful parse. A non-JSON reply
				// leaves the pager as it was.
				pager.setContent(chatMessages);
			}catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 接收更新消息
	 */
	@Override
	public List<ChatMessage> receiveChatMessages(Contact host,Conversation conversation,String lastReceiveId,Context context) throws HttpException {
		this.initBeans(context);
		// Polls a fixed first page of 10 messages.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(host.getId())
				.append("/conversation/").append(conversation.getContact().getId())
				.append("?page=").append(1)
				.append("&limit=").append(10)
				.toString();
		if(cn.com.melrolix.qidian.utils.Constants.CHAR_FORUM_TYPE == conversation.getType()){
			// Forum conversations replace the page parameter with fieldId but keep the limit of
			// 10.
			url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/").append(host.getId())
					.append("/conversation/").append(conversation.getContact().getId())
					.append("?fieldId=").append(conversation.getId())
					.append("&limit=").append(10)
					.toString();
		}
		if(!StringUtils.isEmpty(lastReceiveId)){
			// Because the URL already has a query string, "&" is correct here. The id limits
			// results to messages newer than the one last received.
			url = new StringBuilder(String.valueOf(url)).append("&minIdNotIncludeSelf=").append(lastReceiveId).toString();
		}
		String result = httpUtils.httpGetForString(context,url);
		List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			try{
				Gson gson = new Gson();
				List<ChatMessageDTO> chatMessageDTOs = gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>(){}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOs)){
					for (ChatMessageDTO chatMessageDTO : chatMessageDTOs) {
						chatMessages.add(chatMessageDTO.toChatMessage(httpUtils.getHost(),conversation,host));
					}
					
				}
				return chatMessages;
			}catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}

	@Override
	public void loadChatForumMessages(Contact host,String fromObjectID, Conversation conversation,
			Pager<ChatMessage> pager,Context context) throws HttpException {
		this.initBeans(context);
		// The path uses fromObjectID in place of the host's id, while the host is still passed on
		// to the DTO conversion.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost()))
			.append("services/lexin/pm/").append(fromObjectID).append("/conversation/")
			.append(conversation.getContact().getId()).append("?fieldId=")
			.append(conversation.getId()).append("&page=")
			.append(pager.getCurrentPage()).append("&limit=")
			.append(pager.getRecordsNumber()).toString();
		String result = httpUtils.httpGetForString(context,url);
		List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			try{
				Gson gson = new Gson();
				List<ChatMessageDTO> chatMessageDTOs = gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>(){}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOs)){
					for (ChatMessageDTO chatMessageDTO : chatMessageDTOs) {
						chatMessages.add(chatMessageDTO.toChatMessage(httpUtils.getHost(),conversation,host));
					}
				}
				pager.setContent(chatMessages);
			}catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * 删除消息
	 */
	@Override
	public void removeChatMessages(String fromObjectID,String chatID,Context context)  {
		// Sends the removal as a GET request. An HTTP failure is only printed, so the caller
		// cannot tell whether the removal worked.
		this.initBeans(context);
		String url = new StringBuilder(String.valueOf(httpUtils.getHost())).append("services/lexin/pm/")
				.append(fromObjectID).append("/remove/").append(chatID).toString();
		try {
			httpUtils.httpGetForString(context,url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
	}
}
