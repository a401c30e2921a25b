package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A blog the user opened: name is its long name (host), title its title. modified is the time it
 * was last opened, which orders the history page.
 */
public class HistoryRecord extends Record
{
	static final String TABLE = "history";

	private String name;
	private String title;

	public static SimpleDAO<HistoryRecord> getDao(Context context)
	{
		// Dupes are found by name alone.
		return SimpleDAO.forTable(context, HistoryRecord.class, TABLE, "name");
	}

	/**
	 * Records that the blog was opened now: its row is brought to the top of the history, or made.
	 */
	public static void track(Context context, String name, String title)
	{
		SimpleDAO<HistoryRecord> dao = getDao(context);
		// get skips rows marked deleted, so reopening a blog deleted from history makes a new row.
		HistoryRecord record = dao.get("name", name);
		if (record == null)
		{
			record = new HistoryRecord();
			// name is set only on a new row; a found row keeps its stored name.
			record.setName(name);
		}
		// Without a title the name stands in, so the row always has text.
		record.setTitle((title != null) ? title : name);
		// Set here because save stamps modified only when it is 0; a found row would otherwise
		// keep its old time and not move to the top.
		record.setModified(System.currentTimeMillis());
		dao.save(record);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public void load(Cursor cursor)
	{
		super.load(cursor);
		name = getString(cursor, "name");
		title = getString(cursor, "title");
	}

	@Override
	protected void putValues(ContentValues values)
	{
		values.put("name", name);
		values.put("title", title);
	}
}
