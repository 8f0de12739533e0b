package cn.com.melrolix.tweet.service;

import android.content.Context;

import cn.com.melrolix.qidian.entity.UserLive;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.tweet.exception.TweetException;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;

/**
 * 讨论组、个人空间与互动列表
 */
public interface TweetService {

	/**
	 * 加载用户的讨论组
	 */
	public ArrayList<ForumDTO> loadForumList(String userId, Context context) throws HttpException, TweetException;

	/**
	 * 加载spaceId的个人空间：他的动态(第page页)、空间信息
	 */
	public UserLive loadUserLive(String userId, String spaceId, int page, int limit, Context context) throws HttpException, TweetException;

	/**
	 * 加载互动列表，最新的在前
	 * 
	 * @param offset
	 *            跳过的条数
	 * @param lastId
	 *            上一页最后一项的id，0 表示从最新开始
	 */
	public ArrayList<PmClassifyDTO> loadPmClassify(String userId, int limit, long offset, long lastId, Context context) throws HttpException, TweetException;
}
