/*
 * Shows a grid of Instagram photos for the tag passed in the intent's "tag" extra, loading them a
 * page at a time through PhotoFetcher tasks that report back through started, finished and failed.
 * A finished fetch that is still the current one adds its photos to the adapter. Scrolling to the
 * end starts the next page, while scrolling elsewhere recycles thumbnails far from the visible
 * window. Tapping the title or bookmark view toggles a FavoriteRecord of type "Instagram Tag" on a
 * background executor, then refreshes the label on the UI handler. Taps open a preview; long
 * presses post or download the photo.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewInstagramTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>,
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnLongClickListener {

	private PhotosGridAdapter adapter = null;
	/**
	 * Zero-based page of the last fetch started, incremented before each scroll-triggered fetch,
	 * reset to 0 by the title long press, and passed to showPreview.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	/**
	 * Counts consecutive fetches that came back empty; any non-empty page resets it to 0.
	 */
	private int noDataCount = 0;

	/**
	 * Most recent fetch. finished ignores callbacks from any other task, and onScroll and
	 * onLongClick check its status so a second fetch is not started while this one runs.
	 */
	private PhotoFetcher fetcher;
	private ArrayList<MobilePhoto> items;
	/**
	 * Last tapped photo; cleanUp leaves its thumbnail alone.
	 */
	private MobilePhoto pickedPhoto;

	private GridView photosGrid;
	/**
	 * One bundle shared by every fetch and by showPreview; it carries "tag", and the reload path
	 * removes "nexturl" from it.
	 */
	private Bundle args;
	private String tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewtag);
		tag = getIntent().getStringExtra("tag");

		photosGrid = (GridView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<MobilePhoto>();
		adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler),
				new LoadImageCallback(handler), R.layout.blogthumbnail4, 256,
				256, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		TextView nameView = (TextView) findViewById(R.id.title);
		nameView.setText(tag);
		nameView.setOnLongClickListener(this);
		nameView.setOnClickListener(this);

		args = new Bundle();
		args.putString("tag", tag);
		fetcher = new PhotoFetcher(this, this, MODE_INSTAGRAM_TAG, args,
				pageNumber, pageSize);
		// Page 0 is requested at once. The scroll listener is installed only once a page returns
		// photos, so an empty grid never triggers more loads.
		fetcher.execute((Void) null);

		TextView book = (TextView) findViewById(R.id.bookmark);
		book.setOnClickListener(this);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateBookmark();
			}
		};
		// Posted rather than called, so the label update runs after onCreate has returned.
		handler.post(r);
		AnalyticsUtils.getInstance(this).trackEvent("Instagram", "Tag", tag, 1);
	}

	private void updateBookmark() {
		try {
			TextView book = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
			// The favorite is matched by type "Instagram Tag" plus the tag; any failure is logged
			// and leaves the label as it was.
			FavoriteRecord record = FavoriteRecord.get(dao, "Instagram Tag", tag);
			if (record == null)
				book.setText(R.string.bookmark);
			else
				book.setText(R.string.bookmarked);
		} catch (Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {

			Runnable r = new Runnable() {
				public void run() {
					try {
						// Runs on Session.photoThumbnailFetcher so the database work stays off the
						// UI thread; the label refresh is posted back through handler because it
						// touches views.
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord
								.getDao(ViewInstagramTag.this);
						FavoriteRecord current = FavoriteRecord.get(dao,
								"Instagram Tag", tag);

						if (current == null) {
							FavoriteRecord record = new FavoriteRecord();
							record.setType("Instagram Tag");
							record.setName(tag);
							record.setTitle(tag);
							// The tag serves as name, title and url of the record alike.
							record.setUrl(tag);
							record.setModified(System.currentTimeMillis());
							record.setCreated(System.currentTimeMillis());
							dao.save(record);
							AnalyticsUtils.getInstance(ViewInstagramTag.this)
									.trackEvent("Instagram", "Favorite", tag, 1);
						} else
							dao.delete(current.getLuid());
						Runnable r = new Runnable() {
							@Override
							public void run() {
								updateBookmark();
							}
						};
						handler.post(r);
					} catch (Exception e) {
						Log.e("b", "u", e);
					}
				}
			};
			Session.photoThumbnailFetcher.execute(r);
		}
	}

	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// The parameter shadows the field; comparing against this.fetcher drops results from a
		// task that is no longer current.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> result = fetcher.getPhotos();

			if (result == null || result.isEmpty()) {
				noDataCount++;
			} else {
				noDataCount = 0;
				for (MobilePhoto photo : result) {
					adapter.add(photo);
				}
				photosGrid.setOnScrollListener(this);
			}
		}
	}

	@Override
	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		// Example: first 8, visible 4, total 12 gives 12 >= 12, so the next page loads unless the
		// current fetch is still pending or running.
		if (lastVisibleItem >= totalItemCount) {
			if (fetcher != null
					&& fetcher.getStatus() != AsyncTask.Status.FINISHED)
				return;

			fetcher = new PhotoFetcher(this, this, MODE_INSTAGRAM_TAG,
					args, ++pageNumber, pageSize);
			fetcher.execute((Void) null);
		} else {
			// Releases thumbnails between two pages and one page above the top: with pageSize 10
			// and firstVisibleItem 35, positions 15 to 24 are recycled and 25 to 34 keep their
			// bitmaps.
			if (firstVisibleItem >= (pageSize * 2)) {
				try {
					for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem
							- pageSize; i++) {
						MobilePhoto item = adapter.getItem(i);
						Bitmap b = item.getThumbnail();
						if (b != null) {
							// The thumbnail is detached and the queued flag cleared before
							// recycle, so the item no longer holds the freed bitmap.
							item.setThumbnail(null);
							item.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// Releases everything more than one page below the last visible row: first 0, visible
			// 6, total 30 gives 16 < 30, so positions 16 to 29 are recycled.
			if (firstVisibleItem + visibleItemCount + (pageSize * 1) < totalItemCount) {
				try {
					for (int i = lastVisibleItem + (pageSize * 1); i < totalItemCount; i++) {
						MobilePhoto item = adapter.getItem(i);
						Bitmap b = item.getThumbnail();
						if (b != null) {
							item.setThumbnail(null);
							item.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
	}

	/**
	 * Required by AbsListView.OnScrollListener; scroll state is not used.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.title:
				// A long press on the title reloads from page 0 on an empty grid, from the tag's
				// first page, but only when no fetch is running.
				if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
					pageNumber = 0;
					args.remove("nexturl");
					adapter.clear();
					fetcher = new PhotoFetcher(this, this, MODE_INSTAGRAM_TAG,
							args, pageNumber, pageSize);
					fetcher.execute((Void) null);
				}
			break;
		}
		// consumed, so the press does not also toggle the favorite through onClick
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View view, int position,
			long id) {
		// Acts only when the pressed grid is backed by this activity's adapter.
		if (a.getAdapter() == adapter) {
			MobilePhoto photo = adapter.getItem(position);
			try {
				if (Session.loggedIn(ViewInstagramTag.this)) {

					SharedPreferences settings = Session
							.getSettings(ViewInstagramTag.this);
					// Defaults to "save". "reblog" and "quickreblog" build the same PostPicTask
					// with false, "quickqueue" passes true, and any other value, or a logged-out
					// user, downloads the photo under the tag name.
					String longClick = settings.getString("browse.longclick",
							"save");
					if ("reblog".equalsIgnoreCase(longClick)) {
						String defaultCaption = photo.getCaption();
						PostPicTask task = new PostPicTask(
								ViewInstagramTag.this, photo.getOriginalUrl(),
								defaultCaption, false);
						task.execute((Void) null);
					} else if ("quickreblog".equalsIgnoreCase(longClick)) {
						String defaultCaption = photo.getCaption();
						PostPicTask task = new PostPicTask(
								ViewInstagramTag.this, photo.getOriginalUrl(),
								defaultCaption, false);
						task.execute((Void) null);
					} else if ("quickqueue".equalsIgnoreCase(longClick)) {
						String defaultCaption = photo.getCaption();
						PostPicTask task = new PostPicTask(
								ViewInstagramTag.this, photo.getOriginalUrl(),
								defaultCaption, true);
						task.execute((Void) null);
					} else
						Session.download(ViewInstagramTag.this, tag, photo);
				} else
					Session.download(ViewInstagramTag.this, tag, photo);
			} catch (Exception e) {
				Log.e("SDf", "sdf", e);

			}
		}
		// Always consumes the press, so onItemClick does not also run.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		MobilePhoto photo = adapter.getItem(position);
		if (photo != null) {
			pickedPhoto = photo;
			if (photo != null) {
				MobilePhoto clone = new MobilePhoto(photo.getPhoto());
				clone.setPost(photo.getPost());
				Bitmap b = photo.getThumbnail();
				// A thumbnail recycled by onScroll is taken from the row's ImageView instead, and
				// is cached in CacheHelper.THUMBNAILS under the thumbnail URL before the preview
				// opens.
				if (b == null) {
					ImageView imageView = (ImageView) view
							.findViewById(R.id.icon);
					BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
					b = d.getBitmap();
				}
				if (b != null)
					CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), b);
				Bundle args = new Bundle();
				args.putString("tag", tag);
				// The preview receives the shared fetch bundle and the current page, so it queries
				// the same tag.
				showPreview(adapter, position, pageNumber, pageSize,
						MODE_INSTAGRAM_TAG, this.args);
			}
		}
	}

	/**
	 * Detaches every thumbnail except the picked photo's before recycling any of them, so no item
	 * refers to a freed bitmap. Errors are logged and stop the pass.
	 */
	private void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();

			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto) {
					Bitmap bm = mp.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}

			for (Bitmap b : bms) {
				b.recycle();
			}

		} catch (Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds rows so thumbnails released in onStop are loaded again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		// Releases thumbnail bitmaps whenever the screen is no longer visible.
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// a fetch that finishes after destroy no longer matches in finished
		fetcher = null;
		super.onDestroy();
	}
}
