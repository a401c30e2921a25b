/*
 * Shows a photo grid for the search term in its arguments and adds pages as the user scrolls.
 * setTerm starts a Search500Task, which reads the network cache or calls Service500 to search,
 * list a category or stream a feature, then caches the result. onPostExecute passes the photos to
 * addResults, which appends them only while that task is still currentTask. onScroll asks for the
 * next page at the end of the grid and frees thumbnails far from view; cleanUp frees the rest on
 * stop. Taps open a preview. Long presses reblog, queue or download, depending on login and the
 * browse.longclick setting.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.galroto.px.Photo500;
import com.galroto.px.SearchResponse;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Search500pxFragment extends SearchFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	private View mContentView;
	/**
	 * Backing list for the adapter; a new one is made each time the view is created.
	 */
	private ArrayList<Photo500> items;
	private GridView photosGrid;
	private Photos500GridAdapter adapter = null;
	/**
	 * The latest request; addResults drops results from any other task, and onDestroy nulls it so
	 * late results are ignored.
	 */
	private Search500Task currentTask = null;
	/**
	 * Zero-based page of the latest request; the scroll path increments it before each new fetch.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	private Bundle args;
	private int position;
	private String term;
	/**
	 * Passed to every service call and to the preview arguments.
	 */
	protected int imageSize = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		Bundle args = getArguments();
		position = args.getInt("position");
		term = args.getString("term");
	}
	
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
		 mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		 photosGrid = (GridView)mContentView.findViewById(R.id.gridview);
		 photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		 photosGrid.setVerticalScrollBarEnabled(false);
		 items = new ArrayList<Photo500>();
		 adapter = new Photos500GridAdapter((BasicActivity)getActivity(),
				 new SimpleSet500Callback(handler), R.layout.photothumbnaildetailed, 256, 256, items);
		 photosGrid.setAdapter(adapter);
		 photosGrid.setOnItemClickListener(this);
		 photosGrid.setOnItemLongClickListener(this);
		 return mContentView;
	 }
	 
	 @Override		
	 public void onResume() {
		 super.onResume();
		 try {
			 // load is inherited; the first resume with it set starts the search and then clears
			 // it, so later resumes do not fetch again.
			 if (load) {
				 setTerm(term);
				 load = false;
			 }
		 } catch (Exception ex) {
			 Log.e("searchFragment", "onResume", ex);
		 }
	 }
	 
	@Override
	public SearchFragment setTerm(String query) {
		args = new Bundle();
		args.putString("tag", query);
		// Fetches only if no task has started yet or the grid is still empty, starting from the
		// current pageNumber, which is 0 on first load. Category -1 goes to doInBackground, which
		// picks the service call from it.
		if (currentTask == null || adapter.isEmpty()) {
			currentTask = new Search500Task(-1, query, pageNumber, pageSize, imageSize);
			currentTask.execute((Void)null);
		}
		return this;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	    	// Example: firstVisibleItem 20, visibleItemCount 10, totalItemCount 30 gives
	    	// lastVisibleItem 30 >= 30. With pageSize 10 and no task running, the next page is
	    	// requested.
	    	int lastVisibleItem = firstVisibleItem + visibleItemCount;
			if (lastVisibleItem >= totalItemCount) {
				if (totalItemCount >= pageSize) {
			    	 if (Integer.MAX_VALUE > totalItemCount) {
			    		 // A new page is requested only when no task exists or the previous one
			    		 // has finished, so scroll events during a load cannot start duplicates.
			    		 if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
			    			 currentTask = new Search500Task(-1, term, ++pageNumber, pageSize, imageSize);
			    			 currentTask.execute((Void)null);
			    		 }
			    	 }
			     }		
			} else {
				// Frees thumbnails in the band from 2*pageSize to pageSize rows above the first
				// visible item. Example: pageSize 10 and firstVisibleItem 35 free indexes 15 to
				// 24. The queued flag is also cleared on each freed photo.
				if (firstVisibleItem >= pageSize * 2) {
					try {
						for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++) {
							Photo500 mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null) {
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception ex) {
						Log.e("viewblog", "roll", ex);
					}
				}
				// Frees everything more than 2*pageSize past the last visible item. Example: first
				// 0, visible 12, total 50 gives 32 < 50, so indexes 32 to 49 are freed.
				if ((firstVisibleItem + visibleItemCount) + (pageSize * 2) < totalItemCount) {
					try {
						for (int i = (lastVisibleItem) + (pageSize * 2); i < totalItemCount; i++) {
							Photo500 mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null) {
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception ex) {
						Log.e("viewblog", "roll", ex);
					}
				}			
			}		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores events from any grid whose adapter is not this one, but still returns true
		// below, so the long press is always consumed.
		if (parent.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);
			try {
				if (Session.loggedIn(getActivity())) {
					String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
					// "reblog" goes through reblog(), which builds the same caption as
					// "quickreblog" and passes false to PostPicTask. "quickqueue" passes true. Any
					// other mode, or a logged-out user, downloads the photo.
					if ("reblog".equalsIgnoreCase(longClickMode)) {
						reblog(item);
					} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
						User fuser = item.getUser();
						// The caption links the photo and its author, then adds the description
						// after two line breaks when it is not empty.
						String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName()
								+ "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
						String defaultCaption = item.getDescription();
						if (!Strings.isNull(defaultCaption)) {
							captionExtra = captionExtra + "<br><br>" + defaultCaption;
						}
						PostPicTask task = new PostPicTask(getActivity(), item.getImage_url(), captionExtra, false);
						task.execute((Void)null);
					} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
						User fuser = item.getUser();
						String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName()
								+ "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
						String defaultCaption = item.getDescription();
						if (!Strings.isNull(defaultCaption)) {
							captionExtra = captionExtra + "<br><br>" + defaultCaption;
						}
						PostPicTask task = new PostPicTask(getActivity(), item.getImage_url(), captionExtra, true);
						task.execute((Void)null);
					} else {
						Session.download(getActivity(), item);
					}
				} else {
					Session.download(getActivity(), item);
				}
			} catch (Exception ex) {
				Log.e("SDf", "sdf", ex);
			}
		}
		return true;
	}
	
	public void reblog(Photo500 item) {
		try {
			User fuser = item.getUser();
			String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName()
					+ "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
			String defaultCaption = item.getDescription();
			if (!Strings.isNull(defaultCaption)) {
				captionExtra = captionExtra + "<br><br>" + defaultCaption;
			}
			PostPicTask task = new PostPicTask(getActivity(), item.getImage_url(), captionExtra, false);
			task.execute((Void)null);
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
	}
	
	private void updateBookmark() {
		try {
			TextView bookmark = (TextView)findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(getActivity());
			// Reads the favorite stored under the type "500px Category" for this term; any failure
			// is only logged.
			FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);
			if (record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception ex) {
			Log.e("search", "bookmarks", ex);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);
			if (item != null) {
				// Remembering the tapped photo keeps cleanUp from recycling its thumbnail.
				// Session.lastBitmap hands the cell's bitmap to the preview.
				pickedPhoto = item;
				try {
					ImageView imageView = (ImageView)view.findViewById(R.id.icon);
					if (imageView != null) {
						Session.lastBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
					}
				} catch (Exception ex) {
					Log.e(getClass().getName(), ex.getMessage(), ex);
				}
				try {	
					Bundle args = new Bundle();
					// The preview gets the adapter, position and paging state plus these
					// arguments, so it can keep loading pages in the same stream mode.
					args.putInt("userid", -1);
					args.putString("term", term);
					args.putInt("imagesize", imageSize);
					((BasicActivity)getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_SEARCH_STREAM, args);
				} catch (Exception ex) {
					Log.e(getClass().getName(), ex.getMessage(), ex);
				}
			}
		}
		
	}
	
	public void onClick(View v) {
		// Toggles the "500px Category" favorite for the term on the background executor, then
		// posts the label refresh to the main thread.
		if ((v.getId() == R.id.title) || (v.getId() == R.id.bookmark)) {
			final Runnable r = new Runnable() {
				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(getActivity());
						FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);
						if (record == null) {
							record = new FavoriteRecord();
							record.setType("500px Category");
							record.setName(term);
							record.setTitle(term);
							record.setUrl(term);
							record.setModified(System.currentTimeMillis());
							record.setCreated(System.currentTimeMillis());
							dao.save(record);
							AnalyticsUtils.getInstance(getActivity()).trackEvent("Blogs", "500px Favorite", term, 1L);
						} else {
							dao.delete(record.getLuid());
						}
						final Runnable r = new Runnable() {
							public void run() {
								updateBookmark();
							}
						};
						handler.post(r);
					} catch (Exception ex) {
						Log.e("b", "u", ex);
					}
				}
			};
			Session.photoThumbnailFetcher.execute(r);
		}
	}
	protected Photo500 pickedPhoto;
	
	/**
	 * Fetches one page off the main thread and keeps it in photos; the fields are copied at
	 * construction, so later changes to the fragment's pageNumber do not affect a running task.
	 */
	class Search500Task extends AsyncTask<Void, Void, Exception> {
		private String term;
		private int category, pageNumber, pageSize, imageSize;
		private Photo500[] photos;
		
		public Search500Task(int category, String term, int pageNumber, int pageSize, int imageSize) {
			this.term = term;
			this.pageNumber = pageNumber;
			this.pageSize = pageSize;
			this.category = category;
			this.imageSize = imageSize;
		}

		public Search500Task() {
			
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// Cache key example: term "cats", category -1, page 2 gives "search.cats.-1.2".
				String key = "search." + term + "." + category + "." + pageNumber;
		    	photos = (Photo500[])CacheHelper.NETWORK.get(key);
		    	if (photos == null) {
		    		String sort = Session.getSettings(getActivity()).getString("sort", "created_at");
		    		// If no feature tuple exists for the category, -100 lists a category named by
		    		// the term, and any other value runs a text search. If a tuple exists, its
		    		// feature stream is fetched instead.
		    		Tuple<Integer, String, String> tuple = Service500.FEATURES.get(category);
		    		if (tuple == null) {
		    			if (category == -100) {
		    				StreamResponse sr = Service500.instance.getCategory(term, pageNumber++, pageSize, imageSize, sort);
			    			photos = sr.getPhotos();
		    			} else {
		    				SearchResponse sr = Service500.instance.find(term, pageNumber, pageSize, imageSize, sort);
		    				photos = sr.getPhotos();
		    			}
		    		} else {
		    			StreamResponse sr;
		    			// term of the form "<feature>, <include>, <exclude>"
		    			if (term.startsWith(tuple.second + ',')) {
		    				// Splitting needs at least three ", "-separated parts. "All" as the
		    				// include part means no include filter, and "None" as the exclude part
		    				// means no exclude filter. Fewer parts throw, which is caught below
		    				// and shown as an unknown error.
		    				String[] parts = term.split(", ");
		    				String include;
		    				if ("All".equals(parts[1])) {
		    					include = null;
		    				} else {
		    					include = parts[1];
		    				}
		    				String exclude;
		    				if ("None".equals(parts[2])) {
		    					exclude = null;
		    				} else {
		    					exclude = parts[2];
		    				}
		    				sr = Service500.instance.getStream(tuple.first, include, exclude, pageNumber, pageSize, imageSize, sort);
		    			} else {
		    				sr = Service500.instance.getStream(tuple.first, pageNumber, pageSize, imageSize, sort);
		    			}
	    				photos = sr.getPhotos();
		    		}
		    	}
		    	// Cached results are logged to analytics with their count and written back under
		    	// the same key.
		    	if (photos != null) {
		    		AnalyticsUtils.getInstance(getActivity()).trackEvent("Search", "500pxSearch", term, photos.length);
		    		CacheHelper.NETWORK.put(key, photos);
		    	}
                // The exception is returned rather than thrown, so onPostExecute can report it on
                // the main thread.
                return null;
            } catch (Exception ex) {
                return ex;
            }
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}
		
		@Override
		protected void onPreExecute() {
			Search500pxFragment.this.setBackgroundActivity(true);
		}

		@Override
		protected void onPostExecute(Exception result) {
			Search500pxFragment.this.setBackgroundActivity(false);
			if (result == null) {
				Search500pxFragment.this.addResults(this, photos);
			} else {      
				Log.e(getClass().getName(), result.getMessage(), result);                
				// Network I/O failures get a network message; every other exception gets a generic
				// one.
				if (result instanceof IOException) {
					Search500pxFragment.this.showMessage(R.string.error_network, new Object[0]);
				} else {
					Search500pxFragment.this.showMessage(R.string.error_unknown, new Object[0]);
				}
			}
		}
	}
	
	public void addResults(Search500Task task, Photo500[] photos) {
	    if (task == currentTask && photos != null) {
	   		// A first page clears the grid and scrolls to the top. Only then is this attached as
	   		// the scroll listener, so paging on scroll begins after the first page arrives.
	   		if (task.getPageNumber() == 0) {
	    		adapter.clear();
	    		photosGrid.smoothScrollToPosition(0);
	    		photosGrid.setOnScrollListener(this);
	    	}
	    	for (Photo500 photo : photos) {
	    		adapter.add(photo);
	    	}
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (adapter != null) {
			// Redraws cells whose thumbnails onStop cleared.
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStop() {
		try {
			super.onStop();
			cleanUp();
		} catch (Exception ex) {
			Log.e("SearchStream", "stop", ex);
		}
	}
	
	@Override
	public void onDestroy() {
		currentTask = null;
		super.onDestroy();
	}
	
	protected void cleanUp() {
		try {
			// Every thumbnail is unset on its photo before any bitmap is recycled; the picked
			// photo's thumbnail is kept for the preview.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				Photo500 mp = adapter.getItem(i);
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
		} catch (Exception ex) {
			Log.e("searchstream", "destroy", ex);
		}
	}
	
}
