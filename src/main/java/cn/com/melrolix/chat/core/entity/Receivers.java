/*
 * Pairs a list of class contacts with a list of friend contacts as message receivers; both lists
 * are null until set and are stored and returned as the same references.
 */
package cn.com.melrolix.chat.core.entity;

import java.util.List;

/**
 * 接收者：班级与好友
 */
public class Receivers {

    private List<Contact> clazz;
    private List<Contact> friend;

    public List<Contact> getClazz() {
        return clazz;
    }

    public List<Contact> getFriend() {
        return friend;
    }

    public void setClazz(List<Contact> clazz) {
        this.clazz = clazz;
    }

    public void setFriend(List<Contact> friend) {
        this.friend = friend;
    }
}
