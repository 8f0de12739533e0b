/*
 * Getters-only holder for the signature and credit fields; with no setters or constructor, values
 * come only from field-level mapping such as a JSON parser, and otherwise stay false and null.
 */
package cn.com.melrolix.qidian.album.model;

/**
 * 个性签名与积分
 */
public class SignatureModel {

	private boolean success;
	private String status; // 签名
	private String creditGet;
	private String creditLast;
	private String creditLevel;

	public boolean isSuccess() {
		return success;
	}

	public String getStatus() {
		return status;
	}

	public String getCreditGet() {
		return creditGet;
	}

	public String getCreditLast() {
		return creditLast;
	}

	public String getCreditLevel() {
		return creditLevel;
	}
}
