/*
 * Shows web image search results for a term in a paged thumbnail grid, loads the pages with
 * PhotoFetcher tasks, and acts on taps and long presses. setTerm starts the first fetch. finished
 * appends each page from the current fetcher to the adapter, records the last post's timestamp in
 * before, and only then attaches the scroll listener. onScroll requests the next page near the
 * bottom and recycles thumbnails far from view; onStop recycles every thumbnail except the picked
 * one, and onStart redraws the grid. The first fetch, later pages, the title reset and the preview
 * all share args, before and pageNumber.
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

public class SearchWebFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,  View.OnLongClickListener {
	private View mContentView;	
	private GridView photosGrid;
	private PhotosGridAdapter adapter=null;
	
	/**
	 * Index of the last page requested. onScroll increments it before each fetch, and the title
	 * long press resets it to 0.
	 */
	private int pageNumber = 0;
	/**
	 * Items per page. It also sets the recycle margins in onScroll, which are multiples of it.
	 */
	private int pageSize = 10;
	private String tag;
	/**
	 * The most recent fetch. finished ignores results from any other PhotoFetcher, and this
	 * fetch's status gates new page requests.
	 */
	private PhotoFetcher fetcher;
	private Handler handler = new Handler();
    private Bundle args;
    /**
     * Counts consecutive results from the current fetcher that held no photos; it goes back to 0
     * when a page has data.
     */
    private int noDataCount=0;
    
    /**
     * Epoch seconds. It starts at now and becomes the timestamp of the last post in each loaded
     * page; the next scroll fetch sends it in args as "before".
     */
    private long before=System.currentTimeMillis()/1000L;
    
    private String term;
    /**
     * The photo last opened for preview; cleanUp keeps its thumbnail.
     */
    private MobilePhoto pickedPhoto;
    private int position;
    private ArrayList<MobilePhoto> items;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        Bundle bundle = this.getArguments();
        // The fragment needs an arguments bundle holding position and term; onResume later passes
        // term to setTerm.
        this.position = bundle.getInt("position");
        this.term = bundle.getString("term");
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.fragment_searchweb, null);
		photosGrid = (GridView)mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		
		items = new ArrayList<MobilePhoto>();
		// The adapter is built on items, so adapter.add in finished grows this list. Thumbnails
		// are requested at 100 by 100.
		adapter = new PhotosGridAdapter((BasicActivity)getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail5, 100, 100, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		return mContentView;
	}
    
	public void onResume() {
		super.onResume();
		try {
			// load comes from SearchFragment. It is cleared after the first search here, so later
			// resumes do not search again.
			if(load) {
				setTerm(term);
				load=false;
			}
		} catch(Exception e) {
			Log.e("searchFragment", "onResume", e);
		}
	}
    
    public SearchFragment setTerm(String term) {
    	this.tag = term;
		args = new Bundle();
        args.putString("tag", term);
        // A fetch starts only when none exists or the grid is empty. In the empty case it replaces
        // any running fetch, whose results finished then ignores. Otherwise setTerm only updates
        // tag and args, which the next page request uses.
        if(fetcher==null || adapter.isEmpty()) {
    		// Uses the current pageNumber, which is 0 on a new fragment.
    		fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_WEB, args, pageNumber, pageSize);
    		fetcher.execute((Void)null);
        }

		AnalyticsUtils.getInstance(getActivity()).trackEvent("Blogs", "Tag", tag, 1L);
    	return this;
    }

	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// A fetch that was replaced by a title reset or a new term also ends here, and its results
		// are dropped.
		if(fetcher==this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			if(photos!=null && !photos.isEmpty()) {
				noDataCount=0;
				for (MobilePhoto photo : photos) {
					adapter.add(photo);
				}
				Post last = fetcher.getLast();
				if (last!=null) {
					before = last.getTimestamp();
				}
				// The scroll listener is attached only once a page has data, so paging never
				// starts from an empty grid; setting it again on later pages is harmless.
				photosGrid.setOnScrollListener(this);
			} else {
				noDataCount++;
			}
		}
	}

	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		int lastItem = firstVisibleItem + visibleItemCount;
		// lastItem is one past the last visible index, so reaching totalItemCount means the last
		// item is on screen.
		if ((lastItem) >= totalItemCount) {
			// && binds tighter than ||, so the test is fetcher==null or (moreData and FINISHED).
			// Example: pageSize 10, 20 items, first visible 14 and 6 visible gives lastItem 20 >=
			// 20, so page pageNumber+1 is fetched.
			if (totalItemCount >= pageSize && (fetcher==null || fetcher.moreData() && fetcher.getStatus()==AsyncTask.Status.FINISHED)) {
				// args is the bundle built in setTerm, so the tag and this cursor carry over to
				// every later fetch and to the preview.
				args.putLong("before", before);
		        fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_WEB, args, ++pageNumber, pageSize);
				fetcher.execute((Void)null);
	        	
			}
		} else {
			// In large mode nothing is released here.
			if(!adapter.isObeyLarge()) {
				// release thumbnails far above the visible range
				if (firstVisibleItem >= pageSize*2) {
					// With pageSize 10 and firstVisibleItem 35, this frees indices 15 through 24
					// and keeps the 10 items just above the screen. Each bitmap is recycled only
					// after its photo's reference and queued flag are cleared.
					try {
						for(int x=firstVisibleItem-(pageSize*2); x<firstVisibleItem-pageSize; x++) {
							MobilePhoto photo = adapter.getItem(x);
							Bitmap bm = photo.getThumbnail();
							if (bm!=null) {
								photo.setThumbnail(null);
								photo.setAlreadyQueued(false);
								bm.recycle();
							}
						}
					} catch (Exception e) {
						// Any exception ends this pass and is only logged.
						Log.e("viewblog", "roll", e);
					}
				}
				
				// release thumbnails far below the visible range
				if (lastItem+(pageSize*2) < totalItemCount) {
					// Frees from two pages past the last visible item to the end. With pageSize
					// 10, lastItem 50 and 100 items, indices 70 through 99 lose their thumbnails.
					try {
						for(int x=lastItem+(pageSize*2); x<totalItemCount; x++) {
							MobilePhoto photo = adapter.getItem(x);
							Bitmap bm = photo.getThumbnail();
							if (bm!=null) {
								photo.setThumbnail(null);
								photo.setAlreadyQueued(false);
								bm.recycle();
							}
						}
					} catch (Exception e) {
						Log.e("viewblog", "roll", e);
					}
				}
			}
		}
        
	}
	@Override
	public boolean onLongClick(View v) {
		if (v.getId()==R.id.title) {
			// Long-pressing the title resets paging to the newest posts and starts again at page
			// 0 in an emptied grid. If a fetch is still running, nothing new starts.
			before = System.currentTimeMillis()/1000L;
			pageNumber = 0;
		
			if (fetcher==null || fetcher.getStatus()==AsyncTask.Status.FINISHED) {
				adapter.clear();
				fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_WEB, args, pageNumber, pageSize);
				fetcher.execute((Void)null);
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
        MobilePhoto photo = adapter.getItem(position);
		if(photo!=null) {
			if(Session.loggedIn(getActivity())) {
				// The setting chooses the long-press action. A missing or unrecognised value falls
				// through to download, the same action used when logged out.
				String longclick = Session.getSettings(getActivity()).getString("browse.longclick", "save");
				
				if("like".equalsIgnoreCase(longclick)) {
					LikeTask task = new LikeTask((BasicActivity)getActivity(), photo);
					task.execute((Void)null);
				} else if("reblog".equalsIgnoreCase(longclick)) {
					// Opens the Reblog screen with the post id as a string and its reblog key. A
					// photo without a post does nothing.
					Post post = photo.getPost();
					if (post!=null) {
						Intent intent = new Intent(getActivity(), Reblog.class);
	                    intent.putExtra("id", String.valueOf(post.getId()));
	                	intent.putExtra("reblogkey", post.getReblog_key());
	                	startActivity(intent);
					 }
				} else if("quickreblog".equalsIgnoreCase(longclick)) {
					Post post = photo.getPost();
					if (post!=null) {
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						// quickreblog and quickqueue differ only in the final boolean passed,
						// false here and true for quickqueue.
						task.setFinish(false);
						task.execute((Void)null);
					 }
				} else if("quickqueue".equalsIgnoreCase(longclick)) {
					Post post = photo.getPost();
					if (post!=null) {
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
						task.setFinish(false);
						task.execute((Void)null);
					 }
				} else if("remix".equalsIgnoreCase(longclick)) {
					PrepareRemixTask task = new PrepareRemixTask((BasicActivity)getActivity(), photo);
					task.execute(new Void[0]);
				} else {
					Session.download(getActivity(), this.tag, photo);
				}
			} else {
				Session.download(getActivity(), this.tag, photo);
			}
		}

		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        MobilePhoto photo = adapter.getItem(position);
		if(photo!=null) {
        	// Recorded before the preview opens, so cleanUp on stop keeps this thumbnail.
        	pickedPhoto = photo;
			if(photo != null) {
				BasicActivity activity = (BasicActivity)getActivity();
				// Passes the same adapter, page number, page size and args that the grid uses.
				activity.showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_WEB, args);
			}
		}
	}

	private void cleanUp() {
		try {
			// Bitmaps are collected first and recycled only after every photo's reference to them
			// is cleared; pickedPhoto keeps its bitmap.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for(int x=0; x<stop;x++ ) {
				MobilePhoto mp = adapter.getItem(x);
				if(mp!=pickedPhoto) {
					Bitmap bm = mp.getThumbnail();
					if(bm!=null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (Bitmap bitmap : bms) {
				bitmap.recycle();
			}
		} catch(Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// onStop cleared the thumbnails, so notifying makes the grid bind its rows again.
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onStop() {
		// cleanUp runs before super.onStop.
		cleanUp();
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// A fetch still running while stopped adds its page on return; after destroy it is dropped.
		fetcher=null;
		super.onDestroy();
	}
	
}
