/*
 * Copies an App and adds a classify value plus icons that are decoded lazily from resources chosen
 * by the name's pinyin head characters. Each icon getter decodes at most once and caches the
 * bitmap; when the head characters are empty it falls back to a plus icon. The constructor does
 * not set classify, so it starts at 0, which is CLASSIFY_SERVICE. Equality and hashing use the id
 * alone.
 */
package cn.com.melrolix.qidian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.melrolix.chat.core.entity.App;
import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.utils.Constants;

import com.cysano.foxutils.data.StringUtils;

public class AppItem extends App {

	public static final String TAG = "LeChat-AppItem";

	public static final int CLASSIFY_SERVICE = 0;
	public static final int CLASSIFY_TOOL = 1;

	private int classify;
	private Bitmap icon;
	private Bitmap iconNewMsg;

	public AppItem(App app) {
		super();
		this.setCreateDate(app.getCreateDate());
		this.setId(app.getId());
		this.setIsExistNewMessage(app.getIsExistNewMessage());
		this.setModifyDate(app.getModifyDate());
		this.setName(app.getName());
		this.setNamePinYinHeadChar(app.getNamePinYinHeadChar());
		this.setNameQuanPin(app.getNameQuanPin());
	}

	public Bitmap getIcon(Context context) {
		if (!StringUtils.isEmpty(this.getNamePinYinHeadChar()) && icon == null) {
			// The resource id comes from Constants.AppIconMap keyed by the head characters; once
			// icon is non-null, neither branch runs again.
			this.icon = BitmapFactory.decodeResource(context.getResources(), Constants.AppIconMap.get(this.getNamePinYinHeadChar()));
		} else if (icon == null) {
			this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_plus_black);
		}
		return icon;
	}

	public Bitmap getIconNewMsg(Context context) {
		if (!StringUtils.isEmpty(this.getNamePinYinHeadChar()) && iconNewMsg == null) {
			// Uses the key with "_msg" appended, so head characters "abc" look up "abc_msg".
			this.iconNewMsg = BitmapFactory.decodeResource(context.getResources(), Constants.AppIconMap.get(this.getNamePinYinHeadChar() + "_msg"));
		} else if (iconNewMsg == null) {
			this.iconNewMsg = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_plus_black);
		}
		return iconNewMsg;
	}

	public int getClassify() {
		return classify;
	}

	public void setClassify(int classify) {
		this.classify = classify;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppItem other = (AppItem) obj;
		// getId() must be non-null on this instance.
		if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

}
