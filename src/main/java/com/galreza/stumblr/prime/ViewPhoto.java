/*
 * Shows a swipeable pager of photos, building its list from a state file, a JSON extra or a list
 * left in Session. When a page near the end is selected it starts a PhotoFetcher for the next
 * page, and finished() appends the results; in tag mode the request carries the last post's
 * timestamp as "before". With the rebloggers setting on, a GifRTask per selected photo reports to
 * addResults, which refills a bottom grid after recycling old thumbnails. The list is written to a
 * per-guid state file on pause and deleted when back leaves the activity. shouldScroll decides
 * whether the pager may take a swipe.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.astrientlabs.android.io.DeleteFile;
import com.astrientlabs.android.ui.TouchImageView;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GifRTask;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPhoto extends BasicActivity implements AdListener,
		AdapterView.OnItemClickListener, com.galreza.stumblr.tasks.Callback<PhotoFetcher>,
		ViewPager.OnPageChangeListener, View.OnClickListener, ScrollChecker {

	/**
	 * Photo from the "photo" extra; its post gates every reblogger lookup.
	 */
	private MobilePhoto current;

	/**
	 * Photos backing the pager; finished() appends to it before notifying the adapter.
	 */
	private ArrayList<MobilePhoto> model = new ArrayList<MobilePhoto>();

	private PreviewFragmentAdapter fragmentAdapter;

	private AstrientViewPager fragmentViewPager;

	private int pageSize;
	/**
	 * Incremented just before each fetch and kept in the saved instance state.
	 */
	private int pageNumber;
	private int mode;
	private int position;
	/**
	 * Latest fetch; finished() ignores results from any other instance.
	 */
	private PhotoFetcher fetcher;

	private Bundle args;
	private String guid;
	/**
	 * files/state/<guid>.vpjson, holding the model between pause and recreation.
	 */
	private File stateFile;

	private GridView followers;
	private FollowingAdapter fadapter = null;

	/**
	 * Latest reblogger task; addResults discards results from older ones.
	 */
	private GifRTask gTask;

	/**
	 * Blog last opened from the grid; cleanup skips recycling its thumbnail.
	 */
	private MobileBlog pickedBlog;
	private boolean showRebloggers = false;
	/**
	 * Seconds since the epoch, starting at now and moved to the timestamp of the last loaded post.
	 */
	private long before = System.currentTimeMillis()/1000;

	/**
	 * Consecutive fetches that returned no photos; reset by any non-empty result.
	 */
	private int noDataCount=0;

	private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
	private AdLayout adView;
	private ViewGroup adViewContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		setContentView(R.layout.viewphotopager);

		Bundle b = getIntent().getExtras();

		try {
			String str = b.getString("photo");
			current = JTumblr.instance.parseString(str, MobilePhoto.class);
			model.add(current);
			// A model left in Session replaces the single-photo list and is cleared so it is used
			// only once.
			if (Session.lastModel != null) {
				model = Session.lastModel;
				Session.lastModel = null;
			}
			position = b.getInt("position");
			pageNumber = b.getInt("pagenumber");
			pageSize = b.getInt("pagesize");
			args = b.getBundle("args");
			mode = b.getInt("mode");
			guid = b.getString("guid");
			File sf = new File(getFilesDir(), "state");
			sf.mkdirs();
			stateFile = new File(sf, guid + ".vpjson");
			// On recreation the file written in onPause wins; otherwise the "photos" JSON extra,
			// if present, replaces the model.
			if (savedInstanceState != null) {
				pageNumber = savedInstanceState.getInt("pagenumber", 0);
				if (stateFile.exists()) {
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory typeFactory = mapper.getTypeFactory();
					model = JTumblr.instance.parseFile(stateFile, typeFactory
							.constructCollectionType(ArrayList.class,
									MobilePhoto.class));
				}
			} else {
				str = b.getString("photos");
				if (str != null) {
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory typeFactory = mapper.getTypeFactory();
					model = mapper.readValue(str, typeFactory
							.constructCollectionType(ArrayList.class,
									MobilePhoto.class));
				}
			}

		} catch (Exception ex) {
			// On failure the model keeps whatever was assigned before the exception.
			Log.e(getClass().getName(), "viewm", ex);
			showMessage(ex.getMessage());
		}

		fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
		fragmentViewPager.setScrollChecker(this);
		boolean useGrif = Session.getSettings(this).getBoolean("browse.gifsupport", true);

		fragmentAdapter = new PreviewFragmentAdapter(getSupportFragmentManager(),model, args, useGrif);
		// Posting defers adapter setup to a later main-loop message, after onCreate returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					fragmentViewPager.setAdapter(fragmentAdapter);
					fragmentViewPager.setOnPageChangeListener(ViewPhoto.this);
					// Jumps to the requested position only if it exists and the pager still shows
					// item 0; e.g. position 5 with 3 photos stays at 0.
					if (fragmentAdapter.getCount() > position
							&& fragmentViewPager.getCurrentItem() == 0) {
						fragmentViewPager.setCurrentItem(position);
					}
				} catch (Throwable ex) {
					Log.e("TAG", "setdap", ex);
					BasicActivity.showErrorMessage(ViewPhoto.this,ex.getMessage());
					AnalyticsUtils.getInstance(getApplicationContext())
					.trackException("ViewPhotoSetAdapter", ex, false);
				}
			}
		});

		showRebloggers = Session.getSettings(this).getBoolean(
				"preview.showrebloggers", false);

		followers = (GridView) findViewById(R.id.bottombar);
		followers.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		followers.setVerticalScrollBarEnabled(false);
		if (fadapter == null) {
			fadapter = new FollowingAdapter(this, R.layout.followerthumbnail,
					new ArrayList<MobileBlog>());
			followers.setAdapter(fadapter);
			followers.setOnItemClickListener(this);
		}
		try {
			// If parsing failed, current is null and the exception is caught below.
			if (showRebloggers && current.getPost() != null) {
				gTask = new GifRTask(this, current);
				gTask.execute();
			}
			// Seeds "before" from the last photo so the first tag fetch continues after it.
			if (!model.isEmpty()) {
				Post post = model.get(model.size() - 1).getPost();
				if (post != null) {
					before = post.getTimestamp();
				}
			}
		} catch (Exception ex) {
			Log.e("TAG", "setdap", ex);
		}
		
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		AdRegistration.enableTesting(false);  
		adView = new AdLayout(this, AdSize.SIZE_320x50);  
		adView.setListener(this);  
		adViewContainer = (ViewGroup) findViewById(R.id.ad_view);
		adViewContainer.addView(adView); 
		adView.loadAd(adTargetingOptions);
	}

	/**
	 * Ad events need no handling here.
	 */
	@Override
	public void onAdCollapsed(Ad ad) {
	}

	@Override
	public void onAdDismissed(Ad ad) {
	}

	@Override
	public void onAdExpanded(Ad ad) {
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Saving on every pause lets recreation restore pages appended by fetches.
			JTumblr.instance.toFile(stateFile, model);
		} catch (Exception ex) {
			Log.e("userStream", "save", ex);
		}
		cleanUp();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Only the page number goes in the bundle; photos live in the state file.
			outState.putInt("pagenumber", pageNumber);
		} catch (Exception ex) {
			Log.e("userStream", "save", ex);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int page) {
		// Favorites fetch when the exact last page is selected, whatever the model size.
		if (mode == MODE_FAVORITES_STREAM) {
			if (page == model.size() - 1
					&& (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
					fetcher = new PhotoFetcher(this, this,
							mode, args, ++pageNumber, pageSize);
					fetcher.execute((Void) null);
			}
		} else if (mode == MODE_TAG) {
			// Other modes fetch only once the model holds at least a full page; e.g. pageSize 20
			// with 20 photos, selecting page 19 requests page pageNumber+1, while 12 photos never
			// fetch.
			if (page >= model.size() - 1 && model.size() >= pageSize) {
				if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
					args.putLong("before", before);
					fetcher = new PhotoFetcher(this, this,
							mode, args, ++pageNumber, pageSize);
					fetcher.execute((Void) null);
				}
			}
		} else {
			if (page >= model.size() - 1 && model.size() >= pageSize) {
				if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
					fetcher = new PhotoFetcher(this, this,
							mode, args, ++pageNumber, pageSize);
					fetcher.execute((Void) null);
				}
			}
		}
		// Rebloggers are looked up for each newly selected photo.
		MobilePhoto photo = model.get(page);
		if (showRebloggers && current.getPost() != null) {
			gTask = new GifRTask(this, photo);
			gTask.execute();
		}
	}

	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// The busy flag is cleared even for stale fetchers, whose results are dropped.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			if (photos != null && !photos.isEmpty()) {
				noDataCount = 0;
				for (MobilePhoto photo : photos) {
					model.add(photo);
				}
				// Next tag request continues before the last returned post.
				Post last = fetcher.getLast();
				if (last!=null) {
					before = last.getTimestamp();
				}
				fragmentAdapter.notifyDataSetChanged();
			} else {
				noDataCount ++;
			}
		}
	}

	@Override
	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);

	}
	
	@Override
	public boolean shouldScroll(MotionEvent event) {
		try {
			View ev = fragmentViewPager.getFocusedChild();
			int c = fragmentViewPager.getChildCount();
			for (int i=0;i<c;i++) {
				View vh = fragmentViewPager.getChildAt(i);
				if (vh == null) {
					continue;
				}
				vh = vh.findViewById(R.id.fragmentmain);
				if (vh==null) {
					continue;
				}
				Object tag = vh.getTag(R.id.handle);
				if (Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(tag)) {
					ev = vh;
					break;
				}
			}
			if (ev != null) {
				TouchImageView preview = (TouchImageView)ev.findViewById(R.id.preview);
				SlidingDrawer sliding = (SlidingDrawer) ev.findViewById(R.id.slidingDrawer1);
				if ((sliding==null || !sliding.isOpened()) && (preview==null || !preview.canMove(event))) {
					return true;
				}
				return false;
			}
		} catch (Exception ex) {
			Log.e("viewblog", "roll", ex);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getAdapter() == fadapter) {
			pickedBlog = fadapter.getItem(position);
			showBlog(this, null, pickedBlog, true,
					true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the open drawer first: it selects info page 1, then closes the
		// drawer; only when the drawer is closed does it leave and delete the state file.
		try {

			View mainFrag = null;
			View ev = fragmentViewPager.getFocusedChild();
			if (ev==null) {
				Integer pos = fragmentViewPager.getCurrentItem();
				int c = fragmentViewPager.getChildCount();
				for (int i=0;i<c;i++) {
					View vg = fragmentViewPager.getChildAt(i);
					View vh = vg.findViewById(R.id.fragmentmain);
					if (vh!=null && pos.equals(vh.getTag(R.id.handle))) {
						mainFrag = vh;
						break;
					}
				}
			} else {
				mainFrag = ev.findViewById(R.id.fragmentmain);
			}
			if (mainFrag != null) {
				ev = mainFrag;
				SlidingDrawer sliding = (SlidingDrawer) ev.findViewById(R.id.slidingDrawer1);
				if (sliding != null && sliding.isOpened()) {
					ViewPager vp = (ViewPager)sliding.findViewById(R.id.infopager);
					if (vp.getCurrentItem() != 1) {
						vp.setCurrentItem(1);
					} else {
						sliding.close();
					}
					return;
				}
			}
		} catch (Throwable ex) {
			Log.e("ViewPhoto", "backpressed", ex);
		}
		super.onBackPressed();
		// The state file is removed on Session's executor once the activity is left.
		Session.thumbnailFetcher.execute(new DeleteFile(stateFile));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (followers != null) {
			followers.invalidateViews();
		}
	}

	/**
	 * Ignores stale tasks and empty lists. Otherwise it detaches and recycles bitmaps from visible
	 * grid icons and from adapter thumbnails except pickedBlog's, then replaces the grid contents.
	 */
	public void addResults(GifRTask task, List<MobileBlog> fans) {
		if (task != gTask) {
			return;
		}
		if (fans == null || fans.isEmpty()) {
			return;
		}
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			if (followers != null) {
				for (int i = 0, c = followers.getChildCount(); i < c; i++) {
					View child = followers.getChildAt(i);
					ImageView iv = (ImageView) child.findViewById(R.id.icon);
					if (iv != null) {
						Drawable d = iv.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable b = (BitmapDrawable)d;
							Bitmap bm = b.getBitmap();
							if (bm != null) {
								bms.add(bm);
								iv.setTag(null);
								iv.setImageDrawable(null);
							}
						}
					}
				}
			}
			for (int i = 0, c = fadapter.getCount(); i < c; i++) {
				MobileBlog mb = fadapter.getItem(i);
				if (mb != pickedBlog) {
					Bitmap b = mb.getThumbnail();
					if (b != null) {
						bms.add(b);
						mb.setThumbnail(null);
					}
				}
			}
			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception ex) {
			Log.e("viewphoto", "destroy", ex);
		}
		fadapter.clear();
		for (MobileBlog user : fans) {
			// Rechecked so a newer task stops this one from filling the grid.
			if (task != gTask) {
				return;
			}
			fadapter.add(user);
		}
		// The grid becomes visible only once results arrive.
		findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
		followers.invalidate();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Detaches and recycles grid bitmaps as in addResults but keeps the adapter's entries; bitmaps
	 * are collected first and recycled only after their views release them.
	 */
	public void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			if (followers != null) {
				for (int i = 0, c = followers.getChildCount(); i < c; i++) {
					View child = followers.getChildAt(i);
					ImageView iv = (ImageView) child.findViewById(R.id.icon);
					if (iv != null) {
						Drawable d = iv.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable b = (BitmapDrawable)d;
							Bitmap bm = b.getBitmap();
							if (bm != null) {
								bms.add(bm);
								iv.setTag(null);
								iv.setImageDrawable(null);
							}
						}
					}
				}
			}
			for (int i = 0, c = fadapter.getCount(); i < c; i++) {
				MobileBlog mb = fadapter.getItem(i);
				if (mb != pickedBlog) {
					Bitmap b = mb.getThumbnail();
					if (b != null) {
						bms.add(b);
						mb.setThumbnail(null);
					}
				}
			}
			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception ex) {
			Log.e("viewphoto", "destroy", ex);
		}
	}

}
