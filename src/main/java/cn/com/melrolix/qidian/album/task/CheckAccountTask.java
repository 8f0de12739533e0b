/*
 * Background task that logs in again with params[0] as the username and params[1] as the password.
 */
package cn.com.melrolix.qidian.album.task;

import android.content.Context;

import cn.com.melrolix.chat.core.exception.ContactLoginException;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.chat.ContactServiceImpl;

/**
 * 用保存的用户名、密码重新登录，校验账号是否仍有效；服务器无响应时任务失败
 */
public class CheckAccountTask extends BaseTask<String, Boolean> {

	public CheckAccountTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doTask(String... params) throws Exception {
		try {
			// True when login returns a non-null result, false when it returns null.
			return new ContactServiceImpl().login(params[0], params[1], true, mContext) != null;
		} catch (ContactLoginException e) {
			// Only the server-not-responding message is rethrown and so reaches onFailed; any
			// other login error means the account is invalid and yields false.
			if (mContext.getString(R.string.ex_login_failed_server_not_response).equals(e.getMessage())) {
				throw e;
			}
			return false;
		}
	}
}
