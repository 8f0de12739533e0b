package cn.com.melrolix.qidian.manager.dto;

/**
 * 服务器操作结果
 */
public class ServerResult {

	private boolean success;
	private String message;

	public boolean getSuccess() { return success; }
	public String getMessage() { return message; }
}
