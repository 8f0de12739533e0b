/*
 * Server reply with a success flag and message. toPrivacySetting returns a new PrivacySetting
 * without copying either field.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.tweet.entity.PrivacySetting;

public class PrivacySettingDTO {

	private boolean success;
	private String message;

	public boolean getSuccess() { return success; }
	public String getMessage() { return message; }

	public PrivacySetting toPrivacySetting() {
		return new PrivacySetting();
	}
}
