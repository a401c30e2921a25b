/*
 * Syncs favorite records, using the "Favorites" endpoint, a FavoriteRecord DAO and duplicate
 * matching through getDupe instead of by guid.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.stumblr.mobile.db.FavoriteRecord;

public class FavoritesDataClass extends DataClass<FavoriteRecord>
{
	
	public FavoritesDataClass(Context context, SharedPreferences settings)
	{
		
		super("Favorites", "favorites", context, FavoriteRecord.getDao(context), settings);
		debug=false;
		noDupes=true;
	}

	@Override
	public FavoriteRecord newRecord()
	{
		return new FavoriteRecord();
	}
}
