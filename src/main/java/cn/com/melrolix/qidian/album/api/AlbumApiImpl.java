/*
 * Fetches the current user's signature JSON with a synchronous GET, so it has to be called off the
 * main thread.
 */
package cn.com.melrolix.qidian.album.api;

import android.content.Context;

import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

/**
 * 个人签名与积分接口
 */
public class AlbumApiImpl {

	/**
	 * @return SignatureModel的JSON
	 */
	public String freshSinature(Context context) throws HttpException {
		HttpUtils httpUtils = new HttpUtils();
		// The URL is the HttpUtils host plus the user signature path, with the id of the object
		// that AppContext.getHost() returns.
		return httpUtils.httpGetForString(context, httpUtils.getHost() + "services/lexin/user/"
				+ AppContext.getInstance().getHost().getId() + "/signature");
	}
}
