/*
 * One stored row of per-account reminder switches, mapped to its table by xUtils. DaemonService
 * restarts message polling only when the master switch is on. The other flags choose the message
 * kinds and whether to use sound or vibration. Every flag starts false, and the poll interval
 * starts at one minute.
 */
package cn.com.melrolix.qidian.model;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 本机的消息提醒设置，每个账号一行 (userId)；timeInterval 为取消息的间隔毫秒数
 */
@Table(name = "tb_native_setting")
public class NativeSetting {

	private int id;
	private String userId;
	private boolean isReceiveNotification; // 总开关
	private boolean isChatMessage;
	private boolean isTweet;
	private boolean isHomework;
	private boolean isNotification;
	private boolean isSoundRemind;
	private boolean isVibrateRemind;
	/**
	 * Kept as a string, so callers must parse it; "60000" is one minute.
	 */
	private String timeInterval = "60000";

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean getIsReceiveNotification() {
		return isReceiveNotification;
	}

	public void setIsReceiveNotification(boolean isReceiveNotification) {
		this.isReceiveNotification = isReceiveNotification;
	}

	/**
	 * A second setter for the same master switch; both names write isReceiveNotification.
	 */
	public void setReceiveNotification(boolean isReceiveNotification) {
		this.isReceiveNotification = isReceiveNotification;
	}

	public boolean getIsChatMessage() {
		return isChatMessage;
	}

	public void setIsChatMessage(boolean isChatMessage) {
		this.isChatMessage = isChatMessage;
	}

	public boolean getIsTweet() {
		return isTweet;
	}

	public void setIsTweet(boolean isTweet) {
		this.isTweet = isTweet;
	}

	public boolean getIsHomework() {
		return isHomework;
	}

	public void setIsHomework(boolean isHomework) {
		this.isHomework = isHomework;
	}

	public boolean getIsNotification() {
		return isNotification;
	}

	public void setIsNotification(boolean isNotification) {
		this.isNotification = isNotification;
	}

	public boolean getIsSoundRemind() {
		return isSoundRemind;
	}

	public void setIsSoundRemind(boolean isSoundRemind) {
		this.isSoundRemind = isSoundRemind;
	}

	public boolean getIsVibrateRemind() {
		return isVibrateRemind;
	}

	public void setIsVibrateRemind(boolean isVibrateRemind) {
		this.isVibrateRemind = isVibrateRemind;
	}

	public String getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}
}
