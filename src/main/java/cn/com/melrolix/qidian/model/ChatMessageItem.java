/*
 * Wraps a ChatMessage for display with its attachment parsed into objects, plus flags for audio
 * played and sending completed. The first constructor reads attachmentJson and parses classify 3
 * as a list of pictures. The second reads _attachmentJson and parses classify 3 as a single
 * picture. Both parse classify 2 as a FoxAudio voice. toChatMessage and toSendChatMessage mirror
 * those two constructors, each writing back the JSON field it reads. Equality and hashing use the
 * id alone.
 */
package cn.com.melrolix.qidian.model;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

public class ChatMessageItem extends ChatMessage implements Serializable {

	private static final long serialVersionUID = 8184185254340855962L;

	private FoxAudio voice;// 音频

	private FoxBitmap picture;// 单张原图

	private List<FoxBitmap> pictures;// 图片列表
	
	private boolean isPlayAudio; // 音频是否播放过
	
	/**
	 * Set to true by either constructor when the send state is nonzero; otherwise it stays false
	 * until the setter is called.
	 */
	private boolean isSendComplete; 
	
	/**
	 * Neither constructor fills this, and neither conversion copies it; it is set only through
	 * setObjId.
	 */
	private String objId;

	/**
	 * 获取对象id
	 * 
	 * @return
	 */
	public String getObjId() {
		return objId;
	}

	/**
	 * 设置对象id
	 */
	public void setObjId(String objId) {
		this.objId = objId;
	}
	
	
	

	public List<FoxBitmap> getPictures() {
		return pictures;
	}

	public void setPictures(List<FoxBitmap> pictures) {
		this.pictures = pictures;
	}

	public ChatMessageItem(ChatMessage chatMessage) {
		super();
		this.setAttachmentJson(chatMessage.getAttachmentJson());
		this.setContact(chatMessage.getContact());
		this.setConversation(chatMessage.getConversation());
		this.setCreateDate(chatMessage.getCreateDate());
		this.setId(chatMessage.getId());
		this.setInOrOut(chatMessage.getInOrOut());
		this.setMessageClassify(chatMessage.getMessageClassify());
		this.setSendState(chatMessage.getSendState());
		this.setWords(chatMessage.getWords());
		this.setName(chatMessage.getName());
		this.setIsRead(chatMessage.getIsRead());
		this.setRole(chatMessage.getRole());
		this.setUid(chatMessage.getUid());
		
		// Any nonzero send state counts as complete: 0 leaves the flag false, while 1 or 2 sets
		// it.
		if(this.getSendState() != 0){
			this.setSendComplete(true);
		}
		// Only fields marked @Expose on FoxBitmap and FoxAudio are read from the JSON.
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();
		// An empty attachment, or any classify other than 2 or 3, leaves voice, picture and
		// pictures all null.
		if (!StringUtils.isEmpty(this.getAttachmentJson())) {
			// 3：图片消息，2：语音消息
			if (this.getMessageClassify() == 3) {
				this.pictures = gson.fromJson(this.getAttachmentJson(),new TypeToken<List<FoxBitmap>>() {}.getType());
			} else if (this.getMessageClassify() == 2) {
				this.voice = gson.fromJson(this.getAttachmentJson(), FoxAudio.class);
				if (this.voice != null) {
					// Every parsed voice gets suffix amr and the directory from
					// Constants.buildAudioPath, overwriting whatever the JSON held.
					this.voice.setSuffix("amr");
					this.voice.setFilePath(Constants.buildAudioPath());
				}
			}
		}
	}

	/**
	 * Reads _attachmentJson instead of attachmentJson, and for classify 3 fills picture rather
	 * than pictures.
	 */
	public ChatMessageItem(ChatMessage chatMessage, boolean send) {
		super();
		this.set_attachmentJson(chatMessage.get_attachmentJson());
		this.setContact(chatMessage.getContact());
		this.setConversation(chatMessage.getConversation());
		this.setCreateDate(chatMessage.getCreateDate());
		this.setId(chatMessage.getId());
		this.setInOrOut(chatMessage.getInOrOut());
		this.setMessageClassify(chatMessage.getMessageClassify());
		this.setSendState(chatMessage.getSendState());
		this.setWords(chatMessage.getWords());
		this.setName(chatMessage.getName());
		this.setIsRead(chatMessage.getIsRead());
		this.setRole(chatMessage.getRole());
		this.setUid(chatMessage.getUid());
		if(this.getSendState() != 0){
			this.setSendComplete(true);
		}
		
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();
		if (!StringUtils.isEmpty(this.get_attachmentJson())) {
			// 3：图片消息，2：语音消息
			if (this.getMessageClassify() == 3) {
				this.picture = gson.fromJson(this.get_attachmentJson(),FoxBitmap.class);
			} else if (this.getMessageClassify() == 2) {
				this.voice = gson.fromJson(this.get_attachmentJson(), FoxAudio.class);
				if (this.voice != null) {
					this.voice.setSuffix("amr");
					this.voice.setFilePath(Constants.buildAudioPath());
				}
			}
		}
	}

	public boolean isSendComplete() {
		return isSendComplete;
	}

	public void setSendComplete(boolean isSendComplete) {
		this.isSendComplete = isSendComplete;
	}

	public boolean isPlayAudio() {
		return isPlayAudio;
	}

	public void setPlayAudio(boolean isPlayAudio) {
		this.isPlayAudio = isPlayAudio;
	}

	public FoxBitmap getPicture() {
		return picture;
	}

	public void setPicture(FoxBitmap picture) {
		this.picture = picture;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	public void setVoice(FoxAudio voice) {
		this.voice = voice;
	}
	
	/**
	 * Only the raw attachmentJson is copied back; the parsed voice and pictures, objId and both
	 * flags are dropped, so attachment changes must be made in the JSON.
	 */
	public ChatMessage toChatMessage(){
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setAttachmentJson(this.getAttachmentJson());
		chatMessage.setContact(this.getContact());
		chatMessage.setConversation(this.getConversation());
		chatMessage.setCreateDate(this.getCreateDate());
		chatMessage.setId(this.getId());
		chatMessage.setInOrOut(this.getInOrOut());
		chatMessage.setIsRead(this.getIsRead());
		chatMessage.setMessageClassify(this.getMessageClassify());
		chatMessage.setSendState(this.getSendState());
		chatMessage.setWords(this.getWords());
		chatMessage.setName(this.getName());
		chatMessage.setRole(this.getRole());
		chatMessage.setUid(this.getUid());
		return chatMessage;
	}
	
	/**
	 * Copies _attachmentJson instead of attachmentJson and does not copy the name.
	 */
	public ChatMessage toSendChatMessage(){
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.set_attachmentJson(this.get_attachmentJson());
		chatMessage.setContact(this.getContact());
		chatMessage.setConversation(this.getConversation());
		chatMessage.setCreateDate(this.getCreateDate());
		chatMessage.setId(this.getId());
		chatMessage.setInOrOut(this.getInOrOut());
		chatMessage.setIsRead(this.getIsRead());
		chatMessage.setMessageClassify(this.getMessageClassify());
		chatMessage.setSendState(this.getSendState());
		chatMessage.setWords(this.getWords());
		chatMessage.setRole(this.getRole());
		chatMessage.setUid(this.getUid());
		return chatMessage;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatMessageItem other = (ChatMessageItem) obj;
		// getId() must be non-null on this instance.
		if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.getId() == null) ? 0 : this.getId().hashCode());
		return result;
	}

}
