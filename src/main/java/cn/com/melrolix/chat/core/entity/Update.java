/*
 * Plain holder for the version string of an available update.
 */
package cn.com.melrolix.chat.core.entity;

/**
 * 服务器上可用的新版本
 */
public class Update {

	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
