/*
 * Runs a grid screen of MobileBlog items filled page by page from CheckinsTask results. onCreate
 * starts page 0, and onScroll asks for the next page when the end of the grid is visible. onScroll
 * also drops the thumbnail bitmaps of items far from view. The Callback methods act only on the
 * task held in currentTask: they append its records, replace them on page 0, and set nodata on an
 * empty page. onStart and onStop run a CheckinTask for the session user with true and false, and
 * onDestroy cancels loading and recycles every thumbnail.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.astrientlabs.jtumblr.UserCheckin;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CheckinTask;
import com.galreza.stumblr.tasks.CheckinsTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the blogs of users who have checked in, page by page.
 * 
 */
public class Lounge extends BasicActivity implements com.galreza.stumblr.tasks.Callback<CheckinsTask>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener{
	/**
	 * Holds the latest paging task; started, finished and failed act only when their argument is
	 * this same object, so results of a replaced task are ignored.
	 */
	private CheckinsTask currentTask = null;
	private int pageNumber = 0;
	/**
	 * Items per page requested from CheckinsTask; onScroll also uses it as the size of its
	 * bitmap-release windows.
	 */
	private int pageSize = 6;
	private GridView photosGrid;
	private MobileBlogAdapter adapter = null;
	/**
	 * Set when a page comes back empty, which stops the paging.
	 */
	private boolean nodata;
	/**
	 * Backing list handed to the adapter; items are added and cleared through the adapter, not
	 * here.
	 */
	private ArrayList<MobileBlog> items;
	private Handler handler = new Handler();
	private User user;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.lounge);
        photosGrid = (GridView)findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        
        if(adapter == null){
        	items = new ArrayList<MobileBlog>();
        	// A width and height of 0 are passed on to each thumbnail load.
        	adapter = new MobileBlogAdapter(this, new SimpleLoadImageCallback(handler), R.layout.lounge_thumbnail, 0, 0, items);
        	photosGrid.setAdapter(adapter);
        	photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }
        
        
        	// A new activity begins at page 0, and the page 0 result clears the adapter in
        	// finished.
        	pageNumber = 0;
    		currentTask = new CheckinsTask(getCacheDir(), this, pageNumber, pageSize);
            currentTask.execute(new Void[]{null});
        
       
        
        // Read here because onStart, which runs after onCreate, passes user to CheckinTask; onStop
        // uses the same value.
        user = Session.getUser(this);
       
	}
	
	protected void onStart(){
		// Passes true on start and false on stop; checkInCallback ignores every outcome of the
		// task.
		CheckinTask task = new CheckinTask(user, true, checkInCallback);

		task.execute(new Void[]{null});
		
		
		
		super.onStart();
	}
	


	

	protected void onStop(){
		CheckinTask task = new CheckinTask(user, false, checkInCallback);

		task.execute(new Void[]{null});
		
		
		
		super.onStop();
	}
	
	
	private com.galreza.stumblr.tasks.Callback<CheckinTask> checkInCallback = new com.galreza.stumblr.tasks.Callback<CheckinTask>() {

		public void started(CheckinTask item) {
			
			
		}

		public void finished(CheckinTask item) {
			
			
		}

		public void failed(CheckinTask item) {
			
			
		}
		
		
		
	};
	
	public void dataChanged(Object result){
		
		
		
	}
	

	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The end is reached when the last visible position meets the item count: with
		// firstVisibleItem 0, 6 visible and 6 items, 0+6>=6, so page 1 may be requested.
		if(firstVisibleItem+visibleItemCount>=totalItemCount){
			
			// There are three guards: at least a full page must be loaded (a first page of 4 items
			// stops here), no empty page may have been seen, and no paging task may still be
			// running.
			if(totalItemCount>=pageSize&&!nodata&&(currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)){
				// The pre-increment makes the request use the next page number, so pages go 0, 1,
				// 2 and so on.
				currentTask = new CheckinsTask(getCacheDir(), this, ++pageNumber, pageSize);
	            currentTask.execute(new Void[]{null});
	            
			}
			
		}else{
			// Releases thumbnails in the page-sized band two pages above the first visible item:
			// with firstVisibleItem 20 and pageSize 6, that is items 8 to 13.
			if(firstVisibleItem>=pageSize*2){
				try {
					for(int i = firstVisibleItem-pageSize*2; i < firstVisibleItem-pageSize; i++){
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if(b != null){
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							// The item's reference is cleared before recycling, so the item no
							// longer hands out the recycled bitmap.
							b.recycle();
						}
					}
				} catch (Exception e) {Log.e("viewblog", "roll", e);}
			}
			
			// Releases thumbnails from two pages past the last visible item to the end: with
			// firstVisibleItem 0, 6 visible and 30 items, 0+6+12=18<30, so items 18 to 29.
			if(firstVisibleItem+visibleItemCount+pageSize*2<totalItemCount){
				try {
					for(int i = firstVisibleItem+visibleItemCount+pageSize*2; i < totalItemCount; i++){
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if(b != null){
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {Log.e("viewblog", "roll", e);}
			}
		}
		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	public void started(CheckinsTask item) {
	    // Only the current paging task turns on the busy state.
	    if (item == currentTask) {
	    	setBackgroundActivity(true);
	    }
	}
	
	
	
	
	public void finished(CheckinsTask item) {
		if(item==currentTask){
	        setBackgroundActivity(false);
	        try {
				// Page 0 replaces the grid's items instead of appending to them.
				if (item.getPageNumber() == 0) adapter.clear();
				List<UserCheckin> records = item.getRecords();
				// An empty or missing page sets nodata, which onScroll checks before requesting
				// more; nothing in this class sets it back to false.
				if (records == null || records.isEmpty()) nodata = true;
				for(UserCheckin r: records){
					// A check-in whose blog could not be loaded is skipped.
					if (r.getBlog() != null) adapter.add(new MobileBlog(r.getBlog()));
				}
			} catch (Exception e) {
				Log.e("Lounge", "addresults", e);
			}
		}
	
	}

	public void failed(CheckinsTask item) {
		// A failed page only clears the busy state; items, pageNumber and nodata stay as they are.
		if(item==currentTask){
	        setBackgroundActivity(false);
		}
	}

	public boolean onLongClick(View v) {
		return false;
	}
	
	/**
	 * Builds a Photo whose original size is the blog's avatar URL, plus a Post carrying the blog
	 * name. It wraps both in a MobilePhoto with the current thumbnail and passes it to
	 * Session.download under the blog title. Returning true consumes the long press, so no item
	 * click follows.
	 */
	public boolean onItemLongClick(AdapterView<?> adapter,
			View view, int position, long id) {
		MobileBlog item = this.adapter.getItem(position);
		if(item != null){
			Photo.AltSize originalSize = new Photo.AltSize();
			
			originalSize.setUrl(item.getAvatarUrl());
			
			
			Photo p = new Photo();
			
			Post post = new Post();
			post.setBlog_name(item.getName());
			
			p.setOriginal_size(originalSize);
			
			MobilePhoto mp = new MobilePhoto(p);
			mp.setPost(post);
			mp.setThumbnail(item.getThumbnail());
			Session.download(getApplicationContext(), item.getTitle(), mp);
		}
		return true;
		
	}
	
	public void onItemClick(AdapterView<?> adapter, View view,
			int position, long id) {
		// A tap opens the tapped blog through showBlog.
		MobileBlog item = this.adapter.getItem(position);
		if(item != null){
			showBlog(this, null, item, false, false);
		}
	}

	

	public void onClick(View v) {}

	protected void onDestroy(){
		try{
			// A page still loading when the screen stops is kept and shown on return; only
			// destroy drops it: a late result no longer matches currentTask.
			currentTask.cancel(true);
			currentTask = null;
		}catch(Exception e){Log.e("viewblog", "destroy", e);}
		
		try {
			// Bitmaps are gathered and detached first, then the adapter is cleared, and only then
			// are they recycled, so no listed item still holds a recycled bitmap.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for(int i=0, stop=adapter.getCount(); i < stop; i++){
				MobileBlog mp = adapter.getItem(i);
				Bitmap bm = mp.getThumbnail();
				if(bm != null){
					bms.add(bm);
					mp.setThumbnail(null);
				}
			}
			adapter.clear();
			for(Bitmap b: bms){
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
		super.onDestroy();
	}
	

	
	
}
