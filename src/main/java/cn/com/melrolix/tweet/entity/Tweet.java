package cn.com.melrolix.tweet.entity;

import java.io.Serializable;

public class Tweet implements Serializable {

	private static final long serialVersionUID = -1405583411946581730L;

	private String id;
	private String editorWords; // 正文
	private String picturesJson; // FoxBitmap列表
	private String voiceJson; // FoxAudio

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEditorWords() {
		return editorWords;
	}

	public void setEditorWords(String editorWords) {
		this.editorWords = editorWords;
	}

	public String getPicturesJson() {
		return picturesJson;
	}

	public void setPicturesJson(String picturesJson) {
		this.picturesJson = picturesJson;
	}

	public String getVoiceJson() {
		return voiceJson;
	}

	public void setVoiceJson(String voiceJson) {
		this.voiceJson = voiceJson;
	}
}
