/*
 * Lists every account saved in the local database and switches to another one on tap. onCreate
 * marks the account whose userId equals the current host id. The list shows title, username,
 * checkbox and avatar for each row. Tapping an unselected row stores that account as default,
 * stops the message service, clears the context data and sends the relogin broadcast before
 * closing.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.entity.Account;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.AccountItem;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号管理：本机记住的账号(tb_account)，点另一个账号即以它重新登录
 */
public class SettingsAccountsView extends FoxIocActivity {

	@ViewInject(id = R.id.view_settings_account_listview)
	private ListView lvAccounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_account);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_account_manage);
		final AppContext appContext = (AppContext) getApplication();
		// Read once, so the check marks reflect the account that was signed in when the screen
		// opened.
		final String hostId = appContext.getHost().getId();
		List<AccountItem> items = new ArrayList<AccountItem>();
		try {
			// Opens the database with the app's name and version; a DbException is logged and
			// leaves the list empty.
			List<Account> found = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION).findAll(Selector.from(Account.class));
			// A null result from findAll is covered by this condition and also gives an empty
			// list.
			for (int i = 0; found != null && i < found.size(); i++) {
				// equals is called on each stored userId, so every saved account needs a non-null
				// one.
				items.add(new AccountItem(found.get(i), found.get(i).getUserId().equals(hostId)));
			}
		} catch (DbException e) {
			Log.e("Xiaoxin-SettingsAccountsView", "load accounts failed: " + e.getMessage());
		}
		lvAccounts.setAdapter(new ArrayAdapter<AccountItem>(this, R.layout.item_account, R.id.item_account_title, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				AccountItem item = getItem(position);
				((TextView) v.findViewById(R.id.item_account_title)).setText(item.getName());
				((TextView) v.findViewById(R.id.item_account_content)).setText(item.getUsername());
				((CheckBox) v.findViewById(R.id.item_account_checkbox)).setChecked(item.isSelected());
				// The avatar load is skipped when the account has no photo.
				if (item.getPhoto() != null) {
					appContext.getBitmapManager().loadAvatarBitmap(SettingsAccountsView.this, item.getPhoto().getUrl(),
							item.getPhoto().getId(), item.toContactItem().getRole(), (ImageView) v.findViewById(R.id.item_account_photo));
				}
				return v;
			}
		});
		lvAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AccountItem item = (AccountItem) parent.getItemAtPosition(position);
				// Tapping the current account does nothing.
				if (item.isSelected()) {
					return;
				}
				// 记为默认账号后像切换语言那样重新走启动页
				appContext.setDefaultAccount(AppContext.getSharedPreferenceUtils(), item.toAccount());
				// The new default is saved first, then the service is stopped and the context data
				// cleared, and only then does the broadcast go out.
				appContext.stopMessageService();
				appContext.clearAllContextData();
				sendBroadcast(new Intent("cn.com.melrolix.Settings.ACCOUNT_RELOGIN"));
				finish();
			}
		});
	}
}
