package com.lidroid.xutils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbUtilsTest {

	@Table(name = "tb_row")
	public static class Row {
		int id;
		Long userId;
		String uid;
		String isNewF;
		boolean groupTitle;
		transient boolean checked;
	}

	private DbUtils db;

	@Before
	public void setUp() {
		db = DbUtils.create(RuntimeEnvironment.getApplication(), "db_xiaoxin.db", 11);
	}

	private Row row(long userId, String uid, String isNewF) throws DbException {
		Row row = new Row();
		row.userId = userId;
		row.uid = uid;
		row.isNewF = isNewF;
		row.groupTitle = true;
		db.save(row);
		return row;
	}

	@Test
	public void savedRowsAreFoundCountedAndUpdatedByWhereClause() throws DbException {
		Row first = row(5, "host", null);
		row(6, "host", null);
		row(5, "other", null);
		assertTrue(first.id > 0);

		WhereBuilder where = WhereBuilder.b("userId", "=", "5").and("uid", "=", "host");
		assertEquals(1, db.count(Row.class, where));
		Row found = db.findFirst(Row.class, where);
		assertEquals(first.id, found.id);
		assertTrue(found.groupTitle);

		found.uid = "moved";
		db.update(found);
		assertNull(db.findFirst(Row.class, where));
		assertEquals(0, db.count(Row.class, WhereBuilder.b("uid", "=", "nobody")));
	}

	@Test
	public void saveOrUpdateInsertsOnceThenUpdates() throws DbException {
		Row row = new Row();
		row.uid = "a";
		db.saveOrUpdate(row);
		row.uid = "b";
		db.saveOrUpdate(row);
		assertEquals(1, db.count(Row.class, null));
		assertEquals("b", db.findFirst(Row.class, null).uid);
	}

	@Test
	public void findAllWithIsNullSkipsFlaggedRowsAndDeleteRemovesByWhere() throws DbException {
		row(1, "host", null);
		row(2, "host", "new");
		row(3, "other", null);
		List<Row> rows = db.findAll(Selector.from(Row.class).where(WhereBuilder.b("uid", "=", "host").and("isNewF", "is", null)));
		assertEquals(1, rows.size());
		assertEquals(Long.valueOf(1), rows.get(0).userId);

		db.delete(Row.class, WhereBuilder.b("uid", "=", "host"));
		assertEquals(1, db.count(Row.class, null));
	}
}
