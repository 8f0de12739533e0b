/*
 * Callback told of a play action on an audio item, given by id and uri.
 */
package cn.com.melrolix.qidian.common.listener;

/**
 * 语音播放状态监听，op：1 播放，2 停止，3 暂停
 */
public interface AudioPlayActionListener {

	void onPlayActionListenner(int op, String id, String uri);
}
