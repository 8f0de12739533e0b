/*
 * Creates one MediaPlayerImpl per service instance, forwards its events to every listener bound on
 * AppContext, and publishes the player through setConcreteMediaPlayer. A start with action "play"
 * binds AppContext's current audio source and plays it. Destroying the service stops the player
 * and clears it from AppContext.
 */
package cn.com.melrolix.qidian.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.media.MediaPlayerImpl;
import cn.com.melrolix.qidian.media.MediaplayerListener;
import cn.com.melrolix.qidian.model.TweetItem;

import java.util.ArrayList;

/**
 * 动态语音的播放服务：创建真正的播放器交给AppContext，之后的播放控制直接走它；action "play" 播放当前绑定的语音
 */
public class PlayerService extends Service {

	private MediaPlayerImpl player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AppContext appContext = (AppContext) getApplication();
		// Built on the first start only; later starts reuse the same player and listener.
		if (player == null) {
			player = new MediaPlayerImpl();
			// 把播放状态转给AppContext上登记的监听
			player.setListener(new MediaplayerListener<TweetItem>() {
				// These callbacks return true whatever the bound listeners return.
				@Override
				public boolean onVoicePrepare() {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoicePrepare();
					}
					return true;
				}

				@Override
				public boolean onVoiceStart() {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoiceStart();
					}
					return true;
				}

				@Override
				public void onVoiceChanged() {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoiceChanged();
					}
				}

				@Override
				public void onVoicePause() {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoicePause();
					}
				}

				@Override
				public void onVoiceStop(TweetItem item) {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoiceStop(item);
					}
				}

				@Override
				public void onVoiceProgress(int progress) {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoiceProgress(progress);
					}
				}

				@Override
				public void onVoiceStreamError() {
					for (MediaplayerListener<TweetItem> l : listeners()) {
						l.onVoiceStreamError();
					}
				}

				private ArrayList<MediaplayerListener<TweetItem>> listeners() {
					// Each dispatch loops over a fresh copy, so a listener that binds or unbinds
					// during a callback does not disturb the loop.
					return new ArrayList<MediaplayerListener<TweetItem>>(appContext.getBindPlayerListener());
				}
			});
			appContext.setConcreteMediaPlayer(player);
		}
		// A null intent or any other action only makes sure the player exists, without playing.
		if (intent != null && "play".equals(intent.getAction())) {
			player.bindAudioSource(appContext.getCurrentAudioSource());
			player.play();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Stops playback first, then removes the player from AppContext.
			player.stop();
			((AppContext) getApplication()).setConcreteMediaPlayer(null);
		}
		super.onDestroy();
	}
}
