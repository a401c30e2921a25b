/*
 * Shows one user's profile as a swipeable set of pages. The left page holds a large avatar, stats
 * and a sample of favorites. The center page holds the user's photo grid and a strip of follower
 * thumbnails. When the user has friends, a right page lists them. init parses the user from the
 * launching intent, builds the pages and starts the first PhotosTask; every addResults overload
 * ignores results whose task is not the one currently held in its matching field. Scrolling the
 * photo grid requests further pages and recycles thumbnails far from view, and onStop recycles the
 * rest except the photo or user just opened. Bookmark state lives in FavoriteRecord; it is toggled
 * on a background executor and the label is refreshed through the shared Handler.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.android.util.TupleAdapter;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.px.tasks.FriendsTask;
import com.galroto.px.tasks.PhotosTask;
import com.galroto.px.tasks.UserFavoritesTask;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserStream extends BasicActivity implements AdListener, com.galreza.stumblr.tasks.Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, android.widget.AdapterView.OnItemLongClickListener, android.widget.AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {

    /**
     * The user being shown, parsed from the intent's "user" extra; almost every method reads it.
     */
    protected User current;
    /**
     * Pager pages in order: index 0 is left (profile details), 1 is center (photo grid), 2 is
     * right (friends list), and right stays null until the user is known to have friends.
     */
    protected View left;
    protected View center;
    protected View right;
    protected ViewPager pager;
    protected ViewAdapter pagerAdapter;
    protected GridView photosGrid;
    protected Photos500GridAdapter adapter = null;
    protected GridView fgridview;
    /**
     * Friends-list adapter for the right page; it stays null until page 2 is first selected, so
     * every use checks for null.
     */
    protected com.galroto.px.TodayGridAdapter fladapter = null;
    /**
     * Adapter for the follower thumbnails on the center page, capped at twelve entries by
     * addResults.
     */
    protected com.galroto.px.TodayGridAdapter fadapter = null;
	/**
	 * Latest photo-page task; addResults compares against this reference to drop late results from
	 * superseded tasks.
	 */
	protected PhotosTask currentTask = null;
	protected FriendsTask flcurrentTask = null;
	/**
	 * Formats the numeric profile stats shown in the details list.
	 */
	private NumberFormat nf = Session.numberFormat;
    /**
     * Zero-based index of the most recently requested photo page; onScroll pre-increments it
     * before each further request.
     */
    protected int pageNumber = 0;
    protected int pageSize = 12;
    /**
     * The photo and user last opened from a grid; cleanUp skips their bitmaps so the screen being
     * opened can still show them.
     */
    protected Photo500 pickedPhoto;
    protected User pickedUser;
    protected Handler handler = new Handler();
    /**
     * Backing list shared with adapter; the grid adapter is created over it.
     */
    protected ArrayList<Photo500> items;
    protected boolean firstTime = true;
    /**
     * Image quality passed to PhotosTask and to the preview; read from preferences in init and
     * clamped there to at most 3.
     */
    protected int imageSize = 3;
    protected boolean singleColumn;
    protected Photos500GridAdapter userFavsAdapter = null;
    private UserFavoritesTask favcurrentTask;
    /**
     * Label/value rows for the profile details list, filled when the first photo page arrives.
     */
    private TupleAdapter<String, String, String> detailsAdapter;
    protected ListView flistView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    
    /**
     * Builds the pages, wires listeners, loads the avatar and first photo page, and attaches the
     * banner ad; everything below assumes current was parsed successfully here.
     */
    protected void init() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        
        setContentView(R.layout.userstream);
        
        String s = getIntent().getExtras().getString("user");
        try {
			current = Service500.instance.parseString(s, User.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "viewb", e);
			showMessage(e.getMessage());
		}
        
        LayoutInflater layoutInflator = getLayoutInflater();
        
        left = layoutInflator.inflate(R.layout.userstream_left, null);
        center = layoutInflator.inflate(R.layout.userstream_center, null);
        
        SharedPreferences preferences = Session.getSettings(this);
        
        // Preference default is 4, but the clamp further down lowers it, so a stored 4 becomes 3
        // while a stored 2 stays 2.
        imageSize  = preferences.getInt("quality", 4);
        
        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        
        
        // The friends page is added only for users with friends; addResults may add it later once
        // the first page of results arrives.
        if (current.getFriends_count() > 0) {
        	right = layoutInflator.inflate(R.layout.userstream_right, null);
        	pagerAdapter.add(right);
        }
        
        
        
        pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        // Opens on the center photo grid rather than the profile page at index 0.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(this);
        
        photosGrid = (GridView)center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        
        items = new ArrayList<Photo500>();
        
        imageSize  = Math.min(3, imageSize);

		SharedPreferences settings = Session.getSettings(this);
		
		// The "browse.detailed" setting, on by default, picks the detailed thumbnail layout; both
		// variants request 256x256 images into the same items list.
		if (settings.getBoolean("browse.detailed", true)) {
			adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnaildetailed, 256, 256, items);
		}
		else {
			adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnail, 256, 256, items);
		}
		
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		
		TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(current.getFullname());
		textView.setOnClickListener(this);
		
		
		fgridview = (GridView)center.findViewById(R.id.followers);
		fgridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		fgridview.setVerticalScrollBarEnabled(false);
		fgridview.setHorizontalScrollBarEnabled(false);
		
		// The activity itself is the adapter's callback, so image updates come back through
		// dataChanged and finished.
		fadapter = new com.galroto.px.TodayGridAdapter(this, this, R.layout.followerthumbnail, 72, 72, new ArrayList<User>());
		fgridview.setAdapter(fadapter);
		fgridview.setOnItemClickListener(this);
		findViewById(R.id.bookmark).setOnClickListener(this);
		
		// The avatar is fetched at 72x72 only when there is no thumbnail yet, no fetch is already
		// queued and a URL exists; the view is tagged with the URL so finished can confirm the
		// view still wants this image.
		if ((current.getThumbnail() == null) && !current.isAlreadyQueued() && (current.getUserpic_url() != null)) {
			ImageView view = (ImageView)findViewById(R.id.avatar);
			view.setTag(current.getUserpic_url());
			LoadImageJob job = new LoadImageJob(this, this, view, current.getUserpic_url(), this, 72, 72, false);
	    	Session.thumbnailFetcher.execute(job);
		}
		else {
			// Otherwise the existing thumbnail is shared between the small header avatar and the
			// large avatar on the left page.
			AstrientBitmapDrawable bitmapDrawable = new AstrientBitmapDrawable(current.getThumbnail());
	    	ImageView imageView = (ImageView)findViewById(R.id.avatar);
	    	imageView.setVisibility(View.VISIBLE);
	    	imageView.setImageDrawable(bitmapDrawable);
	    	
	    	ImageView largeImage = (ImageView)left.findViewById(R.id.largeavatar);
	    	largeImage.setVisibility(View.VISIBLE);
	    	largeImage.setImageDrawable(bitmapDrawable);
		}
        
        
        // The bookmark label is set on a later pass of the handler's queue rather than inline, so
        // it runs after init returns.
        Runnable r = new Runnable() {

			public void run() {
				updateBookmark();
			}
        };
		handler.post(r);
		
		detailsAdapter = new TupleAdapter<String, String, String>(this, R.layout.tupleslist2, R.id.first, R.id.second);
		
		ListView lv = (ListView)left.findViewById(R.id.details);
		lv.setAdapter(detailsAdapter);
		
		// Favorites adapter is created now but only attached to its grid once the first page shows
		// the user has favorites.
		userFavsAdapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.smallfavthumbnail, 100, 100, new ArrayList<Photo500>());
		
		// Page 0 is the first request; addResults treats page 0 specially to reset the grid and
		// fill in the profile details.
		pageNumber = 0;
    	currentTask = new PhotosTask(this, current, pageNumber, pageSize, imageSize);
    	currentTask.execute(new Void[]{null});
    	

        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableTesting(false);
        // A 320x50 banner is placed in the ad_view container and loaded with default targeting
        // options.
        adView = new AdLayout(this, AdSize.SIZE_320x50); 
        adView.setListener(this);
	    adViewContainer = (ViewGroup)findViewById(R.id.ad_view);
        adViewContainer.addView(adView);
	    adView.loadAd(adTargetingOptions);
	}
    
    private AdLayout adView;
    private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
    private ViewGroup adViewContainer;

	public void started(LoadImageJob item) {
		
	}

	/**
	 * Sets the image only if the view's tag still equals the job's URL, so a view that was
	 * retagged or cleared meanwhile keeps its new state; the bitmap is applied through the
	 * handler's queue.
	 */
	public void finished(LoadImageJob job) {
		 if (job.getUrl().equals(job.getImageView().getTag())) {
			 handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
         }
	}

	/**
	 * A failed avatar load leaves the view as it was.
	 */
	public void failed(LoadImageJob item) {
		
	}

	/**
	 * Called back by the friends-list adapter's image loads; it refreshes that list if the adapter
	 * exists.
	 */
	public void dataChanged(Object user) {
		if (fladapter != null) {
			fladapter.notifyDataSetChanged();
		}
	}

	public void onPageScrollStateChanged(int state) {
		
	}

	public void onPageScrolled(int position, float f, int i) {

	}

	/**
	 * Page 0 arms long-press saving on the large avatar and fetches it at full size; page 2 builds
	 * and loads the friends list on first visit.
	 */
	public void onPageSelected(int page) {

		if (page == 0) {
            ImageView imageView = (ImageView)left.findViewById(R.id.largeavatar);
            imageView.setOnLongClickListener(this);
            
            // A 300x300 image is requested only when the user has a picture and the large avatar
            // is not already tagged with this URL. Returning to page 0 does not refetch it.
            if (current.getUserpic_url() != null && !current.getUserpic_url().equals(imageView.getTag())) {
	            	imageView.setTag(current.getUserpic_url());
                    LoadImageJob job = new LoadImageJob(this, this, imageView, current.getUserpic_url(), this, 300, 300, false);
                    Session.thumbnailFetcher.execute(job);
            }
		}
		else if (page == 2) {
			// friends list is loaded lazily the first time its page is shown
			if (fladapter == null) {
				fladapter = new com.galroto.px.TodayGridAdapter(this, this, R.layout.friendrow, 72, 72, new ArrayList<User>());
        	    flistView = (ListView)right.findViewById(R.id.rightfriends);
				flistView.setAdapter(fladapter);
				flistView.setOnItemClickListener(this);
			    // Requests up to 50 friends starting at page 0; results arrive in
			    // addResults(FriendsTask, User[]).
			    flcurrentTask = new FriendsTask(this, current, 0, 50);
			    flcurrentTask.execute(new Void[]{null});
			}
		}
	}
	


    /**
     * Pages the photo grid and frees memory: reaching the end requests the next page, otherwise
     * thumbnails two pages above or below the visible window are recycled.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

        int lastItem = firstVisibleItem + visibleItemCount;
        
        if (lastItem >= totalItemCount) {
        	// Fewer items than one page means the first page was short, so there is nothing more
        	// to load.
        	if (totalItemCount < pageSize || Integer.MAX_VALUE <= totalItemCount) {
        		return;
        	}
        	// A new page is requested only when no page task is running, so fast scrolling does
        	// not stack duplicate requests.
        	if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
    	    	currentTask = new PhotosTask(this, current, ++pageNumber, pageSize, imageSize);
    	    	currentTask.execute(new Void[]{null});
        	}
        }
        else {
        	// recycle thumbnails well above the visible range
        	if (firstVisibleItem >= pageSize * 2) {
        		try {
	    			int start = firstVisibleItem - pageSize * 2;
	    			int end = firstVisibleItem - pageSize;
		    		for (int i = start; i < end; i++) {
		    			Photo500 photo = adapter.getItem(i);
		    	    	Bitmap b = photo.getThumbnail();
		    	    	if (b != null) {
		    	    		photo.setThumbnail(null);
		    	    		// The queued flag is cleared along with the bitmap so the photo is no
		    	    		// longer marked as in flight.
		    	    		photo.setAlreadyQueued(false);
		    	    		b.recycle();
		    	    	}
		    		}
                }
                catch(Exception e) {
                	Log.e("viewblog", "roll", e);
                }
        	}
        	
        	// recycle thumbnails well below the visible range
        	if ((firstVisibleItem + visibleItemCount + pageSize * 2) < totalItemCount) {
        		try
                {
	    			int start = lastItem + pageSize * 2;
		    		for (int i = start; i < totalItemCount; i++) {
		    			Photo500 photo = adapter.getItem(i);
		    	    	Bitmap b = photo.getThumbnail();
		    	    	if (b != null) {
		    	    		photo.setThumbnail(null);
		    	    		photo.setAlreadyQueued(false);
		    	    		b.recycle();
		    	    	}
		    		}
                }
                catch(Exception e) {
                	Log.e("viewblog", "roll", e);
                }
        	}
        	
        	
        }

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
    /**
     * Long-pressing the large avatar saves the user's picture under the username, naming the file
     * from its URL with a .jpg fallback; returning true consumes the press.
     */
    public boolean onLongClick(View view) {
		if (view.getId() == R.id.largeavatar) {
			Photo500 mp = new Photo500();
			mp.setImage_url(current.getUserpic_url());
			mp.setThumbnail(current.getThumbnail());
			mp.setName(Strings.getFileName(current.getUserpic_url(), ".jpg"));
			Session.download(this, current.getUsername(), mp);
			return true;
		}
		else if (view.getId() == R.id.title) {
			pageNumber = 0;
	    	currentTask = new PhotosTask(this, current, ++pageNumber, pageSize, imageSize);
	    	currentTask.execute(new Void[]{null});
		}
		return false;
	}
	
	
	/**
	 * Shows "bookmarked" or "bookmark" depending on whether a FavoriteRecord of type "500px User"
	 * exists for this user's id; lookup failures are only logged.
	 */
	private void updateBookmark() {
		try {
					
			String id = String.valueOf(current.getId());
			
			TextView bookmark = (TextView)findViewById(R.id.bookmark);
			FavoriteRecord record = FavoriteRecord.get(FavoriteRecord.getDao(this), "500px User", id);
			
			if (record == null) {
				bookmark.setText(R.string.bookmark);
			}
			else {
				bookmark.setText(R.string.bookmarked);
			}
		}
		catch(Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Back first returns to the center page from either side page, and only leaves the
    	// activity from the center page.
    	if (pager.getCurrentItem() != 1) {
    		pager.setCurrentItem(1);
    	}
    	else {
    		super.onBackPressed();
    	}
    }

	/**
	 * Long-press action on a photo depends on the "browse.longclick" setting when logged in:
	 * reblog, quickreblog or quickqueue post it, and anything else saves it. Logged-out users
	 * always save. The event is always consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View arg1,
			int position, long id) {
		
		Photo500 mp = adapter.getItem(position);
		
		try
		{
			if (Session.loggedIn(this)) {
			    SharedPreferences settings = Session.getSettings(this);
			    String longClickMode = settings.getString("browse.longclick", "save");
			    if ("reblog".equalsIgnoreCase(longClickMode)) {
			    	reblog(mp);
			    }
			    else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
			    	User fuser = mp.getUser();
			    	// Caption is an HTML link to the photo page, then "by" and a link to the
			    	// author's profile, with the description appended after two line breaks when
			    	// present.
			    	String caption = "<a href=\"http://www.500px.com/photo/" + mp.getId() + "\">" + mp.getName() + "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
					String description = mp.getDescription();
					if (!Strings.isNull(description)) {
						caption += "<br><br>" + description;
					}
			    	PostPicTask task = new PostPicTask(this, mp.getImage_url(), caption, false);
			        task.execute(new Void[]{null});
			    }
			    else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
			    	User fuser = mp.getUser();
			    	String caption = "<a href=\"http://www.500px.com/photo/" + mp.getId() + "\">" + mp.getName() + "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
					String description = mp.getDescription();
					if (!Strings.isNull(description)) {
						caption += "<br><br>" + description;
					}
			    	// Same caption as quick reblog; the only difference is the final PostPicTask
			    	// flag, set to true here.
			    	PostPicTask task = new PostPicTask(this, mp.getImage_url(), caption, true);
			        task.execute(new Void[]{null});
			    }
			    else {
			    	Session.download(this, current.getUsername(), mp);
			    }
			}
			else {
				Session.download(this, current.getUsername(), mp);
			}
		}
		catch(Exception e) {
			Log.e("SDf", "sdf", e);
		}

		return true;
	}
	
	/**
	 * Posts the photo with the standard linked caption and the PostPicTask flag off; errors are
	 * logged and not shown.
	 */
	public void reblog(Photo500 mp) {
        try {
        	User fuser = mp.getUser();
        	String caption = "<a href=\"http://www.500px.com/photo/" + mp.getId() + "\">" + mp.getName() + "</a> by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
			String description = mp.getDescription();
			if (!Strings.isNull(description)) {
				caption += "<br><br>" + description;
			}
        	PostPicTask task = new PostPicTask(this, mp.getImage_url(), caption, false);
            task.execute(new Void[]{null});
        }
        catch(Exception e) {
        	Log.e(getClass().getName(), e.getMessage(), e);
        }
	}

	/**
	 * Routes a tap by comparing the clicked view's adapter to each known adapter: friends and
	 * followers open that user's stream, while favorites and grid photos open a preview.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		if (adapterView.getAdapter() == fladapter) {
			User u = fladapter.getItem(position);
			pickedUser = u;
			BasicFragment.showUserStream(this, current, u, true, true);
		}
		else if (adapterView.getAdapter() == fadapter) {
			User u = fadapter.getItem(position);
			pickedUser = u;
			BasicFragment.showUserStream(this, current, u, true, true);
		}
	    else if (adapterView.getAdapter() == userFavsAdapter) {
	        Photo500 mp = userFavsAdapter.getItem(position);
	        
        	if (mp != null) {
        		pickedPhoto = mp;
        		if (mp != null) {
        			try {
	        			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
	        			if(imageView != null) {
	        				// The tapped thumbnail's bitmap is handed to the preview through
	        				// Session.lastBitmap; a drawable that is not a BitmapDrawable throws,
	        				// and the catch only logs it before opening the preview anyway.
	        				Session.lastBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
	        			}
        			}
        			catch(Exception e) {
       				 Log.e(getClass().getName(), e.getMessage(), e);
	        		}
        			
        			Bundle args = new Bundle();
        			args.putInt("userid", current.getId());
        			args.putInt("imagesize", imageSize);
        			// Favorites preview pages from page 0 in pages of 12, matching the request
        			// made by addResults.
        			showPreview(userFavsAdapter, position, 0, 12, MODE_FAVORITES_STREAM, args);
        		}
        	}
	    }
		else {
        	Photo500 mp = adapter.getItem(position);
        	
        	pickedPhoto = mp;
        	if (mp != null) {
        		try {
	        		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
	        		if(imageView != null) {
	        			Session.lastBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
	        		}
        		}
        		catch(Exception e) {
        			 Log.e(getClass().getName(), e.getMessage(), e);
        		}
        		Bundle args = new Bundle();
    			args.putInt("userid", current.getId());
    			args.putInt("imagesize", imageSize);
        		// Photo preview continues from the grid's current page and page size, so it can
        		// keep paging where the grid left off.
        		showPreview(adapter, position, pageNumber, pageSize, MODE_USER_STREAM, args);
        	}
		}
	}

	/**
	 * The title and bookmark views both toggle the bookmark, and the avatar reloads the first
	 * photo page.
	 */
	public void onClick(View view) {
		if ((view.getId() == R.id.title) || (view.getId() == R.id.bookmark)) {
			if (current != null) {
				// toggle the bookmark for this user off the UI thread
		    	Runnable r = new Runnable() {

					public void run() {
						try {
			 	        	String id = String.valueOf(current.getId());
			 	        	
			 				SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(UserStream.this);
			 	        	// Records are keyed by type "500px User" and the user id, which is
			 	        	// stored in the url field; an existing record is deleted, otherwise a
			 	        	// new one is saved and an analytics event logged.
			 	        	FavoriteRecord record = FavoriteRecord.get(dao, "500px User", id);
			 	        	if (record == null) {
			 	        		record = new FavoriteRecord();
			   	        		record.setType("500px User");
			   	        		record.setName(current.getFullname());
			   	        		record.setTitle(current.getUsername());

			   	        		record.setUrl(id);
			 	        		record.setModified(System.currentTimeMillis());
			 	        		record.setCreated(System.currentTimeMillis());
			 	        		dao.save(record);
			 	        		
			 	        		AnalyticsUtils.getInstance(UserStream.this).trackEvent("Blogs", "500px User", current.getUsername(), 1L);
			 	        	}
			 	        	else {
			 	        		dao.delete(record.getLuid());
			 	        	}
			 				

			 				Runnable r = new Runnable() {

								public void run() {
									updateBookmark();
								}
			 				};
			 				
			 				// The label refresh is posted back to handler, which was created on
			 				// the activity's thread, because this runnable runs on the fetcher's
			 				// executor.
			 				handler.post(r);
			 				
						}
						catch(Exception e) {
							Log.e("b", "u", e);
						}
					}
		    	};
		    	
		    	Session.photoThumbnailFetcher.execute(r);
			}
		}
		else if (view.getId() == R.id.avatar) {
			pageNumber = 0;
	    	currentTask = new PhotosTask(this, current, pageNumber, pageSize, imageSize);
	    	currentTask.execute(new Void[]{null});
		}
	}
	
	/**
	 * Favorites results replace the sample grid; the array is shuffled in place through
	 * Arrays.asList, and the grid and its title are revealed only when results are non-null.
	 */
	public void addResults(UserFavoritesTask task, Photo500[] items) {
		if ((task == favcurrentTask) && (userFavsAdapter != null) && (left != null)) {
			userFavsAdapter.clear();
			
			if (items != null) {
				Collections.shuffle(Arrays.asList(items));
				left.findViewById(R.id.favs).setVisibility(View.VISIBLE);
				left.findViewById(R.id.favtitle).setVisibility(View.VISIBLE);
	            for (Photo500 mp : items) {
	            	userFavsAdapter.add(mp);
	            }
			}
		}
	}
	
	/**
	 * Photo-page results from the current task are appended to the grid; a page-0 result first
	 * clears the grid and rebuilds the profile pages.
	 */
	public void addResults(PhotosTask task, Photo500[] items) {
		if ((task == currentTask)) {
			
			if (items != null) {
				// first page also fills in the profile details
				if (task.getPageNumber() == 0) {
					adapter.clear();
					
					// Adds the friends page now if init did not, and notifies the pager so the new
					// page appears.
					if ((current.getFriends_count() > 0) && (right == null)) {
			        	right = getLayoutInflater().inflate(R.layout.userstream_right, null);
			        	pagerAdapter.add(right);
			        	pagerAdapter.notifyDataSetChanged();
					}
					
					if (!Strings.isNull(current.getAbout())) {
		                TextView textView = (TextView) left.findViewById(R.id.description);
		                textView.setText(current.getAbout());
		            }
					
					detailsAdapter.clear();
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.affection), nf.format(current.getAffection())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.followers), nf.format(current.getFollower_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.friends), nf.format(current.getFriends_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getIn_favorites_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.photos), nf.format(current.getPhotos_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.city), current.getCity()));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.state), current.getState()));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.country), current.getCountry()));
					
					// The favorites sample is requested only for users who appear in favorites:
					// page 0, 12 items, and the trailing 2 as given.
					if (current.getIn_favorites_count() > 0) {
						GridView UserFavsGrid = (GridView)left.findViewById(R.id.favs);
						UserFavsGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						UserFavsGrid.setVerticalScrollBarEnabled(false);
						UserFavsGrid.setHorizontalScrollBarEnabled(false);
						UserFavsGrid.setAdapter(userFavsAdapter);
						UserFavsGrid.setOnItemClickListener(this);
						
						favcurrentTask = new UserFavoritesTask(this, current.getId(), 0, 12, 2);
			    		favcurrentTask.execute(new Void[]{null});
					}
					
					
					// Retries the small avatar fetch under the same conditions as init, in case
					// the first attempt had not queued one.
					if ((current.getThumbnail() == null) && !current.isAlreadyQueued() && (current.getUserpic_url() != null)) {
						ImageView view = (ImageView)findViewById(R.id.avatar);
						view.setTag(current.getUserpic_url());
						LoadImageJob job = new LoadImageJob(this, this, view, current.getUserpic_url(), this, 72, 72, false);
				    	Session.thumbnailFetcher.execute(job);
					}
				}
		        try {
		            for (Photo500 mp : items) {
		            	adapter.add(mp);
		            }
		        }
		        catch (Exception e) {
		            Log.e("insert", e.getMessage(), e);
		        }
			}
		}
	}
	
	/**
	 * Follower users from the current photo task fill the center strip. Example: with 20 users,
	 * the counter reaches 12 after the twelfth add and the loop stops, so at most 12 are shown. An
	 * empty or null array leaves the strip unchanged.
	 */
	public void addResults(PhotosTask task, User[] users) {

			if ((task == currentTask) && (fadapter != null)) {
				
				if (users != null && users.length > 0) {
					fadapter.clear();
					center.findViewById(R.id.followers).setVisibility(View.VISIBLE);
					int count=0;
		            for (User u : users) {
		            	fadapter.add(u);
		            	if (++count > 11) {
		            		break;
		            	}
		            }
				}
			}
	}
	
	/**
	 * Friend results replace the friends list, but only for the latest friends task and once the
	 * right page exists.
	 */
	public void addResults(FriendsTask task, User[] users) {
		if ((task == flcurrentTask) && (fladapter != null) && (right != null)) {
			fladapter.clear();
			
			if (users != null) {
	            for (User u : users) {
	            	fladapter.add(u);
	            }
			}
		}
	}
	

    
    @Override
	protected void onStart() {
        super.onStart();
        // Rebinds the lists after a restart so views reflect thumbnails that cleanUp cleared
        // during onStop.
        adapter.notifyDataSetChanged();
        
        if (fadapter != null) {
            fadapter.notifyDataSetChanged();
        }
        
        if (fladapter != null) {
            fladapter.notifyDataSetChanged();
        }
        
	}
    
    @Override
	protected void onStop() {
    	try {
	        super.onStop();
	        // Bitmaps are released on every stop, not only on destroy, which keeps memory low
	        // while another screen is in front.
	        cleanUp();
    	}
    	catch(Exception e) {
    		Log.e("UserStream", "stop", e);
    	}
    	
	}
	
	@Override
	protected void onDestroy() {
	    // The listener is detached before the ad is destroyed; clearing currentTask makes any late
	    // photo results fail the identity check in addResults.
	    adView.setListener(null);
        adView.destroy();
	    currentTask = null;
	    super.onDestroy();
	}
    
    /**
     * Gathers thumbnails from the photo and friend models and from the visible cells of all three
     * grids and lists, detaches each from its owner, then recycles them together at the end. The
     * picked photo and user are skipped so an opened preview or stream keeps its image.
     */
    protected void cleanUp() {
		try
	    {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
		    	Photo500 mp = adapter.getItem(i);
		    	if (mp != pickedPhoto) {
			    	Bitmap b = mp.getThumbnail();
			    	if (b != null) {
			    		bms.add(b);
			    		mp.setThumbnail(null);
			    	}
		    	}
			}
			
			if ((right != null) && (fladapter != null)) {
				count = fladapter.getCount();
				for (int i = 0; i < count; i++) {
			    	User u = fladapter.getItem(i);
			    	if (u != pickedUser) {
			    		Bitmap b = u.getThumbnail();
				    	if (b != null) {
				    		bms.add(b);
				    		u.setThumbnail(null);
				    	}
			    	}
				}
			}
			
        	if (photosGrid != null) {
        		int childCount = photosGrid.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View iv = photosGrid.getChildAt(i);
					ImageView imageView = (ImageView)iv.findViewById(R.id.icon);
					// A cell is skipped when its tag matches the picked photo's URL, since that
					// bitmap is still on screen elsewhere; only AstrientBitmapDrawable images are
					// reclaimed.
					if ((imageView != null) && ((pickedPhoto == null) || (!pickedPhoto.getImage_url().equals(imageView.getTag())))) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable)d;
						
							Bitmap b = bd.getBitmap();
							if (b != null) {
								bms.add(b);
								// The tag is cleared too, so a late LoadImageJob for the old URL
								// fails the tag check in finished.
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
        	}
        	
        	if (flistView != null) {
        		int childCount = flistView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View iv = flistView.getChildAt(i);
					ImageView imageView = (ImageView)iv.findViewById(R.id.icon);
					if ((imageView != null) && ((pickedUser == null) || (!pickedUser.getUserpic_url().equals(imageView.getTag())))) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable)d;
						
							Bitmap b = bd.getBitmap();
							if (b != null) {
								bms.add(b);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
        	}
        	
        	if (fgridview != null) {
        		int childCount = fgridview.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View iv = fgridview.getChildAt(i);
					ImageView imageView = (ImageView)iv.findViewById(R.id.icon);
					if ((imageView != null) && ((pickedUser == null) || (!pickedUser.getUserpic_url().equals(imageView.getTag())))) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable)d;
						
							Bitmap b = bd.getBitmap();
							if (b != null) {
								bms.add(b);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
        	}
        	
        	// Recycling waits until every bitmap is detached from models and views, so nothing
        	// still bound can be drawn after it is recycled.
        	for (Bitmap thumbnail : bms) {
        		thumbnail.recycle();
        	}
	    }
	    catch(Exception e) {
	    	Log.e("viewuser", "destroy", e);
	    }
    }



	/**
	 * The ad listener callbacks need no handling here; the banner runs without reacting to its
	 * lifecycle.
	 */
	public void onAdCollapsed(Ad arg0) {
		
	}

	public void onAdDismissed(Ad arg0) {

	}

	public void onAdExpanded(Ad arg0) {

	}

	public void onAdFailedToLoad(Ad arg0, AdError arg1) {

	}

	public void onAdLoaded(Ad arg0, AdProperties arg1) {

	}

}
