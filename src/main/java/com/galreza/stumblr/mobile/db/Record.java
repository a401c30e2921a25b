package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A row of one of the app's tables. luid is the local row id (_id); guid is the id the sync
 * server gave the record (null until it has been sent); syncState 2 marks a row deleted here and
 * still to be deleted on the server. The sync sends records as JSON and reads them back, so
 * everything but the local id is a Jackson property.
 */
public abstract class Record
{
	/**
	 * The only state besides 0, the column default.
	 */
	public static final int SYNC_STATE_DELETED = 2;

	/**
	 * 0 means not stored yet; save inserts when luid is not above 0.
	 */
	protected long luid;
	protected String guid;
	/**
	 * created and modified are epoch milliseconds, as save and delete stamp them.
	 */
	protected long created;
	protected long modified;
	protected int syncState;

	/**
	 * JsonIgnore on getter and setter: local row ids differ per device, so they are neither sent
	 * nor read.
	 */
	@JsonIgnore
	public long getLuid()
	{
		return luid;
	}

	@JsonIgnore
	public void setLuid(long luid)
	{
		this.luid = luid;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	public long getModified()
	{
		return modified;
	}

	public void setModified(long modified)
	{
		this.modified = modified;
	}

	public int getSyncState()
	{
		return syncState;
	}

	public void setSyncState(int syncState)
	{
		this.syncState = syncState;
	}

	/**
	 * Sets every field from the cursor's current row; a column that is missing or NULL gives the
	 * field its empty value, so one instance can be reused row after row.
	 */
	public void load(Cursor cursor)
	{
		// A missing _id gives 0, which save treats as a new row.
		luid = getLong(cursor, "_id");
		guid = getString(cursor, "guid");
		created = getLong(cursor, "created");
		modified = getLong(cursor, "modified");
		syncState = (int) getLong(cursor, "sync_state");
	}

	/**
	 * The row as column values, "_id" included. The caller (a DAO or a DataClass exporting) does
	 * not change the result.
	 */
	public ContentValues getContentValues(Object caller)
	{
		ContentValues values = new ContentValues();
		// _id is included; add and update remove it before writing.
		values.put("_id", luid);
		values.put("guid", guid);
		values.put("created", created);
		values.put("modified", modified);
		values.put("sync_state", syncState);
		// Subclass columns are put last, so one of the same name replaces the base value.
		putValues(values);
		return values;
	}

	/** Puts the columns of the subclass. */
	protected abstract void putValues(ContentValues values);

	protected static String getString(Cursor cursor, String column)
	{
		// getColumnIndex gives -1 for a column the query did not select.
		int i = cursor.getColumnIndex(column);
		return (i < 0 || cursor.isNull(i)) ? null : cursor.getString(i);
	}

	protected static long getLong(Cursor cursor, String column)
	{
		int i = cursor.getColumnIndex(column);
		return (i < 0 || cursor.isNull(i)) ? 0 : cursor.getLong(i);
	}
}
