/*
 * Shows a grid of photos for the tag passed in the "tag" intent extra, loading them page by page
 * through PhotoFetcher tasks that report back through started, finished and failed. Each non-empty
 * page from the current fetcher is appended to the adapter, moves the "before" cursor to the last
 * post's timestamp, and turns on scroll listening. Reaching the end of the grid then starts the
 * next page from that cursor. While scrolling, thumbnails far outside the visible window are
 * recycled. Tapping the title or bookmark toggles a saved FavoriteRecord off the UI thread, and
 * long presses reload the tag or act on a photo.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>,View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener {

	/**
	 * The fetch whose results are accepted. finished ignores callbacks from any other
	 * PhotoFetcher, and onScroll and onLongClick replace it only when it is null or FINISHED.
	 */
	private PhotoFetcher fetcher;
	private String tag;
	private ArrayList<MobilePhoto> items;
	private GridView photosGrid;
	private PhotosGridAdapter adapter = null;
	/**
	 * Incremented before each fetch that scrolling starts, and reset to 0 by a long press on the
	 * title.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	private MobilePhoto pickedPhoto;
	/**
	 * Counts consecutive fetches that returned nothing. At 5, onScroll stops requesting pages, and
	 * any non-empty page resets it to 0.
	 */
	private int noDataCount = 0;
	/**
	 * Paging cursor, which starts at the current time in seconds and is replaced by the last
	 * post's timestamp after each non-empty page.
	 */
	private long before = System.currentTimeMillis()/1000;
	/**
	 * Shared by every fetch: it always holds the tag, and gains the before cursor once scrolling
	 * asks for a later page.
	 */
	private Bundle args;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		setContentView(R.layout.viewtag);
		tag = getIntent().getStringExtra("tag");
		photosGrid = (GridView)findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		
		items = new ArrayList<MobilePhoto>();

		adapter = new PhotosGridAdapter(this,new SimpleSetCallback(handler),new LoadImageCallback(handler),R.layout.blogthumbnail2,256,256,items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(tag);
		textView.setOnLongClickListener(this);
		textView.setOnClickListener(this);
		args = new Bundle();
		args.putString("tag", tag);
		// The first page is fetched with only the tag in args and no before cursor.
		fetcher = new PhotoFetcher(this, this, MODE_TAG, args, pageNumber, pageSize);
		fetcher.execute((Void)null);		
		findViewById(R.id.bookmark).setOnClickListener(this);
		// Posting to the handler runs the bookmark label's database lookup on the UI thread after
		// onCreate has returned.
		Runnable r = new Runnable() { public void run() {  updateBookmark(); }};
		handler.post(r);
		AnalyticsUtils.getInstance(this).trackEvent("Blogs", "Tag", tag, 1);
	}
	/**
	 * Sets the label from whether a FavoriteRecord of type "tag" exists for this tag. It touches a
	 * view, so the worker in onClick posts it to the handler instead of calling it directly.
	 */
	private void updateBookmark() {
	  try {
	    TextView bookmark = (TextView)findViewById(R.id.bookmark);
	    SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
	    FavoriteRecord record = FavoriteRecord.get(dao, "tag", tag);
	    if (record == null) {
	      bookmark.setText(R.string.bookmark);
	    } else {
	      bookmark.setText(R.string.bookmarked);
	    }
	  } catch (Exception e) {
	    Log.e("search", "bookmarks", e);
	  }
	}
	
	/**
	 * Toggles the bookmark. The lookup and the save or delete run as a Runnable on
	 * Session.photoThumbnailFetcher, off the UI thread, and the label refresh is posted back to
	 * the handler once the change is done.
	 */
	public void onClick(View view) {
	  if (view.getId()==R.id.title||view.getId()==R.id.bookmark) {
	    Runnable r = new Runnable() { public void run() {
	      try {
	        SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewTag.this);
	        FavoriteRecord record = FavoriteRecord.get(dao, "tag", tag);
	        if (record==null) {
	          // Name, title and url all hold the tag itself, and created and modified get the
	          // current time.
	          record = new FavoriteRecord();
	          record.setType("tag");
	          record.setName(tag);
	          record.setTitle(tag);
	          record.setUrl(tag);
	          record.setModified(System.currentTimeMillis());
	          record.setCreated(System.currentTimeMillis());
	          dao.save(record);
	          AnalyticsUtils.getInstance(ViewTag.this).trackEvent("Blogs", "Favorite", tag, 1);
	        } else {
	          dao.delete(record.getLuid());
	        }
	        Runnable r = new Runnable() { public void run() {  updateBookmark(); }};
	        handler.post(r);
	      } catch (Exception e) {
	        Log.e("b", "u", e);
	      }
	      }};
	      Session.photoThumbnailFetcher.execute(r);
	  }
	}
    @Override
	public void started(PhotoFetcher item) { setBackgroundActivity(true);  }
	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// Results from a fetcher that has since been replaced are dropped, as are results arriving
		// after onDestroy cleared the field.
		if(fetcher==ViewTag.this.fetcher) {
			List<MobilePhoto> results = fetcher.getPhotos();
			if(results!=null&&!results.isEmpty()) {
			  noDataCount = 0;
				for(MobilePhoto p:results) {
					adapter.add(p);					
				}
				Post last = fetcher.getLast();
				if(last!=null) {
					before = last.getTimestamp();
				}
				// Scroll listening starts only after a non-empty page, so a grid whose first page
				// is empty never triggers paging.
				photosGrid.setOnScrollListener(ViewTag.this);
			} else{
			  // An empty page leaves before unchanged, so the next scroll-triggered fetch reuses
			  // the same cursor with a higher page number.
			  noDataCount++;
			}
		}
	}
	@Override
	public void failed(PhotoFetcher item) { setBackgroundActivity(false); }
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// lastItem is one past the last visible position, so reaching totalItemCount means the end
		// of the grid is on screen.
		int lastItem = firstVisibleItem+visibleItemCount;
		int i;
		if(lastItem>=totalItemCount) {
		  // A page is requested only when fewer than five empty results have come in a row and the
		  // previous fetch has finished and reports more data. For example, first visible 20, 6
		  // visible and 26 loaded gives lastItem 26, which requests the next page before the
		  // stored cursor.
		  if(noDataCount<5&&(fetcher==null||(fetcher.moreData()&&fetcher.getStatus()==AsyncTask.Status.FINISHED))) {
      	args.putLong("before", before);
        fetcher = new PhotoFetcher(this, this, MODE_TAG, args, ++pageNumber, pageSize);
        fetcher.execute((Void)null);
	    }
		} else {
	    // With pageSize 10, once the first visible position is 20 or more, the thumbnails from
	    // firstVisibleItem-20 up to firstVisibleItem-11 are released. For example, first visible
	    // 25 frees positions 5 through 14. The queued flag is reset along with the bitmap.
	    if(firstVisibleItem>=pageSize*2) {
	      try {
	        for(i=firstVisibleItem-(pageSize*2);i<firstVisibleItem-pageSize;i++) {
	          MobilePhoto mobilePhoto = adapter.getItem(i);
	          Bitmap b = mobilePhoto.getThumbnail();
	          if(b!=null) {
	            mobilePhoto.setThumbnail(null);
	            mobilePhoto.setAlreadyQueued(false);
	            b.recycle();
	          }
	        }
	      } catch (Exception x) {
	        Log.e("viewblog", "roll", x);
	      }
	    }
      // Thumbnails more than one page below the window are freed. For example, with 30 items,
      // first visible 0 and 8 visible, 18 is less than 30, so positions 18 to 29 are released.
      if((firstVisibleItem+visibleItemCount+(pageSize*1))<totalItemCount) {
        try {
          for(i=lastItem+(pageSize*1);i<totalItemCount;i++) {
            MobilePhoto mobilePhoto = adapter.getItem(i);
            Bitmap b = mobilePhoto.getThumbnail();
            if(b!=null) {
              mobilePhoto.setThumbnail(null);
              mobilePhoto.setAlreadyQueued(false);
              b.recycle();
            }
          }
        } catch (Exception x) {
          Log.e("viewblog", "roll", x);
        }
      }
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
  @Override
  public boolean onLongClick(View v) {
    if (v.getId()==R.id.title) {
      // A long press on the title starts the tag again from the current time at page 0, on an
      // empty grid, but only if no fetch is running.
      if(fetcher==null||fetcher.getStatus()==AsyncTask.Status.FINISHED) {
        before = System.currentTimeMillis()/1000;
        pageNumber = 0;
        args.remove("before");
        adapter.clear();
        fetcher = new PhotoFetcher(this, this, MODE_TAG, args, pageNumber, pageSize);
        fetcher.execute((Void)null);
      }
    }
    // Returning true keeps the same press from also running the title's click, the bookmark.
    return true;
  }
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Logged-in users get the action stored under browse.longclick, which defaults to save.
    // Unknown values and logged-out users fall through to Session.download with the tag. Returning
    // true consumes the press so onItemClick does not also run.
    final MobilePhoto mobilePhoto = adapter.getItem(position);
    if(mobilePhoto!=null) {
      if(Session.loggedIn(this)) {
        String action = Session.getSettings(this).getString("browse.longclick", "save");
        if("like".equalsIgnoreCase(action)) {
          LikeTask like = new LikeTask(this,mobilePhoto);
          like.execute((Void)null);
        } else if("reblog".equalsIgnoreCase(action)) {
          //------------------
          // reblog
          //------------------
          Post p = mobilePhoto.getPost();
          if(p!=null) {
            Intent reblog = new Intent(this,Reblog.class);
            reblog.putExtra("id", String.valueOf(p.getId()));
            reblog.putExtra("reblogkey", p.getReblog_key());
            startActivity(reblog);
          }          
        } else if("quickreblog".equalsIgnoreCase(action)) {
          //------------------
          // quick reblog
          //------------------
          Post p = mobilePhoto.getPost();
          if(p!=null) {
            // The last argument is false here and true in the quickqueue branch; the other
            // arguments are the same.
            ReblogTask rt = new ReblogTask(this,String.valueOf(p.getId()),p.getReblog_key(),null,false);
            rt.setFinish(false);
            rt.execute((Void)null);
          }
        } else if("quickqueue".equalsIgnoreCase(action)) {
          //------------------
          // quick queue
          //------------------
          Post p = mobilePhoto.getPost();
          if(p!=null) {
            ReblogTask rt = new ReblogTask(this,String.valueOf(p.getId()),p.getReblog_key(),null,true);
            rt.setFinish(false);
            rt.execute((Void)null);
          }
        } else if("remix".equalsIgnoreCase(action)) {
          PrepareRemixTask prt = new PrepareRemixTask(this,mobilePhoto);
          prt.execute();
        } else {
          Session.download(this,tag,mobilePhoto);
        }
      } else {
        Session.download(this,tag,mobilePhoto);
      }
    }
    return true;
  }
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    final MobilePhoto mobilePhoto = adapter.getItem(position);
    if(mobilePhoto!=null) {
      // Remembered so cleanUp keeps this photo's thumbnail when the activity stops.
      pickedPhoto = mobilePhoto;
      // The current page number, page size, mode and args are passed along with the adapter and
      // position.
      if(mobilePhoto!=null) showPreview(ViewTag.this.adapter,position,pageNumber,pageSize,MODE_TAG,args);
    }
  }
  /**
   * Frees every thumbnail except the picked photo's. The first loop clears each photo's reference
   * and collects the bitmaps, and the second loop recycles them. Any exception ends the pass and
   * is only logged.
   */
  private void cleanUp() {
  	try {
  		List<Bitmap> bms = new ArrayList<Bitmap>();
  		int stop = ViewTag.this.adapter.getCount();
  		for(int i=0;i<stop;i++) {
  			MobilePhoto mp = ViewTag.this.adapter.getItem(i);
  			if(mp!=pickedPhoto) {
  				Bitmap bm = mp.getThumbnail();
  				if(bm!=null) {
  					bms.add(bm);
  					mp.setThumbnail(null);
  				}
  			}
  		}
  		for(Bitmap b:bms) { b.recycle(); }
  	} catch(Exception x) {
  		 Log.e("viewblog","cleanUp",x);
  	}
  }
	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds the grid so rows whose thumbnails were cleared in onStop are drawn again.
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onStop() {
		// Thumbnails are released each time the activity stops.
		cleanUp();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// A fetch that finishes after destroy no longer matches in finished.
		fetcher = null;
		super.onDestroy();
	}
}
