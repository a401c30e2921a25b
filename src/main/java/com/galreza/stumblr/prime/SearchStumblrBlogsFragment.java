/*
 * Searches the web for Tumblr blogs that match a term and shows them in a grid that opens a blog
 * when tapped. onCreate reads the term from the arguments, onCreateView builds an empty adapter,
 * and onResume starts the search through setTerm when the inherited load flag is set. SearchTask
 * runs the query off the main thread and keeps only results on a .tumblr.com host. onPostExecute
 * then appends them to the adapter on the UI thread. Thumbnails are recycled when scrolled far out
 * of view and on stop, except for the blog last opened.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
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

import com.astrientlabs.jtumblr.Blog;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.R;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SimpleSetCallback2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchStumblrBlogsFragment extends SearchFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	private View mContentView;
	private GridView photosGrid;
	private MobileBlog pickedBlog;
	private SearchTask currentTask;
	private TodayGridAdapter2 adapter = null;
	private String term;
	private int position;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not retained across configuration changes, so the adapter and any results are built
		// again with the new view.
		setRetainInstance(false);
		Bundle args = getArguments();
		// Arguments must be set before onCreate; without them this line throws a
		// NullPointerException.
		position = args.getInt("position");
		term = args.getString("term");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		// Starts empty at 256 by 256 thumbnails; rows arrive only when a SearchTask finishes.
		adapter = new TodayGridAdapter2((BasicActivity)getActivity(), new SimpleSetCallback2(handler), R.layout.todaythumbnail, 256, 256, new ArrayList<MobileBlog>());
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		return mContentView;
	}
	
	public void onResume() {
		super.onResume();
		try {
			// load comes from SearchFragment and is cleared after one search, so later resumes do
			// not search again; any failure is only logged.
			if(load) {	
				setTerm(term);
				load = false;
			}
		} catch(Exception e) {
			Log.e("searchFragment", "onResume", e);
		}
	}

	@Override
	public SearchFragment setTerm(String term) {
		// A search starts only when none has been made or the grid is still empty, so a search
		// that found nothing can be run again; cleanUp clears currentTask, so after a stop the
		// next call searches again and appends.
		if(currentTask==null||adapter.isEmpty()) {
			currentTask = new SearchTask(term);
			currentTask.execute(new Void[]{null});
		}
		return this;
	}

	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Kept so cleanUp leaves this blog's thumbnail alone.
		pickedBlog = adapter.getItem(position);
		if(pickedBlog!=null) {
			BasicActivity.showBlog(getActivity(), null, pickedBlog, false, false);
		}
	}

	class SearchTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * Filled on the worker thread and handed to the adapter only in onPostExecute, because the
		 * adapter must be changed on the UI thread.
		 */
		private ArrayList<MobileBlog> blogs = new ArrayList<MobileBlog>();
		private String term;
		
		public SearchTask(String term) {
			this.term = term;
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			try {
				Context context = getActivity();
				// Both settings default to true when they have never been saved.
				boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
				boolean verify = Session.getSettings(context).getBoolean("search.verify", true);
				int maxresults = 20;
				YahooSearch search = new YahooSearch();
				File cache = context.getCacheDir();
				SearchResults searchResults;
				Query query = new TumblrWebQuery(term);
				query.setFilter(filter);
				query.setCount(maxresults);
				SearchResponse response = search.findBlogs(context, query);
					
				BOSSResponse bossResponse = response.getBossresponse();
				// Any code other than 200 ends with an empty list and no error, so nothing is
				// added and no message is shown.
				if(bossResponse.getResponsecode()==200) {
					searchResults = bossResponse.getSearchResults();
					if(searchResults!=null) {
						SearchResult[] result = searchResults.getResults();
						if(result!=null) {
							for(SearchResult r : result) {
								if(r.getUrl().indexOf(".tumblr.com")>-1) {
									// The blog name is the whole host, subdomain and tumblr.com
									// included.
									String name = new URL(r.getUrl()).getHost();
									Blog blog = new Blog();
									blog.setName(name);
									blog.setTitle(r.getTitle());
									blog.setDescription(r.getAbstract());
									blogs.add(new MobileBlog(blog));
								}
							}
						}
					}
				}
				// null means success; exceptions are returned rather than thrown so onPostExecute
				// can choose a message.
				return null;
			} catch(Exception e) {
				return e;
			}
		}

		@Override
		protected void onPreExecute() {
			setBackgroundActivity(true);
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			setBackgroundActivity(false);
			
			// Results are appended, never replacing what the grid already holds.
			if(e==null) {
				for(MobileBlog blog : blogs)
					adapter.add(blog);
				adapter.notifyDataSetChanged();
			} else {
				Log.e(getClass().getName(), e.getMessage(), e);
				// A malformed result URL throws MalformedURLException, an IOException, so it shows
				// the network message and the whole batch is dropped.
				if(e instanceof IOException) {
					showMessage(R.string.error_network);
				} else {
					showMessage(R.string.error_unknown);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem >= totalItemCount) {
		} else {
			// With 10 visible and first at 30, items 10 to 19 are released;
			// setAlreadyQueued(false) lets their thumbnails be queued again when they return.
			if(firstVisibleItem>=visibleItemCount*2) {
				// release old ones
				try {
					for(int i=firstVisibleItem-(visibleItemCount*2);i<firstVisibleItem-visibleItemCount;i++) {
						// release and set to null
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if(b!=null) {
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch(Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// With first at 30, 10 visible and 100 in total, 30+10+20 is under 100, so items 60 to
			// 99 are released.
			if(firstVisibleItem+visibleItemCount+(visibleItemCount*2) < totalItemCount) {
				// release those ahead and null them
				try {
					for(int i=lastVisibleItem+(visibleItemCount*2);i<totalItemCount;i++) {
						// release and set to null
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if(b!=null) {
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch(Exception e) {
					Log.e("today", "scroll", e);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Bitmaps are gathered first and recycled after the loop, so no item still points at a
	 * recycled bitmap while the list is walked.
	 */
	private void cleanUp() {
		try {
			currentTask = null;
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for(int i=0;i<stop;i++) {
				MobileBlog mp = adapter.getItem(i);
				if(mp!=pickedBlog) {
					Bitmap bm = mp.getThumbnail();
					if(bm!=null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for(Bitmap b : bms)
				b.recycle();
			BasicActivity.recycleViewGroup(photosGrid, R.id.icon);
		} catch(Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}

	public void onStart() {
		super.onStart();
		// Rebinds the grid, since onStop released the thumbnails and view icons.
		adapter.notifyDataSetChanged();
	}

	public void onStop() {
		cleanUp();
		super.onStop();
	}
}
