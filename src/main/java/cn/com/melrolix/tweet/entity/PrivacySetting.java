package cn.com.melrolix.tweet.entity;

/**
 * 隐私设置
 */
public class PrivacySetting {
}
