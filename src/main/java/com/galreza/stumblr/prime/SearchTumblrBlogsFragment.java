/*
 * Runs a web search for the term limited to tumblr hosts and fills a grid with the blogs found.
 * SearchTask runs off the UI thread: it collects distinct blog host names, may check each one by
 * fetching its blog info through a one-day cache file, and passes each blog to addResult.
 * addResult posts an AddBlog to the handler, so the adapter only changes on the handler's thread,
 * and only for the task held in currentTask. Thumbnails are recycled on stop and, while scrolling,
 * for rows far outside the visible window.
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
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.R;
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

public class SearchTumblrBlogsFragment extends SearchFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

  /**
   * Created in onCreateView, so setTerm and the lifecycle methods below need the view to exist
   * first.
   */
  private TodayGridAdapter2 adapter = null;
  private SearchTask currentTask;

  private int position;

  private GridView photosGrid;

  private View mContentView;

  private String term;
  
  /**
   * Bound to the looper of the thread that constructs the fragment; AddBlog and InsertBlog run
   * there.
   */
  private Handler handler = new Handler();
  private MobileBlog pickedBlog;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is not kept across configuration changes, so a new fragment starts with no
    // currentTask and an empty grid.
    setRetainInstance(false);
    Bundle args = getArguments();
    // getArguments() must be non-null here, or this throws.
    position = args.getInt("position");
    term = args.getString("term");
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
    photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
    photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    photosGrid.setVerticalScrollBarEnabled(false);
    adapter = new TodayGridAdapter2((BasicActivity) getActivity(),  new SimpleSetCallback2(handler),
        R.layout.todaythumbnail, 256,  256, new ArrayList<MobileBlog>());
    photosGrid.setAdapter(adapter);
    photosGrid.setOnItemClickListener(this);
    photosGrid.setOnItemLongClickListener(this);
    return mContentView;
  };

  
  @Override
  public void onResume() {
    super.onResume();
    try {
      if (load) {
        setTerm(term);
        // load is cleared only after setTerm returns normally; if it throws, load stays true and
        // the next resume tries again.
        load = false;
      }
    } catch (Exception ex) {
      Log.e("searchFragment", "onResume", ex);
    }
  };
  
  public SearchFragment setTerm(String term) {
    // A search starts only when none has run yet or the grid is still empty. A later call with
    // another term while results are shown is ignored.
    if ((currentTask == null) || adapter.isEmpty()) {
      currentTask = new SearchTask(term);
      currentTask.execute(new Void[] {null});
    }
    return this;
  }
  
  public boolean onLongClick(View v) {
    v.getId();
    return false;
  }


  /**
   * Returning true consumes the long press, so no item click follows it.
   */
  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    return true;
  }
  
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    // Remembered so cleanUp keeps this blog's thumbnail when the fragment stops.
    pickedBlog = adapter.getItem(position);

    if (pickedBlog != null) {
      BasicActivity.showBlog(getActivity(), null, pickedBlog, false, false);
      
    }
    
  
  }
  
  /**
   * A still-running task goes on adding its blogs, which are shown on return.
   */
  private void cleanUp() {
    try {
      // Bitmaps are gathered first and each model's reference is cleared before any is recycled,
      // so no model still points at a recycled bitmap.
      List<Bitmap> bms = new ArrayList<Bitmap>();
      int stop = adapter.getCount();
      for (int i = 0; i < stop; i++) {
        MobileBlog mp = adapter.getItem(i);
        if (mp != pickedBlog) {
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
      BasicActivity.recycleViewGroup(photosGrid, R.id.icon);
    } catch (Exception ex) {
      Log.e("viewblog", "cleanUp", ex);
    }
  }
  
  
  public void onStart() {
    super.onStart();
    // Refreshes the grid on each start, after cleanUp cleared thumbnails on the previous stop.
    adapter.notifyDataSetChanged();
  }
  
  public void onStop() {

    cleanUp();

    super.onStop();
  }

  public void onDestroy() {
    // Clearing currentTask makes addResult drop anything a still-running task delivers later.
    currentTask = null;
    super.onDestroy();
  }

  /**
   * Comparing by identity drops results from any task that is no longer current; the post moves
   * the adapter change off the worker thread.
   */
  public void addResult(SearchTask task, MobileBlog p) { if (task == currentTask) {
    handler.post(new AddBlog(p));
  }}
  
  public void insertResult(SearchTask task, MobileBlog p, int pos) { if (task == currentTask) {
    handler.post(new InsertBlog(p, pos));
  }}

  class AddBlog implements Runnable {
    MobileBlog blog;
    public AddBlog(MobileBlog blog) {
      this.blog = blog;
    }
    public void run() {
      adapter.add(blog);
      adapter.notifyDataSetChanged();
    }
  }
  
  class InsertBlog implements Runnable {
    MobileBlog blog;
    int pos;
    public InsertBlog(MobileBlog blog, int pos) {
      this.blog = blog;
      this.pos = pos;
    }
    public void run() {
      adapter.insert(blog, pos);
      adapter.notifyDataSetChanged();
    }
  }
  

  
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    int lastVisibleItem = firstVisibleItem + visibleItemCount;
    
    if (lastVisibleItem < totalItemCount) {
      
      if (firstVisibleItem >= (visibleItemCount * 2)) {
        for (int i=firstVisibleItem - (visibleItemCount * 2); i<firstVisibleItem - visibleItemCount ;i++) {
          try {
            MobileBlog mobileBlog = adapter.getItem(i);
            Bitmap b = mobileBlog.getThumbnail();
            if (b != null) {
              mobileBlog.setThumbnail(null);
              mobileBlog.setAlreadyQueued(false);
              b.recycle();
            }
          } catch (Exception ex) {
            Log.e("viewblog", "roll", ex);
            break;
          }
        }
      }
      
      if ((firstVisibleItem + visibleItemCount + (visibleItemCount * 2)) < totalItemCount) {
        for (int i=lastVisibleItem + (visibleItemCount * 2); i<totalItemCount ;i++) {
          try {
            MobileBlog mobileBlog = adapter.getItem(i);
            Bitmap b = mobileBlog.getThumbnail();
            if (b != null) {
              mobileBlog.setThumbnail(null);
              mobileBlog.setAlreadyQueued(false);
              b.recycle();
            }
          } catch (Exception ex) {
            Log.e("today", "scroll", ex);
            break;
          }
        }
      }
    }
    
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * Returns any failure rather than throwing, so onPostExecute can report it on the UI thread;
   * null means success.
   */
  class SearchTask extends AsyncTask<Void, Void, Exception> {

    private String term;
    
    public SearchTask(String term) {
      this.term = term;
    }

    String fixPhael(String in) {
      return in != null ? in.replaceAll("http://rule34-thumbs.paheal.net/", "http://rule34.paheal.net/").replaceAll("http://rule34-images.paheal.net/", "http://rule34.paheal.net/") : in;
    }
    
    protected Exception doInBackground(Void... params) {

      try {
        
        Context context = getActivity();
        Session.getSettings(context).getBoolean("search.cloudsearch", true);
        boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
        boolean verify = Session.getSettings(context).getBoolean("search.verify", true);
        // The loop below breaks once count exceeds this, so at most 11 seed blogs are added.
        int maxresults = 10;
        Session.getSettings(context).getBoolean("plugins.imageboards", true);
        Session.getSettings(context).getBoolean("plugins.imageboards.safe", true);

        YahooSearch search = new YahooSearch();
        File cacheDir = context.getCacheDir();
        // One day in milliseconds (1000*60*60*24 = 86,400,000), passed with a per-name cache file
        // to getBlog.
        long maxAge = 1000l * 60l * 60l * 24l;

        // a single-word term may itself name a blog
        if (!filter) {
          // Only a term with no inner space is tried, e.g. "cats" becomes "cats.tumblr.com". It is
          // kept if it has more than 3 posts or has likes it shares. Any failure here is ignored
          // so the web search still runs.
          if (term.trim().indexOf(' ') == -1) {
            String root = term;
            try {
              if (!root.endsWith(".tumblr.com")) {
                root += ".tumblr.com";
              }
              File cacheFile = new File(cacheDir, root.hashCode() + ".blog.json");
              Blog blog = JTumblr.instance.getBlog(root, cacheFile, maxAge);
              if ((blog.getPosts() > 3) || ((blog.getLikes() > 0) && blog.isShare_likes())) {
                addResult(this, new MobileBlog(blog));
              }
            } catch (Exception ex) {
            }
          }
        }
        
        List<String> seedBlogs = new ArrayList<String>();
        {
          Query query = new TumblrWebQuery(term);
          query.setFilter(filter);
          // Asks for 50 results. Any response code other than 200 leaves seedBlogs empty, and the
          // task ends without an error.
          query.setCount(50);
          BOSSResponse bossResponse = search.execute(query).getBossresponse();
          if (bossResponse.getResponsecode() == 200) {
            SearchResults searchResults = bossResponse.getSearchResults();
            if (searchResults != null) {
              SearchResult[] results = searchResults.getResults();
              if (results != null) {
                for (SearchResult r : results) {

                  // A cheap substring test comes before parsing. A malformed URL throws, ends the
                  // whole search, and reaches onPostExecute as an IOException.
                  if (r.getUrl().indexOf(".tumblr.com") > -1) {
                    URL u = new URL(r.getUrl());
                    if (u.getHost().endsWith(".tumblr.com")) {
                      
                      // Keeps blog subdomains such as "foo.tumblr.com" and skips the site's own
                      // www host. contains() keeps each host once and in result order.
                      if (!u.getHost().equalsIgnoreCase("www.tumblr.com")) {
                        if (!seedBlogs.contains(u.getHost())) {
                          seedBlogs.add(u.getHost());
                        }
                      }
                    }
                   
                    
                  }

                }
              }
            }
          }
        }

        // now get the blogs
        {
          int count = 0;
          for (String name : seedBlogs) {
            // With verify on, each blog is fetched and kept only with more than 3 posts, and a
            // failure skips just that blog. With it off, a stub named after the host is added
            // unchecked.
            if (verify) { 
              try {
                File cacheFile = new File(cacheDir, name.hashCode() + ".blog.json");
                Blog blog = JTumblr.instance.getBlog(name, cacheFile, maxAge);
                
                if (blog.getPosts() > 3) {
                  addResult(this, new MobileBlog(blog));
                  count++;
                }
              } catch (Exception ex) {
                Log.e(getClass().getName(), "findblogs", ex);
              }
            } else {
              Blog blog = new Blog();
              blog.setName(name);
              blog.setTitle(name);
              count++;
              addResult(this, new MobileBlog(blog));
            }
            
            
            if (count > maxresults) {
              break;
            }
          }
                  
        }
        
        return null;
      } catch (Exception ex) {
        return ex;
      }

    }

    /**
     * Runs on the UI thread before doInBackground.
     */
    protected void onPreExecute() {
      
      setBackgroundActivity(true);
      
    }

    @Override
    protected void onPostExecute(Exception ex) {
      
      setBackgroundActivity(false);
      
      if (ex == null) {
        adapter.notifyDataSetChanged();
      } else {
        Log.e(getClass().getName(), ex.getMessage(), ex);
        // MalformedURLException is an IOException, so a bad result URL also shows the network
        // message.
        if (ex instanceof IOException) {
          showMessage(R.string.error_network);
        } else {
          showMessage(R.string.error_unknown);
        }
      }
    }
  }

  
}
