/*
 * A class-notice receiver, with exactly the fields and behaviour of User.
 */
package cn.com.melrolix.qidian.model;

public class ClassNoticeReceiver extends User {
}
