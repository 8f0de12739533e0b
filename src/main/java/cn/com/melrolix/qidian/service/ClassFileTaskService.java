package cn.com.melrolix.qidian.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ClassFileDTO;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.utils.remote.RemoteJob;
import cn.com.melrolix.qidian.utils.remote.RemoteJobListener;
import cn.com.melrolix.qidian.utils.remote.RemoteManager;
import cn.com.melrolix.qidian.utils.remote.RemoteProvider;

/**
 * 作用：各种文件下载、上传、打开(查看)服务。
 * 智息 ClassFileTaskSerivce.java
 */
public class ClassFileTaskService extends IntentService {
    private static final String TAG = "ClassFileTaskService";
    private AppContext app;
    private RemoteManager remoteManager;
    private RemoteProvider remoteProvider;
    public static final String JOB_ENTRY = "job_entry";
    public static final String EXTRA_CLASS_FILE = "class_file_entry";

    private RemoteJobListener jobListener = new RemoteJobListener() {

        @Override
        public void remoteTaskStarted(RemoteJob job) {
        }

        @Override
        public void remoteTaskEnded(RemoteJob job) {
            remoteProvider.loadCompleted(job);
            ClassFileDTO dto = job.getClassFile();
            // The job leaves the waiting list only while dtoAvailable still holds for its file.
            // This is the same check that admitted it.
            if (remoteProvider.dtoAvailable(dto)) {
                app.getWaitRemoteJobs().remove(job);
            }
            remoteManager.notifyObservers();
            mSendBroadCast(dto.getId());
            Log.d("load", "移除队列 " + app.getWaitRemoteJobs().size());
        }

        @Override
        public void remoteTaskErro(RemoteJob job) {
            remoteProvider.loadErro(job);
        }

        @Override
        public void remoteTaskCanceled(RemoteJob job) {
            // stopSelf(startId) stops the service only if this is the latest start id, so intents
            // received later keep it running.
            ClassFileTaskService.this.stopSelf(job.getStartId());
            String action = job.getAction();
            if (action.equals("upload")) {
                ClassFileTaskService.this.sendBroadcast(new Intent().setAction(Constants.ACTION_INTERRUPT_UPLOAD));
            }
            job.cancel();
        }
    };

    public ClassFileTaskService() {
        super("ClassFileTaskService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "on create");
        app = AppContext.getInstance();
        remoteManager = app.getRemoteManager();
        remoteProvider = remoteManager.getRemoteProvider();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        RemoteJob job = (RemoteJob) intent.getSerializableExtra(JOB_ENTRY);
        // A cancelled job, or one the provider will not queue, never gets a listener, so none of
        // the callbacks fire for it.
        if (!job.isCancel() && remoteProvider.queueRemote(job)) {//判断任务是否取消，或者队列已满
            job.setListener(jobListener);//为任务设置监听器
            job.start();
        }
    }

    /**
     * Runs on the main thread before the worker. It builds the job from this start id, adds it to
     * the app's waiting list once, then hands it to onHandleIntent through the intent. The intent
     * must carry a ClassFileDTO.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClassFileDTO dto = (ClassFileDTO) intent.getSerializableExtra(EXTRA_CLASS_FILE);
        dto.setUid(AppContext.getInstance().getHost().getId());
        RemoteJob job = new RemoteJob(startId, dto, this);
        // The duplicate check depends on how RemoteJob compares in contains.
        if (remoteProvider.dtoAvailable(job.getClassFile()) && !app.getWaitRemoteJobs().contains(job)) {
            app.getWaitRemoteJobs().add(job);
        }
        intent.putExtra(JOB_ENTRY, job);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();//完成所有任务后执行
        Log.e("ondestroy", "onDestroy");
    }

    public void killService() {
        stopSelf();
    }

    private void mSendBroadCast(String fileId) {
        Intent i = new Intent();
        i.putExtra("file_id", fileId);
        i.setAction("class_file_broadcast_action");
        this.sendBroadcast(i);
    }
}
