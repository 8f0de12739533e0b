/*
 * Plays the voice attachment of a bound TweetItem through an Android MediaPlayer, and downloads
 * the audio file first when it is not yet on disk. bindAudioSource stores the item and its voice.
 * play() checks for a local file; if there is none, prepareAndPlay starts a download and records
 * the item in downloadHistory under the media id. The download listener then posts to
 * VoiceHandler, which either calls play() again or reports the failure. Once the file exists,
 * play() builds or reuses an InternalMediaPlayer, starts it and schedules a progress callback
 * every second. stop() and playback completion both release the player through cleanMedia.
 */
package cn.com.melrolix.qidian.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.MediaDownloadManager;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerImpl implements XxinMediaPlayer<TweetItem> {

	/**
	 * Static, so it is shared by all instances; it is filled once by the static block from the
	 * "httpUtils" bean in beans.xml.
	 */
	private static HttpUtils httpUtils;
	private TweetItem item;
	private FoxAudio audio;
	private InternalMediaPlayer mCurrentMediaPlayer;
	private MediaplayerListener<TweetItem> mPlayerListener;
	private static final String TAG = "MediaPlayerImpl";
	private static BeanFactory beanFactory;
	/**
	 * Values of Message.what that VoiceHandler uses to pick between replaying and reporting a
	 * failure.
	 */
	private static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 0;
	private static final int VIEW_STATE_VOICE_DOWNLOAD_FAILED = 1;
	private MediaDownloadManager manager;
	private VoiceHandler mHandler;
	/**
	 * Maps the media id of each download still in progress to the item that requested it, so a
	 * failure callback can report the right item.
	 */
	private Map<String, TweetItem> downloadHistory = new HashMap<String, TweetItem>();
	static {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", AppContext.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * Reports the position in whole seconds (2500 ms gives 2) and reposts itself every 1000 ms for
	 * as long as mPlayerListener is non-null, whether or not a player exists.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (mPlayerListener != null) {
				if (mCurrentMediaPlayer != null) {
					mPlayerListener
							.onVoiceProgress(mCurrentMediaPlayer.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public MediaPlayerImpl() {
		super();
		this.manager = MediaDownloadManager.getInstance(AppContext.getInstance());
		// Detaches the file download and file save listeners from the manager, so only the media
		// download listener set in prepareAndPlay reacts.
		this.manager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		// A Handler created with the no-argument constructor binds to the Looper of the
		// constructing thread, so this object must be built on a thread that has a Looper.
		this.mHandler = new VoiceHandler(this);

	}


	/**
	 * Holds the player only through a WeakReference, so queued messages do not keep it alive; once
	 * it has been collected, messages are ignored.
	 */
	private static class VoiceHandler extends Handler {
		WeakReference<MediaPlayerImpl> mediaImplReference;

		public VoiceHandler(MediaPlayerImpl mediaImpl) {
			mediaImplReference = new WeakReference<MediaPlayerImpl>(mediaImpl);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayerImpl mMediaPlay = mediaImplReference.get();
			switch (msg.what) {
				case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					if (mMediaPlay != null) {
						// The file is now on disk, so this second play() call passes the existence
						// check and starts playback.
						mMediaPlay.play();
					}
					break;
				case VIEW_STATE_VOICE_DOWNLOAD_FAILED:
					if (msg.obj != null && mMediaPlay != null) {
						mMediaPlay.notifyVoicePlayFailed((TweetItem) msg.obj);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void bindAudioSource(TweetItem item) {
		// A null item clears item but leaves the previously bound audio in place.
		this.item = item;
		if (this.item != null) {
			this.audio = item.getVoice();
		}
	}

	@Override
	public TweetItem getBindedAudioSource() {
		return this.item;
	}

	/**
	 * 准备播放：下载音频文件，下载完成后再播放
	 */
	private void prepareAndPlay() {

		if (mPlayerListener != null) {
			mPlayerListener.onVoicePrepare();
		}
		// The download URL is built from the configured host and the audio's obj value, which must
		// be a String.
		audio.setUrl(Constants.buildAudioUrl(httpUtils.getHost(), (String) audio.obj));
		this.manager.setOnMediaDownloadListener(new MediaDownloadManager.OnVoiceDownloadListener() {

			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				// Clears the pending entry, then posts to the handler so that play() runs on the
				// handler's thread rather than on the download callback's thread.
				MediaPlayerImpl.this.downloadHistory.remove(foxMedia.getId());
				Message msg = new Message();
				msg.obj = foxMedia;
				msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				MediaPlayerImpl.this.downloadHistory.remove(foxMedia.getId());
			}

			@Override
			public void onVoiceDownloadFailed(FoxMedia foxMedia) {
				// A failure is reported only while the id is still pending; an id that is no
				// longer recorded produces no message.
				TweetItem _item = MediaPlayerImpl.this.downloadHistory.get(foxMedia.getId());
				if (_item != null) {
					Message msg = new Message();
					msg.obj = _item;
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_FAILED;
					mHandler.sendMessage(msg);
				}
			}
		});
		this.manager.download(audio);
		this.downloadHistory.put(audio.getId(), item);
	}

	@Override
	public void play() {

		if (audio == null) {
			Log.e(TAG, "voice resources is null");
			return;
		}
		// audioFileIsExit also writes the file name and uri into audio, and build later reads that
		// uri, so this check must come first.
		if (!audioFileIsExit(audio)) {
			prepareAndPlay();
			return;
		}
		if (mPlayerListener != null) {
			mPlayerListener.onVoiceStart();
		}
		if (mCurrentMediaPlayer == null) {
			mCurrentMediaPlayer = build(item);
		}
		// When a different item has been bound, the old player is stopped, released and reported
		// with its own item before a new one is built; build can return null.
		if (mCurrentMediaPlayer != null && item != mCurrentMediaPlayer.item) {

			cleanMedia(mCurrentMediaPlayer.item);
			mCurrentMediaPlayer = build(item);
		}
		// Starts only a player that is not already playing, and resets the progress task so its
		// first tick comes 1000 ms after this start.
		if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.isPlaying()) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 1000);
			mCurrentMediaPlayer.start();
		}
	}

	/**
	 * Remembers the item the player was built for, which play() compares against the currently
	 * bound item.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		private TweetItem item;
	}

	/**
	 * Returns null after reporting a stream error when the voice has no uri. Otherwise it prepares
	 * synchronously, and on IOException it reports the failure but still returns the player.
	 */
	private InternalMediaPlayer build(TweetItem item) {

		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		String path = item.getVoice().getUri();
		if (StringUtils.isEmpty(path)) {
			if (mPlayerListener != null) {
				mPlayerListener.onVoiceStreamError();
			}
			stop();
			mediaPlayer = null;
		} else {
			mediaPlayer.item = item;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion the player is stopped and released, and the listener gets
					// onVoiceStop.
					stop();
				}
			});
			try {
				mediaPlayer.setDataSource(item.getVoice().getUri());
				mediaPlayer.prepare();
			} catch (IOException e) {
				notifyVoicePlayFailed(item);
			}
		}
		return mediaPlayer;

	}

	@Override
	public boolean isPlaying() {
		return mCurrentMediaPlayer == null ? false : mCurrentMediaPlayer.isPlaying();
	}

	@Override
	public void stop() {
		// Reports the currently bound item, which may differ from the item the player was built
		// for.
		cleanMedia(item);
	}

	@Override
	public void pause() {
		// Acts only while playing; onVoicePause is still sent when pause() throws, because the
		// exception is caught first.
		if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
			try {
				mCurrentMediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mPlayerListener != null) {
				mPlayerListener.onVoicePause();
			}
		}
	}

	@Override
	public void next() {

	}

	@Override
	public void prev() {

	}

	@Override
	public void setListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		this.mPlayerListener = mediaplayerListener;
	}

	@Override
	public void forward(int time) {
		// Offsets are in milliseconds from the current position: at 5000 ms, forward(3000) seeks
		// to 8000. A current player must exist.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + time);

	}

	@Override
	public void rewind(int time) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - time);

	}

	/**
	 * stop() can throw IllegalStateException when the player is not in a stoppable state; the
	 * finally block still notifies the listener, releases the player and clears the field.
	 */
	private void cleanMedia(TweetItem item) {

		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
			}catch (IllegalStateException e){
				Log.e(TAG,e.getMessage());
			}finally {
				if (mPlayerListener != null) {
					mPlayerListener.onVoiceStop(item);
				}
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}

		}
	}

	private void notifyVoicePlayFailed(TweetItem item) {

		if (mPlayerListener != null) {
			mPlayerListener.onVoiceStop(item);
			mPlayerListener.onVoiceStreamError();
		}
	}

	/**
	 * Derives the file name and falls back to the id when the name is empty. With suffix amr,
	 * "abc.mp3" becomes "abc.amr", while "abc" and "a.b.c" just gain ".amr". Both the name and the
	 * uri are written back into the media object.
	 */
	private boolean audioFileIsExit(FoxMedia foxMedia) {
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();
		if (StringUtils.isEmpty(currentFileSaveName)) {
			currentFileSaveName = foxMedia.getId();
		}
		String[] strs = currentFileSaveName.split("[.]");
		if (strs != null && strs.length == 2) {
			currentFileSaveName = strs[0] + "." + foxMedia.suffix;
		} else {
			currentFileSaveName += "." + foxMedia.suffix;
		}
		foxMedia.setFileName(currentFileSaveName);
		// The path and the name are joined without a separator, so getFilePath must already end
		// with one.
		foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());
		File file = new File(foxMedia.getUri());
		return file.exists();
	}

}
