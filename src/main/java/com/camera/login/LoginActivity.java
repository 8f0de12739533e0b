/*
 * Logs into the video platform through VMSNetSDK from a login form and, on success, stores the
 * returned server info in TempData. The click handler checks the address and collects the
 * credentials and the Wi-Fi MAC address on the UI thread. It then runs the SDK login on a new
 * thread and posts the result toast back with runOnUiThread.
 */
package com.camera.login;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;

import com.camera.data.TempData;
import com.hikvision.vmsnetsdk.ServInfo;
import com.hikvision.vmsnetsdk.VMSNetSDK;

/**
 * 视频监控平台登录：填平台地址、用户名、密码，经海康SDK登录，登录信息存入 TempData
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity_login);
		final EditText serverAddr = (EditText) findViewById(R.id.server_addr_et);
		final EditText userName = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.passwd);
		findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address and user name are trimmed; the password is taken exactly as typed.
				final String servAddr = serverAddr.getText().toString().trim();
				if (TextUtils.isEmpty(servAddr)) {
					Toast.makeText(LoginActivity.this, R.string.serveraddr_empty_tip, Toast.LENGTH_SHORT).show();
					return;
				}
				final String user = userName.getText().toString().trim();
				final String passwd = password.getText().toString();
				// MAC address of the current Wi-Fi connection, passed to the login call.
				final String macAddress = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
						.getConnectionInfo().getMacAddress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						ServInfo servInfo = new ServInfo();
						final boolean ret = VMSNetSDK.getInstance().login(servAddr, user, passwd, macAddress, servInfo);
						if (ret) {
							// TempData is written only on success, and from the background thread.
							TempData.getIns().setLoginData(servInfo);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, ret ? R.string.login_suc_tip : R.string.login_failed,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		});
	}
}
