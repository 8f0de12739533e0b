/*
 * Records microphone audio as AMR-NB into segment files under the audio directory and supports
 * pausing: pause stops the recorder and keeps the segment's path, continueToPlay starts a fresh
 * segment, and stop, if any pause happened, joins all segments into the file at voicePath and
 * deletes them. Calls run as start, then any pause and continueToPlay pairs, then stop; onDestroy
 * releases the recorder. With an ImageView, a RecordThread samples amplitude every 256 ms, posts a
 * level image and counts seconds, parking on lock while isRecording is false.
 */
package cn.com.melrolix.qidian.common;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class XxinMediaRecorder  {
	
	/**
	 * Level images by index 0 to 9; indexes 5 through 9 all show the same drawable, so every loud
	 * level looks alike.
	 */
	public final static int[] recorderEffectPicResources ={ 
			R.drawable.bmp_recorder_active0 ,R.drawable.bmp_recorder_active1,
			R.drawable.bmp_recorder_active2,R.drawable.bmp_recorder_active3,
			R.drawable.bmp_recorder_active4,R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5,R.drawable.bmp_recorder_active5,
			R.drawable.bmp_recorder_active5,R.drawable.bmp_recorder_active5};
	private MediaRecorder mMediaRecorder;
	private final String SUFFIX = ".amr";
	private File myRecAudioDir;
	private File myRecAudioFile;
	private File bestFile;
	private String fileLength;
	
	private int currentVoicePicIndex; 
	private int recordDuration = 0;
	
    private boolean isRecording = false;
    private ImageView ivEffect;
    
    private  String voicePath; 
    
    /**
     * 计数器，每满4次累计1秒录音时长
     */
    private int counter = 0; 
    private Object lock = new Object();
    
    /**
     * Bound to the Looper of the constructing thread, so the recorder must be built on a thread
     * with a Looper; image updates run there.
     */
    private Handler handler = new Handler();
    
    public XxinMediaRecorder(ImageView ivEffect ,String voicePath) {
    	this.ivEffect =  ivEffect;
    	this.voicePath = voicePath;
        myRecAudioDir = new File(Constants.buildAudioPath());
        if (!myRecAudioDir.exists()) {
            myRecAudioDir.mkdirs();
        }
        list = new ArrayList<String>();
    }
    public int getRecordDuration() {
    	return recordDuration;
    }
	/**
	 * Without an ImageView no RecordThread is started, so getRecordDuration stays 0 and no level
	 * images appear.
	 */
	public XxinMediaRecorder(String voicePath) {
		this(null ,voicePath);
	}
    
    //接受暂停的录音文件的。合并为一个文件的
    private ArrayList <String> list ;

	/**
	 * 功能:开始录音-：
	 * 
	 * @throws IllegalStateException
	 * @throws IOException
	 *             void
	 */
	public void start() throws IllegalStateException, IOException {
		list.clear();
		recordStart();
	}

	/**
	 * 功能:停止录音： void
	 */
	public void stop() {
		// With pauses, the segments are merged: when already paused every segment is in the list;
		// when recording after a resume, the live segment is added and stopped first, and true
		// also deletes it after merging.
		if (isPause) {
			if (inThePause) {
				getInputCollection(list, false);
			} else {
				list.add(myRecAudioFile.getPath());
				recodeStop();
				getInputCollection(list, true);
			}
			isPause = false;
			inThePause = false;
		} else if (null != myRecAudioFile) {
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mMediaRecorder = null;
			DecimalFormat df = new DecimalFormat("#.000");
			// 0x100000 is 1,048,576 bytes: 51,200 bytes reads 50.000K, and 2,097,152 bytes reads
			// 2.000M.
			if (myRecAudioFile.length() <= 0x100000) {
				fileLength = df.format(myRecAudioFile.length() / 1024.0)
						+ "K";
			} else
				fileLength = df.format(myRecAudioFile.length() / 1024.0
						/ 1024) + "M";
			Log.d("Record", "录音文件大小：" + fileLength);
		} 
		if(recordThread != null) {
			recordThread.interrupt();
			recordThread = null;
			this.setIsRecord(false);
		}
	}

	/**
	 * 功能:继续录音,在暂停中才能继续
	 * 
	 * @throws IllegalStateException
	 * @throws IOException
	 *             void
	 */
	public void continueToPlay() throws IllegalStateException, IOException {
		// Only acts while paused; a new segment file starts and the existing RecordThread is woken
		// rather than a second one started.
		if (inThePause) {
			recordStart();
			inThePause = false;
			this.setIsRecord(true);
		}
	}

	/**
	 * 功能:暂停录音
	 * 
	 * void
	 */
	public void pause() {
		isPause = true;
		recodeStop();
		list.add(myRecAudioFile.getPath());
		inThePause = true;
		this.setIsRecord(false);
	}

	private RecordThread recordThread ;
	public boolean isRecording() {
		return isRecording;
	}
	
	private void recordStart() throws IllegalStateException, IOException {
		// Each segment is named after the current time to the second and its place in the
		// session, so a resume within the same second does not overwrite the paused segment.
		String mMinute1 = DateUtils.formatNowDate("yyyy\u5e74MM\u6708dd\u65e5HH\uff1amm\uff1ass");
		myRecAudioFile = new File(myRecAudioDir, mMinute1 + "_" + list.size() + SUFFIX);
		mMediaRecorder = new MediaRecorder();
		// MediaRecorder needs source, then format, then encoder, then output file, then prepare
		// and start; another order throws IllegalStateException.
		mMediaRecorder.reset();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
		mMediaRecorder.prepare();
		mMediaRecorder.start();
		if(recordThread == null && ivEffect != null) {
			recordThread = new RecordThread();
			isRecording = true;
			recordThread.start();
		}
	}
	
	private boolean isPause;
	private boolean isStopRecord;
	
	private boolean inThePause;

	/*
	 * 将list中的录音文件合并为一个文件
	 */
	public void getInputCollection(List<String> list, boolean isAddLastRecord) {
		// FileOutputStream truncates any earlier content, so the merged file holds only this
		// session's segments.
		bestFile = new File(voicePath);
		FileOutputStream fos = null;
		if (!bestFile.exists()) {
			try {
				bestFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			fos = new FileOutputStream(bestFile);// 建立一个可存取字节的文件
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		for (int i = 0; i < list.size(); i++) {
			File file = new File(list.get(i));// 指定要读取的文件
			Log.d("list的长度", list.size() + "");
			try {
				FileInputStream fis = new FileInputStream(file);// 建立一个可存取字节的文件
				byte[] mByte = new byte[fis.available()]; // 宣告一个等于字节数的字节数组
				int length = mByte.length;
				System.out.println("开始长度：" + length);
				// The first segment is copied whole with its header; later segments skip their
				// header so the result has only one. An empty segment (read gives 0) adds nothing.
				if (i == 0) {
					while (fis.read(mByte) > 0)
					{
						fos.write(mByte, 0, length);
					}
				} else {
					while (fis.read(mByte) > 0) {

						fos.write(mByte, 6, length - 6);// 跳过6字节的AMR文件头

					}
				}
				fos.flush();
				fis.close();
				System.out.println("合成文件长度：" + bestFile.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		deleteListRecord(isAddLastRecord);
	}

	/**
	 * 功能:删除list集合中，没发送的语音文件
	 * 
	 * void
	 */
	private void deleteListRecord(boolean isAddLastRecord) {
		for (int i = 0; i < list.size(); i++) {
			File file = new File(list.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
		if (isAddLastRecord)
			myRecAudioFile.delete();
	}

	private void recodeStop() {
		// A null recorder means this segment was already stopped, so a second stop or onDestroy
		// after stop does nothing.
		if (null == mMediaRecorder || isStopRecord) {
			return;
		}
		try {
			mMediaRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
	}

	public void onDestroy() {
		recodeStop();
		if(recordThread!= null) {
			recordThread.interrupt();
		}
	}
	
	/**
	 * Deletes the merged file and zeroes the timers; with isRecording false the thread parks at
	 * its next check.
	 */
	public void resertMediaRecord() {
	    FileUtils.deleteFile(voicePath); //清空之前录制的语音文件
		counter  = 0;
		recordDuration = 0;
		isRecording = false;
	}
	
	/*
	 * 1. 继续操作的时候需要
	 * 
	 * @param _isRecord 是否录制
	 */
	public void setIsRecord(boolean _isRecord ) {
		this.isRecording = _isRecord;
		if(isRecording){
			synchronized(lock){
				lock.notifyAll();
			}
		}
	}
	
	final class RecordThread extends Thread {
        
		@Override
		public void run() {
			int x = 0;
			int currentTemp = 0;
			while(!Thread.interrupted()){
				synchronized(lock) {
					if(!isRecording ) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							return ;
						}
					}
				}
				// Four ticks add one second: counter goes 1, 2, 3, then resets on the fourth as
				// recordDuration grows; each tick sleeps 256 ms, about 1,024 ms in all.
				if(counter <3) {
					counter ++;
				} else {
					counter = 0;
					recordDuration ++;
				}
				try {
		            // Fails once the recorder is released or null; the pass then continues without
		            // an image update.
		            x = mMediaRecorder.getMaxAmplitude();
		        } catch (Exception e) {
		            continue;
		        }
		        // Zero means no sound since the last call, and MediaRecorder returns 0 on its
		        // first call; no image update then.
		        if (x != 0) {

		        	final int MAX_VU_SIZE = recorderEffectPicResources.length;
		        	int db = 0; 
		    	   // Integer ratio to 600, then 20 times log10, then quarters: x=1200 gives db 6,
		    	   // index 1; x=6000 gives db 20, index 5; x=32767 gives db 34, index 8; any x
		    	   // under 1200 keeps index 0.
		    	   int ratio =x/ 600;
		    	   if(ratio >1){
		    		   db =  (int)(20 * Math.log10(ratio));
		    	   }
		    	   int vuSize = db /4;
		    	   if(vuSize >MAX_VU_SIZE){
		    		   vuSize = MAX_VU_SIZE-1;
		    	   }
		    	   if(currentTemp != vuSize){
		    		   currentTemp = vuSize;
		    	   }
		    	   
		    	currentVoicePicIndex = currentTemp;
		    	// Posted rather than set directly because the view must be touched on the
		    	// handler's thread.
		    	handler.post(recordEffectRunnable);    
		        }

		        // An interrupt during the sleep (stop or onDestroy) ends the thread, as in wait().
		        try {
		            Thread.sleep(256);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		            return ;
		        }
			}
		}
    };
    
    private Runnable recordEffectRunnable = new Runnable() {  
        public void run() {  
        	if(ivEffect != null)
        		ivEffect.setImageResource(recorderEffectPicResources[currentVoicePicIndex]);  
        }  
    }; 
    
}
