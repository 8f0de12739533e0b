/*
 * Static entry point that passes opening a named, versioned database on to xUtils DbUtils.create.
 */
package com.cysano.foxdb.core;

import android.content.Context;

import com.lidroid.xutils.db.DbUtils;

/**
 * 数据库入口：打开（或复用已打开的）应用私有数据库
 */
public class FoxDB {

	public static DbUtils create(Context context, String dbName, int version) {
		return DbUtils.create(context, dbName, version);
	}
}
