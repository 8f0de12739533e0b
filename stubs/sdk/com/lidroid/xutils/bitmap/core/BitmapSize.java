// Stands in for the xUtils 2.x fork's decode size limit; ZERO means no limit.
package com.lidroid.xutils.bitmap.core;

public class BitmapSize {

	public static final BitmapSize ZERO = new BitmapSize(0, 0);

	private int width;
	private int height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
