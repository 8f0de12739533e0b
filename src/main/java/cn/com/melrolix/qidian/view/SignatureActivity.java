package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 个人资料：从服务器取姓名、身份和个性签名(key_user_center_id为用户id)，可给对方发消息
 */
public class SignatureActivity extends FoxIocActivity {

	public static final String TYPE = "type";
	public static final String ROLE = "role";
	public static final String FRIEND_ID = "friend_id";
	public static final String ISADDED = "is_added";
	public static final String New_Friend = "new_friend";

	public static final String TYPE_SELF = "self";
	public static final String TYPE_FRIEND = "friend";
	public static final String TYPE_STRANGER = "stranger";

	public static final int ADD_FRIEND_FORRESULT = 11;
	public static final int AGREE_FRIEND_FORRESULT = 12;

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.user_name)
	private TextView tvName;
	@ViewInject(id = R.id.settings_profiles_class_tv)
	private TextView tvRole;
	@ViewInject(id = R.id.sign_tv)
	private TextView tvSign;
	@ViewInject(id = R.id.settings_profiles_send_bt)
	private View btnSend;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private Handler handler = new Handler();
	private String userId;
	private String name;
	private String role;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_setting_signature);
		appContext = (AppContext) getApplication();
		userId = String.valueOf(getIntent().getStringExtra("key_user_center_id"));
		role = getIntent().getStringExtra(ROLE);
		tvTitle.setText(R.string.settings_profiles_title);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 自己的资料不能给自己发消息
		btnSend.setVisibility(TYPE_SELF.equals(getIntent().getStringExtra(TYPE)) ? View.GONE : View.VISIBLE);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactItem item = appContext.getGroupContactItem(Long.parseLong(userId), name, role);
				startActivity(new Intent(SignatureActivity.this, ChatView.class)
						.putExtra("key_contact_id", userId).putExtra("key_contact_item", item));
			}
		});
		final String url = httpUtils.getHost() + "services/lexin/user/" + userId + "/signature";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				JsonObject res = null;
				try {
					res = new Gson().fromJson(httpUtils.httpGetForString(SignatureActivity.this, url), JsonObject.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JsonObject result = res;
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(result);
					}
				});
			}
		});
	}

	private void show(JsonObject res) {
		if (res == null || !res.has("name")) {
			tvSign.setText(R.string.ex_network_error);
			return;
		}
		name = res.get("name").getAsString();
		role = res.has("role") ? res.get("role").getAsString() : role;
		tvName.setText(name);
		int roleText = "teacher".equals(role) ? R.string.role_teacher : "parent".equals(role) ? R.string.role_parent
				: "student".equals(role) ? R.string.role_student : 0;
		tvRole.setText(roleText == 0 ? role : getString(roleText));
		String sign = res.has("status") && !res.get("status").isJsonNull() ? res.get("status").getAsString() : null;
		if (StringUtils.isEmpty(sign)) {
			tvSign.setText(R.string.view_settings_signature_nodata);
		} else {
			tvSign.setText(getString(R.string.settings_profiles_sign) + "：" + sign);
		}
	}
}
