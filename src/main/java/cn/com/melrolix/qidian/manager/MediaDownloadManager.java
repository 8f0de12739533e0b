/*
 * Downloads media files over HTTP GET on a pool of five threads and saves them under each media
 * item's file path. download first sets the target name and uri on the FoxMedia and reports a file
 * that already exists right away. Otherwise a Task fetches the url, checks for status 200, streams
 * the body to storage through FileUtils with the save listener, and reports completion. destroy
 * and cancelDownload shut down the shared pool and HTTP client and drop the pool, and the next
 * download builds a new pool. Failures reach only listeners that implement
 * OnVoiceDownloadListener.
 */
package cn.com.melrolix.qidian.manager;

import android.content.Context;
import android.util.Log;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaDownloadManager {
	
	private static final String TAG = "MediaDownloadManager";

	private static MediaDownloadManager mediaDownloadManager;

	/**
	 * At most five downloads run at once; later ones wait in the pool's queue.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(5);
	
	/**
	 * Each Task run replaces this with a new client, so destroy shuts down only the most recently
	 * created one.
	 */
	private HttpClient httpClient;

	private FileUtils.OnFileDownloadListener onFileDownloadListener;
	
	private FileUtils.OnFileSaveListener onFileSaveListener;
	
	private OnMediaDownloadListener onMediaDownloadListener;

	public interface OnMediaDownloadListener {

		public void onMediaDownloaded(FoxMedia foxMedia);
		
		public void onMediaAlreadyExist(FoxMedia foxMedia);
	}
	
	public interface OnVoiceDownloadListener extends OnMediaDownloadListener {
		
		public void onVoiceDownloadFailed(FoxMedia foxMedia);
	}
	
	private MediaDownloadManager(Context context) {
	}

	public static MediaDownloadManager getInstance(Context context) {
		if (mediaDownloadManager == null) {
			mediaDownloadManager = new MediaDownloadManager(context);
		}
		return mediaDownloadManager;
	}

	public void download(FoxMedia foxMedia) {
		// getDownloadFile rewrites the media's file name and uri, which the Task constructor then
		// reads, so this order decides where the file is saved.
		File file = getDownloadFile(foxMedia);
		if (file.exists()){
			if (onMediaDownloadListener != null) {
				onMediaDownloadListener.onMediaAlreadyExist(foxMedia);
			}
		} else {
			// Only a null pool is recreated. After stop the pool is shut down but kept, and submit
			// then rejects new tasks with RejectedExecutionException.
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			pool.submit(new Task(foxMedia));
		}
	}

	private File getDownloadFile(FoxMedia foxMedia) {
		/* 实现的有些蹩脚*/
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();
		if (StringUtils.isEmpty(currentFileSaveName)) {
			// The media id is used as the name when no file name is set.
			currentFileSaveName = foxMedia.getId();
		}
		 // The name is split on literal dots: voice.amr with suffix mp3 becomes voice.mp3, and
		 // clip becomes clip.mp3. a.b.c becomes a.b.c.mp3, because only a two-part name has its
		 // extension replaced.
		 String[] strs = currentFileSaveName.split("[.]");
        if (strs != null && strs.length == 2) {
        	currentFileSaveName = strs[0] + "." + foxMedia.suffix;
		} else {
			currentFileSaveName += "." + foxMedia.suffix;
		}
        foxMedia.setFileName(currentFileSaveName);
        // The path and name are joined with no separator, so the file path must end with one, as
        // in /sdcard/media/ plus voice.mp3.
        foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());
		return new File(foxMedia.getUri());
	}

	public void cancelDownload(int index) {
		destroy();
	}

	public void start() {

	}

	/**
	 * After cancelDownload or destroy there is no pool until the next download; that counts as
	 * stopped.
	 */
	public boolean isStop() {
		return pool == null || pool.isShutdown();
	}

	public void stop() {
		if (pool != null) {
			// shutdown lets queued and running tasks finish while refusing new ones, and isStop
			// then returns true.
			pool.shutdown();
		}
	}
	
	public void destroy() {
		if (pool != null) {
			pool.shutdown();
		}
		// Dropping the pool also silences onMediaDownloaded for tasks still running, because they
		// check for a non-null pool before reporting.
		pool = null;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	class Task implements Runnable {

		private String url;
		
		private String saveName;
		
		private String savePath;
		
		private long totalLength;
		
		private FoxMedia foxMedia;

		public Task(FoxMedia foxMedia){
			this(foxMedia.getUrl(), foxMedia.getFilePath(), foxMedia.getFileName());
			this.foxMedia = foxMedia;
		}
		
		/**
		 * 
		 *　@param url 远程文件路径
		 *　@param savePath 本地路径
		 *　@param saveName 本地文件名
		 */
		public Task(String url, String savePath, String saveName) {
			this.url = url;
			this.savePath = savePath;
			this.saveName = saveName;
			// The save directory is created on the caller's thread when the task is built, before
			// it is submitted.
			File dir = new File(savePath);
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		}
		
		public void run() {
			httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				if (onMediaDownloadListener instanceof OnVoiceDownloadListener){
					OnVoiceDownloadListener voiceListener = (OnVoiceDownloadListener) onMediaDownloadListener;
					voiceListener.onVoiceDownloadFailed(foxMedia); //下载失败
					return;
				}
				return;
			}
			// Any status but 200, including 206 partial content, counts as a failure; abort
			// releases the connection without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				httpGet.abort();
				if (onMediaDownloadListener instanceof OnVoiceDownloadListener){
					OnVoiceDownloadListener voiceListener = (OnVoiceDownloadListener) onMediaDownloadListener;
					voiceListener.onVoiceDownloadFailed(foxMedia); //下载失败
					return;
				}
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			// The length is negative when the server does not state it.
			totalLength = httpEntity.getContentLength();
			if (onFileDownloadListener != null) {
				onFileDownloadListener.onFileDownloading(totalLength);
			}
			InputStream in = null;
			try {
				in = httpEntity.getContent();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			
			if (in == null && onMediaDownloadListener instanceof OnVoiceDownloadListener) {
				OnVoiceDownloadListener voiceListener = (OnVoiceDownloadListener) onMediaDownloadListener;
				voiceListener.onVoiceDownloadFailed(foxMedia); //下载失败
			} else {
				try {
					FileUtils.persistFileToSdCard(savePath, saveName, in, onFileSaveListener);
				} catch (IOException e) {
					e.printStackTrace();
					// A file that could not be written is a failed download; a partly written one
					// is removed so that it is not taken for an existing file next time.
					new File(savePath, saveName).delete();
					if (onMediaDownloadListener instanceof OnVoiceDownloadListener){
						((OnVoiceDownloadListener) onMediaDownloadListener).onVoiceDownloadFailed(foxMedia); //下载失败
					}
					return;
				}
				if (onMediaDownloadListener != null && pool != null) {
					onMediaDownloadListener.onMediaDownloaded(foxMedia);
				}
			}
		}
	}
	
	
	/**
	 * Listeners are read when a task reaches each callback, so a listener set after download still
	 * receives the results, on a pool thread.
	 */
	public void setOnMediaDownloadListener(OnMediaDownloadListener onMediaDownloadListener) {
		this.onMediaDownloadListener = onMediaDownloadListener;
	}	
	
	/**
	 * @param onFileDownloadListener
	 *            the onFileDownloadListener to set
	 */
	public MediaDownloadManager setOnFileDownloadListener(FileUtils.OnFileDownloadListener onFileDownloadListener) {
		this.onFileDownloadListener = onFileDownloadListener;
		return this;
	}
	
	public MediaDownloadManager setOnFileSaveListener(FileUtils.OnFileSaveListener onFileSaveListener) {
		this.onFileSaveListener = onFileSaveListener;
		return this;
	}
}
