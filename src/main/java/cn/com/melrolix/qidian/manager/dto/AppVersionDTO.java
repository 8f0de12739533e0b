/*
 * Parsed record of the newest server version. toUpdate copies only the version string into a new
 * Update and does not use the HttpUtils argument.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.chat.core.entity.Update;

import com.cysano.foxutils.tool.HttpUtils;

/**
 * 服务器上最新的安卓版本
 */
public class AppVersionDTO {

	private String version;

	public String getVersion() { return version; }

	public Update toUpdate(HttpUtils httpUtils) {
		Update update = new Update();
		update.setVersion(version);
		return update;
	}
}
