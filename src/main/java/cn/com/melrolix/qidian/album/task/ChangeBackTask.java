/*
 * Background task that uploads one image file as the user's space cover in a multipart POST and
 * returns the server reply, trimmed.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;

import cn.com.melrolix.qidian.AppContext;

import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传个人空间封面，结果为服务器返回的新封面资源id，"0"表示被拒绝
 */
public class ChangeBackTask extends BaseTask<File, String> {

	public ChangeBackTask(Context context) {
		super(context);
	}

	@Override
	protected String doTask(File... params) throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		String url = httpUtils.getHost() + "services/lexin/space/" + AppContext.getInstance().getHost().getId()
				+ "/frontcover/upload";
		Map<String, File> files = new HashMap<String, File>();
		// Only params[0] is sent, keyed by its absolute path; a missing argument makes doTask
		// throw, which reaches onFailed.
		files.put(params[0].getAbsolutePath(), params[0]);
		// Trimming drops surrounding whitespace, so a reply of "0\n" compares equal to "0".
		return httpUtils.httpPostForString(mContext, url, null, files).trim();
	}
}
