/*
 * Generic server reply that carries only a success flag and a message.
 */
package cn.com.melrolix.qidian.manager.dto;

public class ServerResult {

	private boolean success;
	private String message;

	public boolean getSuccess() { return success; }
	public String getMessage() { return message; }
}
