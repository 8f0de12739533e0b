// Stand-in for the ShareSDK one-key share kit (cn.sharesdk.onekeyshare): the WeChat share outcome, per platform.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface WexinCustomCallback {

	void onCancel(Platform plat);

	void onError(Platform plat);

	void onComplete(Platform plat);
}
