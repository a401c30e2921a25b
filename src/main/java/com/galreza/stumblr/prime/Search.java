/*
 * Shows search results for a term taken from the launching intent, as swipeable pages with one
 * page per result source, and lets the user bookmark the term. onCreate reads the user's settings
 * to choose which source type strings go into the pager adapter, and in what order. The adapter
 * turns each type string into a fragment and passes it the trimmed term and its page position. The
 * bookmark label is read from the favorites store. A click toggles the favorite record on a
 * background executor, then posts a label refresh back to the main thread through the shared
 * Handler.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;

public class Search extends BasicActivity implements ViewPager.OnPageChangeListener, View.OnLongClickListener, View.OnClickListener {
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	private Handler handler = new Handler();
	/**
	 * Read from the "term" extra; used for the title, for every fragment's arguments and as the
	 * favorites lookup key.
	 */
	private String term;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.search);
		
		term = getIntent().getStringExtra("term");
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(term);
		title.setOnLongClickListener(this);
		
		TextView description = (TextView)findViewById(R.id.description);
		
		FragmentManager fm = getSupportFragmentManager();
		// All four settings default to true when unset.
		boolean cloudSearch = Session.getSettings(this).getBoolean("search.cloudsearch", true);
		boolean cloudFilter = Session.getSettings(this).getBoolean("search.cloudfilter", true);
		boolean imageboards = Session.getSettings(this).getBoolean("plugins.imageboards", true);
		boolean safe = Session.getSettings(this).getBoolean("plugins.imageboards.safe", true);
		// Pages appear in the order types are added. With every default on, the pages are web,
		// tumblr, brilliance, instagram and flickr. With cloudFilter off, imageboards on and safe
		// on, blogs follows tumblr, and imgur, moniker and deviantart follow flickr; booru is
		// added only when safe is off.
		mPagerAdapter = new ScreenSlidePagerAdapter(fm);
		if (cloudSearch) {
			mPagerAdapter.add("web");
		}
		mPagerAdapter.add("tumblr");
		if (!cloudFilter) {
			mPagerAdapter.add("blogs");
		}
		mPagerAdapter.add("brilliance");
		mPagerAdapter.add("instagram");
		mPagerAdapter.add("flickr");
		if (!cloudFilter) {
			mPagerAdapter.add("imgur");
			mPagerAdapter.add("moniker");
			if (imageboards) {
				if (!safe) {
					mPagerAdapter.add("booru");
				}
				mPagerAdapter.add("deviantart");
			}
		}
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(mPagerAdapter);
		// Keeps one page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);
		final Runnable r = new Runnable() {
			public void run() {
				updateBookmark();
			}
		};
		// Posting defers the bookmark label lookup until after onCreate returns; it still runs on
		// the main thread, which updateBookmark needs because it touches a view.
		handler.post(r);
		findViewById(R.id.bookmark).setOnClickListener(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
	/**
	 * Holds the ordered type strings; getCount and getPageTitle read the same list, so titles and
	 * pages stay aligned only while add is called before the pager first asks for them.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<String> types = new ArrayList<String>();
		public ScreenSlidePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
		
	    @Override
	    public Fragment getItem(int position) {
	    	// Any type that matches no branch, including "tumblr", falls through to the tag
	    	// fragment in the final else.
	    	SearchFragment sf = null;
	    	try {
	    		String type = types.get(position);
	    		if ("web".equals(type)) {
	    			sf = new SearchWebFragment();
	    		} else if ("500px".equals(type) || "brilliance".equals(type)) {
	    			sf = new Search500pxFragment();
	    		} else if ("reddit".equals(type)) {
	    			sf = new SearchImgurFragment();
	    		} else if ("imgur".equals(type)) {
	    			sf = new SearchRedditFragment();
	    		} else if ("flickr".equals(type)) {
	    			sf = new SearchFlickrFragment();
	    		} else if ("blogs".equals(type)) {  			
	    			sf = new SearchTumblrBlogsFragment();
	    		} else if ("moniker".equals(type)) {
	    			sf = new SearchStumblrBlogsFragment();
	    		} else if ("deviantart".equals(type)) {
	    			sf = new SearchDeviantFragment();
	    		} else if ("booru".equals(type)) {
	    			sf = new SearchBooruFragment();
	    		} else if ("instagram".equals(type)) {
	    			sf = new SearchInstagramFragment();
	    		} else {
	    			sf = new SearchTumblrTagsFragment();
	    		}
	    		// Each fragment reads "term" and "position" from these arguments in its own
	    		// onCreate.
	    		Bundle args = new Bundle();
	    		args.putString("term", term.trim());
	    		args.putInt("position", position);
	    		sf.setArguments(args);
	    	} catch (Exception ex) {
	    		Log.e("fragadapt", "getfrag", ex);
	    	}
	        return sf;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return types.get(position);
	    }

	    @Override
	    public int getCount() {
	        return types.size();
	    }
	    
	    public void add(String type) {
	    	types.add(type);
	    }
	    
	    public void destroy() {
	    	
	    }
	}
	
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	/**
	 * Favorites are keyed by the type "search" plus the raw term; a missing record shows the
	 * bookmark label, an existing one shows bookmarked.
	 */
	private void updateBookmark() {
		try {
			TextView bookmark = (TextView)findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
			FavoriteRecord record = FavoriteRecord.get(dao, "search", term);
			if (record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception ex) {
			Log.e("search", "bookmarks", ex);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bookmark) { 
			// The lookup and save or delete run on Session.photoThumbnailFetcher, off the main
			// thread; the label refresh is then posted back through handler, because it touches
			// views.
			final Runnable r = new Runnable() {
				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(Search.this);
						FavoriteRecord record = FavoriteRecord.get(dao, "search", term);
						if (record == null) {
							record = new FavoriteRecord();
							record.setType("search");
							record.setName(term);
							record.setTitle(term);
							record.setUrl(term);
							record.setModified(System.currentTimeMillis());
							record.setCreated(System.currentTimeMillis());
							dao.save(record);
							AnalyticsUtils.getInstance(Search.this).trackEvent("Blogs", "Favorite", term, 1L);
						} else {
							// An existing record is removed by its luid, so a second click undoes
							// the first.
							dao.delete(record.getLuid());
						}
						final Runnable r = new Runnable() {
							public void run() {
								updateBookmark();
							}
						};
						handler.post(r);
					} catch (Exception ex) {
						Log.e("b", "u", ex);
					}
				}
			};
			Session.photoThumbnailFetcher.execute(r);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

}
