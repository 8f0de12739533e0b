// Stand-in for the ShareSDK one-key share kit (cn.sharesdk.onekeyshare), which no registry serves.
// No share client is installed here: show() shares nothing and reports "client not installed" as an error.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {

	public static final int ACTION_SHARE = 9;

	private PlatformActionListener callback;

	// 内容不会发出，故不保存
	public void setTitle(String title) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
	}

	public void setSilent(boolean silent) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/**
	 * With no callback nothing happens; otherwise the error always names a new WechatMoments.
	 */
	public void show(Context context) {
		if (callback != null) {
			callback.onError(new WechatMoments(), ACTION_SHARE, new IllegalStateException("WechatClientNotExist"));
		}
	}
}
