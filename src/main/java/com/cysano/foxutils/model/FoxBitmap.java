/*
 * An image that adds a resource name, path and thumbnail suffix to the shared media fields; only
 * the exposed string fields go through Gson.
 */
package com.cysano.foxutils.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

public class FoxBitmap extends FoxMedia {

	private static final long serialVersionUID = -1752806423478159025L;
	@Expose
	private String resName;
	@Expose
	private String resPath;
	/** 缩略图后缀 */
	@Expose
	private String thumbSuffix;
	/**
	 * Transient and not exposed, so the decoded bitmap is left out of both Java serialization and
	 * Gson output and must be set again after loading.
	 */
	private transient Bitmap bitmap;

	public String getResName() {
		return resName;
	}

	public String getResPath() {
		return resPath;
	}

	public String getThumbSuffix() {
		return thumbSuffix;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
