/*
 * Drives a level indicator image while a MediaRecorder records. The constructor starts
 * RecordThread, which every 256 ms polls the recorder's peak amplitude, maps it to an index into
 * effectPicResIds and posts an update through the handler, while also counting seconds.
 * stopRecording clears the shared flag so the thread ends, and startRecording doesn't restart it.
 */
package com.cysano.foxutils.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.ImageView;

import com.cysano.foxutils.tool.PhoneUtils;

import java.io.IOException;

/**
 * Voice recorder.
 * 
 */
public class VoiceRecorder {

    public static final String TAG = "FoxUI-VoiceRecorder";

    /**
     * Recording duration
     */
    private int recordDuration = 0;

    /**
     * Volatile because the caller's thread writes it and RecordThread reads it.
     */
    private volatile boolean isRecording = false;

    private int counter = 0;

    private int currentVoicePicIndex = 0;

    /**
     * Effect content
     */
    private ImageView ivEffect;

    /**
     * Effect pictures.
     */
    private int[] effectPicResIds;

    private MediaRecorder mediaRecorder;

    private RecordThread recordThread;

    /**
     * Bound to the constructing thread's Looper, so image updates run there.
     */
    private Handler handler = new Handler();

    private Runnable recordEffectRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the index when it runs, which may be newer than when it was posted.
            ivEffect.setImageResource(effectPicResIds[currentVoicePicIndex]);
        }
    };

    /**
     * @param mediaRecorder
     * @param ivEffect
     * @param effectPicResIds
     */
    public VoiceRecorder(MediaRecorder mediaRecorder, ImageView ivEffect, int[] effectPicResIds) {
        this.mediaRecorder = mediaRecorder;
        this.ivEffect = ivEffect;
        this.effectPicResIds = effectPicResIds;
        this.recordThread = new RecordThread();
        // Set before start so the loop doesn't exit at once; duration counting therefore begins at
        // construction, not at startRecording.
        this.isRecording = true;
        this.recordThread.start();
    }

    public void startRecording() throws IllegalStateException, IOException, RuntimeException {
        this.isRecording = true;
        PhoneUtils.startRecording(this.mediaRecorder);
    }

    public void stopRecording() throws IllegalStateException {
        // The thread notices this at its next check, up to about 256 ms later.
        this.isRecording = false;
        PhoneUtils.stopRecording(this.mediaRecorder);
    }

    /**
     * Recording duration
     * 
     * @return
     */
    public int getRecordDuration() {
        return this.recordDuration;
    }

    final class RecordThread extends Thread {
        @Override
        public void run() {
            while (VoiceRecorder.this.isRecording && VoiceRecorder.this.mediaRecorder != null) {
                // counter cycles 0..3, so recordDuration grows once every four passes, 4 × 256 ms
                // ≈ one second.
                if (VoiceRecorder.this.counter < 3) {
                    VoiceRecorder.this.counter++;
                } else {
                    VoiceRecorder.this.counter = 0;
                    VoiceRecorder.this.recordDuration++;
                }
                final int x = VoiceRecorder.this.mediaRecorder.getMaxAmplitude();
                if (x != 0) {
                    final int MAX_VU_SIZE = VoiceRecorder.this.effectPicResIds.length;
                    // Example: amplitude 60000 gives 100, 40 dB and level 10; amplitudes below
                    // 1200 give level 0.
                    int tempStatus = x / 600;
                    int db = 0;// 分贝
                    if (tempStatus > 1) {
                        db = (int) (20 * Math.log10(tempStatus));
                    }
                    final int vuSize = db / 4;
                    // Clamped to the last image; effectPicResIds must be non-empty.
                    VoiceRecorder.this.currentVoicePicIndex = vuSize >= MAX_VU_SIZE ? MAX_VU_SIZE - 1
                            : vuSize;
                    VoiceRecorder.this.handler.post(VoiceRecorder.this.recordEffectRunnable);
                }
                try {
                    Thread.sleep(256);
                } catch (InterruptedException e) {
                    // An interrupt doesn't end the loop; only the flag or a null recorder does.
                    e.printStackTrace();
                }
            }

        }
    }
}
