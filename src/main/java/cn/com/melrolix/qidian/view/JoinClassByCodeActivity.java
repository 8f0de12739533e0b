/*
 * Sends a class code typed by the user to the server and, on success, moves the app into that
 * class. onCreate wires the back and join buttons. join checks the code, disables the button and
 * posts the request on the shared executor. The parsed JSON, or null on any failure, comes back to
 * onJoined on the UI thread through the Handler. onJoined re-enables the button, then either shows
 * an error or stores the returned school and class ids, clears the host, sends the
 * com.oed.login.finish broadcast and opens Main.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入班级码加入班级：成功后记下学校和班级，通知登录页关闭，进入主页
 */
public class JoinClassByCodeActivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.join_code_edt)
	private EditText etCode;
	@ViewInject(id = R.id.join_code_bt)
	private Button btnJoin;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * worker run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_class_bycode);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.join_code_title);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				join();
			}
		});
	}

	private void join() {
		// Trimmed, so a code of only spaces counts as empty and is rejected before any request
		// goes out.
		final String code = etCode.getText().toString().trim();
		if (StringUtils.isEmpty(code)) {
			FoxToast.showException(this, R.string.join_input_code, Toast.LENGTH_SHORT);
			return;
		}
		// Stays disabled until onJoined runs, so repeated taps cannot send the same code twice
		// while a request is in flight.
		btnJoin.setEnabled(false);
		// Built on the UI thread from the current host id; for example, host id 42 gives
		// services/lexin/user/42/class/join after the HTTP host.
		final String url = httpUtils.getHost() + "services/lexin/user/" + appContext.getHost().getId() + "/class/join";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				JsonObject res = null;
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("code", code);
					// Any network or parse exception leaves res null, and onJoined treats null as
					// a failure.
					res = new Gson().fromJson(httpUtils.httpPostForString(JoinClassByCodeActivity.this, url, params), JsonObject.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JsonObject result = res;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onJoined(result);
					}
				});
			}
		});
	}

	private void onJoined(JsonObject res) {
		btnJoin.setEnabled(true);
		// A reply counts as success only with a success field that is true; a missing field or a
		// null reply both take the error path.
		if (res == null || !res.has("success") || !res.get("success").getAsBoolean()) {
			// The server's msg is shown when present; a null reply or one without msg shows
			// join_fail instead.
			String msg = res != null && res.has("msg") ? res.get("msg").getAsString() : getString(R.string.join_fail);
			FoxToast.showException(this, msg, Toast.LENGTH_SHORT);
			return;
		}
		SharedPreferenceUtils prefs = AppContext.getSharedPreferenceUtils();
		// Both ids are read from the success reply and stored as strings, alongside the
		// remember-account flag.
		prefs.put("key_user_school_id", res.get("schoolId").getAsString());
		prefs.put("key_class_id", res.get("classId").getAsString());
		prefs.put("key_is_remember_account", true);
		appContext.setHost(null); // 主页按新的学校重新读取当前用户
		// The broadcast goes out before Main starts and this activity finishes, so Main is left as
		// the visible screen.
		sendBroadcast(new Intent("com.oed.login.finish"));
		startActivity(new Intent(this, Main.class));
		finish();
	}
}
