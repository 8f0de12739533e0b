package cn.com.melrolix.qidian.album.model;

/**
 * 班级
 */
public class ClassModel {
}
