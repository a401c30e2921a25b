/*
 * Shows a paged grid of photo thumbnails for a search term, fetched by PhotoFetcher in the deviant
 * mode. setTerm starts the first fetch. Each finished page from the current fetcher is appended,
 * moves the before cursor to the last post's timestamp and turns on scroll listening. After that,
 * reaching the grid's end requests the next page. While scrolling, thumbnails far from view are
 * recycled, and onStop recycles all but the photo last tapped; taps open a preview and long
 * presses run the action chosen in settings.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviantFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnLongClickListener {
	private PhotoFetcher fetcher;
	private GridView photosGrid;
	private ArrayList<MobilePhoto> items;
	private PhotosGridAdapter adapter = null;
	private int pageNumber = 0;
	/**
	 * Sets the size of each fetch request and also the width, in items, of the recycling bands in
	 * onScroll.
	 */
	private int pageSize = 10;
	private Handler handler = new Handler();
	private MobilePhoto pickedPhoto;
	private String term;
	private int position;
	/**
	 * Counts empty pages in a row; any page with photos resets it to zero.
	 */
	private int noDataCount = 0;
	/**
	 * Request bundle built by setTerm and reused by every later fetch; onScroll writes the current
	 * before cursor into it before each paging request.
	 */
	private Bundle args;
	/**
	 * Paging cursor, starting at the current time in seconds and then taken from the last fetched
	 * post's timestamp.
	 */
	private long before = System.currentTimeMillis() / 1000L;
	private String tag;
    private View mContentView;


	public SearchDeviantFragment() {
		super();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	       // getArguments must not be null here; this local bundle is separate from the args field
	       // that setTerm builds.
	       Bundle args = getArguments();
	       position = args.getInt("position");
	       term = args.getString("term");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_searchweb, null);
        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<MobilePhoto>();
		// The adapter gets the blogthumbnail5 cell layout, 100 and 100 as its size arguments, and
		// the items list created just above.
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail5, 100, 100, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// SearchFragment.onResume runs first and clears load if it already called setTerm with
			// an initTerm value, so this branch uses the term argument only when no such value was
			// set.
			if (load){
				setTerm(term);
				load = false;
			}
		} catch (Exception e) {
			Log.e("searchFragment","onResume",e);
		}
	}

	public SearchFragment setTerm(String term) {
		tag = term;
		args = new Bundle();
		args.putString("tag", term);
		// A fetch starts only when there is no fetcher yet or the grid is empty, so a repeat call
		// while results show just rebuilds args and logs the event.
		if (fetcher == null || adapter.isEmpty()) {
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_DEVIANT, args, pageNumber, pageSize);
			fetcher.execute((Void) null);
		}
		AnalyticsUtils.getInstance(getActivity()).trackEvent("Blogs", "Tag",
				tag, 1);
		return this;
	}

	public void started(PhotoFetcher item) {
		this.setBackgroundActivity(true);
	}

	public void finished(PhotoFetcher fetcher) {
		this.setBackgroundActivity(false);
		// Results from a fetcher other than the current one are dropped, so stale pages stay out
		// after a refetch or after destroy.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			// An empty page returns before the scroll listener is set, so paging cannot start
			// until some page has photos.
			if (photos == null || photos.isEmpty()) {
				noDataCount++;
				return;
			}
			noDataCount = 0;
			for (MobilePhoto photo : photos) {
				adapter.add(photo);
			}
			
			Post last = fetcher.getLast();
			// The next paging request carries this timestamp as before.
			if (last != null) before = last.getTimestamp();
			photosGrid.setOnScrollListener(this);
		}
	}

	public void failed(PhotoFetcher item) {
		this.setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// lastVisibleItem is one past the last visible index: 8 visible items starting at 32 in a
		// grid of 40 give 40, which counts as the end.
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem >= totalItemCount) {
			// Paging needs at least one full page of items and no fetch in progress, and the
			// current fetcher must report more data.
			if (totalItemCount >= pageSize
					&& (fetcher == null || (fetcher.moreData() && fetcher
							.getStatus() == AsyncTask.Status.FINISHED))) {
				args.putLong("before", before);
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_DEVIANT, args,
						++pageNumber, pageSize);
				fetcher.execute((Void) null);
			}
		} else if (adapter.isObeyLarge() == false ) {
			int i;
			// Above the view, only the band from pageSize*2 to pageSize items back is freed. With
			// pageSize 10 and firstVisibleItem 25, that is indices 5 through 14.
			if (firstVisibleItem >= pageSize * 2) {
				try {
					for (i = firstVisibleItem - pageSize * 2; i < firstVisibleItem
							- pageSize; i++) {
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							// The item drops its bitmap and queued flag before the recycle, so it
							// never holds a recycled bitmap.
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// Below the view, everything from pageSize*2 past the last visible item is freed. With
			// first 0, 8 visible and 40 in total, 28 < 40, so indices 28 to 39 go.
			if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
				try {
					for (i = lastVisibleItem + pageSize * 2; i < totalItemCount; i++) {
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press on the title resets paging to page zero and the current time and refetches
		// into an emptied grid, unless a fetch is still running.
		if (view.getId() == R.id.title) {
			before = System.currentTimeMillis() / 1000L;
			pageNumber = 0;
			// The cursor and page are reset even while a fetch runs, so the next paging fetch from
			// onScroll then asks for page one.
			if (fetcher == null
					|| fetcher.getStatus() == AsyncTask.Status.FINISHED) {
				adapter.clear();
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this,
						BasicActivity.MODE_DEVIANT, args, pageNumber, pageSize);
				fetcher.execute((Void) null);
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Logged-out users, and a browse.longclick setting of save or any unknown value, download
		// the photo with the current term passed along.
		MobilePhoto item = adapter.getItem(position);
		if (item == null) return true;
		if (Session.loggedIn(getActivity())) {
			String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
			if ("like".equalsIgnoreCase(longClickMode)) {
				LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
				task.execute((Void) null);
			} else if ("reblog".equalsIgnoreCase(longClickMode)) {
				Post post = item.getPost();
				// A photo without a post ends the press with no action, but the press is still
				// consumed.
				if (post == null) return true;
				Intent intent = new Intent(getActivity(), Reblog.class);
				intent.putExtra("id", String.valueOf(post.getId()));
				intent.putExtra("reblogkey", post.getReblog_key());
				startActivity(intent);
			} else if ("quickreblog".equalsIgnoreCase(longClickMode)) { 
					Post post = item.getPost(); 
					if (post == null) return true; 
					// quickreblog and quickqueue differ only in the last ReblogTask argument:
					// false here, true for queueing.
					ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false); 
					task.setFinish(false); 
					task.execute((Void) null); 
				} 
			else if ("quickqueue".equalsIgnoreCase(longClickMode)) { 
				Post post = item.getPost(); 
				if (post == null) return true; 
				ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true); 
				task.setFinish(false); 
				task.execute((Void) null); 
				}
			else if ("remix".equalsIgnoreCase(longClickMode)) { 
				PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), item); 
				task.execute();
			} else Session.download(getActivity(), tag, item);
	} else Session.download(getActivity(), tag, item);
		// Returning true consumes the press, so no item click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobilePhoto item = adapter.getItem(position);
		if (item == null) return;
		// Remembering the picked photo lets cleanUp spare its thumbnail when the fragment stops
		// during the preview.
		pickedPhoto = item;
		if (item != null)
			((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_DEVIANT, args);
	}

	private void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			// Bitmaps are collected first and recycled after the loop, so every item is detached
			// before any bitmap is recycled.
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto){
					Bitmap bm = mp.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (Bitmap b:bms){
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop nulls thumbnails, so on start the grid is told its data changed and rebinds its
		// cells.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		// Thumbnails are released before the superclass stop runs.
		cleanUp();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// A fetch still running while stopped adds its page on return. Clearing fetcher here means
		// a result after destroy fails the identity check in finished and is ignored.
		fetcher = null;
		super.onDestroy();
	}

}
