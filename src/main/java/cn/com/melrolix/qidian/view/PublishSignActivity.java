/*
 * Edits the signed-in user's signature. onCreate fills the field from the def_sign extra and wires
 * the save text. save posts the trimmed text on the executor, then on the UI thread re-enables
 * save and either shows a failure toast or updates the host and closes.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 编辑个性签名(def_sign为原签名)，保存到服务器后“我”页显示新签名
 */
public class PublishSignActivity extends FoxIocActivity {

	@ViewInject(id = R.id.content)
	private EditText etSign;

	@Inject
	private HttpUtils httpUtils;

	/**
	 * Bound to the UI thread at construction; it carries the outcome back from the worker.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_sign);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_setting_sign_title);
		final TextView tvSave = headerView.getOperateTextView();
		tvSave.setVisibility(View.VISIBLE);
		tvSave.setText(R.string.save);
		etSign.setText(getIntent().getStringExtra("def_sign"));
		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the request so only one save is pending; the posted Runnable
				// always re-enables it.
				tvSave.setEnabled(false);
				// Trimmed text is sent with no local check, so an empty signature is sent too.
				save(etSign.getText().toString().trim(), tvSave);
			}
		});
	}

	private void save(final String sign, final TextView tvSave) {
		final AppContext appContext = (AppContext) getApplication();
		final String url = httpUtils.getHost() + "services/lexin/user/" + appContext.getHost().getId() + "/signature/update";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					// The server takes the signature under the field name status.
					params.put("status", sign);
					JsonObject res = new Gson().fromJson(httpUtils.httpPostForString(PublishSignActivity.this, url, params), JsonObject.class);
					// Success requires a reply object with a true success field; a null reply, a
					// missing field or an exception leaves ok false.
					ok = res != null && res.has("success") && res.get("success").getAsBoolean();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean saved = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						tvSave.setEnabled(true);
						if (!saved) {
							FoxToast.showException(PublishSignActivity.this, R.string.settings_sign_fail, Toast.LENGTH_SHORT);
							return;
						}
						// Contact.setStatus also stores the signed-in user's own signature as key_user_status
						appContext.getHost().setStatus(sign);
						FoxToast.showToast(PublishSignActivity.this, R.string.settings_sign_suc, Toast.LENGTH_SHORT);
						finish();
					}
				});
			}
		});
	}
}
