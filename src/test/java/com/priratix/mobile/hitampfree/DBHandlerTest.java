/*
 * Checks the order rules of DBHandler on a fresh database: next and previous ids in the plain and
 * shuffle orders, how rows and ids map after a removal, and a shuffle run inside an explicitly
 * opened database. Each test fills the list through addFileToPlaylist and reads it back through
 * the id and row lookups, so the expected values depend only on insertion order and on what
 * Shuffle chose.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order rules that next, previous and auto-advance rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
	private final DBHandler db = new DBHandler(Host.app());

	@Test
	public void nextAndPreviousIdsMarkTheEndsInBothOrders() {
		// On an empty list every neighbour lookup answers -1, the same value an unknown id gives
		// below.
		assertEquals(-1, db.getNextId(1));
		assertEquals(-1, db.getPrevId(1));
		assertEquals(-1, db.getNextShfId(1));
		assertEquals(-1, db.getPrevShfId(1));
		for (int i = 1; i <= 3; i++) db.addFileToPlaylist("A", "t" + i, "0:01", "/t" + i);
		db.Shuffle();

		assertEquals(2, db.getNextId(1));
		// The ends are marked by negative values instead of wrapping: past the last row gives -3
		// and before the first gives -2.
		assertEquals(-3, db.getNextId(3));
		assertEquals(2, db.getPrevId(3));
		assertEquals(-2, db.getPrevId(1));
		assertEquals(-1, db.getNextId(9));

		// The shuffle positions are read back as ids, so the expectations hold whatever order
		// Shuffle picked.
		int first = db.getIdForShfRow(1), second = db.getIdForShfRow(2), last = db.getIdForShfRow(3);
		assertEquals(second, db.getNextShfId(first));
		assertEquals(-3, db.getNextShfId(last));
		assertEquals(second, db.getPrevShfId(last));
		assertEquals(-2, db.getPrevShfId(first));
	}

	@Test
	public void rowsAndIdsMapByPositionAfterARemoval() {
		for (int i = 1; i <= 3; i++) db.addFileToPlaylist("A", "t" + i, "0:01", "/t" + i);
		db.removeById(2);

		// After id 2 is removed, ids keep their values but rows close up. getIdForRow(2) gives 3,
		// while getRowFromId(3) gives 1, so the two lookups count rows from different bases.
		assertEquals(3, db.getIdForRow(2));
		assertEquals(1, db.getRowFromId(3));
		assertEquals(2, db.getLastRow());
		assertEquals(3, db.getNextId(1));
		// getFileFromIdx is keyed by id here: row 2 still exists, yet the removed id 2 yields
		// "none".
		assertEquals("none", db.getFileFromIdx(2));
	}

	@Test
	public void theShuffleOnAnOpenDatabaseRebuildsTheOrder() {
		for (int i = 1; i <= 3; i++) db.addFileToPlaylist("A", "t" + i, "0:01", "/t" + i);
		// ShuffleDontOpenCloseDB leaves opening and closing to the caller, so the call sits
		// between opendb and closedb.
		db.opendb();
		db.ShuffleDontOpenCloseDB();
		db.closedb();
		List<Integer> ids = new ArrayList<>();
		for (int row = 1; row <= 3; row++) ids.add(db.getIdForShfRow(row));
		// Sorting drops the random order, so the assertion only claims that each id holds exactly
		// one shuffle row.
		ids.sort(null);
		assertEquals(List.of(1, 2, 3), ids);
	}
}
