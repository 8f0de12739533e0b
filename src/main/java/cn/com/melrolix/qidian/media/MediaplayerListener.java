/*
 * Callbacks through which a player reports preparing, starting, pausing, stopping, progress and
 * stream errors for items of type T.
 */
package cn.com.melrolix.qidian.media;

public interface MediaplayerListener<T> {
	
	/**
	 * 播放准备时回调
	 */
	public boolean onVoicePrepare();
	
	/**
	 * 播放开始时回调
	 */
	public boolean onVoiceStart();
	
	/**
	 * 音频切换回调
	 */
	public void onVoiceChanged();
	
	/**
	 * 音频播放暂停时回调
	 */
	public void onVoicePause();
	
	/**
	 * 音频播放停止回调
	 */
	public void onVoiceStop(T item);
	
	/**
	 * 当前音频播放的进度位置
	 */
	public void onVoiceProgress(int progress);
	
	

	/**
	 * 音频文件不存在回调
	 */
	public void onVoiceStreamError();
	
}
