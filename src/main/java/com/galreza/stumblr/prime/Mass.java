/*
 * Runs a list screen of blogs loaded from a cached mass.json file, in one of two modes chosen by
 * the namespace extra: follow-all, the default, or queue-all. The mode picks the title text, the
 * thumbnail size given to the adapter and the item type built in InitTask. Rows can be swiped
 * away, and the ok button sends every remaining item to FollowAllTask or QueueAllTask. Scrolling
 * releases thumbnails far from view, and onStop recycles all of them while keeping the items.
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
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.QMobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.FollowAllTask;
import com.galreza.stumblr.tasks.MassTask;
import com.galreza.stumblr.tasks.QueueAllTask;
import com.galreza.stumblr.tasks.SimpleSetCallback2;
import com.galreza.stumblr.view.util.SwipeDismissListViewTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of blogs to follow or queue all at once.
 * 
 */
public class Mass extends BasicActivity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener{
	private TodayGridAdapter2 adapter = null;
	/**
	 * Mode read from the intent; onCreate and the click handlers test it against FOLLOW_ALL, while
	 * InitTask tests it against QUEUE_ALL.
	 */
	private int namespace;
	private Handler handler = new Handler();
	private ListView photosGrid;
	/**
	 * Scroll listener made by the swipe listener; the list holds only one OnScrollListener, this
	 * activity, so onScroll and onScrollStateChanged forward every event to it.
	 */
	private AbsListView.OnScrollListener scrollListener;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.mass);
        namespace = getIntent().getIntExtra("namespace", MassTask.FOLLOW_ALL);
        TextView textView = (TextView) findViewById(R.id.title);
        if(namespace == MassTask.FOLLOW_ALL){
            textView.setText(R.string.follow);
            // Follow mode asks for 100x100 thumbnails, and queue mode below asks for 256x256.
            adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), R.layout.blogrow, 100, 100, new ArrayList<>());
        }else{
        	adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), R.layout.blogrow, 256, 256, new ArrayList<>());
        	textView.setText(R.string.queue);
        	// In queue mode the title is hidden when no user is logged in.
        	if(!Session.loggedIn(this))
        		textView.setVisibility(View.GONE);
        }
        photosGrid = (ListView)findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
       
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(photosGrid, new SwipeDismissListViewTouchListener.OnDismissCallback() {

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions){
				// Positions arrive sorted high to low, so removing one never shifts a position
				// still to be removed: for [5, 2], removing 5 leaves position 2 on the same item.
				for(int position:reverseSortedPositions){
					MobileBlog mobileBlog = adapter.getItem(position);
					adapter.remove(mobileBlog);
					// The bitmap is recycled only after the item has left the adapter and its
					// reference is cleared.
					Bitmap b = mobileBlog.getThumbnail();
					if(b!=null){
						mobileBlog.setThumbnail(null);
						b.recycle();
					}
				}
				adapter.notifyDataSetChanged();
				
			}
		});
        // Created before setOnScrollListener below, so onScroll never finds it null.
        scrollListener = touchListener.makeScrollListener();
        photosGrid.setOnTouchListener(touchListener);
        photosGrid.setOnScrollListener(this);
        
        View ok = findViewById(R.id.ok);
        ok.setOnClickListener(this);
        ok.setOnLongClickListener(this);
        
        // Fills the list from the cache file off the main thread; until it finishes the list is
        // empty.
        new InitTask().execute();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// The windows here are measured in screenfuls of visible rows: with firstVisibleItem 10
		// and 4 visible, items 2 to 5 above, and items from 10+4+8=22 to the end below, lose their
		// thumbnails. Nothing is released while the last row is visible.
		if(firstVisibleItem+visibleItemCount<totalItemCount){
			if(firstVisibleItem>=visibleItemCount*2){
				try {
					for(int i = firstVisibleItem-visibleItemCount*2; i < firstVisibleItem-visibleItemCount; i++){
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
			
			if(firstVisibleItem+visibleItemCount+visibleItemCount*2<totalItemCount){
				try {
					for(int i = firstVisibleItem+visibleItemCount+visibleItemCount*2; i < totalItemCount; i++){
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if(b != null){
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {Log.e("today", "scroll", e);}
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {
		
		// A long press builds a Photo from the avatar URL with a 100x100 thumbnail size and a
		// 1000x1000 original, then passes it to Session.download under the blog title; returning
		// true consumes the press.
		MobileBlog b = this.adapter.getItem(position);
		Photo.AltSize original = new Photo.AltSize();
		Photo.AltSize thumbnail = new Photo.AltSize();
		original.setUrl(b.getAvatarUrl());
		original.setHeight(1000);
		original.setWidth(1000);
		thumbnail.setUrl(b.getAvatarUrl());
		thumbnail.setHeight(100);
		thumbnail.setWidth(100);
		Photo p = new Photo();
		p.setAlt_sizes(new Photo.AltSize[]{thumbnail, original});
		p.setOriginal_size(original);
		Session.download(this, b.getTitle(), new MobilePhoto(p));
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	/**
	 * Does the same as onClick except that the fourth task argument is true. The items are copied
	 * into a new list, so later swipes in the adapter do not change what the task receives. It
	 * returns true for every view.
	 */
	public boolean onLongClick(View v){
		if(v.getId()==R.id.ok){
			if(!adapter.isEmpty()){
				ArrayList<MobileBlog> items = new ArrayList<MobileBlog>();
				for(int i=0; i < adapter.getCount(); i++){
					items.add(adapter.getItem(i));
				}
				if(!items.isEmpty()){
					if(namespace ==MassTask.FOLLOW_ALL){
						FollowAllTask faTask = new FollowAllTask(this, items, true, true);
						faTask.execute();
						
					}else{
						QueueAllTask qaTask = new QueueAllTask(this, items, true, true);
						qaTask.execute();
					}
					
					
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Sends all listed blogs to FollowAllTask in follow mode or to QueueAllTask otherwise, with
	 * the fourth argument false; nothing happens when the list is empty.
	 */
	public void onClick(View v){
		if(v.getId()==R.id.ok){
			if(!adapter.isEmpty()){
				ArrayList<MobileBlog> items = new ArrayList<MobileBlog>();
				for(int i=0; i < adapter.getCount(); i++){
					items.add(adapter.getItem(i));
				}
				if(!items.isEmpty()){
					if(namespace ==MassTask.FOLLOW_ALL){
						FollowAllTask faTask = new FollowAllTask(this, items, true, false);
						faTask.execute();
						
					}else{
						QueueAllTask qaTask = new QueueAllTask(this, items, true, false);
						qaTask.execute();
					}
					
					
				}
			}
			return ;
		}
	}
	
	/**
	 * Loads the blog list from mass.json in the cache directory. doInBackground yields null when
	 * the file is absent or any parse error occurs. onPostExecute, which runs on the main thread,
	 * then leaves the list empty.
	 */
	class InitTask extends AsyncTask<Void, Blog[], Blog[]>{

		@Override
		protected Blog[] doInBackground(Void... params) {
			try{
				File file = new File(getCacheDir(), "mass.json");
				if(file.exists()){
					return JTumblr.instance.parseFile(file, Blog[].class);
				}
			}catch(Exception e){}
			return null;
		}
		
		@Override
		protected void onPostExecute(Blog[] result){
			super.onPostExecute(result);
			if(result != null){
				if(namespace ==MassTask.QUEUE_ALL){
					for(Blog b:result){
						// Queue mode builds each QMobileBlog from the title and URL only; any
						// other mode wraps the whole Blog.
						adapter.add(new QMobileBlog(b.getTitle(), b.getUrl()));
					}
				}else{
					for(Blog b:result){
						adapter.add(new MobileBlog(b));
					}
				}
				adapter.notifyDataSetChanged();
			}
			
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
		}
		
	}
	
	
	/**
	 * Thumbnails are recycled on every stop but the items stay, so onResume refreshes the rows.
	 */
	protected void onStop(){
		cleanUp();
		super.onStop();
	}
	
	@Override
	protected void onResume(){
		// Redraws the rows after onStop has dropped their thumbnails.
		super.onResume();
		 if(adapter != null )
			 adapter.notifyDataSetChanged();
	}
	
	protected void cleanUp(){
		try {
			// Bitmaps are detached from their items before any is recycled, and recycleViewGroup
			// then handles the row icon views. Any exception is logged and the rest of the cleanup
			// is skipped.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for(int i=0, stop=adapter.getCount(); i < stop; i++){
				MobileBlog mp = adapter.getItem(i);
				Bitmap bm = mp.getThumbnail();
				if(bm != null){
					bms.add(bm);
					mp.setThumbnail(null);
				}
			}
			
			for(Bitmap b: bms){
				b.recycle();
			}
			recycleViewGroup(photosGrid, R.id.icon);
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}
}
