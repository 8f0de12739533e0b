/*
 * A voice clip that adds a duration in seconds to the shared media fields, included in Gson output
 * through @Expose.
 */
package com.cysano.foxutils.model;

import com.google.gson.annotations.Expose;

public class FoxAudio extends FoxMedia {

	private static final long serialVersionUID = 6923811275040371460L;
	/** 时长(秒) */
	@Expose
	private int length;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

}
