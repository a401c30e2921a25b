/*
 * Shows photos posted under a tag in a grid that loads older pages as the user scrolls down.
 * setTerm starts a PhotoFetcher for the current page, and the fetcher reports back through
 * started, finished and failed. finished appends the photos, moves before to the last post's
 * timestamp and attaches the scroll listener. onScroll then asks for the next page when the bottom
 * is reached and frees thumbnails far from view. pageNumber, before, args, noDataCount and the
 * current fetcher are shared across these calls. The instance is retained, so items outlive the
 * view.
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

public class SearchTaggedFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	private View mContentView;
	private PhotosGridAdapter adapter = null;
	private GridView photosGrid;
	private PhotoFetcher fetcher;
	private ArrayList<MobilePhoto> items;
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	private int noDataCount = 0;
	private Bundle args;
	private String tag;
	private long before;
	private MobilePhoto pickedPhoto;
	
	public SearchTaggedFragment() {
		super();
		// before is a Unix time in seconds and starts at the moment of construction.
		before = System.currentTimeMillis() / 1000;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so items, fetcher, pageNumber and before survive a rotation.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		// The retained items are shown again in a view made anew, e.g. after a rotation, and
		// paging goes on from them.
		if(items==null)
			items = new ArrayList<MobilePhoto>();
		adapter = new PhotosGridAdapter((BasicActivity)getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail2, 256, 256, items);
		photosGrid.setAdapter(adapter);
		// onScroll writes into args, which only setTerm creates, so the listener waits until there
		// is data.
		if(!items.isEmpty())
			photosGrid.setOnScrollListener(this);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		return mContentView;
	}

	@Override
	public SearchFragment setTerm(String search) {
		this.tag = search;
		// args is replaced on each call, but pageNumber is not reset.
		args = new Bundle();
		args.putString("tag", search);
		// A fetch starts only if none exists or the grid is empty, so repeated calls with data
		// present just replace tag and args.
		if(fetcher==null||adapter.isEmpty()) {
			fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_TAG, args, pageNumber, pageSize);
			fetcher.execute(new Void[]{null});
		}
		// Tracked on every call, even when no fetch starts.
		AnalyticsUtils.getInstance(getActivity()).trackEvent("Blogs", "Tag", tag, 1);
		return this;
	}

	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// Results from a fetcher that has been replaced or cleared are ignored, though the
		// activity indicator is still turned off.
		if(fetcher==this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			// Counts empty pages in a row; onScroll stops asking for more after 5.
			if(photos==null||photos.isEmpty())
				noDataCount++;
			else {
				noDataCount = 0;
				for(MobilePhoto photo : photos)
					adapter.add(photo);
				Post last = fetcher.getLast();
				if(last!=null)
					before = last.getTimestamp();
				photosGrid.setOnScrollListener(this);
			}
		}
	}

	@Override
	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		
		if (lastVisibleItem >= totalItemCount) {
			// Paging needs fewer than 5 empty pages in a row and either no fetcher or a finished
			// one that reported more data. pageNumber is raised before use, so after page 0 the
			// next request is page 1.
			if(noDataCount<5&&(fetcher==null||(fetcher.moreData()&&fetcher.getStatus()==AsyncTask.Status.FINISHED))) {
				args.putLong("before", before);
				fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_TAG, args, ++pageNumber, pageSize);
				fetcher.execute(new Void[]{null});
			}
		} else {
			// The window is pageSize (10), not the visible count: with first at 35, items 15 to 24
			// are released.
			if(firstVisibleItem>=pageSize*2) {
				// release old ones
				try {
					for(int i=firstVisibleItem-(pageSize*2);i<firstVisibleItem-pageSize;i++) {
						// release and set to null
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if(b!=null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch(Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// With 12 visible, first at 35 and total 100, 35+12+20 is under 100, so items 67 to 99
			// are released.
			if(firstVisibleItem+visibleItemCount+(pageSize*2) < totalItemCount) {
				// release those ahead and null them
				try {
					for(int i=lastVisibleItem+(pageSize*2);i<totalItemCount;i++) {
						// release and set to null
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if(b!=null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch(Exception e) {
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
		int id = view.getId();
		if(id==R.id.title) {
			// A long press on the title resets paging to now and page 0, in an emptied grid.
			before = System.currentTimeMillis() / 1000;
			pageNumber = 0;
			// before and pageNumber are reset even when a fetch is still running, and that fetch's
			// page is then appended with the new values.
			if(fetcher==null||fetcher.getStatus()==AsyncTask.Status.FINISHED) {
				args.putLong("before", before);
				adapter.clear();
				fetcher = new PhotoFetcher((BasicActivity)getActivity(), this, BasicActivity.MODE_TAG, args, pageNumber, pageSize);
				fetcher.execute(new Void[]{null});
			}
		}
		// Returns false, so the long press is not consumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		MobilePhoto item = adapter.getItem(position);
		if(item!=null) {
			// Logged-out users always download; when logged in, the mode defaults to save, and any
			// unknown value also downloads.
			if (Session.loggedIn(getActivity())) {
	    		String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
	    		if ("like".equalsIgnoreCase(longClickMode)) {
	    			LikeTask task = new LikeTask((BasicActivity)getActivity(), item);
	    			task.execute(new Void[]{null});
	    		} else if ("reblog".equalsIgnoreCase(longClickMode)) {
	    			Post post = item.getPost();
	    			if (post != null) {
	    				Intent intent = new Intent(getActivity(), Reblog.class);
	    				intent.putExtra("id", String.valueOf(post.getId()));
	    				intent.putExtra("reblogkey", post.getReblog_key());
	    				startActivity(intent);
	    			}
	    		} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
	    			Post post = item.getPost();
	    			if (post != null) {
	    				ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
	    				task.setFinish(false);
	    				task.execute(new Void[] {null});
	    			}
	    		} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
	    			Post post = item.getPost();
	    			if (post != null) {
	    				ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
	    				task.setFinish(false);
	    				task.execute(new Void[] {null});
	    			}
				} else if ("remix".equalsIgnoreCase(longClickMode)) {
					PrepareRemixTask task = new PrepareRemixTask((BasicActivity)getActivity(), item);
					task.execute(new Void[] {});
				} else {
	    			Session.download(getActivity(), tag, item);
				}
			} else {
    			Session.download(getActivity(), tag, item);
			}
		}
		// Always consumed, so a long press never also counts as a tap.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MobilePhoto item = adapter.getItem(position);
		if(item!=null) {
			// Kept so cleanUp leaves this photo's thumbnail alone.
			pickedPhoto = item;
			if (item != null)
				((BasicActivity)getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_TAG, args);
		}
	}

	private void cleanUp() {
		try {
			// Bitmaps are gathered first and recycled after the loop, so each item's thumbnail is
			// cleared before its bitmap is recycled.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for(int i=0;i<stop;i++) {
				MobilePhoto mp = adapter.getItem(i);
				if(mp!=pickedPhoto) {
					Bitmap bm = mp.getThumbnail();
					if(bm!=null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for(Bitmap b : bms)
				b.recycle();
		} catch(Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}

	public void onStart() {
		super.onStart();
		// Rebinds the grid, since onStop released the thumbnails.
		adapter.notifyDataSetChanged();
	}

	public void onStop() {
		cleanUp();
		super.onStop();
	}

	public void onDestroy() {
		// A fetch still running while stopped (or rotated) adds its page on return; after destroy
		// it is dropped.
		fetcher = null;
		super.onDestroy();
	}
}
