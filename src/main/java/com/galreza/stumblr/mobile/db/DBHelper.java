package com.galreza.stumblr.mobile.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's SQLite database: history, bookmarks, favorites, search suggestions and the sync log.
 * One instance per process. The database is opened on first use, so getInstance may be handed a
 * Context that is not attached yet (SyncService's constructor); the application context is taken
 * from the first Context that has one.
 */
public class DBHelper
{
	public static final String DATABASE_NAME = "stumblr.db";
	/**
	 * Raising it runs onUpgrade, which only logs; a schema change needs its migration written
	 * there.
	 */
	private static final int DATABASE_VERSION = 1;

	/** Columns every table has; Record reads and writes them. */
	private static final String RECORD_COLUMNS = "_id integer primary key autoincrement, guid text, created integer, modified integer, sync_state integer default 0";

	/**
	 * Run in order only when the database file is new; a table added here is not created on an
	 * existing install.
	 */
	private static final String[] TABLES = {
		"create table " + HistoryRecord.TABLE + " (" + RECORD_COLUMNS + ", name text, title text)",
		"create table " + BookmarkRecord.TABLE + " (" + RECORD_COLUMNS + ", name text, title text)",
		"create table " + FavoriteRecord.TABLE + " (" + RECORD_COLUMNS + ", name text, title text, type text, url text, page_number integer, page_size integer)",
		"create table " + SuggestionRecord.TABLE + " (" + RECORD_COLUMNS + ", title text)",
		"create table " + SyncLogRecord.TABLE + " (" + RECORD_COLUMNS + ", status integer, description text, in_deletes integer, in_adds integer, in_updates integer, out_deletes integer, out_adds integer, out_updates integer)",
	};

	private static DBHelper instance;

	private Context context;
	/**
	 * A Context that could not give its application context yet; it is asked again when the
	 * database is first opened.
	 */
	private Context pending;
	private SQLiteOpenHelper helper;

	private DBHelper()
	{
	}

	public static synchronized DBHelper getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DBHelper();
		}
		instance.attach(context);
		return instance;
	}

	/**
	 * Keeps the application context of the given one. A Context that cannot give it yet (a
	 * service in its constructor) is kept aside and asked again when the database is opened.
	 * Another Application (a new test run in the same process) gets its own database.
	 */
	private synchronized void attach(Context c)
	{
		Context app = applicationContext(c);
		if (app == null)
		{
			// Once a context is attached, a Context that cannot give its application context is
			// ignored.
			if (context == null)
			{
				pending = c;
			}
		}
		else if (context == null || (app != context && app instanceof Application))
		{
			// The open helper belongs to the old application context; it is closed so the next
			// getDatabase opens with the new one.
			if (helper != null)
			{
				helper.close();
				helper = null;
			}
			context = app;
			pending = null;
		}
	}

	private static Context applicationContext(Context c)
	{
		if (c == null)
		{
			return null;
		}
		try
		{
			Context app = c.getApplicationContext();
			// A null application context falls back to the Context itself.
			return (app != null) ? app : c;
		}
		catch (Exception e)
		{
			// not attached yet
			return null;
		}
	}

	public synchronized SQLiteDatabase getDatabase()
	{
		if (helper == null)
		{
			if (context == null)
			{
				// The pending Context may have been attached since it was kept, so it is asked
				// again here.
				context = applicationContext(pending);
			}
			if (context == null)
			{
				throw new IllegalStateException("database opened before any Context was attached");
			}
			pending = null;
			helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					// onCreate runs only on the first open of a new database file.
					for (String sql : TABLES)
					{
						db.execSQL(sql);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
					Log.d("dbhelper", "upgrade " + oldVersion + " -> " + newVersion);
				}
			};
		}
		// The helper keeps the opened database, so later calls reuse the same connection.
		return helper.getWritableDatabase();
	}
}
