/*
 * Maps one sync log entry to a row of the synclog table. getDao binds the class to that table,
 * load reads the status, the description and six in/out counters from a cursor after super.load
 * has run, and putValues writes the same eight columns back.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * One line of the sync log: what a sync run (or a queue file) received and sent. status indexes
 * syncstatus_array (0 ok, 1 error).
 */
public class SyncLogRecord extends Record
{
	static final String TABLE = "synclog";

	private int status;
	private String description;
	public int inDeletes;
	public int inAdds;
	public int inUpdates;
	public int outDeletes;
	public int outAdds;
	public int outUpdates;

	public static SimpleDAO<SyncLogRecord> getDao(Context context)
	{
		return SimpleDAO.forTable(context, SyncLogRecord.class, TABLE);
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setInAdds(int inAdds)
	{
		this.inAdds = inAdds;
	}

	public void setOutUpdates(int outUpdates)
	{
		this.outUpdates = outUpdates;
	}

	@Override
	public void load(Cursor cursor)
	{
		super.load(cursor);
		// Integer columns come back through getLong and are narrowed to int, so a stored value
		// beyond the int range would wrap rather than fail.
		status = (int) getLong(cursor, "status");
		description = getString(cursor, "description");
		inDeletes = (int) getLong(cursor, "in_deletes");
		inAdds = (int) getLong(cursor, "in_adds");
		inUpdates = (int) getLong(cursor, "in_updates");
		outDeletes = (int) getLong(cursor, "out_deletes");
		outAdds = (int) getLong(cursor, "out_adds");
		outUpdates = (int) getLong(cursor, "out_updates");
	}

	@Override
	protected void putValues(ContentValues values)
	{
		// These column names must match the ones read in load, or a saved value would not be read
		// back.
		values.put("status", status);
		values.put("description", description);
		values.put("in_deletes", inDeletes);
		values.put("in_adds", inAdds);
		values.put("in_updates", inUpdates);
		values.put("out_deletes", outDeletes);
		values.put("out_adds", outAdds);
		values.put("out_updates", outUpdates);
	}
}
