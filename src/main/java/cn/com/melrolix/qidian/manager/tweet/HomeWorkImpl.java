/*
 * Client for the homework endpoints. Each public method first calls init to get the shared
 * HttpUtils from beans.xml, then builds a URL under the host's services/lexin/homework path. It
 * sends one GET or POST and turns the body into DTOs, a string or a boolean. For a malformed body
 * the parsing steps print the error and return null or false rather than throwing, while
 * exceptions raised by HttpUtils reach the caller unchanged. sendHomeWorks is the only method that
 * reads local files: it turns the tweet's picture and voice JSON into multipart attachments before
 * posting.
 */
package cn.com.melrolix.qidian.manager.tweet;

import android.content.Context;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkDTO;
import cn.com.melrolix.tweet.entity.Tweet;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkImpl implements HomeWorkService {
	public static final String TAG = "Xiaoxin-HomeWorkImpl";
	/**
	 * Set once by init and reused afterwards; while it is non-null, httpUtils and
	 * cacheUtilsForTweet count as ready.
	 */
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	private CacheUtils cacheUtilsForTweet;
	private GsonBuilder builder = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation();
	private Gson gson = builder.create();
	private Gson gsonNormal = new Gson();

	/**
	 * Lazy setup shared by every public method. The first call loads beans.xml with the given
	 * context, fetches httpUtils and cacheUtilsForTweet, and hands that context to the cache.
	 * Later calls return at once, so contexts passed afterwards are not used for the beans.
	 */
	private void init(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			cacheUtilsForTweet = (CacheUtils) beanFactory
					.getBean("cacheUtilsForTweet");
			cacheUtilsForTweet.setContext(context);
		}
	}

	/**
	 * 加载作业列表
	 * 
	 * @param userId
	 *            用户Id
	 * @param teacherId
	 *            老师Id(可空)
	 * @param flag
	 *            筛选标记，0 表示不筛选
	 * @param pager
	 *            当前页
	 * @param limit
	 *            每页大小
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String teacherId,
			int flag, int pager, int limit, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/list/"
				+ userId;
		HashMap<String, Object> params = new HashMap<String, Object>();
		// A flag of 0 means no filter, so the parameter is left out entirely. For example, flag 0,
		// pager 2, limit 10 and a null teacherId give formatUrl only page=2 and limit=10.
		if (flag != 0) {
			params.put("flag", flag);
		}
		params.put("page", pager);
		params.put("limit", limit);
		if (teacherId != null) {
			params.put("teacherId", teacherId);
		}
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);

		// This plain Gson shadows the @Expose-only field, so every DTO field is filled. The
		// anonymous TypeToken keeps the ArrayList element type that erasure would otherwise drop.
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HomeWorkDTO>>() {
		}.getType();

		ArrayList<HomeWorkDTO> homeWorkDatas = null;
		// Malformed JSON is only printed and the method returns null, so callers must treat null
		// as a failed load rather than an empty page.
		try {
			homeWorkDatas = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return homeWorkDatas;
	}

	/**
	 * 加载作业详细
	 * 
	 * @param userId
	 *            用户Id
	 * @param hwId
	 *            作业Id
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public HomeWorkContentDTO loadHomeWorkContent(String userId, String hwId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/content/" + hwId;
		String result = httpUtils.httpGetForString(context, url);

		// This follows the same parse-or-null contract as the list loaders: a body that is not
		// valid JSON for HomeWorkContentDTO gives null.
		Gson gson = new Gson();
		HomeWorkContentDTO homeWorkContent = null;
		try {
			homeWorkContent = gson.fromJson(result, HomeWorkContentDTO.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return homeWorkContent;
	}

	/**
	 * 加载老师分类列表
	 * 
	 * @param userId
	 *            用户Id
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/teacher/list";
		String result = httpUtils.httpGetForString(context, url);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HWTeacherSiftDTO>>() {
		}.getType();

		ArrayList<HWTeacherSiftDTO> teacherDatas = null;
		try {
			teacherDatas = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return teacherDatas;
	}

	/**
	 * 加载学生作业列表
	 * 
	 * @param userId
	 * @param hwId
	 * @param pager
	 * @param limit
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HWStudentWorksDTO> loadStudentWorks(String userId,
			String hwId, int pager, int limit, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/answers/" + hwId + "/get";
		// Unlike loadHomeWorks, this call has no optional filter; page and limit are always sent.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", pager);
		params.put("limit", limit);
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HWStudentWorksDTO>>() {
		}.getType();

		ArrayList<HWStudentWorksDTO> studentWorks = null;
		try {
			studentWorks = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return studentWorks;
	}

	/**
	 * 加载班级列表
	 * 
	 * @param userId
	 *            用户Id
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HWClassesDTO> loadHWClasses(String userId, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/clazz/list/";
		String result = httpUtils.httpGetForString(context, url);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HWClassesDTO>>() {
		}.getType();

		ArrayList<HWClassesDTO> HWClasses = null;
		try {
			HWClasses = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return HWClasses;
	}

	/**
	 * 加载指定班级学生列表
	 * 
	 * @param classId
	 *            班级Id
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String classId,
			Context context) throws HttpException, TweetException {
		init(context);
		// This endpoint is keyed by the class id alone; no user id is part of the path.
		String url = httpUtils.getHost()
				+ "services/lexin/homework/clazz/" + classId + "/stds";
		String result = httpUtils.httpGetForString(context, url);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HWClassReceiverDTO>>() {
		}.getType();

		ArrayList<HWClassReceiverDTO> HWClassReceivers = null;
		try {
			HWClassReceivers = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return HWClassReceivers;
	}

	/**
	 * 发表作业
	 * 
	 * @param userId
	 *            用户Id
	 * @param message
	 *            作业Tweet
	 * @param receiveClass
	 *            作业收件班级(可空)
	 * @param receiveUsers
	 *            作业收件人(可空)
	 * @param classroomIds
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public String sendHomeWorks(String userId, Tweet message,
			String receiveClass, String receiveUsers, List<String> classroomIds,
			Context context) throws HttpException, TweetException {
		init(context);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Only the editor text is sent as content. Students and classes are added only when their
		// strings are non-empty, so a homework with neither is posted without any receiver fields.
		parameters.put("content", message.getEditorWords());

		if (!StringUtils.isEmpty(receiveUsers)) {
			parameters.put("students", receiveUsers);
		}
		if (!StringUtils.isEmpty(receiveClass)) {
			parameters.put("classes", receiveClass);
		}

		// The map and the list both keep insertion order. Each attachment added below is paired by
		// position with the name appended to fileNames, pictures first and the voice last.
		LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
		LinkedList<String> fileNames = new LinkedList<String>();

		String result = null;
		try {
			File attachment;
			// The pictures are parsed with the @Expose-only Gson; a null or empty pictures JSON
			// gives null from Gson rather than a list.
			List<FoxBitmap> pictures = gson.fromJson(
					message.getPicturesJson(),
					new TypeToken<List<FoxBitmap>>() {
					}.getType());
			if (!CollectionUtils.isEmpty(pictures)) {
				for (FoxBitmap picture : pictures) {
					attachment = new File(picture.getUri());
					// A missing picture file aborts the whole send with a TweetException before
					// anything is uploaded. The JsonSyntaxException handler below does not catch
					// it, so it reaches the caller.
					if (attachment == null || !attachment.exists()) {
						throw new TweetException(
								R.string.ex_picture_not_found, context);
					}
					attachments.put(picture.getUri(), attachment);
					// The upload name is the picture's obj text with every space removed, e.g. "my
					// photo.jpg" becomes "myphoto.jpg".
					fileNames.add(picture.obj.toString().replaceAll(" ", ""));
				}
			}
			FoxAudio voice = gson.fromJson(message.getVoiceJson(),
					FoxAudio.class);
			if (voice != null) {
				attachment = new File(voice.getUri());
				if (attachment == null || !attachment.exists()) {
					throw new TweetException(R.string.ex_voice_not_found,
							context);
				}
				attachments.put(voice.getUri(), attachment);
				// The voice length travels as a separate duration parameter alongside its file.
				parameters.put("duration", voice.getLength());
				fileNames.add(voice.obj.toString().replaceAll(" ", ""));
			}

			String url = httpUtils.getHost()
					+ "services/lexin/homework/publish/" + userId;
			result = httpUtils.httpPostForString(context, url, parameters,
					attachments, fileNames);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @param userId
	 *            用户Id
	 * @param id
	 *            作业Id
	 * @param flag
	 *            星标标记
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public boolean markStar(String userId, String id, int flag, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/fav/" + id + "/star";
		// The star flag goes as a query parameter on a GET, and the method returns the server's
		// success field.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("flag", flag);
		url = httpUtils.formatUrl(url, params);

		String result = httpUtils.httpGetForString(context, url);

		boolean markState = false;
		try {
			JSONObject json = new JSONObject(result);
			// optBoolean yields false when success is missing, and a body that is not JSON is
			// printed and also gives false. So false covers both a refused mark and an unreadable
			// reply.
			markState = json.optBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return markState;
	}

	/**
	 * @param userId
	 *            用户Id
	 * @param keyName
	 *            关键字
	 * @param context
	 * @return
	 * @throws HttpException
	 * @throws TweetException
	 */
	@Override
	public ArrayList<HWClassReceiverDTO> searchReceiver(String userId,
			String keyName, Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost() + "services/lexin/homework/" + userId
				+ "/student/search";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", keyName);
		// The search is a form POST without attachments and always sends limit 100.
		params.put("limit", 100);

		String result = httpUtils.httpPostForString(context, url, params, null);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<HWClassReceiverDTO>>() {
		}.getType();

		ArrayList<HWClassReceiverDTO> HWClassReceivers = null;
		try {
			HWClassReceivers = gson.fromJson(result, listType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return HWClassReceivers;
	}
}
