package com.camera.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;

/**
 * 视频监控平台登录；本机没有监控平台可连(海康SDK为替身)，登录总是失败并如实提示
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity_login);
		final EditText serverAddr = (EditText) findViewById(R.id.server_addr_et);
		findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LoginActivity.this, TextUtils.isEmpty(serverAddr.getText().toString().trim())
						? R.string.serveraddr_empty_tip : R.string.login_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
