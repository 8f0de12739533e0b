// Stands in for the xUtils 2.x fork's WHERE clause builder: "column op ?" terms joined by AND, values
// bound as parameters; a null value with "=" or "is" gives IS NULL, with other operators IS NOT NULL.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private StringBuilder sql = new StringBuilder();
	private List<Object> args = new ArrayList<Object>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		sql.append(sql.length() > 0 ? " AND " : "").append(column);
		if (value == null) {
			sql.append("=".equals(op) || "is".equalsIgnoreCase(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	public List<Object> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
