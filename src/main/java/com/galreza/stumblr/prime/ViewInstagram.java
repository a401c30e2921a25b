/*
 * Shows a grid of photos for one Instagram source, named by the intent's "source" extra, and a
 * search box that opens a tag view for the typed term. onCreate builds the adapter and fetches
 * page 0 with a PhotoFetcher. finished() appends the photos and then attaches the scroll listener,
 * whose onScroll only trims thumbnail bitmaps far from the visible window. Taps cache a thumbnail
 * and open a preview, long presses post or download depending on login and settings, and onStop
 * releases the thumbnails.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.BooruPhotosTask;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewInstagram extends BasicActivity implements
		Callback<PhotoFetcher>, OnEditorActionListener, OnScrollListener,
		OnItemLongClickListener, OnItemClickListener, OnLongClickListener, View.OnClickListener {

	/**
	 * Created once in onCreate over items; grid positions index straight into it.
	 */
	private PhotosGridAdapter adapter = null;
	private GridView photosGrid;
	private ArrayList<MobilePhoto> items;
	private BooruPhotosTask currentTask = null;
	/**
	 * Set to 0 in onCreate and not changed afterwards, so showPreview always receives 0.
	 */
	private int pageNumber = 0;
	/**
	 * Also sets the trim margins in onScroll: 20 cells past the visible window, and cells 11 to 20
	 * above it.
	 */
	private int pageSize = 10;
	/**
	 * Photo last tapped; cleanUp skips it so its bitmap, placed in the thumbnail cache for the
	 * preview, is not recycled.
	 */
	private MobilePhoto pickedPhoto;
	private Handler handler = new Handler();
	/**
	 * Counts consecutive fetches with no photos; a non-empty page resets it.
	 */
	private int noDataCount = 0;
	/**
	 * finished() accepts results only from this fetcher.
	 */
	private PhotoFetcher fetcher;
	private Bundle args;
	private String section;
	private AutoCompleteTextView searchField;
	private InputMethodManager in;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewinstagram);
		searchField = (AutoCompleteTextView)this.findViewById(R.id.searchTermField);
		searchField.setOnEditorActionListener(this);
		in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// Null when the extra is absent; the title then reads "Instagram: null".
		this.section = getIntent().getStringExtra("source");

		photosGrid = (GridView) this.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		if (adapter == null) {
			items = new ArrayList<MobilePhoto>();
			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(
					handler), new SimpleLoadImageCallback(handler),
					R.layout.blogthumbnail4, 256, 256, items);
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			// The scroll listener is attached later, in finished(), once photos exist.
			photosGrid.setOnItemLongClickListener(this);
		}
		TextView textView = (TextView) this.findViewById(R.id.title);
		textView.setText("Instagram: " + this.section);
		pageNumber = 0;
		args = new Bundle();
		args.putString("source", section);
		fetcher = new PhotoFetcher(this, this,
				MODE_INSTAGRAM, args, pageNumber,
				pageSize);
		fetcher.execute(new Void[] {null});
		
        this.findViewById(R.id.searchbutton).setOnClickListener(this);

        // Category and action are both "Instagram", with the source as label.
        AnalyticsUtils.getInstance(this).trackEvent("Instagram", "Instagram", section, 1);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            	search();
            }
        }
		return false;
	}
	
	/**
	 * Hides the keyboard and suggestions, then opens ViewInstagramTag with the text as the "tag"
	 * extra; text Strings.isNull flags, or shorter than two characters, opens nothing.
	 */
	public void search() {
    	in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	searchField.dismissDropDown();
    	String term = searchField.getText().toString();
    	if (!Strings.isNull(term) && term.length() > 1) {
    		Intent intent = new Intent(this, ViewInstagramTag.class);
    		intent.putExtra("tag", term);
    		startActivity(intent);
    	}
	}

	public void dataChanged(Object value) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reaching the last loaded cell leads only into the empty branch below, since currentTask
		// stays null in this class.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (currentTask == null || currentTask.moreData()) {
				if (currentTask == null
						|| currentTask.getStatus() == AsyncTask.Status.FINISHED) {
					// no further pages are fetched for this source
				}
			}
		} else {
			// Example with firstVisibleItem 30, visibleItemCount 8, totalItemCount 70: 58 < 70
			// releases cells 58 to 69, and floor 10, ceiling 20 release cells 10 to 19.
			if (!adapter.isObeyLarge()) {
				if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
					try {
						for (int i = firstVisibleItem + visibleItemCount + pageSize * 2; i < totalItemCount; i++) {
							MobilePhoto p = adapter.getItem(i);
							Bitmap b = p.getThumbnail();
							if (b != null) {
								// Detaches the bitmap and resets the queued flag before recycling
								// it.
								p.setThumbnail(null);
								p.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception e) {
						// An error, such as a null item, ends the loop and is only logged.
						Log.e("viewblog", "roll", e);
					}
				}
				// Needs at least 20 cells scrolled off so that floor is not negative.
				if (firstVisibleItem >= pageSize * 2) {
					try {
						int floor = firstVisibleItem - pageSize * 2;
						int ceiling = firstVisibleItem - pageSize;
						for (int i = floor; i < ceiling; i++) {
							MobilePhoto p = adapter.getItem(i);
							Bitmap b = p.getThumbnail();
							if (b != null) {
								p.setThumbnail(null);
								p.setAlreadyQueued(false);
								b.recycle();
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}


	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only presses on this grid act, and true is always returned, so the long press never also
		// triggers an item click.
		if (parent.getAdapter() == adapter) {
			MobilePhoto m = adapter.getItem(position);
			try {
				if (Session.loggedIn(this)) {
					// "browse.longclick", "save" by default, picks the action when logged in; only
					// "quickqueue" passes true to PostPicTask, and other values or a logged-out
					// user call Session.download with the section.
					String action = Session.getSettings(this).getString("browse.longclick", "save");
					if ("reblog".equalsIgnoreCase(action)) {
						String defaultCaption = m.getCaption();
						PostPicTask task = new PostPicTask(this, m.getOriginalUrl(), defaultCaption, false);
						task.execute(new Void[] {null});
					} else if ("quickreblog".equalsIgnoreCase(action)) {
						String defaultCaption = m.getCaption();
						PostPicTask task = new PostPicTask(this, m.getOriginalUrl(), defaultCaption, false);
						task.execute(new Void[] {null});
					} else if ("quickqueue".equalsIgnoreCase(action)) {
						String defaultCaption = m.getCaption();
						PostPicTask task = new PostPicTask(this, m.getOriginalUrl(), defaultCaption, true);
						task.execute(new Void[] {null});
					} else {
						Session.download(this, section, m);
					}
				} else {
					Session.download(this, section, m);
				}
			} catch (Exception e) {
				Log.e("SDf", "sdf", e);
			}

		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobilePhoto photo = null;
		photo = adapter.getItem(position);
		if (photo != null) {
			pickedPhoto = photo;
			if (photo != null) {
				MobilePhoto m = new MobilePhoto(photo.getPhoto());
				m.setPost(photo.getPost());
				
				// A thumbnail released by onScroll or cleanUp is replaced by the bitmap shown in
				// the cell's icon view.
				Bitmap bitmap = photo.getThumbnail();
				if (bitmap == null) {
					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					BitmapDrawable bd = (BitmapDrawable) icon.getDrawable();
					bitmap = bd.getBitmap();
				}
				if (bitmap != null) {
					// Put in the shared thumbnail cache under the thumbnail URL before the preview
					// opens.
					CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), bitmap);
				}
				Bundle bundle = new Bundle();
				bundle.putString("source", this.section);
				
				// Gives the preview the adapter, position, page state and source, so it browses
				// the same list.
				showPreview(adapter, position, pageNumber, pageSize, MODE_INSTAGRAM, bundle);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.searchbutton) {
			search();
		}
	}

	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher item) {
		setBackgroundActivity(false);
		// A result from any fetcher other than the current one is ignored.
		if (item == this.fetcher) {
			List<MobilePhoto> results = item.getPhotos();
			if (results != null && !results.isEmpty()) {
				this.noDataCount = 0;
				for (MobilePhoto photo : results) {
					adapter.add(photo);
				}
				// Attaching the listener here means onScroll trimming starts only once photos are
				// in the grid.
				this.photosGrid.setOnScrollListener(this);
			} else {
				this.noDataCount++;
			}
		}

	}

	@Override
	public void failed(PhotoFetcher item) {
		// Only the background indicator is reset; no retry follows.
		setBackgroundActivity(false);

	}

	
    @Override
    protected void onStart() {
      super.onStart();
      // Rebinds cells whose thumbnails cleanUp cleared during onStop.
      adapter.notifyDataSetChanged();
    }
	
	@Override
    protected void onStop() {
	   // Called before super.onStop, so thumbnails go whenever the activity stops.
	   cleanUp();
      super.onStop();
    }
   
    @Override
    protected void onDestroy() {
     super.onDestroy();
    }
    
	/**
	 * Collects and detaches every thumbnail except pickedPhoto's, then recycles them; an error
	 * logs and ends the cleanup early.
	 */
	protected void cleanUp() {
		currentTask = null;
		try {
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto) {
					Bitmap b = mp.getThumbnail();
					if (b != null) {
						bitmaps.add(b);
						mp.setThumbnail(null);
					}
				}
			}


			for (Bitmap b : bitmaps) {
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}
}
