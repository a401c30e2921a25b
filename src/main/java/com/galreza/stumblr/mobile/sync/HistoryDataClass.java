package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.HistoryRecord;

/**
 * Syncs the history (blogs opened) with the sync server under the name "History", and exports it.
 */
public class HistoryDataClass extends DataClass<HistoryRecord>
{
	
	public HistoryDataClass(Context context, SharedPreferences settings)
	{
		
		super("History", "history", context, HistoryRecord.getDao(context), settings);
		// These flags are set after super(), so their values here are the ones in force once
		// construction ends.
		debug=false;
		noDupes=true;
	}

	@Override
	public HistoryRecord newRecord()
	{
		return new HistoryRecord();
	}
}
