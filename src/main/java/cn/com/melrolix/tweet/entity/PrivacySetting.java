package cn.com.melrolix.tweet.entity;

public class PrivacySetting {
}
