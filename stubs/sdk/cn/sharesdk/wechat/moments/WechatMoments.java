// Stand-in for the ShareSDK WeChat moments platform (cn.sharesdk.wechat): no client is reachable.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
}
