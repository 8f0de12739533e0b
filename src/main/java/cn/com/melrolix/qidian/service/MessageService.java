package cn.com.melrolix.qidian.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import cn.com.melrolix.chat.core.entity.MessageCount;
import cn.com.melrolix.chat.core.exception.LeChatException;
import cn.com.melrolix.chat.core.service.ConversationService;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.MessagePollManager;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.NativeSetting;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.view.Main;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

/**
 * 消息轮询服务
 */
public class MessageService extends Service {

    private MessagePollManager mMessagePoll;
    private AppContext appContext;
    private static BeanFactory beanFactory;

    /**
     * These static fields outlive a single service instance. onDestroy resets the flags, the ids and
     * poll (it calls back into the instance that built it), but not the bean factory.
     */
    private static MessagePollManager.Poll poll;
    private static long messageId = 0;
    private static long feedId;
    private static boolean hasHomework = false;
    private static boolean hasNotification = false;
    private static boolean hasNewExam = false;
    private static boolean hasNewMirco = false;
    private static HttpUtils httpUtils;
    private static ConversationService conversationService;
    private NativeSetting nativeSetting;
    private WifiBroadcastReceiver networkStateReceiver;
    public static final String TAG = "Xiaoxin-MessageService";
    private SharedPreferenceUtils sharedPreferenceUtils;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = (AppContext) getApplication();
        nativeSetting = appContext.getNativeSetting();
        sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
                "account_settings", this);
        //注册网络状态广播接收器
        networkStateReceiver = new WifiBroadcastReceiver();
        // CONNECTIVITY_CHANGE is a sticky broadcast, so the receiver may run right after
        // registration and start polling. onDestroy unregisters it.
        registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The application may exist without its settings loaded, so they are loaded before any
        // notification check uses them.
        if (nativeSetting == null) {
            appContext = (AppContext) getApplication();
            appContext.loadNativeSettings();
            nativeSetting = appContext.getNativeSetting();
        }
        // The bean factory and both services are rebuilt on every start command, even when polling
        // is already running.
        beanFactory = new XmlBeanFactory("beans.xml",
                getApplicationContext());
        conversationService = (ConversationService) beanFactory.getBean("conversationService");
        httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
        //获取消息轮询时间间隔
        Constants.INTERVAL = getWaitTime(getSharedPreferenceUtils()
                .getInt("key_settings_message_interval", 1));
        ContactItem mHost = appContext.getHost();
        // Without a logged-in host no poll starts, but the service is not stopped.
        if (mHost == null || StringUtils.isBlank(mHost.getId())) { //判断当前是否已登录
            return super.onStartCommand(intent, flags, startId);
        }
        initPoll();
        if (httpUtils.getNetworkType() != -1) {//有网
            // Only the first start that sees a network creates and starts the poller. Later starts
            // leave a running one alone.
            if (mMessagePoll == null) {
                initMessagePollManager();
                mMessagePoll.StartPoll();
            }
            Log.d(TAG, "启动MessageService-hostId = " + mHost.getId());
        } else {
            Log.d(TAG, "木有网，怎么玩");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void initPoll() {
        if (poll == null) {
            poll = new MessagePollManager.Poll() {
                @Override
                public void requestPoll() {
                    requestServletData();
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        hasHomework = false;
        hasNotification = false;
        hasNewExam = false;
        hasNewMirco = false;
        messageId = 0;
        feedId = 0;
        poll = null;
        // Flags and ids are cleared, so the next run announces items that are still pending again.
        if (mMessagePoll != null) {
            mMessagePoll.StopPoll();
            mMessagePoll = null;
        }
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
        }
        Log.d(TAG, "结束MessageService");
        super.onDestroy();
    }

    private void initMessagePollManager() {
        mMessagePoll = new MessagePollManager(poll);
    }

    /**
     * 请求服务端消息数量
     */
    private void requestServletData() {
        ContactItem mHost = appContext.getHost();
        if (mHost != null && !StringUtils.isBlank(mHost.getId())) {
            //配置留言最大id
            if (StringUtils.isBlank(AppContext.latestTweetId) || "-1".equals(AppContext.latestTweetId)) {
                AppContext.latestTweetId = getSharedPreferenceUtils().getString("key_max_tweet_id", "-1");
            }

            try {
                String json = conversationService.flushMessageCount(mHost.getId(), AppContext.latestTweetId, AppContext.latestChatId,
                        getBaseContext());
                // An empty response leaves the stored count and the notifications untouched.
                if (!StringUtils.isEmpty(json)) {
                    MessageCount messageCount = appContext.gson().fromJson(json,
                            MessageCount.class);
                    AppContext.setMessageCount(messageCount);
                    showNotification(messageCount);
                    Intent intent = new Intent("cn.com.melrolix.Message.MESSAGE_RECEIVED");
                    sendBroadcast(intent);
                }
            } catch (LeChatException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        } else {
            // After logout, polling stops and poll is cleared, so initPoll builds a new one on the
            // next start or connectivity change.
            if (mMessagePoll != null) {
                mMessagePoll.StopPoll();
                mMessagePoll = null;
                poll = null;
            }
        }
    }

    /**
     * 显示消息通知
     */
    private void showNotification(MessageCount messageCount) {
        if (nativeSetting == null || messageCount == null)
            return;
        if (nativeSetting.getIsTweet() && messageCount.getTweetCount() > 0) {
            // feedId only increases, so each new feed is announced once per process.
            if (messageCount.getFeedid() > feedId) {
                feedId = messageCount.getFeedid();
                Intent startAppIntent = new Intent(MessageService.this, Main.class);
                startAppIntent.putExtra("key_view_type",   ViewType.TWEET.toString());
                appContext.showMsgState(
                        Constants.VALUE_NOTIFICATION_NEW_TWEET,
                        getString(R.string.have_new_tweet,
                                messageCount.getTweetCount()), startAppIntent,
                        MessageService.this);
            }
        }
        /**
         * 显示有新的作业
         */
        if (messageCount.getHasNewHomeWork()
                && messageCount.getHasNewHomeWork() ^ hasHomework) {
            // Reached only on a false-to-true change, since x && (x ^ prev) equals x && !prev.
            // Notices and exams use the same rule.
            if (nativeSetting.getIsHomework()) {
                Intent startAppIntent = new Intent(MessageService.this, Main.class);
                startAppIntent.putExtra("key_view_type",   ViewType.TWEET_HOMEWORK.toString());
                appContext.showMsgState(Constants.VALUE_NOTIFICATION_NEW_HOMEWORK,
                        getString(R.string.have_new_homework), startAppIntent,
                        MessageService.this);
            }
        }
        /**
         * 显示有新的通知
         */
        if (messageCount.getHasNewNotice()
                && messageCount.getHasNewNotice() ^ hasNotification) {
            if (nativeSetting.getIsNotification()) {
                Intent startAppIntent = new Intent(MessageService.this, Main.class);
                startAppIntent.putExtra("key_view_type",   ViewType.TWEET_NOTIFIFATION.toString());
                appContext.showMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT,
                        getString(R.string.have_new_notification), startAppIntent,
                        MessageService.this);
            }
        }
        /**
         * 显示新的点对点聊天消息
         */
        if (messageCount.getPmid() > messageId) {
            // messageId advances only while chat notifications are enabled. Messages that arrive
            // while they are off are announced once they are turned on.
            if (nativeSetting.getIsChatMessage()) {
                if (messageCount.getPmid() > 0
                        && messageCount.getChatMessageCount() > 0) {
                    messageId = messageCount.getPmid();
                    Intent startAppIntent = new Intent(MessageService.this,
                            Main.class);
                    startAppIntent.putExtra("key_view_type",   ViewType.CHAT.toString());
                    appContext.showMsgState(Constants.VALUE_NOTIFICATION_CHAT_MESSAGE,
                            getString(R.string.have_new_messages,
                                    messageCount.getChatMessageCount()),
                            startAppIntent, MessageService.this);
                }
            }
        }
        /**
         * 显示新的测试
         */
        if (messageCount.isNewExam() && messageCount.isNewExam() ^ hasNewExam) {
            // New exams are announced whatever the user's notification settings are.
            Intent startAppIntent = new Intent(MessageService.this, Main.class);
            startAppIntent.putExtra("key_view_type",   ViewType.TESTING.toString());
            appContext.showMsgState(Constants.VALUE_NOTIFICATION_EXAM,
                    getString(R.string.have_new_exam), startAppIntent,
                    MessageService.this);
        }

        // These are saved after all checks so the next poll compares against this one. They are
        // saved even when settings suppressed the notification, so a flag that stays true is never
        // announced later.
        hasNewExam = messageCount.isNewExam();
        hasNewMirco = messageCount.isNewMicro();
        hasHomework = messageCount.getHasNewHomeWork();
        hasNotification = messageCount.getHasNewNotice();
    }

    /**
     * Maps the stored setting to a poll interval in milliseconds: 0 is 30000, 1 is 60000, 2 is
     * 120000 and 3 is 300000. Any other value falls back to 60000.
     */
    private int getWaitTime(int waitTime) {
        int time;
        if (waitTime == 0) {
            time = 30 * 1000;
        } else if (waitTime == 1) {
            time = 60 * 1000;
        } else if (waitTime == 2) {
            time = 2 * 60 * 1000;
        } else if (waitTime == 3) {
            time = 5 * 60 * 1000;
        } else {
            time = 60 * 1000;
        }
        return time;
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // poll may have been cleared after logout, so it is recreated before a manager is
            // built around it.
            initPoll();
            ConnectivityManager connectManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获得网络连接服务
            NetworkInfo info = connectManager.getActiveNetworkInfo();
            if (mMessagePoll == null) {
                initMessagePollManager();
            }
            // Polling follows connectivity: it starts when a network connects or is connecting,
            // and stops otherwise.
            if (info != null && info.isConnectedOrConnecting()) {
                mMessagePoll.StartPoll();
            } else {
                mMessagePoll.StopPoll();
            }
        }

    }

    public SharedPreferenceUtils getSharedPreferenceUtils() {
        if (sharedPreferenceUtils == null) {
            sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
                    "account_settings", this);
        }
        return sharedPreferenceUtils;
    }
}
