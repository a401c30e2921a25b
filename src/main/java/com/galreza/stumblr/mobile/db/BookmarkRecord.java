package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A bookmarked blog: name is its long name (host), title its title. Seeds send bookmarks as JSON
 * with these two fields.
 */
public class BookmarkRecord extends Record
{
	static final String TABLE = "bookmarks";

	private String name;
	private String title;

	public static SimpleDAO<BookmarkRecord> getDao(Context context)
	{
		// getDupe matches bookmarks on name alone, so the same blog under another title counts as
		// a dupe.
		return SimpleDAO.forTable(context, BookmarkRecord.class, TABLE, "name");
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
		// super.load first, so the shared columns are set before the bookmark's own.
		super.load(cursor);
		name = getString(cursor, "name");
		title = getString(cursor, "title");
	}

	@Override
	protected void putValues(ContentValues values)
	{
		// Column names must match the bookmarks table made in DBHelper.
		values.put("name", name);
		values.put("title", title);
	}
}
