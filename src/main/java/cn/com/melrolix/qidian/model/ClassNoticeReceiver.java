package cn.com.melrolix.qidian.model;

/**
 * 班级通知的接收人
 */
public class ClassNoticeReceiver extends User {
}
