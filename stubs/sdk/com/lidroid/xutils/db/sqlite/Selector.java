// Stands in for the xUtils 2.x fork's query selector: an entity class and an optional WHERE clause.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private Class<?> entityType;
	private WhereBuilder where;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(WhereBuilder where) {
		this.where = where;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhere() {
		return where;
	}
}
