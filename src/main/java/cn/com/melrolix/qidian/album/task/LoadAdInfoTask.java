/*
 * Background task that GETs a school's advert list, with the role as a query parameter, and parses
 * the reply with Gson into Advertisement objects.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;

import cn.com.melrolix.qidian.entity.Advertisement;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载学校的广告，参数：学校id，角色(teacher/parent/student)
 */
public class LoadAdInfoTask extends BaseTask<String, List<Advertisement>> {

	public LoadAdInfoTask(Context context) {
		super(context);
	}

	@Override
	protected List<Advertisement> doTask(String... params) throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("role", params[1]);
		// E.g. school id 12 and role parent give the host plus the advert path for 12 ending in
		// /list, with role=parent added by formatUrl.
		String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/advert/" + params[0] + "/list", query);
		String json = httpUtils.httpGetForString(mContext, url);
		List<Advertisement> ads = null;
		// A reply that isn't JSON is not parsed, and a null parse result also becomes an empty
		// list, so success never delivers null.
		if (StringUtils.isJson(json)) {
			ads = new Gson().fromJson(json, new TypeToken<List<Advertisement>>() {
			}.getType());
		}
		return ads == null ? new ArrayList<Advertisement>() : ads;
	}
}
