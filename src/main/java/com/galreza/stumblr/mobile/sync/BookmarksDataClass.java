package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.BookmarkRecord;

/**
 * Syncs the bookmarked blogs with the sync server under the name "Bookmarks", and exports them.
 */
public class BookmarksDataClass extends DataClass<BookmarkRecord>
{
	
	public BookmarksDataClass(Context context, SharedPreferences settings)
	{
		
		super("Bookmarks", "bookmarks", context, BookmarkRecord.getDao(context), settings);
		// These flags are set after super(), so their values here are the ones in force once
		// construction ends.
		debug=false;
		noDupes=true;
	}

	@Override
	public BookmarkRecord newRecord()
	{
		return new BookmarkRecord();
	}
}
