// Stand-in for the ShareSDK one-key share kit (cn.sharesdk.onekeyshare): hands a share's outcome on to a WexinCustomCallback.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class WexinCustomPlatformActionListener implements PlatformActionListener {

	private WexinCustomCallback callback;

	public WexinCustomPlatformActionListener(WexinCustomCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		callback.onError(platform);
	}
}
