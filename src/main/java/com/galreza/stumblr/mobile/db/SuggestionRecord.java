/*
 * Maps a search suggestion to a row of the suggestions table. getDao binds the class to that
 * table, load fills the title from a cursor after super.load has run, and putValues writes the
 * title back.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A search term the user entered, offered again by the search box.
 */
public class SuggestionRecord extends Record
{
	static final String TABLE = "suggestions";

	private String title;

	public static SimpleDAO<SuggestionRecord> getDao(Context context)
	{
		return SimpleDAO.forTable(context, SuggestionRecord.class, TABLE, "title");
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
		title = getString(cursor, "title");
	}

	@Override
	protected void putValues(ContentValues values)
	{
		values.put("title", title);
	}
}
