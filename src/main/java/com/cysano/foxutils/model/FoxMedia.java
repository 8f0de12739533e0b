/*
 * Base record for images and voice clips. It carries identity, server and local locations, file
 * name parts, size and download state. Subclasses add their own exposed fields on top of these.
 */
package com.cysano.foxutils.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * @description 多媒体资源(图片、语音)的描述, 以Gson(只含@Expose字段)保存
 */
public class FoxMedia implements Serializable {

	private static final long serialVersionUID = -3650862254164528723L;
	@Expose
	private String id;
	/** 服务器地址或资源Id */
	@Expose
	private String url;
	/** 本地文件路径 */
	@Expose
	private String uri;
	/** 本地目录, 以"/"结尾 */
	@Expose
	private String filePath;
	@Expose
	private String fileName;
	/** 扩展名, 如 amr */
	@Expose
	public String suffix;
	/** 大小(KB) */
	@Expose
	private float size;
	@Expose
	private int downloadState;
	/** 附加数据, 如服务器资源Id */
	@Expose
	public Object obj;
	public int what1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

}
