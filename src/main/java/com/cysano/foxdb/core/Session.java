/*
 * Maps annotated entity classes to SQLite tables and runs reads and writes on the database
 * obtained from DbUtils. Every public operation goes through table, which creates the table the
 * first time this Session uses it and remembers its name. Each also goes through fields, which
 * collects annotated fields from the class and its superclasses. value turns field values into SQL
 * values, and read turns cursor values back. beginTransaction opens a Transaction on the same
 * database, and any failure in list, save or update passes through fail, which rolls that
 * transaction back and forgets the tables created.
 */
package com.cysano.foxdb.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;
import com.lidroid.xutils.db.DbUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 会话：按实体注解读写数据库。只有 @Id/@Column/@ManyToOne 字段入库，列名为字段名，
 * @ManyToOne 存为 "字段名_id"（目标实体的主键）；表在首次使用时建立。
 * 出错时抛出运行时异常，若有未提交的事务则先回滚。
 */
public class Session {

	private SQLiteDatabase db;
	private Transaction tx;
	/**
	 * Names of tables already created through this Session, so CREATE TABLE runs once per name
	 * until a rollback clears the set.
	 */
	private Set<String> tables = new HashSet<String>();

	public Session(DbUtils dbUtils) {
		this.db = dbUtils.getDatabase();
	}

	public Transaction beginTransaction() {
		// Replaces any earlier Transaction reference; fail only rolls back the latest one.
		tx = new Transaction(db);
		return tx;
	}

	public <T> List<T> list(Class<T> clazz) {
		return list(null, null, clazz);
	}

	/**
	 * where 为 SQL 条件，"?" 依次绑定 args（实体参数取其主键）
	 */
	public <T> List<T> list(String where, Object[] args, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		try {
			String[] params = null;
			if (args != null) {
				params = new String[args.length];
				for (int i = 0; i < args.length; i++) {
					// Entities become their key and booleans become 1 or 0 through value; each
					// result is then bound as its string form.
					params[i] = String.valueOf(value(args[i]));
				}
			}
			List<Field> fields = fields(clazz);
			// table(clazz) also creates the table if this Session has not seen it yet.
			Cursor c = db.rawQuery("SELECT * FROM " + table(clazz) + (where == null ? "" : " WHERE " + where), params);
			try {
				while (c.moveToNext()) {
					// Each row becomes a new instance made with the no-argument constructor.
					T entity = clazz.newInstance();
					for (Field f : fields) {
						int i = c.getColumnIndex(column(f));
						// Fields with no matching column or with a NULL value keep whatever the
						// constructor set.
						if (i >= 0 && !c.isNull(i)) {
							f.set(entity, read(c, i, f.getType()));
						}
					}
					result.add(entity);
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw fail(e);
		}
		return result;
	}

	/**
	 * 取 entity 的 @ManyToOne 字段 field 所指的完整对象
	 */
	public <T> T findObjectFrom(Object entity, String field, Class<T> clazz) {
		Object ref = null;
		// Searches annotated fields across the class hierarchy; if a name repeats, the last match
		// wins.
		for (Field f : fields(entity.getClass())) {
			if (f.getName().equals(field)) {
				ref = get(f, entity);
			}
		}
		if (ref == null) {
			return null;
		}
		// ref is the key-only instance built by read; value reduces it to its key for the query on
		// clazz's @Id column.
		List<T> list = list(idField(clazz).getName() + " = ?", new Object[] { ref }, clazz);
		return list.isEmpty() ? null : list.get(0);
	}

	public void save(Object entity) {
		try {
			Field id = idField(entity.getClass());
			Object idValue = get(id, entity);
			// A key is generated only when it is null or an empty string and the field has
			// @GeneratedValue; the strategy value is not read.
			if ((idValue == null || "".equals(idValue)) && id.isAnnotationPresent(GeneratedValue.class)) {
				id.set(entity, UUID.randomUUID().toString());
			}
			List<Field> fields = fields(entity.getClass());
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(table(entity.getClass())).append(" (");
			// One bound argument per annotated field, in fields() order, so the column list and
			// the placeholders line up.
			Object[] args = new Object[fields.size()];
			for (int i = 0; i < args.length; i++) {
				sql.append(i > 0 ? "," : "").append(column(fields.get(i)));
				args[i] = value(get(fields.get(i), entity));
			}
			// Starts with one placeholder and adds the rest; there is always at least one field,
			// because idField has already thrown when there is no @Id.
			sql.append(") VALUES (?");
			for (int i = 1; i < args.length; i++) {
				sql.append(",?");
			}
			db.execSQL(sql.append(")").toString(), args);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public void update(Object entity) {
		try {
			Field id = idField(entity.getClass());
			List<Field> fields = fields(entity.getClass());
			StringBuilder sql = new StringBuilder("UPDATE ").append(table(entity.getClass())).append(" SET ");
			// One extra slot holds the key for the WHERE clause.
			Object[] args = new Object[fields.size() + 1];
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? "," : "").append(column(fields.get(i))).append("=?");
				args[i] = value(get(fields.get(i), entity));
			}
			args[fields.size()] = value(get(id, entity));
			// The key column is named after the key field. SET also writes the key column with its
			// current value.
			db.execSQL(sql.append(" WHERE ").append(id.getName()).append("=?").toString(), args);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	private RuntimeException fail(Exception e) {
		// Rolls back only while a transaction is open on the database; the exception is then
		// returned for the caller to throw.
		if (tx != null && db.inTransaction()) {
			tx.rollback();
			tables.clear(); // 事务中建的表也被回滚
		}
		// Checked exceptions are wrapped in IllegalStateException.
		return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
	}

	private String table(Class<?> clazz) {
		Class<?> k = clazz;
		// Walks up to the nearest class carrying @Table, so subclasses share the parent's table.
		while (k != null && !k.isAnnotationPresent(Table.class)) {
			k = k.getSuperclass();
		}
		if (k == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no @Table");
		}
		String name = k.getAnnotation(Table.class).name();
		if (!tables.contains(name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			for (Field f : fields(clazz)) {
				// A reference column takes the type of the target's key field.
				Class<?> type = f.isAnnotationPresent(ManyToOne.class) ? idField(f.getType()).getType() : f.getType();
				sql.append(column(f)).append(type == String.class || type.isEnum() ? " TEXT"
						: type == float.class || type == double.class || type == Float.class || type == Double.class ? " REAL" : " INTEGER");
				if (f.isAnnotationPresent(Id.class)) {
					sql.append(" PRIMARY KEY");
				} else if (f.isAnnotationPresent(Column.class) && !f.getAnnotation(Column.class).nullable()) {
					sql.append(" NOT NULL");
				}
				sql.append(',');
			}
			// Turns the trailing comma into the closing parenthesis. For example, a String field
			// id marked @Id and an int field age give CREATE TABLE IF NOT EXISTS t (id TEXT
			// PRIMARY KEY,age INTEGER).
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
			tables.add(name);
		}
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// Subclass fields come first, then each superclass's; setAccessible lets private fields be
		// read and written.
		for (Class<?> k = clazz; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(ManyToOne.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Field idField(Class<?> clazz) {
		for (Field f : fields(clazz)) {
			if (f.isAnnotationPresent(Id.class)) {
				return f;
			}
		}
		throw new IllegalArgumentException(clazz.getName() + " has no @Id");
	}

	private static String column(Field f) {
		// For example, a @ManyToOne field owner is stored in the column owner_id.
		return f.isAnnotationPresent(ManyToOne.class) ? f.getName() + "_id" : f.getName();
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 字段值转为 SQLite 值：布尔为 1/0，日期为毫秒，枚举为名称，实体为其主键 */
	private static Object value(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		} else if (v instanceof Date) {
			return ((Date) v).getTime();
		} else if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		} else if (v == null || v instanceof String || v instanceof Number) {
			return v;
		}
		// Any other object is treated as an entity and replaced by its key, converted the same
		// way. For example, an entity whose @Id holds the Long 7 becomes 7.
		return value(get(idField(v.getClass()), v));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Cursor c, int i, Class<?> type) throws Exception {
		if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		} else if (type == Date.class) {
			return new Date(c.getLong(i));
		} else if (type.isEnum()) {
			// Stored names must match a constant; Enum.valueOf throws for an unknown one.
			return Enum.valueOf((Class) type, c.getString(i));
		} else if (type == String.class) {
			return c.getString(i);
		}
		// @ManyToOne：只带主键的引用，完整对象由 findObjectFrom 取得
		Object ref = type.newInstance();
		Field id = idField(type);
		// The column holds the key, so it is read with the type of the target's key field.
		id.set(ref, read(c, i, id.getType()));
		return ref;
	}
}
