/*
 * Shows a grid of photos for one Imgur section, named by the intent's "source" extra, and a search
 * box that opens a subreddit view for the typed term. onCreate builds the adapter and starts the
 * first PhotoFetcher page. finished() appends each non-empty page and only then attaches the
 * scroll listener. From then on, onScroll asks for the next page when the end is reached and
 * releases thumbnail bitmaps far from the visible window. Taps cache a thumbnail and open a
 * preview, long presses post or download depending on login and settings, and onStop releases the
 * thumbnails.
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

public class ViewImgur extends BasicActivity implements
		Callback<PhotoFetcher>, OnEditorActionListener, OnScrollListener,
		OnItemLongClickListener, OnItemClickListener, OnLongClickListener, View.OnClickListener {

	/**
	 * Created once in onCreate over items; grid positions index straight into it, and every
	 * fetched page is appended here.
	 */
	private PhotosGridAdapter adapter = null;
	private GridView photosGrid;
	private ArrayList<MobilePhoto> items;
	private BooruPhotosTask currentTask = null;
	/**
	 * Zero-based index of the last page requested: 0 from onCreate, then 1, 2 and so on from
	 * onScroll's pre-increment; showPreview receives the current value.
	 */
	private int pageNumber = 0;
	/**
	 * Also sets the trim margins in onScroll: with 10, cells more than 20 past the visible window,
	 * and cells 11 to 20 above it, lose their thumbnails.
	 */
	private int pageSize = 10;
	/**
	 * Photo last tapped; cleanUp skips it, so the bitmap placed in the thumbnail cache for its
	 * preview is not recycled.
	 */
	private MobilePhoto pickedPhoto;
	private Handler handler = new Handler();
	/**
	 * Counts consecutive fetches that returned no photos; any non-empty page resets it to zero.
	 */
	private int noDataCount = 0;
	/**
	 * Latest fetch; finished() ignores results from any other fetcher, and onScroll starts a new
	 * one only after this one reports FINISHED.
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
		setContentView(R.layout.viewimgur);
		searchField = (AutoCompleteTextView)this.findViewById(R.id.searchTermField);
		searchField.setOnEditorActionListener(this);
		in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// Null when the extra is absent; string concatenation then shows "null" in the title.
		this.section = getIntent().getStringExtra("source");

		photosGrid = (GridView) this.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		if (adapter == null) {
			items = new ArrayList<MobilePhoto>();
			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(
					handler), new SimpleLoadImageCallback(handler),
					R.layout.blogthumbnail4, 256, 256, items);
			// Click listeners are attached now, but the scroll listener waits until finished() has
			// added the first non-empty page.
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);
		}
		TextView textView = (TextView) this.findViewById(R.id.title);
		textView.setText("Imgur: " + this.section);
		pageNumber = 0;
		args = new Bundle();
		args.putString("source", section);
		fetcher = new PhotoFetcher(this, this,
				MODE_IMGUR, args, pageNumber,
				pageSize);
		// Runs asynchronously; started(), finished() and failed() receive this fetcher back.
		fetcher.execute(new Void[] {null});
		
        this.findViewById(R.id.searchbutton).setOnClickListener(this);

        AnalyticsUtils.getInstance(this).trackEvent("Subreddit", "Imgur", section, 1);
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
	 * Hides the keyboard and suggestion list first, then opens ViewSubreddit with the text as the
	 * "subreddit" extra; text Strings.isNull flags, or shorter than two characters, opens nothing.
	 */
	public void search() {
    	in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	searchField.dismissDropDown();
    	String term = searchField.getText().toString();
    	if (!Strings.isNull(term) && term.length() > 1) {
    		Intent intent = new Intent(this, ViewSubreddit.class);
    		intent.putExtra("subreddit", term);
    		startActivity(intent);
    	}
	}

	public void dataChanged(Object value) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last visible cell is the last loaded one, so the next page is requested, once the
		// previous fetch has finished. currentTask is never assigned here, so it stays null.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (currentTask == null || currentTask.moreData()) {
				if (fetcher == null
						|| fetcher.getStatus() == AsyncTask.Status.FINISHED) {
					// Same args as the first fetch, with the pre-incremented page index, so after
					// page 0 this asks for page 1.
					fetcher = new PhotoFetcher(this, this,
							MODE_IMGUR, args,
							++pageNumber, pageSize);
					fetcher.execute(new Void[] {null});
				}
			}
		} else {
			// Example with pageSize 10, firstVisibleItem 30, visibleItemCount 8, totalItemCount
			// 70: 30 + 8 + 20 = 58 < 70 releases cells 58 to 69, and floor 10, ceiling 20 release
			// cells 10 to 19, keeping 20 to 57.
			if (!adapter.isObeyLarge()) {
				if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
					try {
						for (int i = firstVisibleItem + visibleItemCount + pageSize * 2; i < totalItemCount; i++) {
							MobilePhoto p = adapter.getItem(i);
							Bitmap b = p.getThumbnail();
							if (b != null) {
								// Detaches the bitmap and resets the queued flag before recycling,
								// so the item holds no recycled bitmap.
								p.setThumbnail(null);
								p.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception e) {
						// Any error, such as a null item, ends the loop early and is only logged.
						Log.e("viewblog", "roll", e);
					}
				}
				// Nothing above is released until at least 20 cells have scrolled off, which keeps
				// floor at zero or more.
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
		// Only this grid's own presses act; true is returned in every case, consuming the long
		// press so no item click follows.
		if (parent.getAdapter() == adapter) {
			MobilePhoto m = adapter.getItem(position);
			try {
				if (Session.loggedIn(this)) {
					// The "browse.longclick" setting, "save" by default, picks the action for a
					// logged-in user; only "quickqueue" passes true to PostPicTask, and any other
					// value or a logged-out user goes to Session.download with the section.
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
				// A failure in the chosen action is logged and the press still counts as handled.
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
				
				// onScroll or cleanUp may have released the photo's own thumbnail, so the bitmap
				// drawn in the cell's icon view is used instead.
				Bitmap bitmap = photo.getThumbnail();
				if (bitmap == null) {
					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					BitmapDrawable bd = (BitmapDrawable) icon.getDrawable();
					bitmap = bd.getBitmap();
				}
				if (bitmap != null) {
					// Stored in the shared thumbnail cache under the photo's thumbnail URL before
					// the preview is shown.
					CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), bitmap);
				}
				Bundle bundle = new Bundle();
				bundle.putString("source", this.section);
				
				// Passes the adapter, tapped position and current paging state with the source, so
				// the preview works from the same list.
				showPreview(adapter, position, pageNumber, pageSize, MODE_IMGUR, bundle);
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
		// Results from a fetcher that has since been replaced are dropped; the indicator is
		// switched off either way.
		if (item == this.fetcher) {
			List<MobilePhoto> results = item.getPhotos();
			if (results != null && !results.isEmpty()) {
				this.noDataCount = 0;
				for (MobilePhoto photo : results) {
					adapter.add(photo);
				}
				// Attaching the listener only after photos exist keeps onScroll's paging from
				// starting on an empty grid.
				this.photosGrid.setOnScrollListener(this);
			} else {
				this.noDataCount++;
			}
		}

	}

	@Override
	public void failed(PhotoFetcher item) {
		// Only the indicator is reset; pageNumber keeps its advanced value and nothing is retried
		// here.
		setBackgroundActivity(false);

	}

	
    @Override
    protected void onStart() {
      super.onStart();
      // Rebinds the cells after cleanUp in onStop cleared their thumbnails.
      adapter.notifyDataSetChanged();
    }
	
	@Override
    protected void onStop() {
	   // Runs before super.onStop, so thumbnails are released whenever the activity leaves the
	   // screen, not only on destroy.
	   cleanUp();
      super.onStop();
    }
   
    @Override
    protected void onDestroy() {
     super.onDestroy();
    }
    
	/**
	 * Detaches every thumbnail except pickedPhoto's in one pass and recycles them in a second; an
	 * error logs and ends the cleanup early.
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
