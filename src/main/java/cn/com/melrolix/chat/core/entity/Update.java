package cn.com.melrolix.chat.core.entity;

/**
 * 服务器上可用的新版本
 */
public class Update {

	private String version;
	private String url; // 安装包下载地址

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
