package cn.com.melrolix.qidian.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.widget.FoxToast;

import com.cysano.foxutils.tool.PhoneUtils;

import java.io.IOException;

/**
 * 作用：播放录音文件的后台服务
 * 智息 AudioService.java
 */
public class AudioService extends Service {
    /**
     * Static, so one player and its change flag are shared by every instance of this service;
     * stopAudio sets the player back to null after releasing it.
     */
    private static MediaPlayer mediaPlayer;//播放控制对象
    private int audioOperation;//音频对象操作方式
    private String itemId;//要播放的音频对应ItemId
    private String audioPath;//要播放的音频对应路径
    private static boolean isAudioChange = false;//音频是否发生改变
    private Handler handler;

    public AudioService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no operation, so nothing is played or stopped.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        isAudioChange =false;
        Bundle bundle = intent.getExtras();//获取传来的数据
        // Operations are 1 play, 2 stop, 3 pause and 4 resume. Any other value, including 0 for a
        // missing key, only updates the path and item id.
        audioOperation = bundle.getInt("key_audios_op");
        if (!TextUtils.equals(audioPath, bundle.getString("key_audios_path"))) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {//判断是否有音频正在播放
                stopAudio();
            }
            isAudioChange = true;
            audioPath = bundle.getString("key_audios_path");
        }
        itemId = bundle.getString("key_audios_item_id");
        switch (audioOperation) {
            case 1:        //播放音乐
                playAudio();
                break;
            case 2:        //停止播放
                stopAudio();
                break;
            case 3:        //暂停播放
                pauseAudio();
                break;
            case 4:        //继续播放
                continuToPlayAudio();
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The existing player is reused unless there is none, or a different source is currently
     * playing. The completion listener is attached again on every call.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (mediaPlayer.isPlaying() && isAudioChange) {//发生播放源变化
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track releases the player, so the next play builds a fresh one.
                stopAudio();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A toast must be shown on the main thread, so it is posted through the main-looper handler.
     */
    private void sendErrorMessage(final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FoxToast.showWarning(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 作用：播放录音
     */
    private void playAudio() {
        initPlayer();
        // Any failure while loading releases the player and shows the broken-audio warning. A
        // half-prepared player is never left behind.
        try {
            PhoneUtils.playAudio(mediaPlayer, audioPath);
            ((AppContext) getApplication()).audioListenerExecute(1, itemId, audioPath);
        } catch (IllegalArgumentException e) {
            stopAudio();
            sendErrorMessage(getString(R.string.ex_audio_is_broken));
            e.printStackTrace();
        } catch (SecurityException e) {
            stopAudio();
            sendErrorMessage(getString(R.string.ex_audio_is_broken));
            e.printStackTrace();
        } catch (IllegalStateException e) {
            stopAudio();
            sendErrorMessage(getString(R.string.ex_audio_is_broken));
            e.printStackTrace();
        } catch (IOException e) {
            stopAudio();
            sendErrorMessage(getString(R.string.ex_audio_is_broken));
            e.printStackTrace();
        }
    }

    /**
     * 作用：停止播放录音
     */
    private void stopAudio() {
        // After this, the player is null, so pause and resume do nothing until the next play. The
        // listener hears code 2 only if a player existed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            ((AppContext) getApplication()).audioListenerExecute(2, itemId, audioPath);
        }
    }

    /**
     * 作用：暂停播放录音
     */
    private void pauseAudio() {
        // The listener gets code 3 here. Resume reports 1, the same code used when playback
        // starts.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            ((AppContext) getApplication()).audioListenerExecute(3, itemId, audioPath);
        }
    }

    /**
     * 作用：继续播放录音
     */
    private void continuToPlayAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            ((AppContext) getApplication()).audioListenerExecute(1, itemId, audioPath);
        }
    }
}
