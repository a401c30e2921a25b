/*
 * Shows a paged grid of photo thumbnails for a search term, fetched by PhotoFetcher in the Flickr
 * mode with the term sent as source. setTerm starts the first fetch. Each non-empty page is
 * appended, moves the before cursor and enables scroll listening. Reaching the grid's end then
 * requests the next page until five empty pages arrive in a row or the fetcher reports no more
 * data. Scrolling frees thumbnails far from view, onStop frees all but the one last tapped, and
 * long presses run the action picked in settings.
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

import java.util.ArrayList;
import java.util.List;

public class SearchFlickrFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnLongClickListener {
	private PhotoFetcher fetcher;
	private GridView photosGrid;
	private ArrayList<MobilePhoto> items;
	private PhotosGridAdapter adapter = null;
	private int pageNumber = 0;
	/**
	 * Used both as the fetch request size and as the width, in items, of the thumbnail bands freed
	 * in onScroll.
	 */
	private int pageSize = 10;
	private Handler handler = new Handler();
	private MobilePhoto pickedPhoto;
	private String term;
	/**
	 * Empty pages in a row. At five, reaching the end stops requesting pages; any page with photos
	 * resets it to zero.
	 */
	private int noDataCount = 0;
	/**
	 * Built once by setTerm and shared by later fetches and the preview; onScroll stores the
	 * before cursor in it before each page.
	 */
	private Bundle args;
	/**
	 * Paging cursor that starts at the current time in seconds and then follows the timestamp of
	 * the last fetched post.
	 */
	private long before = System.currentTimeMillis() / 1000L;
	private String tag;
    private View mContentView;

	public SearchFlickrFragment() {
		super();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	       // getArguments must be non-null; this local shadows the args field, which setTerm fills
	       // later.
	       Bundle args = getArguments();
	       term = args.getString("term");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<MobilePhoto>();
		// The adapter gets the blogthumbnail2 layout and 256 and 256 as its size arguments, larger
		// than the deviant grid's 100.
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail2, 256, 256, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The superclass onResume has already run setTerm and cleared load when initTerm
			// supplied a term, so this path uses the term argument only otherwise.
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
		args.putString("source", term);
		// A new fetch starts only if none exists yet or the grid holds nothing, so calling again
		// with results on screen just replaces args.
		if (fetcher == null || adapter.isEmpty()) {
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_FLICKR, args, pageNumber, pageSize);
			fetcher.execute((Void) null);
		}
		return this;
	}

	public void started(PhotoFetcher item) {
		this.setBackgroundActivity(true);
	}

	public void finished(PhotoFetcher fetcher) {
		this.setBackgroundActivity(false);
		// Pages from a fetcher that has been replaced or cleared at destroy are ignored.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			// An empty page counts toward the limit of five and, if it is the first page, leaves
			// the scroll listener unset.
			if (photos == null || photos.isEmpty()) {
				noDataCount++;
				return;
			}
			noDataCount = 0;
			for (MobilePhoto photo : photos) {
				adapter.add(photo);
			}
			Post last = fetcher.getLast();
			// The next page request sends this timestamp under the before key.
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
		// One past the last visible index, so when it reaches totalItemCount the end of the grid
		// is on screen.
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem >= totalItemCount) {
			// With noDataCount at 4 another page is still requested; after the fifth empty page in
			// a row, paging stops until a non-empty page resets the count.
			if (noDataCount < 5
					&& (fetcher == null || (fetcher.moreData() && fetcher
							.getStatus() == AsyncTask.Status.FINISHED))) {
				args.putLong("before", before);
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_FLICKR, args,
						++pageNumber, pageSize);
				fetcher.execute((Void) null);
			}
		} else {
			int i;
			// Frees the band from pageSize*2 to pageSize items above the first visible one; with
			// pageSize 10 and first 30 that is indices 10 through 19.
			if (firstVisibleItem >= pageSize * 2) {
				try {
					for (i = firstVisibleItem - pageSize * 2; i < firstVisibleItem
							- pageSize; i++) {
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							// The item's reference and queued flag are cleared first, so the item
							// never holds the bitmap once it is recycled.
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// Frees items from pageSize*2 beyond the last visible one to the end: 0 first, 6
			// visible and 50 in total give indices 26 to 49.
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
		// A title long press restarts from page zero, in an emptied grid, with the current time as
		// the cursor; it uses fetch type 14, as paging does.
		if (view.getId() == R.id.title) {
			before = System.currentTimeMillis() / 1000L;
			pageNumber = 0;
			// The cursor and page are reset even when a fetch is still running, and the next
			// onScroll fetch then requests page one.
			if (fetcher == null
					|| fetcher.getStatus() == AsyncTask.Status.FINISHED) {
				adapter.clear();
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this,
						BasicActivity.MODE_FLICKR, args, pageNumber, pageSize);
				fetcher.execute((Void) null);
			}
		}
		// Returns false, so the long press is not consumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MobilePhoto item = adapter.getItem(position);
		if (item == null) return true;
		// Without a login, and for save or any unrecognised browse.longclick setting, the photo is
		// downloaded with the current term.
		if (Session.loggedIn(getActivity())) {
			String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
			if ("like".equalsIgnoreCase(longClickMode)) {
				LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
				task.execute((Void) null);
			} else if ("reblog".equalsIgnoreCase(longClickMode)) {
				Post post = item.getPost();
				if (post == null) return true;
				Intent intent = new Intent(getActivity(), Reblog.class);
				intent.putExtra("id", String.valueOf(post.getId()));
				intent.putExtra("reblogkey", post.getReblog_key());
				startActivity(intent);
			} else if ("quickreblog".equalsIgnoreCase(longClickMode)) { 
				// Reblog modes need the item's post; without one the press is consumed and nothing
				// happens.
				Post post = item.getPost(); 
				if (post == null) return true; 
				ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false); 
				task.setFinish(false); 
				task.execute((Void) null); 
			} 
			else if ("quickqueue".equalsIgnoreCase(longClickMode)) { 
				Post post = item.getPost(); 
				if (post == null) return true; 
				// Same call as quickreblog except the last ReblogTask argument is true.
				ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true); 
				task.setFinish(false); 
				task.execute((Void) null); 
			}
			else if ("remix".equalsIgnoreCase(longClickMode)) { 
				PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), item); 
				task.execute();
			} else Session.download(getActivity(), tag, item);
		} else Session.download(getActivity(), tag, item);
		// Consuming the long press keeps the item click from firing after it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobilePhoto item = adapter.getItem(position);
		if (item == null) return;
		// Kept so cleanUp does not free this thumbnail when the preview stops the fragment.
		pickedPhoto = item;
		if (item != null)
			((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_FLICKR, args);
	}

	private void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			// Gathers the bitmaps first and recycles them only after every item has been detached.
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
		// Thumbnails were nulled in onStop, so the grid is told to rebind its cells on start.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		// All thumbnails except the picked photo's are freed before the superclass stop.
		cleanUp();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// A fetch still running while stopped adds its page on return; after destroy it is dropped.
		fetcher = null;
		super.onDestroy();
	}

}
