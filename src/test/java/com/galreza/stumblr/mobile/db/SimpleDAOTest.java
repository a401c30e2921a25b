/*
 * Checks the rules SimpleDAO keeps on the app's database, run under Robolectric with the
 * application as its context. Each test saves rows through a DAO and then reads them back with
 * find, findChanges, get or getDupe. The deletes, deleteAll and clearGuids decide what
 * findChanges(0) still returns for the sync. A row with a guid is treated as one the server
 * already has, and a row without one as local only.
 */
package com.galreza.stumblr.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAO rules the screens and the sync rest on: deletes kept for the sync, duplicates, lookups
 * by a quoted value, the caller's order and limit, and forgetting server ids.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleDAOTest
{
	private Context context;

	@Before
	public void setUp()
	{
		// Every DAO in these tests is built from this application context.
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The name also serves as the title. A null guid makes a row the server never had. The record
	 * is returned after save so that callers can read the luid it was given.
	 */
	private BookmarkRecord bookmark(SimpleDAO<BookmarkRecord> dao, String name, String guid)
	{
		BookmarkRecord b = new BookmarkRecord();
		b.setName(name);
		b.setTitle(name);
		b.setGuid(guid);
		dao.save(b);
		return b;
	}

	/**
	 * Closes the cursor in finally, so a failed getCount still releases it.
	 */
	private int count(Cursor c)
	{
		try
		{
			return c.getCount();
		}
		finally
		{
			c.close();
		}
	}

	@Test
	public void deletesKeepWhatTheSyncMustStillDeleteUnlessPurged()
	{
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(context);
		BookmarkRecord synced = bookmark(dao, "a.tumblr.com", "g1");
		bookmark(dao, "b.tumblr.com", null);

		// With false, rows with a guid stay as deletes for findChanges while leaving find. Here
		// "a" (g1) stays and "b" (no guid) goes for good.
		dao.deleteAll(false);
		assertEquals(0, count(dao.find("modified desc")));
		Cursor c = dao.findChanges(0);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		BookmarkRecord left = new BookmarkRecord();
		left.load(c);
		c.close();
		assertEquals(synced.getLuid(), left.getLuid());
		assertEquals(Record.SYNC_STATE_DELETED, left.getSyncState());

		// True purges those kept deletes as well, leaving findChanges empty.
		dao.deleteAll(true);
		assertEquals(0, count(dao.findChanges(0)));

		// one row: removed when the server never had it, marked when it did
		BookmarkRecord local = bookmark(dao, "c.tumblr.com", null);
		BookmarkRecord remote = bookmark(dao, "d.tumblr.com", "g2");
		dao.delete(local.getLuid());
		dao.delete(remote.getLuid());
		// Both vanish from find, but only the row with guid g2 is left for findChanges. The second
		// delete with true then drops it.
		assertEquals(0, count(dao.find(null)));
		assertEquals(1, count(dao.findChanges(0)));
		dao.delete(remote.getLuid(), true);
		assertEquals(0, count(dao.findChanges(0)));
	}

	@Test
	public void getDupeMatchesTheKeyColumns()
	{
		SimpleDAO<SuggestionRecord> sdao = SuggestionRecord.getDao(context);
		SuggestionRecord s = new SuggestionRecord();
		s.setTitle("cats");
		sdao.save(s);
		SuggestionRecord again = new SuggestionRecord();
		again.setTitle("cats");
		assertEquals(s.getLuid(), sdao.getDupe(again).getLuid());
		again.setTitle("dogs");
		assertNull(sdao.getDupe(again));

		SimpleDAO<FavoriteRecord> fdao = FavoriteRecord.getDao(context);
		FavoriteRecord f = new FavoriteRecord();
		f.setType("tag");
		f.setName("cats");
		f.setUrl("cats");
		fdao.save(f);
		FavoriteRecord other = new FavoriteRecord();
		other.setType("search");
		other.setUrl("cats");
		// Favorites match on type together with url, so the same url under "search" is no dupe of
		// the "tag" one.
		assertNull(fdao.getDupe(other));
		other.setType("tag");
		assertEquals(f.getLuid(), fdao.getDupe(other).getLuid());
		assertEquals(f.getLuid(), FavoriteRecord.get(fdao, "tag", "cats").getLuid());
	}

	@Test
	public void getTakesTheValueTheCallersQuote()
	{
		// the database opens even when first asked through a Context not attached yet
		assertNotNull(DBHelper.getInstance(new ContextWrapper(null)));
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(context);
		BookmarkRecord foo = bookmark(dao, "foo.tumblr.com", "g1");
		bookmark(dao, "title", null);
		BookmarkRecord same = new BookmarkRecord();
		same.setName("same");
		same.setTitle("same");
		dao.save(same);

		// get takes a value the caller has already quoted. The rows "title" and "same" show that a
		// quoted value naming a column still matches as text. Otherwise rows whose name equals
		// their title, such as "same", would also match.
		assertEquals(foo.getLuid(), dao.get("name", "\"foo.tumblr.com\"").getLuid());
		assertEquals("title", dao.get("name", "\"title\"").getName());
		assertNull(dao.get("name", "\"bar.tumblr.com\""));

		dao.delete(foo.getLuid());
		// A deleted row is hidden from get by column, yet get by guid still finds it while it
		// waits for the sync.
		assertNull(dao.get("name", "\"foo.tumblr.com\""));
		assertEquals(foo.getLuid(), dao.get("g1").getLuid());
	}

	@Test
	public void findKeepsTheCallersOrderAndLimit()
	{
		SimpleDAO<SyncLogRecord> dao = SyncLogRecord.getDao(context);
		for (int i = 1; i <= 5; i++)
		{
			SyncLogRecord log = new SyncLogRecord();
			log.setCreated(i * 1000L);
			log.setModified(i * 1000L);
			log.inAdds = i;
			dao.save(log);
		}
		// The whole clause goes into the query unchanged. Of created 1000 to 5000, it returns
		// 5000, 4000 and 3000, and inAdds confirms each row.
		Cursor c = dao.find("created desc limit 3");
		try
		{
			assertEquals(3, c.getCount());
			SyncLogRecord log = new SyncLogRecord();
			int expected = 5;
			while (c.moveToNext())
			{
				log.load(c);
				assertEquals(expected * 1000L, log.getCreated());
				assertEquals(expected, log.inAdds);
				expected--;
			}
		}
		finally
		{
			c.close();
		}
	}

	@Test
	public void clearGuidsForgetsTheServer()
	{
		SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(context);
		HistoryRecord a = new HistoryRecord();
		a.setName("a.tumblr.com");
		a.setGuid("g1");
		dao.save(a);
		HistoryRecord b = new HistoryRecord();
		b.setName("b.tumblr.com");
		b.setGuid("g2");
		dao.save(b);
		dao.delete(b.getLuid());

		// The deleted "b" (g2) then has nothing left to delete on the server and leaves
		// findChanges. Only "a" stays, now without a guid.
		dao.clearGuids();

		Cursor c = dao.findChanges(0);
		try
		{
			assertEquals(1, c.getCount());
			// one instance reused over rows, as the sync does: the guid read last is NULL
			HistoryRecord h = new HistoryRecord();
			h.setGuid("stale");
			c.moveToFirst();
			h.load(c);
			assertEquals("a.tumblr.com", h.getName());
			assertNull(h.getGuid());
		}
		finally
		{
			c.close();
		}
	}
}
