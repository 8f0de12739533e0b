package cn.com.melrolix.tweet.entity;

/**
 * 标签（通知类别、课程、班级、学科）
 */
public class Tag {
}
