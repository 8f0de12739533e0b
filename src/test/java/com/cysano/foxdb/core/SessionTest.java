/*
 * Exercises foxdb's Session on a database file under Robolectric. It saves entities with UUID ids,
 * lists them with a raw where clause, loads a @ManyToOne target, updates by id, and commits or
 * rolls back a transaction. The exact row counts rely on each test starting from empty tables.
 * Fields are filled with values that differ from Java defaults, so reading them back proves each
 * column round-tripped.
 */
package com.cysano.foxdb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTest {

	@Table(name = "t_box")
	public static class Box {
		@Id
		@GeneratedValue(strategy = GeneratedType.UUID)
		String id;
		/**
		 * The rollback test breaks a save by leaving this column null.
		 */
		@Column(nullable = false)
		String name;
		String note; // 未标注，不入库
	}

	@Table(name = "t_item")
	public static class Item {
		@Id
		@GeneratedValue(strategy = GeneratedType.UUID)
		String id;
		/**
		 * The list query filters on a box_id column, so this link is expected to be stored under
		 * that name.
		 */
		@ManyToOne
		Box box;
		@Column
		String words;
		@Column(nullable = false)
		Date createDate;
		@Column
		boolean isRead;
	}

	private Session session;

	@Before
	public void setUp() {
		session = new Session(FoxDB.create(RuntimeEnvironment.getApplication(), "db_chat.db", 1));
	}

	private Box box(String name) {
		Box box = new Box();
		box.name = name;
		// note is set on every save, so reading it back as null proves the un-annotated field was
		// skipped.
		box.note = "x";
		session.save(box);
		return box;
	}

	private Item item(Box box, String words) {
		Item item = new Item();
		item.box = box;
		item.words = words;
		// A fixed 1234567 ms date and isRead set to true differ from null and false, so the checks
		// below see really stored values.
		item.createDate = new Date(1234567L);
		item.isRead = true;
		session.save(item);
		return item;
	}

	@Test
	public void savedRowsAreListedByForeignKeyAndTheirTargetIsLoaded() {
		Box a = box("a"), b = box("b");
		assertNotNull(a.id);
		item(a, "one");
		item(b, "two");
		item(a, "three");

		// Three items exist and two belong to box a; the ? is bound to a's generated id.
		List<Item> items = session.list("box_id = ?", new Object[] { a.id }, Item.class);
		assertEquals(2, items.size());
		// Index 0 being "one" means rows come back in insertion order.
		Item first = items.get(0);
		assertEquals("one", first.words);
		assertEquals(1234567L, first.createDate.getTime());
		assertTrue(first.isRead);
		// Loads the Box that first.box refers to, as an object read from its own table.
		Box loaded = session.findObjectFrom(first, "box", Box.class);
		assertEquals("a", loaded.name);
		assertEquals(null, loaded.note);
		assertEquals(2, session.list(Box.class).size());
	}

	@Test
	public void updateRewritesTheRowWithTheSameId() {
		Box a = box("a");
		a.name = "renamed";
		session.update(a);
		List<Box> boxes = session.list(Box.class);
		assertEquals(1, boxes.size());
		assertEquals("renamed", boxes.get(0).name);
		assertEquals(a.id, boxes.get(0).id);
	}

	@Test
	public void committedTransactionKeepsAllRows() {
		Transaction tx = session.beginTransaction();
		box("a");
		box("b");
		tx.commit();
		assertEquals(2, session.list(Box.class).size());
	}

	@Test
	public void failingSaveInTransactionRollsBackTheBatch() {
		Transaction tx = session.beginTransaction();
		box("a");
		try {
			box(null); // name 列 NOT NULL
			fail();
		} catch (RuntimeException expected) {
		}
		// A handle to the same file must report no open transaction, which means the failed save
		// ended it.
		assertFalse(FoxDB.create(RuntimeEnvironment.getApplication(), "db_chat.db", 1).getDatabase().inTransaction());
		// Box a was saved inside the transaction before the failure, and it is gone too.
		assertEquals(0, session.list(Box.class).size());
		// After the rollback, the session keeps working outside any transaction.
		box("c");
		assertEquals(1, session.list(Box.class).size());
	}
}
