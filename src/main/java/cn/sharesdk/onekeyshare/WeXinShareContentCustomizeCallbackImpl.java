/*
 * A share-content callback that puts the stored text into the share parameters, using the default
 * text when the stored text is empty.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

import com.cysano.foxutils.data.StringUtils;

public class WeXinShareContentCustomizeCallbackImpl implements ShareContentCustomizeCallback {

  private String text;
  private String defText;

  public WeXinShareContentCustomizeCallbackImpl(String shareText, String defaultText) {
    this.text = shareText;
    this.defText = defaultText;
  }

  @Override
  public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
    // The fallback overwrites the field, so every later share reuses the default.
    if (StringUtils.isEmpty(text)) text = defText;
    paramsToShare.setText(text);
  }
}
