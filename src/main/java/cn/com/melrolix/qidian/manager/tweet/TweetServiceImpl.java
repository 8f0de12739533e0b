/*
 * HTTP client for discussion group lists, personal space feeds and the interaction list. Each
 * method first makes sure the bean factory built from beans.xml has supplied the shared HttpUtils.
 * It then builds a URL under the host's services/lexin path, fetches the body as a string and
 * parses it with Gson. Network errors propagate as HttpException. Malformed JSON is printed and
 * becomes a null return, so callers must handle null as well as exceptions.
 */
package cn.com.melrolix.qidian.manager.tweet;

import android.content.Context;

import cn.com.melrolix.qidian.entity.UserLive;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.dto.PmClassifyDTO;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 讨论组、个人空间与互动列表的客户端，解析失败时返回null
 */
public class TweetServiceImpl implements TweetService {
	public static final String TAG = "Xiaoxin-TweetServiceImpl";
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	private Gson gsonNormal = new Gson();

	/**
	 * Builds the factory and looks up httpUtils only on the first call. httpUtils stays null until
	 * then, so every public method calls this before using it.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	@Override
	public ArrayList<ForumDTO> loadForumList(String userId, Context context) throws HttpException, TweetException {
		initBeans(context);
		// userId is inserted into the path as it is, with no encoding.
		String url = httpUtils.getHost() + "services/lexin/forum/" + userId + "/list";
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<ForumDTO> forums = null;
		try {
			// The anonymous TypeToken keeps the ArrayList<ForumDTO> element type at runtime, so
			// Gson creates ForumDTO objects rather than maps.
			forums = gsonNormal.fromJson(result, new TypeToken<ArrayList<ForumDTO>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return forums;
	}

	@Override
	public UserLive loadUserLive(String userId, String spaceId, int page, int limit, Context context) throws HttpException, TweetException {
		initBeans(context);
		String url = httpUtils.getHost() + "services/lexin/feed/" + userId + "/space/" + spaceId;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", limit);
		// formatUrl puts the page and limit values into the request URL.
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		UserLive userLive = null;
		try {
			userLive = gsonNormal.fromJson(result, UserLive.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return userLive;
	}

	@Override
	public ArrayList<PmClassifyDTO> loadPmClassify(String userId, int limit, long offset, long lastId, Context context) throws HttpException, TweetException {
		initBeans(context);
		String url = httpUtils.getHost() + "services/lexin/pm/" + userId + "/classify";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", limit);
		params.put("offset", offset);
		// limit, offset and lastId all go into the query through formatUrl. Their paging meaning
		// is set by the server.
		params.put("lastId", lastId);
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<PmClassifyDTO> pmClassifies = null;
		try {
			pmClassifies = gsonNormal.fromJson(result, new TypeToken<ArrayList<PmClassifyDTO>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return pmClassifies;
	}
}
