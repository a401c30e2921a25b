package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one table of records. Rows marked deleted (sync state 2) stay until the sync
 * has deleted them on the server; find, get(column, value) and getDupe do not see them.
 * save is a change made here (it stamps modified and created when unset); add and update store
 * what the sync received and keep the record's own times, so rows just received are not sent
 * back.
 */
public class SimpleDAO<T extends Record>
{
	/**
	 * A NULL sync_state would hide a row too, as NULL != 2 is not true; the column default and
	 * Record's write keep it set.
	 */
	private static final String VISIBLE = "sync_state != " + Record.SYNC_STATE_DELETED;
	/**
	 * Keyed by table name alone: the type and keyColumns of the first call for a table stay for
	 * the process.
	 */
	private static final Map<String, SimpleDAO<?>> daos = new HashMap<String, SimpleDAO<?>>();

	private final DBHelper helper;
	private final Class<T> type;
	private final String table;
	private final String[] keyColumns;

	private SimpleDAO(DBHelper helper, Class<T> type, String table, String[] keyColumns)
	{
		this.helper = helper;
		this.type = type;
		this.table = table;
		this.keyColumns = keyColumns;
	}

	/**
	 * The DAO of a table, one per table. keyColumns are the columns getDupe matches on.
	 */
	@SuppressWarnings("unchecked")
	static synchronized <T extends Record> SimpleDAO<T> forTable(Context context, Class<T> type, String table, String... keyColumns)
	{
		// Called even when the DAO exists, so a new Application context still reaches DBHelper.
		DBHelper helper = DBHelper.getInstance(context);
		SimpleDAO<T> dao = (SimpleDAO<T>) daos.get(table);
		if (dao == null)
		{
			dao = new SimpleDAO<T>(helper, type, table, keyColumns);
			daos.put(table, dao);
		}
		return dao;
	}

	private SQLiteDatabase db()
	{
		// Asked on each use, so the database opens only on first access.
		return helper.getDatabase();
	}

	/** The rows not marked deleted; order is the caller's ORDER BY text (it may end in a limit). */
	public Cursor find(String order)
	{
		return find(null, null, order);
	}

	public Cursor find(String where, String[] args, String order)
	{
		// where and order are raw SQL from the caller; only args are bound.
		String sql = "select * from " + table + " where " + VISIBLE;
		if (where != null)
		{
			// The parentheses keep an OR in the caller's clause from escaping the deleted-row
			// test.
			sql += " and (" + where + ")";
		}
		if (order != null)
		{
			sql += " order by " + order;
		}
		return db().rawQuery(sql, args);
	}

	/** The rows not marked deleted, in the order they were made. */
	public Cursor all()
	{
		return find("_id");
	}

	/**
	 * Every row changed after the time given, rows marked deleted included, and every row the
	 * server does not know yet (no guid: new, or left by clearGuids when the device was unlinked).
	 */
	public Cursor findChanges(long modifiedAfter)
	{
		// modified must be strictly later: with modifiedAfter 1000 a row stamped 1000 is not
		// returned, one stamped 1001 is. Rows with no guid come back whatever their time.
		return db().rawQuery("select * from " + table + " where modified > ? or guid is null order by _id", new String[] { String.valueOf(modifiedAfter) });
	}

	/**
	 * The first row whose column has the value. Callers may pass the value wrapped in double
	 * quotes (get("name", "\"foo\"")); the quotes are taken off and the value bound as a parameter.
	 */
	public T get(String column, String value)
	{
		// A column name cannot be bound as a parameter, so only letters and underscores are let
		// into the SQL.
		if (!column.matches("[A-Za-z_]+"))
		{
			throw new IllegalArgumentException("column " + column);
		}
		// "\"foo\"" becomes foo; a lone quote (length 1) is kept as it is.
		if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			value = value.substring(1, value.length() - 1);
		}
		// value must be non-null: Android refuses a null bind argument.
		return first("select * from " + table + " where " + VISIBLE + " and " + column + " = ? limit 1", new String[] { value });
	}

	/** The row with this server id, also when it is marked deleted. */
	public T get(String guid)
	{
		if (guid == null)
		{
			return null;
		}
		// No deleted-row test: the sync must find rows marked deleted by their server id.
		return first("select * from " + table + " where guid = ? limit 1", new String[] { guid });
	}

	/** A row that holds the same thing as the record (same key columns), or null. */
	public T getDupe(T record)
	{
		// A table without key columns never reports a dupe.
		if (keyColumns.length == 0)
		{
			return null;
		}
		ContentValues values = record.getContentValues(this);
		StringBuilder sql = new StringBuilder("select * from " + table + " where " + VISIBLE);
		List<String> args = new ArrayList<String>(keyColumns.length);
		for (String column : keyColumns)
		{
			String value = values.getAsString(column);
			if (value == null)
			{
				// A null key value needs "is null", as "= NULL" never matches.
				sql.append(" and ").append(column).append(" is null");
			}
			else
			{
				sql.append(" and ").append(column).append(" = ?");
				args.add(value);
			}
		}
		sql.append(" limit 1");
		// args holds only the non-null values, so it lines up with the ? placeholders.
		return first(sql.toString(), args.toArray(new String[args.size()]));
	}

	private T first(String sql, String[] args)
	{
		Cursor c = db().rawQuery(sql, args);
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			// T needs an accessible no-argument constructor; a failure here comes out as
			// IllegalStateException.
			T record = type.getDeclaredConstructor().newInstance();
			record.load(c);
			return record;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			c.close();
		}
	}

	/** Stores a record made here: a new row, or the row with its luid. */
	public void save(T record)
	{
		long now = System.currentTimeMillis();
		// Only unset times are stamped; a caller changing an existing row must set modified
		// itself, or findChanges will not send the change.
		if (record.getModified() == 0)
		{
			record.setModified(now);
		}
		if (record.getCreated() == 0)
		{
			record.setCreated(now);
		}
		// A luid above 0 means the row exists, so it is overwritten rather than inserted.
		if (record.getLuid() > 0)
		{
			update(record);
		}
		else
		{
			add(record);
		}
	}

	/** Inserts the record as a new row (any luid it came with is ignored) and sets its luid. */
	public void add(T record)
	{
		ContentValues values = record.getContentValues(this);
		// Without _id, SQLite assigns the next row id, so a luid from elsewhere cannot clash.
		values.remove("_id");
		// insertOrThrow throws on failure rather than returning -1, so the luid is never set to
		// -1.
		record.setLuid(db().insertOrThrow(table, null, values));
	}

	/** Writes the record over the row with its luid. */
	public void update(T record)
	{
		ContentValues values = record.getContentValues(this);
		values.remove("_id");
		// A luid matching no row writes nothing and raises no error.
		db().update(table, values, "_id = ?", new String[] { String.valueOf(record.getLuid()) });
	}

	/**
	 * Deletes a row here. A row the server knows (it has a guid) is only marked deleted, for the
	 * sync to delete it there; any other row is removed.
	 */
	public void delete(long luid)
	{
		String[] args = new String[] { String.valueOf(luid) };
		SQLiteDatabase db = db();
		// Removes the row only when it has no guid; 0 rows removed means the server knows it, or
		// the luid matches nothing and the update below changes nothing.
		if (db.delete(table, "_id = ? and guid is null", args) == 0)
		{
			ContentValues values = new ContentValues();
			values.put("sync_state", Record.SYNC_STATE_DELETED);
			// Stamped so findChanges picks up the deletion.
			values.put("modified", System.currentTimeMillis());
			db.update(table, values, "_id = ?", args);
		}
	}

	/** permanent removes the row at once, else as delete(luid). */
	public void delete(long luid, boolean permanent)
	{
		if (permanent)
		{
			db().delete(table, "_id = ?", new String[] { String.valueOf(luid) });
		}
		else
		{
			delete(luid);
		}
	}

	/**
	 * purge removes every row. Otherwise rows the server knows are marked deleted for the sync and
	 * the rest removed.
	 */
	public void deleteAll(boolean purge)
	{
		SQLiteDatabase db = db();
		if (purge)
		{
			db.delete(table, null, null);
		}
		else
		{
			// Only visible rows are marked afterwards, so rows already marked keep their earlier
			// modified time.
			db.delete(table, "guid is null", null);
			ContentValues values = new ContentValues();
			values.put("sync_state", Record.SYNC_STATE_DELETED);
			values.put("modified", System.currentTimeMillis());
			db.update(table, values, VISIBLE, null);
		}
	}

	/**
	 * Forgets the server ids (the device was unlinked): rows left only for the server to delete
	 * are removed, the others lose their guid.
	 */
	public void clearGuids()
	{
		SQLiteDatabase db = db();
		// Removed before the guids go: without a guid and still marked deleted, they would be
		// picked up by findChanges as new rows and sent again.
		db.delete(table, "sync_state = ?", new String[] { String.valueOf(Record.SYNC_STATE_DELETED) });
		ContentValues values = new ContentValues();
		values.putNull("guid");
		// Every remaining row now has no guid, so findChanges returns all of them and the next
		// sync sends each as new.
		db.update(table, values, null, null);
	}
}
