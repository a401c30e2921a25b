package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A shortcut the user saved: type says what it opens ("tag", "booru", "subreddit",
 * "Instagram Tag", "search", "500px Category", "500px User", "index") and url what the screen
 * needs to open it. An "index" shortcut also keeps the page the user read a blog up to.
 */
public class FavoriteRecord extends Record
{
	static final String TABLE = "favorites";

	private String type;
	private String name;
	private String title;
	private String url;
	/**
	 * Used only by "index" shortcuts; 0 for the other types.
	 */
	private int pageNumber;
	private int pageSize;

	public static SimpleDAO<FavoriteRecord> getDao(Context context)
	{
		// getDupe matches on type and url together: the same url under two types is two shortcuts.
		return SimpleDAO.forTable(context, FavoriteRecord.class, TABLE, "type", "url");
	}

	/** The shortcut of this type to this url, or null. */
	public static FavoriteRecord get(SimpleDAO<FavoriteRecord> dao, String type, String url)
	{
		// type and url must be non-null: Android refuses a null bind argument, and "= ?" would
		// never match NULL anyway. find leaves out rows marked deleted.
		Cursor c = dao.find("type = ? and url = ?", new String[] { type, url }, null);
		try
		{
			FavoriteRecord record = null;
			// Only the first match is read; further duplicates are ignored.
			if (c.moveToFirst())
			{
				record = new FavoriteRecord();
				record.load(c);
			}
			return record;
		}
		finally
		{
			// The cursor is closed on every path, also when load throws.
			c.close();
		}
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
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

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	@Override
	public void load(Cursor cursor)
	{
		super.load(cursor);
		type = getString(cursor, "type");
		name = getString(cursor, "name");
		title = getString(cursor, "title");
		url = getString(cursor, "url");
		// Stored as integer columns; NULL or a missing column reads as 0.
		pageNumber = (int) getLong(cursor, "page_number");
		pageSize = (int) getLong(cursor, "page_size");
	}

	@Override
	protected void putValues(ContentValues values)
	{
		values.put("type", type);
		values.put("name", name);
		values.put("title", title);
		values.put("url", url);
		values.put("page_number", pageNumber);
		values.put("page_size", pageSize);
	}
}
