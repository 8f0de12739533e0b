/*
 * Two-step registration dialog. Each show resets it to a role picker; picking a role swaps in the
 * account form, and the next button posts the form on the app executor. The background task ends
 * by sending one message to a Handler. The Handler re-enables the button and then handles the
 * outcome. On success it shows a toast, copies the account into the owner activity's username
 * field and dismisses; on failure it shows the error text. The role from the first step is kept in
 * a field and read by the request.
 */
package cn.com.melrolix.qidian.dialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.widget.FoxToast;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

/**
 * 注册：先选身份(老师/学生/家长)，再填账号密码，提交到services/lexin/user/register；
 * 成功后把账号填入登录页的用户名框
 */
public class RegistDialog extends Dialog implements View.OnClickListener {

	/**
	 * Message codes passed from the worker task to the handler.
	 */
	private static final int REGIST_SUCCESS = 1;
	private static final int REGIST_FAILED = 2;

	private String host;
	private String role;
	private EditText etAccount;
	private EditText etPassword;
	private View btnNext;

	/**
	 * Created without a Looper argument, so it is bound to the constructing thread's looper. The
	 * dialog therefore has to be built on a looper thread, normally the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			btnNext.setEnabled(true);
			if (msg.what == REGIST_SUCCESS) {
				FoxToast.showToast(getContext(), R.string.account_regist_success, Toast.LENGTH_SHORT);
				// If there is no owner activity, or the view is missing or is not a TextView, the
				// prefill is skipped.
				View username = getOwnerActivity() == null ? null : getOwnerActivity().findViewById(
						R.id.view_login_username);
				if (username instanceof TextView) {
					((TextView) username).setText(etAccount.getText().toString().trim());
				}
				dismiss();
			} else {
				FoxToast.showException(getContext(), (String) msg.obj, Toast.LENGTH_SHORT);
			}
		}
	};

	public RegistDialog(Context context, String host) {
		super(context, R.style.FoxDialog);
		this.host = host;
		// Only an Activity context gives the dialog an owner, which the success path needs to
		// prefill the login field.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}

	/**
	 * 每次打开都从选身份开始
	 */
	@Override
	public void show() {
		// Setting the content view on every show discards any earlier form, so a reopened dialog
		// starts again at role selection.
		setContentView(R.layout.dialog_regist);
		getWindow().setLayout(getContext().getResources().getDisplayMetrics().widthPixels * 5 / 6,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.dialog_regist_selector_teacher).setOnClickListener(this);
		findViewById(R.id.dialog_regist_selector_student).setOnClickListener(this);
		findViewById(R.id.dialog_regist_selector_parent).setOnClickListener(this);
		super.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_regist_selector_teacher:
			showAccountInput("teacher");
			break;
		case R.id.dialog_regist_selector_student:
			showAccountInput("student");
			break;
		case R.id.dialog_regist_selector_parent:
			showAccountInput("parent");
			break;
		case R.id.view_regist_next:
			regist();
			break;
		}
	}

	private void showAccountInput(String role) {
		this.role = role;
		// Replaces the picker. The fields are looked up again because this layout creates new
		// views.
		setContentView(R.layout.view_regist);
		etAccount = (EditText) findViewById(R.id.account_input);
		etPassword = (EditText) findViewById(R.id.login_input);
		btnNext = findViewById(R.id.view_regist_next);
		btnNext.setOnClickListener(this);
	}

	private void regist() {
		final String username = etAccount.getText().toString().trim();
		final String password = etPassword.getText().toString();
		// The username is trimmed before the check, while the password is used exactly as typed.
		if (StringUtils.isEmpty(username)) {
			FoxToast.showException(getContext(), R.string.ex_username_not_found, Toast.LENGTH_SHORT);
			return;
		}
		if (StringUtils.isEmpty(password)) {
			FoxToast.showException(getContext(), R.string.ex_password_not_found, Toast.LENGTH_SHORT);
			return;
		}
		// Stays disabled until the handler answers, so a second tap cannot send a duplicate
		// request.
		btnNext.setEnabled(false);
		AppContext.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Starts as a failure carrying the network error text, so any outcome that does
				// not overwrite it reports that text.
				Message msg = handler.obtainMessage(REGIST_FAILED,
						getContext().getString(R.string.ex_network_error));
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("username", username);
				params.put("password", password);
				// The username is also sent as the display name.
				params.put("name", username);
				params.put("role", role);
				try {
					String result = new HttpUtils().httpPostForString(getContext(),
							host + "services/lexin/user/register", params);
					JSONObject json = new JSONObject(result);
					// success=true turns the message into a success. Otherwise a non-empty server
					// msg replaces the default text, and an empty msg keeps it.
					if (json.optBoolean("success")) {
						msg.what = REGIST_SUCCESS;
					} else if (!StringUtils.isEmpty(json.optString("msg"))) {
						msg.obj = json.optString("msg");
					}
				} catch (HttpException e) {
					// An HttpException without a message keeps the network error text.
					if (e.getMessage() != null) {
						msg.obj = e.getMessage();
					}
				} catch (JSONException e) {
					msg.obj = getContext().getString(R.string.ex_response_illegal);
				}
				// Sent once after whichever outcome was handled above.
				msg.sendToTarget();
			}
		});
	}
}
