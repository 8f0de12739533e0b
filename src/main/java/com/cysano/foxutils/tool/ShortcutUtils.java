/*
 * Pins a launcher shortcut that opens a given activity and checks whether that shortcut is already
 * pinned. Both methods use one fixed shortcut id. The check therefore finds only the shortcut this
 * class creates, and a repeat request refers to that same shortcut.
 */
package com.cysano.foxutils.tool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

public class ShortcutUtils {

	private static final String SHORTCUT_ID = "launcher_shortcut";

	public boolean hasShortcut(Activity activity) {
		for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
			// Matched by id only; label, icon and target are not compared.
			if (SHORTCUT_ID.equals(info.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 请求桌面添加启动launchActivity的快捷方式
	 */
	public void CreateShot(Activity activity, int iconRes, Class<?> launchActivity) {
		ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
		// On launchers that can't pin shortcuts, the request is skipped without any signal to the
		// caller.
		if (manager.isRequestPinShortcutSupported()) {
			ShortcutInfo info = new ShortcutInfo.Builder(activity, SHORTCUT_ID)
					.setShortLabel(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
					.setIcon(Icon.createWithResource(activity, iconRes))
					.setIntent(new Intent(activity, launchActivity).setAction(Intent.ACTION_MAIN)).build();
			// Passing null means no callback is sent when the user confirms the pin.
			manager.requestPinShortcut(info, null);
		}
	}

}
