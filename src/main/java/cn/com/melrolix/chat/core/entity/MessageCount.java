/*
 * Carries unread counts and new-item flags for several parts of the app, plus a few ids and a user
 * list, as a plain mutable object with no persistence mapping. Counters start at 0 and flags at
 * false, and nothing here validates or combines them.
 */
package cn.com.melrolix.chat.core.entity;

import java.util.List;

public class MessageCount {

    /**
     * Counts are plain ints with no lower bound checked, so negative values are stored as given.
     */
    private int tweetCount = 0; // 主题的更新数
    private int chatMessageCount = 0; //私聊的消息数
    private boolean hasNewHomeWork = false; // 如果有新的作业，则为true
    private boolean hasNewNotice = false; // 如果有新的公告，则为true
    private int newCommentCount = 0; // 微校园新的评论数
    private boolean newApply; //微校园
    private boolean newExam; //微校园
    private boolean newMicro; //微校园
    private long feedid; //微校园
    /**
     * Null until set; getUsers returns this same list, so a caller's edits change this object.
     */
    private List<Long> users; //微校园
    /**
     * Independent of users.size(); setting one does not update the other.
     */
    private int count; //微校园

    /**
     * Zero until set, like feedid.
     */
    private long pmid; //验证消息id

    public long getPmid() {
        return pmid;
    }

    public void setPmid(long pmid) {
        this.pmid = pmid;
    }

    /**
     * 得到主题的更新数
     */
    public int getTweetCount() {
        return tweetCount;
    }


    public void setTweetCount(int tweetCount) {
        this.tweetCount = tweetCount;
    }


    public int getChatMessageCount() {
        return chatMessageCount;
    }


    public void setChatMessageCount(int chatMessageCount) {
        this.chatMessageCount = chatMessageCount;
    }


    public boolean getHasNewHomeWork() {
        return hasNewHomeWork;
    }

    public boolean getHasNewNotice() {
        return hasNewNotice;
    }


    public void setHasNewHomeWork(boolean hasNewHomeWork) {
        this.hasNewHomeWork = hasNewHomeWork;
    }

    public void setHasNewNotice(boolean hasNewNotice) {
        this.hasNewNotice = hasNewNotice;
    }

    public int getNewCommentCount() {
        return newCommentCount;
    }

    public void setNewCommentCount(int newCommentCount) {
        this.newCommentCount = newCommentCount;
    }

    public long getFeedid() {
        return feedid;
    }

    public void setFeedid(long feedid) {
        this.feedid = feedid;
    }

    public boolean isNewMicro() {
        return newMicro;
    }

    public void setNewMicro(boolean newMicro) {
        this.newMicro = newMicro;
    }

    public boolean isNewExam() {
        return newExam;
    }

    public void setNewExam(boolean newExam) {
        this.newExam = newExam;
    }

    public boolean isNewApply() {
        return newApply;
    }

    public void setNewApply(boolean newApply) {
        this.newApply = newApply;
    }

    public List<Long> getUsers() {
        return users;
    }

    public void setUsers(List<Long> users) {
        this.users = users;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
