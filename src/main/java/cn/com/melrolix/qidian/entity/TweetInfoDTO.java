/*
 * Declares an empty type with no fields or behavior of its own.
 */
package cn.com.melrolix.qidian.entity;

public class TweetInfoDTO{
}
