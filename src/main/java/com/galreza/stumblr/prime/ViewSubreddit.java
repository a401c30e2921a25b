/*
 * Shows a subreddit's photos in a grid, loading them page by page with PhotoFetcher tasks and
 * releasing thumbnails that scroll far out of view. Each finished fetch from the current fetcher
 * appends its photos to the adapter; onScroll starts the next page when the grid reaches its end,
 * and a long press on the title restarts from page 0. Clicking the title or bookmark button
 * toggles a FavoriteRecord on a background executor and then refreshes the bookmark label through
 * the handler. Item clicks open a preview and item long clicks reblog, queue or download according
 * to the "browse.longclick" setting; onStop recycles thumbnails and onStart asks the grid to
 * rebind.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewSubreddit extends BasicActivity 
	implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener 
{
	private String subreddit;
	private PhotosGridAdapter adapter = null;
	private GridView photosGrid;
	/**
	 * Last page requested; incremented for each scroll-triggered fetch and reset to 0 by a long
	 * press on the title.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	private ArrayList<MobilePhoto> items;
	private MobilePhoto pickedPhoto;
	/**
	 * Counts consecutive fetches from the current fetcher that returned no photos; reset to 0 by
	 * any non-empty page.
	 */
	private int noDataCount = 0;
	private Bundle args;
	/**
	 * The most recent fetch; finished() accepts results only from this instance, and a new fetch
	 * starts only once it is null or FINISHED.
	 */
	private PhotoFetcher fetcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.viewtag);

		this.subreddit = getIntent().getStringExtra("subreddit");

		photosGrid = (GridView)findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		
		items = new ArrayList<MobilePhoto>();

		adapter = new PhotosGridAdapter(this, 
				new SimpleSetCallback(handler), 
				new LoadImageCallback(handler), 
				R.layout.blogthumbnail4, 
				256,
				256,
				items);

		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(this.subreddit);
		textView.setOnLongClickListener(this);
		textView.setOnClickListener(this);

		args = new Bundle();
		args.putString("subreddit", this.subreddit);
		fetcher = new PhotoFetcher(this, this, MODE_SUBREDDIT, args, pageNumber, pageSize);
		fetcher.execute(new Void[]{null});

		findViewById(R.id.bookmark).setOnClickListener(this);
		// Posted rather than called, so the favorite lookup runs after onCreate has returned.
		handler.post(new Runnable() {
			public void run() {
				updateBookmark();
			}
		});
		//track the subreddit view
		AnalyticsUtils.getInstance(this).trackEvent(
			      "Subreddit",  // Category
			      "Tag",  // Action
			      subreddit,      // Label
			      1L);           // Value
	}

	/**
	 * Sets the label to "bookmarked" when a FavoriteRecord for this subreddit exists; on any
	 * exception it logs and leaves the label as it was.
	 */
	private void updateBookmark() {
		try {
			TextView bookmarkView = (TextView)findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);

			FavoriteRecord b = FavoriteRecord.get(dao, "subreddit", subreddit);
			if (b == null) {
				bookmarkView.setText(R.string.bookmark);
			}else {
				bookmarkView.setText(R.string.bookmarked);
			}
		}catch (Exception ex) {
			Log.e("search", "bookmarks", ex);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {
			// Database work runs on the Session.photoThumbnailFetcher executor; the label refresh
			// is posted back through the handler.
			Session.photoThumbnailFetcher.execute(new Runnable() {
				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewSubreddit.this);
						FavoriteRecord b = FavoriteRecord.get(dao, "subreddit", subreddit);
						if (b == null) {
							b = new FavoriteRecord();
							b.setType("subreddit");
							b.setName(subreddit);
							b.setTitle(subreddit);
							b.setUrl(subreddit);
							b.setModified(System.currentTimeMillis());
							b.setCreated(System.currentTimeMillis());
							dao.save(b);
							// track a user saving the subreddit
							AnalyticsUtils.getInstance(ViewSubreddit.this).trackEvent(
								"Subreddit",  // Category
								"Favorite",  // Action
								subreddit,      // Label
								1L);
						}else {
							// An existing favorite is deleted, so each click toggles between saved
							// and not saved.
							dao.delete(b.getLuid());
						}
						handler.post(new Runnable() {
							public void run() {
								updateBookmark();
							}
						});
					}catch (Exception ex) {
						Log.e("b", "u", ex);
					}
				}
			});
		}
	}
	
	@Override
	public void started(PhotoFetcher item) {
		//called when you're about to start a fetch
		setBackgroundActivity(true);
	}
	@Override
	public void finished(PhotoFetcher fetcher) {
		//called with the results
		setBackgroundActivity(false);
		
		if (fetcher == this.fetcher) {
			List<MobilePhoto> data = fetcher.getPhotos();
			if (data != null && !data.isEmpty()) {
				noDataCount = 0;
				for (MobilePhoto photo: data) {
					adapter.add(photo);
				}
	
				// The scroll listener is attached only after a non-empty page, so an empty grid,
				// where onScroll would see 0 >= 0, does not start paging.
				photosGrid.setOnScrollListener(this);
			}else {
				noDataCount++;
			}
		}
	}
	@Override
	public void failed(PhotoFetcher item) {
		//called when the fetch fails
		setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) 
	{
		int lastVisiblePosition = firstVisibleItem + visibleItemCount;
		
		// Example: first 3, 7 visible, 10 total gives 10 >= 10, so page pageNumber+1 is requested
		// unless a fetch is still running.
		if (lastVisiblePosition >= totalItemCount) {
			// fetch more results
			if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED)
			{
				pageNumber++;
				this.fetcher = new PhotoFetcher(this, this, MODE_SUBREDDIT, args, pageNumber, pageSize);
				this.fetcher.execute(new Void[]{null});
			}
		}else {
			//unload thumbnails and photos
			if (firstVisibleItem >= pageSize*2) {
				try {
					for (int i=firstVisibleItem-(pageSize*2); i<firstVisibleItem-pageSize; i++) {
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							// The reference is cleared before recycling so no photo holds a
							// recycled bitmap; the queued flag is reset along with it.
							b.recycle();
						}
					}
				}catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// Releases everything more than one page past the last visible item; e.g. first 0, 8
			// visible, 30 total releases indices 18 to 29.
			if ((firstVisibleItem+visibleItemCount+(pageSize*1)) < totalItemCount) {
				try {
					for (int i=(lastVisiblePosition+(pageSize*1)); i<totalItemCount; i++) {
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				}catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.title) {
			// A long press on the title restarts paging from page 0 on an empty grid, and only
			// when no fetch is running.
			if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED)
			{
				pageNumber = 0;
				adapter.clear();
				this.fetcher = new PhotoFetcher(this, this, MODE_SUBREDDIT, args, pageNumber, pageSize);
				this.fetcher.execute(new Void[]{null});
			}
		}
		
		// consumed, so the press does not also toggle the favorite through onClick
		return true;
	}

	/**
	 * long click: reblog, queue or download, depending on the settings
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> view, View view2,
			int positionInView, long id) 
	{
		// Returns true in every case, so the long press is never also handled as a click.
		if (view.getAdapter() == adapter) {
			MobilePhoto mphoto = adapter.getItem(positionInView);
			try {
				if (Session.loggedIn(this)) {
					// "reblog" and "quickreblog" start the same PostPicTask with false,
					// "quickqueue" passes true, and any other value, or a logged-out session,
					// downloads the photo.
					String longClick = Session.getSettings(this).getString("browse.longclick", "save");
					if ("reblog".equalsIgnoreCase(longClick)) {
						String defaultCaption = mphoto.getCaption();
						
						PostPicTask postPic = new PostPicTask(this, mphoto.getOriginalUrl(), defaultCaption, false);
						postPic.execute(new Void[]{null});
					}else if ("quickreblog".equalsIgnoreCase(longClick)) {
						String defaultCaption = mphoto.getCaption();
						
						PostPicTask postPic = new PostPicTask(this, mphoto.getOriginalUrl(), defaultCaption, false);
						postPic.execute(new Void[]{null});
					}else if ("quickqueue".equalsIgnoreCase(longClick)) {
						String defaultCaption = mphoto.getCaption();
						
						PostPicTask postPic = new PostPicTask(this, mphoto.getOriginalUrl(), defaultCaption, true);
						postPic.execute(new Void[]{null});
					}else {
						Session.download(ViewSubreddit.this, subreddit, mphoto);
					}
				}else {
					//download
					Session.download(ViewSubreddit.this, subreddit, mphoto);
				}
			}catch (Exception e) {
				Log.e("SDf", "sdf", e);
			}
		}
		return true;
	}

	/*
	 * when item clicked, cache its thumbnail and show the preview
	 */
	@Override
	public void onItemClick(AdapterView<?> view, View v, int positionInView, long id) {
		MobilePhoto item = adapter.getItem(positionInView);
		if (item != null) {
			// Kept so cleanUp does not recycle the thumbnail of the photo being previewed.
			pickedPhoto = item;
			if (item != null) {
				MobilePhoto photo = new MobilePhoto(item.getPhoto());
				photo.setPost(item.getPost());
				Bitmap thumb = item.getThumbnail();
				
				// If the thumbnail was released by scrolling, the bitmap currently drawn in the
				// cell's icon is used instead.
				if (thumb == null) {
					ImageView iv = (ImageView )v.findViewById(R.id.icon);
					BitmapDrawable bd = (BitmapDrawable)iv.getDrawable();
					thumb= bd.getBitmap();
				}
				if (thumb != null) {
					// Stored under the thumbnail URL in the shared thumbnail cache before the
					// preview opens.
					CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), thumb);
				}
				
				Bundle previewArgs = new Bundle();
				previewArgs.putString("subreddit", subreddit);
				// The preview receives the adapter, the clicked position and the current page
				// number and size.
				showPreview(adapter, positionInView, pageNumber, pageSize, MODE_SUBREDDIT, previewArgs);
			}
		}
	}
	
	/**
	 * cleanup to prevent OOMs
	 */
	private void cleanUp() {
		try {
			//list of items to be recycled
			List<Bitmap> buffer = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i=0; i<stop; i++) {
				MobilePhoto photo = adapter.getItem(i);
				if (photo != pickedPhoto) {
					Bitmap b = photo.getThumbnail();
					if (b != null) {
						buffer.add(b);
						photo.setThumbnail(null);
					}
				}
			}
			for (Bitmap b: buffer) {
				b.recycle();
			}
		}catch (Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds cells whose thumbnails were released in onStop so they are drawn again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// a fetch that finishes after destroy no longer matches in finished
		this.fetcher = null;
		super.onDestroy();
	}
}
