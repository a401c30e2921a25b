/*
 * Shows the device's sync log and lets the user start a sync, clear the log or unlink the account.
 * refresh loads up to the 100 newest SyncLogRecord rows into a SimpleCursorAdapter and closes any
 * earlier cursor. setViewValue formats the timestamp and status columns, and the other columns
 * bind as plain text. Clearing deletes every log row and swaps in a fresh cursor; unlinking clears
 * local sync state and closes the screen. As a Callback of Bitmap, finished puts a non-null image
 * into the avatar view.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Dates;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.SyncTask;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.Date;

public class Sync extends ListActivity implements View.OnClickListener, SimpleCursorAdapter.ViewBinder, Callback<Bitmap> {

	private Cursor mCursor;
	
	/**
	 * Set in onCreate before refresh, which needs it.
	 */
	protected SimpleDAO<SyncLogRecord> dao;

	protected String[] statusArray;

	/**
	 * One Date is reused for every row's timestamp instead of creating one per bind.
	 */
	private Date sharedDate = new Date();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_main);
		statusArray = getResources().getStringArray(R.array.syncstatus_array);
		DeviceRecord device = Session.getDevice(this);
		TextView username = (TextView)findViewById(R.id.username);
		username.setText(device.getUsername()+" ("+device.getId()+")");
		
		dao = SyncLogRecord.getDao(this);
		refresh();
		
		
		findViewById(R.id.syncnow).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		AnalyticsUtils.getInstance(this).trackPageView(this.getClass().getSimpleName());
	}

	@SuppressWarnings("deprecation")
	public void refresh() {
		// The old cursor is released from activity management and closed before a new one replaces
		// it, so repeated refreshes do not leave cursors open.
		if(mCursor!=null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		// The order string carries a limit, so only the 100 entries with the latest created value
		// load.
		mCursor = dao.find("created desc limit 100");
		startManagingCursor(mCursor);
		// Each column in the first array binds to the view id at the same index in the second, so
		// the two arrays must stay the same length and order.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				R.layout.synclog_row,
				mCursor,
					new  String[] {"created", "status", "description",
						"in_deletes", "in_adds", "in_updates",
						"out_deletes", "out_adds", "out_updates",
							},
					new int[] {R.id.timestamp, R.id.status, R.id.description,
							R.id.indeletes,R.id.inadds,R.id.inupdates,
							R.id.outdeletes,R.id.outadds,R.id.outupdates,
					});
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		if(mCursor!=null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = false;
		if(view.getId() == R.id.timestamp) {
			TextView textView = (TextView) view;
			// created is read as milliseconds, since that is what Date.setTime takes.
			sharedDate.setTime(cursor.getLong(columnIndex));
			textView.setText(Dates.format(sharedDate, "MMMM d h:mm:ss a"));
			handled = true;
		} else if(view.getId() == R.id.status) {
			TextView textView = (TextView) view;
			// The stored status integer indexes syncstatus_array, so it must fall within that
			// array's range.
			textView.setText(statusArray[cursor.getInt(columnIndex)]);
			handled = true;
		}
		// Returning false for any other view lets SimpleCursorAdapter bind it with its default
		// text handling.
		return handled;
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.syncnow) {
			SyncTask task = new SyncTask(this);
			task.execute((Void)null);
		} else if(v.getId()==R.id.clear) {
			dao.deleteAll(true);
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
			Cursor old = adapter.getCursor();
			// Unlike refresh, this query has no limit; the table was just emptied.
			Cursor newCursor = dao.find("created desc");
			// The new cursor is managed before the swap, and the old one is unmanaged and closed
			// after it, so the list never holds a closed cursor.
			startManagingCursor(newCursor);
			adapter.changeCursor(newCursor);
			stopManagingCursor(old);
			old.close();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sync_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		switch (item.getItemId()) {
			case R.id.unlink:
				// finish() runs whether or not unlink succeeds. Local sync log and
				// history/bookmark/favorite guids are cleared only on success.
				if(Session.unlink(this)) {
					dao.deleteAll(true);
					HistoryRecord.getDao(this).clearGuids();
					BookmarkRecord.getDao(this).clearGuids();
					FavoriteRecord.getDao(this).clearGuids();
					BasicActivity.showHome(this);
					Toast.makeText(this, R.string.unlinked, Toast.LENGTH_LONG).show();
				}
				finish();
				break;
			default:
				// Other menu items go to the default handling.
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	@Override
	public void started(Bitmap item) {}

	@Override
	public void finished(Bitmap item) {
		if(item!=null) {
			ImageView avatar =(ImageView)findViewById(R.id.avatar);
			avatar.setImageDrawable(new AstrientBitmapDrawable(item));
		}
	}

	@Override
	public void failed(Bitmap item) {}	

}
