// Stands in for the xUtils 2.x fork's com.lidroid.xutils.db.DbUtils: a small ORM over android.database.sqlite.
// Every non-static, non-transient field of a simple type (String, int, long, boolean, float, double and their
// wrappers, Date) is a column of the same name; the field "id" (or "_id") is the key, auto-increment when it
// is an int/long. Table name from @annotation.Table, else the class's simple name; tables are made on first use.
package com.lidroid.xutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * create reuses one instance per database path and opens a new one only when none exists or the
 * old connection is closed. The finders, count, delete, save and update first pass through
 * table(), which runs CREATE TABLE IF NOT EXISTS the first time that instance meets a table name,
 * and they bind every value as text through str. Rows become entities through the no-argument
 * constructor, and only fields whose column exists and is non-null are set. save leaves out a null
 * or zero integer key so SQLite assigns it, then writes the row id back. saveOrUpdate counts rows
 * with the key to choose between update and insert.
 */
public class DbUtils {

	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(String.class, int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class,
			Date.class);
	private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();

	private SQLiteDatabase database;
	private Set<String> tables = new HashSet<String>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** 同一数据库文件只打开一次 */
	public static synchronized DbUtils create(Context context, String dbName, int version) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils db = instances.get(path);
		if (db == null || !db.database.isOpen()) {
			SQLiteDatabase database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			database.setVersion(version);
			db = new DbUtils(database);
			instances.put(path, db);
		}
		return db;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** 插入一行；自增主键为空（null/0）时由数据库生成并写回实体 */
	public void save(Object entity) throws DbException {
		try {
			Field id = idField(entity.getClass());
			ContentValues values = values(entity);
			boolean auto = isAuto(id) && idValue(entity) == null;
			if (auto) {
				values.remove(id.getName());
			}
			long rowId = database.insertOrThrow(table(entity.getClass()), null, values);
			if (auto) {
				id.set(entity, id.getType() == int.class || id.getType() == Integer.class ? (Object) (int) rowId : (Object) rowId);
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveOrUpdate(Object entity) throws DbException {
		Object id = idValue(entity);
		if (id != null && count(entity.getClass(), WhereBuilder.b(idField(entity.getClass()).getName(), "=", id)) > 0) {
			update(entity);
		} else {
			save(entity);
		}
	}

	/** 按主键更新全部列 */
	public void update(Object entity) throws DbException {
		try {
			Field id = idField(entity.getClass());
			ContentValues values = values(entity);
			values.remove(id.getName());
			database.update(table(entity.getClass()), values, id.getName() + "=?", new String[] { str(id.get(entity)) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			database.delete(table(entityType), where(where), args(where));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> T findFirst(Class<T> entityType, WhereBuilder where) throws DbException {
		List<T> list = query(entityType, where, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) query(selector.getEntityType(), selector.getWhere(), null);
	}

	public long count(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			return DatabaseUtils.queryNumEntries(database, table(entityType), where(where), args(where));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private <T> List<T> query(Class<T> entityType, WhereBuilder where, String limit) throws DbException {
		List<T> result = new ArrayList<T>();
		try {
			Cursor cursor = database.query(table(entityType), null, where(where), args(where), null, null, null, limit);
			try {
				List<Field> fields = fields(entityType);
				while (cursor.moveToNext()) {
					T entity = entityType.newInstance();
					for (Field f : fields) {
						int i = cursor.getColumnIndex(f.getName());
						if (i >= 0 && !cursor.isNull(i)) {
							f.set(entity, read(cursor, i, f.getType()));
						}
					}
					result.add(entity);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return result;
	}

	private synchronized String table(Class<?> entityType) {
		Class<?> k = entityType;
		while (k != null && !k.isAnnotationPresent(Table.class)) {
			k = k.getSuperclass();
		}
		String name = k == null ? entityType.getSimpleName() : k.getAnnotation(Table.class).name();
		if (!tables.contains(name)) {
			Field id = idField(entityType);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			for (Field f : fields(entityType)) {
				Class<?> t = f.getType();
				sql.append(f.getName()).append(t == String.class ? " TEXT"
						: t == float.class || t == double.class || t == Float.class || t == Double.class ? " REAL" : " INTEGER");
				if (f.getName().equals(id.getName())) {
					sql.append(isAuto(id) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
				sql.append(',');
			}
			sql.setCharAt(sql.length() - 1, ')');
			database.execSQL(sql.toString());
			tables.add(name);
		}
		return name;
	}

	private static List<Field> fields(Class<?> entityType) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = entityType; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && TYPES.contains(f.getType())) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Field idField(Class<?> entityType) {
		for (Field f : fields(entityType)) {
			if (f.getName().equals("id") || f.getName().equals("_id")) {
				return f;
			}
		}
		throw new IllegalArgumentException(entityType.getName() + " has no id field");
	}

	private static boolean isAuto(Field id) {
		Class<?> t = id.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	/** 主键值；自增主键的 0 视为未设 */
	private static Object idValue(Object entity) {
		Field id = idField(entity.getClass());
		try {
			Object v = id.get(entity);
			return isAuto(id) && v != null && ((Number) v).longValue() == 0 ? null : v;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ContentValues values(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			values.put(f.getName(), str(f.get(entity)));
		}
		return values;
	}

	/** 值以文本绑定，由列的类型亲和性转换：布尔为 1/0，日期为毫秒 */
	private static String str(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		} else if (v instanceof Date) {
			return String.valueOf(((Date) v).getTime());
		}
		return v == null ? null : v.toString();
	}

	private static String where(WhereBuilder where) {
		return where == null ? null : where.toString();
	}

	private static String[] args(WhereBuilder where) {
		if (where == null) {
			return null;
		}
		String[] args = new String[where.getArgs().size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = str(where.getArgs().get(i));
		}
		return args;
	}

	private static Object read(Cursor c, int i, Class<?> type) {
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
		}
		return c.getString(i);
	}
}
