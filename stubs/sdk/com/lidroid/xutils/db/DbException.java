// Stands in for the xUtils 2.x fork's com.lidroid.xutils.db.DbException (checked database error).
package com.lidroid.xutils.db;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
