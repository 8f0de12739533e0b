package cn.com.melrolix.tweet.entity;

/**
 * 动态的附件
 */
public class Attachment {

	/**
	 * 附件类型，JSON中为常量名；VIDEO 为语音
	 */
	public enum Type {
		VIDEO, PNG
	}
}
