/*
 * The three playback states a tweet's voice clip can be in.
 */
package cn.com.melrolix.qidian.model;

/**
 * 动态语音的播放状态
 */
public enum MediaState {
	PLAY, PAUSE, STOP
}
