/*
 * Wraps one SQLite transaction begun in the constructor; commit or rollback ends it once, and any
 * later call does nothing.
 */
package com.cysano.foxdb.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * 当前线程上的事务：commit 提交；会话中的操作出错时回滚
 */
public class Transaction {

	private SQLiteDatabase db;
	private boolean open = true;

	Transaction(SQLiteDatabase db) {
		this.db = db;
		db.beginTransaction();
	}

	public void commit() {
		if (open) {
			open = false;
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	void rollback() {
		if (open) {
			open = false;
			db.endTransaction();
		}
	}
}
