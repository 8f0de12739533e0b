/*
 * Contract for listing the available app entries and for asking the server whether a newer client
 * version exists.
 */
package cn.com.melrolix.qidian.manager.app;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.App;
import cn.com.melrolix.chat.core.entity.Update;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * <b>function:</b> 应用服务接口
 */
public interface AppService {
	/**
	 * Returns the app entries to show, built from local data with no network call.
	 */
	public List<App> loadApps(Context context);

	/**
	 * Returns update details when the server's version differs from the given one, or null when it
	 * does not.
	 */
	public Update isExistNewVersion(String newestClientVersion,Context context) throws HttpException;
}
