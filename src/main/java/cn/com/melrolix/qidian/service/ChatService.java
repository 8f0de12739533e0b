package cn.com.melrolix.qidian.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.chat.MessageManager;
import cn.com.melrolix.qidian.chat.PutMessageTask;
import cn.com.melrolix.qidian.chat.SendMessageTask;
import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 作用：发送消息的后台服务
 * 智息 ChatService.java
 */
public class ChatService extends Service {
    public static final String ACTION_ADD_MESSAGE = "add_message";
    public static final String ACTION_ADD_MESSAGES = "add_messages";
    public static final String EXTRA_MESSAGE_ITEM = "message_item";
    public static final String EXTRA_MESSAGE_ITEMS = "message_items";
    //发送消息线程池
    private ExecutorService exec;
    //保存消息线程
    private PutMessageTask putTask;
    public static final String TAG = "ChatMessageService";

    public ChatService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MessageManager mMessageManager = AppContext.getInstance().getMessageManager();
        // Both tasks run on pool threads for the life of the service and share one MessageManager.
        // Start commands only hand items to putTask.
        exec = Executors.newCachedThreadPool();
        exec.execute(new SendMessageTask(this, mMessageManager));
        putTask = new PutMessageTask(mMessageManager);
        exec.execute(putTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent adds nothing.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String snedMessageType = intent.getAction();
        if (ACTION_ADD_MESSAGE.equals(snedMessageType)) {//发送单个消息
            ChatMessageItem item = (ChatMessageItem) intent.getSerializableExtra(EXTRA_MESSAGE_ITEM);
            putTask.addMessageItem(item);
        } else if (ACTION_ADD_MESSAGES.equals(snedMessageType)) {//发送多条消息
            // The list extra is cast without a check, so every element must be a ChatMessageItem.
            List<ChatMessageItem> list = (List<ChatMessageItem>) intent.getExtras().get(EXTRA_MESSAGE_ITEMS);
            putTask.addMessageItems(list);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 中断两个任务(它们在中断时退出)，不在每次聊天后留下空等的线程
        exec.shutdownNow();
    }

}
