/*
 * Lets a view render its Html again once a missing image has arrived.
 */
package cn.com.melrolix.qidian.utils;

/**
 * ImageGetter中的网络图片加载完成后回调，h为图片显示高度
 */
public interface ImageGetterListener {

	void refreshGetter(int h);
}
