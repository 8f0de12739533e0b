package cn.com.melrolix.qidian.media;

/**
 * Playback controls for one bound source of type T. play() acts on the item last passed to
 * bindAudioSource.
 */
public interface XxinMediaPlayer<T> {
	
	/**
	 * 绑定音源
	 */
	public void bindAudioSource(T item);
	
	/**
	 * 获取被绑定的数据源
	 */
	public T getBindedAudioSource();
	
	/**
	 * 播放
	 */
	public void play();
	/**
	 * 是否正在播放
	 */
	public boolean isPlaying();
	
	/**
	 * 停止播放
	 */
	public void stop();
	
	/**
	 * 暂停
	 */
	public void pause();
	
	/**
	 * 下一个
	 */
	public void next();
	
	/**
	 * 上一个
	 */
	public void prev();
	
	/**
	 * 快进
	 * @param time 毫秒值
	 */
	public void forward(int time);
	
	/**
	 * 倒退
	 * @param time 毫秒值
	 */
	public void rewind(int time);
	
	/**
	 * 设置回调监听器
	 */
	public void setListener(MediaplayerListener<T> mediaplayerListener);
	
}
