// Stand-in for the ShareSDK WeChat favorites platform (cn.sharesdk.wechat): no client is reachable.
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
}
