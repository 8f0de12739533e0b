/*
 * Recipient lists split into class members and friends, each parsed as ContactDTO entries.
 */
package cn.com.melrolix.qidian.manager.dto;

import java.util.List;

/**
 * 接收者：班级与好友
 */
public class ReceiversDTO {

	private List<ContactDTO> clazz;
	private List<ContactDTO> friend;

	public List<ContactDTO> getClazz() { return clazz; }
	public List<ContactDTO> getFriend() { return friend; }
}
