package com.camera.login;

import android.app.Activity;

/**
 * 视频监控平台登录
 */
public class LoginActivity extends Activity {

}
