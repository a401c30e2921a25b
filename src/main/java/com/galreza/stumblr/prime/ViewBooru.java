package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.galroto.booru.Booru;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.BooruPhotosTask;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewBooru extends BasicActivity implements TextView.OnEditorActionListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
	
	private PhotosGridAdapter adapter = null;
    private BooruPhotosTask currentTask = null;
    private GridView photosGrid;
    /**
     * The last page requested, starting at 0; each request asks for pageSize items.
     */
    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();
    private ArrayList<MobilePhoto> items;
    private MobilePhoto pickedPhoto;
    private AutoCompleteTextView searchField;
    private InputMethodManager in;
    private Booru booru;
	
	@Override public void onCreate(Bundle state) {
	    super.onCreate(state);
	    this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	    
	    setContentView(R.layout.viewbooru);
	    
	    searchField = (AutoCompleteTextView) this.findViewById(R.id.searchTermField);
	    searchField.setOnEditorActionListener(this);
	    
	    in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    String source = this.getIntent().getStringExtra("source");
	    
	    booru = new Booru("http://" + source, source);
	        
	    photosGrid = (GridView) findViewById(R.id.gridview);
	    photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    photosGrid.setVerticalScrollBarEnabled(false);
	    photosGrid.setOnScrollListener(this);
	    
	    // The field starts null, so on a new instance this always runs, and the item listeners are
	    // attached only here.
	    if (this.adapter == null) {
	    	items = new ArrayList<MobilePhoto>();
	    	adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new SimpleLoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);

	    	photosGrid.setAdapter(adapter);
	    	photosGrid.setOnItemClickListener(this);
	    	photosGrid.setOnItemLongClickListener(this);
	    }

	    TextView title = (TextView) findViewById(R.id.title);
	    title.setText(source);

	    pageNumber = 0;
	    this.currentTask = new BooruPhotosTask(this, booru, pageNumber, pageSize);
	    // Page 0 is requested right away; onScroll requests every later page.
	    this.currentTask.execute(new Void[] {null});
	    
	    this.findViewById(R.id.searchbutton).setOnClickListener(this);
	    
	    AnalyticsUtils.getInstance(this).trackEvent("Blogs", "Booru",  booru.getServer(), 1);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only key events with KEYCODE_ENTER search; editor actions that arrive with a null event
		// do nothing. Returning false leaves the editor's own handling in place.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			search();
		}
		return false;
	}
	
	public void search() {
		in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchField.dismissDropDown();
		// Terms of one character or less are ignored: "a" does nothing, while "ab" opens the tag
		// view with the server and title.
		String term = this.searchField.getText() + "";
		if (!Strings.isNull(term) && term.length() > 1) {
			Intent intent = new Intent(ViewBooru.this, ViewBooruTag.class);
			intent.putExtra("tag", term);
			intent.putExtra("server", this.booru.getServer());
			intent.putExtra("title", this.booru.getTitle());
			startActivity(intent);
		}
	}

	@Override
	public void dataChanged(Object object) {
		
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // stopVal is one past the last visible index. With first 20, visible 6 and total 26,
        // stopVal is 26, which reaches the total, so the next page is requested.
        int stopVal = firstVisibleItem + visibleItemCount;

        if (stopVal >= totalItemCount) {
            // A new page is requested only when there is no task, or the current one reports more
            // data and has finished, so requests never overlap. pageNumber moves forward only when
            // a task is made.
            if ((currentTask == null || currentTask.moreData()) &&
                    (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
                this.currentTask = new BooruPhotosTask(this, booru, ++pageNumber, pageSize);                
                this.currentTask.execute(new Void[] {null});
            }
        } else if (!this.adapter.isObeyLarge()) {
            // release thumbnails that have scrolled well out of view
            if (firstVisibleItem >= pageSize * 2) {
                try {
                   // Frees only one pageSize-wide band per call. With pageSize 10 and
                   // firstVisibleItem 35, indices 15 to 24 are freed, while 25 to 34, just above
                   // the view, keep their thumbnails.
                   for (int x = firstVisibleItem-pageSize*2; x < firstVisibleItem-pageSize; x++) {
                        MobilePhoto photo = adapter.getItem(x);
                        Bitmap b = photo.getThumbnail();
                        if (b != null) {
                            // Detached from the photo before recycling, so the item never keeps a
                            // recycled bitmap.
                            photo.setThumbnail(null);
                            photo.setAlreadyQueued(false);
                            b.recycle();
                        }
                    } 
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }

            // Frees everything from two pages past the view to the end. With stopVal 26 and total
            // 60, 26 + 20 = 46 < 60, so indices 46 to 59 are freed.
            if (firstVisibleItem+visibleItemCount+(pageSize*2) < totalItemCount) {
                try {
                    for (int x = stopVal+pageSize*2; x < totalItemCount; x++) {
                        MobilePhoto photo = adapter.getItem(x);
                        Bitmap b = photo.getThumbnail();
                        if (b != null) {
                            photo.setThumbnail(null);
                            photo.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Acts only on long presses from this activity's own adapter; the press is consumed either
        // way.
        if (parent.getAdapter() == this.adapter) {
            MobilePhoto item = adapter.getItem(position);
            try {
                if (Session.loggedIn(this)) {
                    SharedPreferences settings = Session.getSettings(this);
                    // Falls back to "save" when unset, and any unknown value also downloads.
                    // reblog and quickreblog build the same PostPicTask with queue false, while
                    // quickqueue passes true. Users not logged in always download.
                    String longClickMode = settings.getString("browse.longclick", "save");

                    if ("reblog".equalsIgnoreCase(longClickMode)) {
                    	String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        task.execute(new Void[] { null });
                    } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                    	String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        task.execute(new Void[] { null });
                    } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                    	String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, true);
                        task.execute(new Void[] { null });
                    } else {
                        Session.download(this, booru.getTitle(), item);
                    }
                } else {
                    Session.download(this, booru.getTitle(), item);
                }
            } catch (Exception whocares) { Log.e("SDf", "sdf", whocares);}
        }
        return true;
    }

    @SuppressWarnings("unused")
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto photo = adapter.getItem(position);
        if (photo != null) {
            this.pickedPhoto = photo;
            MobilePhoto copy = null;
            if (photo != null) {
                copy = new MobilePhoto(photo.getPhoto());
                copy.setPost(photo.getPost());
                // Takes the photo's own thumbnail, or else the cell's bitmap, whose drawable must
                // be a BitmapDrawable. A bitmap found is cached under the thumbnail URL.
                Bitmap b = photo.getThumbnail();
                if (b == null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                    BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                    b = d.getBitmap();
                }
                if (b != null) {
                    CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), b);
                }
                Bundle args = new Bundle();
                args.putString("server", booru.getServer());
                args.putString("title", booru.getTitle());
                // Passes the current page position and size along with the server and title, in
                // MODE_BOORU_STREAM.
                this.showPreview(adapter, position, pageNumber, pageSize, MODE_BOORU_STREAM, args);
            }
        }
    }
    
    @Override
    public void onClick(View view) {
    	if (view.getId() == R.id.searchbutton) {
    		search();
    	}
    }
    
    public void addResults(BooruPhotosTask task, List<MobilePhoto> results) {
        // Results from a task that is no longer current are dropped, so a stale page cannot be
        // appended after a newer request or after onDestroy.
        if (task == this.currentTask && results != null) {
            for (MobilePhoto result : results) {
                this.adapter.add(result);
            }
        }
    }
    
    @Override protected void onStart() {
        super.onStart();
        // onStop frees thumbnails, so the grid is redrawn when the screen is visible again.
        this.adapter.notifyDataSetChanged();
    }

    @Override protected void onStop() {
        // Frees thumbnails whenever the screen is hidden, not only when it is destroyed.
        this.cleanUp();
        super.onStop();
    }
    
    @Override protected void onDestroy() {
        this.currentTask = null;
        super.onDestroy();
    }
    
    protected void cleanUp() {
        try {
            // Every thumbnail except the picked photo's is detached first and recycled only
            // afterwards; the picked one stays so its preview can still use it.
            List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = this.adapter.getCount();
            for (int x = 0; x < stop; x++) {
                MobilePhoto mp = this.adapter.getItem(x);
                if (mp != this.pickedPhoto) {
                    Bitmap bm = mp.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            
            for(Bitmap b : bms) {
                b.recycle();
            }
            
        } catch (Exception e) {
            Log.e("viewblog", "destroy", e);
        }
    }
}
