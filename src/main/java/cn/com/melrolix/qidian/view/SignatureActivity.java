/*
 * Shows a user's profile fetched from the server and offers one action button. onCreate reads the
 * user id, role and type extras and sets the button: hidden for self, chat for friends, and add,
 * waiting or agree for strangers. onResume fetches name, role and signature each time and hands
 * the reply to show. apply sends either an agree or an add request and, on success, returns the
 * user id to the caller.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料：从服务器取姓名、身份和个性签名(key_user_center_id为用户id)，可给对方发消息；
 * 陌生人则是加好友(已申请的等待验证)，从新的朋友进来是同意申请，成功后把用户id交回调用方
 */
public class SignatureActivity extends FoxIocActivity {

	/**
	 * Intent extra keys read by onCreate and apply; TYPE holds one of the TYPE_ values below.
	 */
	public static final String TYPE = "type";
	public static final String ROLE = "role";
	public static final String FRIEND_ID = "friend_id";
	public static final String ISADDED = "is_added";
	public static final String New_Friend = "new_friend";

	public static final String TYPE_SELF = "self";
	public static final String TYPE_FRIEND = "friend";
	public static final String TYPE_STRANGER = "stranger";

	/**
	 * Request codes for callers that open this screen to add or agree to a friend; a success comes
	 * back as RESULT_OK with key_user_center_id.
	 */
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
	private Button btnSend;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private Handler handler = new Handler();
	/**
	 * String.valueOf turns a missing extra into the text "null".
	 */
	private String userId;
	/**
	 * Filled by show from the server; until then the chat button would pass a null name.
	 */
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
		// agree is true whenever the New_Friend extra is present, whatever its value.
		final boolean stranger = TYPE_STRANGER.equals(getIntent().getStringExtra(TYPE)), agree = getIntent().hasExtra(New_Friend);
		if (stranger) {
			// A pending request counts only when not agreeing; for example, a stranger with
			// is_added true and no new_friend extra gets the waiting label on a disabled button.
			boolean added = !agree && getIntent().getBooleanExtra(ISADDED, false);
			btnSend.setText(agree ? R.string.agreen : added ? R.string.waitingconfirm : R.string.addfriend);
			btnSend.setEnabled(!added);
		}
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stranger) {
					apply(agree);
					return;
				}
				// The id must parse as a long; the role may still be the one from the intent if
				// show has not replaced it.
				ContactItem item = appContext.getGroupContactItem(Long.parseLong(userId), name, role);
				startActivity(new Intent(SignatureActivity.this, ChatView.class)
						.putExtra("key_contact_id", userId).putExtra("key_contact_item", item));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到资料页重读，从签名编辑回来即显示新签名
		final String url = httpUtils.getHost() + "services/lexin/user/" + userId + "/signature";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				JsonObject res = null;
				try {
					// Any failure leaves res null, and show then displays the network error text.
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

	/** 同意对方的好友申请(同新的朋友列表)或申请加对方为好友 */
	private void apply(final boolean agree) {
		// Disabled until the reply; a failure re-enables it and a success finishes the screen.
		btnSend.setEnabled(false);
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String host = appContext.getHost().getId();
				Map<String, Object> map = new HashMap<String, Object>();
				boolean ok = false;
				try {
					if (agree) {
						// Agree path: ids and agree=true go into the query string through
						// formatUrl, and only a body of exactly "true" counts as success.
						map.put("ids", getIntent().getStringExtra(FRIEND_ID));
						map.put("agree", true);
						ok = "true".equals(httpUtils.httpGetForString(SignatureActivity.this, httpUtils.formatUrl(
								httpUtils.getHost() + "services/lexin/friend/" + host + "/apply/deel", map)));
					} else {
						// Apply path: uid and fuid are posted, and success is read from the
						// reply's JSON; a non-JSON body or a missing success field throws and ends
						// as failure.
						map.put("uid", host);
						map.put("fuid", userId);
						ok = new Gson().fromJson(httpUtils.httpPostForString(SignatureActivity.this, httpUtils.getHost()
								+ "services/lexin/" + host + "/friend/" + userId + "/apply", map), JsonObject.class)
								.get("success").getAsBoolean();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							setResult(RESULT_OK, new Intent().putExtra("key_user_center_id", userId));
							finish();
						} else {
							btnSend.setEnabled(true);
							FoxToast.showToast(SignatureActivity.this, R.string.fail_msg, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	private void show(JsonObject res) {
		// A reply without name is treated as a failed load; the fields shown from an earlier load
		// keep their values.
		if (res == null || !res.has("name")) {
			tvSign.setText(R.string.ex_network_error);
			return;
		}
		name = res.get("name").getAsString();
		// A role from the server replaces the intent's role when present.
		role = res.has("role") ? res.get("role").getAsString() : role;
		tvName.setText(name);
		// The three known role strings map to localized labels; any other value is shown as-is,
		// for example "admin".
		int roleText = "teacher".equals(role) ? R.string.role_teacher : "parent".equals(role) ? R.string.role_parent
				: "student".equals(role) ? R.string.role_student : 0;
		tvRole.setText(roleText == 0 ? role : getString(roleText));
		// A missing status and a JSON null status both give a null sign.
		final String sign = res.has("status") && !res.get("status").isJsonNull() ? res.get("status").getAsString() : null;
		if (StringUtils.isEmpty(sign)) {
			// 邀请写签名只对自己的资料，点它同“我”页的签名一行打开签名编辑
			if (TYPE_SELF.equals(getIntent().getStringExtra(TYPE))) {
				tvSign.setText(R.string.view_settings_signature_nodata);
				tvSign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When OperAuthorVerify returns false, the join-class dialog opens instead
						// of the editor.
						if (!appContext.OperAuthorVerify()) {
							UIhelper.showJoinClassDialog(SignatureActivity.this, null);
						} else {
							// sign is null or empty on this path, so the editor opens with no
							// text.
							startActivity(new Intent(SignatureActivity.this, PublishSignActivity.class).putExtra("def_sign", sign));
						}
					}
				});
			} else {
				// Other people's empty signatures show nothing and stay non-clickable.
				tvSign.setText("");
			}
		} else {
			// Removes a listener an earlier show may have set while the signature was empty, so a
			// filled signature is not clickable.
			tvSign.setOnClickListener(null);
			tvSign.setText(getString(R.string.settings_profiles_sign) + "：" + sign);
		}
	}
}
