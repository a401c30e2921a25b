/*
 * Pages through photos posted under a tag and shows them in a grid. Each PhotoFetcher reports back
 * to this fragment through started, finished and failed. finished adds a page only from the
 * current fetcher and moves the "before" cursor to the last post's timestamp. Scrolling to the end
 * starts the next page with that cursor, and paging stops after five empty pages in a row.
 * Thumbnails far from the visible rows are recycled, and a long press on a photo does what the
 * browse.longclick setting picks.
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

public class SearchTumblrTagsFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

  private PhotoFetcher fetcher;

  private PhotosGridAdapter adapter = null;

  private int position;

  private GridView photosGrid;
  /**
   * The backing list given to the adapter.
   */
  private ArrayList<MobilePhoto> items;

  private View mContentView;

  private String term,
                 tag;
  
  /**
   * One bundle shared by every fetcher and by showPreview. setTerm creates it, so onScroll and
   * onLongClick need setTerm to have run; "before" is updated in place.
   */
  private Bundle args;
  
  /**
   * Page index sent to each fetcher and to showPreview, and photos per page; pageSize also sizes
   * the recycle bands in onScroll.
   */
  private int pageNumber = 0,
      pageSize = 10;
  
  private Handler handler = new Handler();
  private MobilePhoto pickedPhoto;
  
  /**
   * Counts empty pages in a row; any non-empty page resets it.
   */
  private int noDataCount = 0;
  
  /**
   * Paging cursor in epoch seconds, starting at now.
   */
  private long before = (System.currentTimeMillis()/1000);
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(false);
    Bundle args = getArguments();
    position = args.getInt("position");
    term = args.getString("term");
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
    photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
    photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    photosGrid.setVerticalScrollBarEnabled(false);
    items = new ArrayList<MobilePhoto>();
    adapter = new PhotosGridAdapter((BasicActivity) getActivity(),  new SimpleSetCallback(handler), 
                                    new LoadImageCallback(handler), 
        R.layout.blogthumbnail2, 256,  256, items);
    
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
        load = false;
      }
    } catch (Exception ex) {
      Log.e("searchFragment", "onResume", ex);
    }
  };
  
  public SearchFragment setTerm(String term) { 
        
    // Runs on every call, even when no fetch starts below, and replaces the bundle so any earlier
    // "before" is gone.
    tag = term;
    args = new Bundle();
    args.putString("tag", term);
    
    // Same rule as a fresh search: fetch only if none has run yet or the grid is empty.
    if ((fetcher == null) || (adapter.isEmpty())) {
      fetcher = new PhotoFetcher(((BasicActivity) getActivity()), this, BasicActivity.MODE_TAG, args, pageNumber, pageSize);
      fetcher.execute(new Void[] {null});
    }
    AnalyticsUtils.getInstance(getActivity()).trackEvent("Blogs", "Tag", tag, 1L);
    return this;
  }
  
  public void started(PhotoFetcher item) {
    setBackgroundActivity(true);
  }
  
  public void finished(PhotoFetcher fetcher) {
    // Cleared for any fetcher, current or not.
    setBackgroundActivity(false);
    if (fetcher == this.fetcher) {
      List<MobilePhoto> photos = fetcher.getPhotos();
      if ((photos != null) && !photos.isEmpty()) {
        noDataCount = 0;
        for (MobilePhoto p : photos) {
          adapter.add(p);
        }
        Post last = fetcher.getLast();
        if (last != null) {
          // The next page asks for posts older than this one.
          before = last.getTimestamp();
        }
        // Paging by scroll is only switched on after the first non-empty page.
        photosGrid.setOnScrollListener(this);
      } else {
        noDataCount++;
      }
    }

    
  }
  public void failed(PhotoFetcher item) {
    setBackgroundActivity(false);
    
  }
  
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    
    int lastVisibleItem = firstVisibleItem + visibleItemCount;
    
    // Reaching the end asks for the next page. Example: first=20, visible=10, total=30 gives
    // 30>=30. It only does so if the last fetcher finished and reported more data; pageNumber goes
    // up first.
    if (lastVisibleItem >= totalItemCount) {
      if (noDataCount < 5) {
        if ((fetcher == null) || ((fetcher.moreData() && (fetcher.getStatus() == AsyncTask.Status.FINISHED)))) {
            args.putLong("before", before);
            fetcher = new PhotoFetcher(((BasicActivity) getActivity()), this, BasicActivity.MODE_TAG, args, ++pageNumber, pageSize);
            fetcher.execute(new Void[] {null});
             
        }
      }
    } else {
      // Bands are pageSize rows wide here. Example: first=45, visible=10, total=100 frees rows
      // 25..34 and, since 75<100, rows 75..99. The try is outside each loop, so one failure ends
      // that band.
      if (firstVisibleItem >= (pageSize * 2)) {
        try {
          for (int i=firstVisibleItem - (pageSize * 2); i<firstVisibleItem - pageSize ;i++) {
            MobilePhoto mobilePhoto = adapter.getItem(i);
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
      
      if ((firstVisibleItem + visibleItemCount + (pageSize * 2)) < totalItemCount) {
        try {
          for (int i=lastVisibleItem + (pageSize * 2); i<totalItemCount ;i++) {
            MobilePhoto mobilePhoto = adapter.getItem(i);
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
  
  public boolean onLongClick(View v) {
    // A long click on the title restarts from the newest posts at page 0, in an emptied grid. It
    // only fetches if no fetch is running.
    if (v.getId() == R.id.title) {

        // These are reset even when a fetch is still running.
        before = System.currentTimeMillis()/1000;
        pageNumber = 0;

        if ((fetcher == null) || ((fetcher.getStatus() == AsyncTask.Status.FINISHED))) {
          args.putLong("before", before);
          adapter.clear();
          fetcher = new PhotoFetcher(((BasicActivity) getActivity()), this, BasicActivity.MODE_TAG, args, pageNumber, pageSize);
          fetcher.execute(new Void[] {null});
             
        }
    }
    // The long press is not consumed.
    return false;
  }


  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

    // The long-press action comes from browse.longclick and defaults to "save", which downloads.
    // Logged-out users always download. The true return stops a click from following.
    MobilePhoto photo = adapter.getItem(position);
    if (photo != null) {
      
      if (Session.loggedIn(getActivity())) {
        String longClickMode =  Session.getSettings(getActivity()).getString("browse.longclick", "save");
        if ("like".equalsIgnoreCase(longClickMode)) {
          LikeTask task = new LikeTask(((BasicActivity) getActivity()), photo);
          task.execute(new Void[] {null});
        } else if ("reblog".equalsIgnoreCase(longClickMode)) {
          Post post = photo.getPost();
          if (post != null) {
            Intent intent = new Intent(getActivity(), Reblog.class);
            intent.putExtra("id", String.valueOf(post.getId()));
            intent.putExtra("reblogkey", post.getReblog_key());
            startActivity(intent);
          }
        } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
          Post post = photo.getPost();
          if (post != null) {
            ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
            task.setFinish(false);
            task.execute(new Void[] {null});
          }
        } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
          Post post = photo.getPost();
          if (post != null) {
            // Like quick reblog, but passes true as the last argument.
            ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
            task.setFinish(false);
            task.execute(new Void[] {null});
          }
        } else if ("remix".equalsIgnoreCase(longClickMode)) {
          PrepareRemixTask task = new PrepareRemixTask(((BasicActivity) getActivity()), photo);
          task.execute(new Void[] {});
        } else {
          Session.download(getActivity(), tag, photo);
        }
      } else {
        Session.download(getActivity(), tag, photo);
      }
      
    }
  
    
    return true;
  }
  
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    
    MobilePhoto item = adapter.getItem(position);
    if (item != null) {
      
      // Kept so cleanUp does not recycle this photo's thumbnail.
      pickedPhoto = item;
      
      if (item != null) {

        ((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_TAG, args);
      }
      
    }
    
  
  }
  
  private void cleanUp() {
    try {
      // Same two-pass order as the blog search grid: references are cleared first, and only then
      // are the bitmaps recycled. The picked photo is skipped.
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
    } catch (Exception ex) {
      Log.e("viewblog", "cleanUp", ex);
    }
  }
  
  
  public void onStart() {
    super.onStart();
    adapter.notifyDataSetChanged();
  }
  
  public void onStop() {

    cleanUp();
    
    super.onStop();
  }

  public void onDestroy() {
    // A fetch still running while stopped adds its page on return; after destroy it is dropped.
    fetcher = null;
    super.onDestroy();
  }



  
}
