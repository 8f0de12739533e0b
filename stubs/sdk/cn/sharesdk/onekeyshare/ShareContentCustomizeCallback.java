// Stand-in for the ShareSDK one-key share kit (cn.sharesdk.onekeyshare): lets a caller change what a platform shares.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
