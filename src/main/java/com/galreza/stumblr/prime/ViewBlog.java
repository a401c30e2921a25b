/*
 * Shows one Tumblr blog, parsed from the "blog" intent extra, as a swipeable pager. The centre
 * page holds a paged photo grid, a strip of followed blogs and a flipper to a comments list. The
 * left page holds the large avatar and profile details, filled on first visit, and the right page
 * lists followed blogs and is added only after the first following fetch returns. PhotosTask,
 * FollowingTask and CommentsTask report back through the addResults overloads, which drop results
 * from any task that is no longer held in its field, so each new fetch must be stored in that
 * field before it runs. Scrolling both fetches the next photo page and recycles thumbnails far
 * from view, and onStop saves the reached page of a bookmarked blog before cleanUp recycles the
 * remaining bitmaps.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentTask;
import com.galreza.stumblr.tasks.CommentsTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.FollowTask;
import com.galreza.stumblr.tasks.FollowingTask;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.MassTask;
import com.galreza.stumblr.tasks.PhotosTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AnimationFactory;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewBlog extends BasicActivity implements AdListener,
	TextView.OnEditorActionListener, TextWatcher, com.galreza.stumblr.tasks.Callback<LoadImageJob>,
	ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
	AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener
{	
	private GridView photosGrid;
	/**
	 * current is the blog on show; pickedBlog is the last tapped followed blog, kept so cleanUp
	 * leaves its thumbnail alone while it is handed to the next screen.
	 */
	private MobileBlog current, pickedBlog;
	/**
	 * The last tapped photo, spared by cleanUp for the same reason as pickedBlog.
	 */
	private MobilePhoto pickedPhoto;
	private PhotosGridAdapter adapter = null;
	/**
	 * fadapter feeds the centre strip (first 12 blogs); fladapter feeds the right page list (first
	 * 50) and stays null until page 2 is first selected.
	 */
	private FollowingAdapter fadapter = null, fladapter = null;
	/**
	 * Only the PhotosTask held here may add results, so each new photo fetch replaces it before
	 * executing.
	 */
	private PhotosTask currentTask = null;
	private FollowingTask fcurrentTask = null, flcurrentTask = null;
	/**
	 * pageNumber is the page last requested and pageSize is both the fetch size and the unit for
	 * the scroll thresholds; intent extras can override both in onCreate.
	 */
	private int pageNumber = 0, pageSize = 10;
	/**
	 * Created on the UI thread, so runnables posted here touch views safely from job callbacks and
	 * worker threads.
	 */
	private Handler handler = new Handler();
	private ViewPager pager;
	private ViewAdapter pagerAdapter;
	/**
	 * left and center are inflated in onCreate; right exists only once addResults(FollowingTask)
	 * has received followed blogs.
	 */
	private View left, center, right;
	private ViewFlipper flipper;
	private EditText commentBox;
	private CommentsAdapter commentsAdapter = null;
	private CommentsTask commentsTask;
	/**
	 * Guards the one-time wiring of the left page in onPageSelected.
	 */
	private boolean firstTime = true;
	/** Set by a short page, the last one: the post count also counts posts without photos. */
	private boolean photosEnded = false;
	/**
	 * Page number of the last page that returned photos; an empty page restores pageNumber to it.
	 */
	private int photosPage = 0;
	private AdLayout		adView;
	private ViewGroup adViewContainer;
	/**
	 * Backing list handed to the photo adapter at construction.
	 */
	private ArrayList<MobilePhoto> items;
	/** Targeting options used when loading the banner ad */
	private AdTargetingOptions 			adTargetingOptions = new AdTargetingOptions();
	/**
	 * Builds the pager with left and center pages, picks the photo layout from settings, starts
	 * the first photo and following fetches, wires listeners and loads the banner ad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewblog);
        String blogString = this.getIntent().getStringExtra("blog");
        try
        {
        	// Parsing can throw on a missing or malformed extra; the catch below then closes the
        	// screen.
        	current = new MobileBlog(JTumblr.instance.parseString(blogString, Blog.class)); 
        }
        catch (Exception e)
        {
        	Log.e(getClass().getName(), "viewb", e);
            this.showMessage(e.getMessage());
            // without a blog there is nothing to show
            finish();
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        left = inflater.inflate( R.layout.viewblog_left, null);
        center = inflater.inflate( R.layout.viewblog_center, null);
        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        // Index 1 is the centre page, so the profile page sits one swipe to the left.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(this);
        photosGrid = (GridView)center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        // On a fresh instance the adapter is always null here, so this block always runs in
        // onCreate.
        if (adapter == null)
        {
        	items = new ArrayList<MobilePhoto>();
    		// Single-column mode uses the wide 480x480 layout; otherwise a 256x256 layout,
    		// detailed unless "browse.detailed" is set false.
    		boolean singleColumn = Session.getSettings(this).getBoolean("browse.singlecolumn", false);
	    	if (singleColumn)
	    	{
	    		adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.widephotothumbnail, 480, 480, items); 
	        	photosGrid.setNumColumns(1);
	    	}
	    	else
	    	{
	    		SharedPreferences prefs = Session.getSettings(this);
	    		if (prefs.getBoolean("browse.detailed", true))
	    		{
	    			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnaildetailed, 256, 256, items);
	    		}
	    		else
	    		{
	    			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnail, 256, 256, items); 
	    		}
	    	}
            photosGrid.setAdapter(adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }
        GridView gridview = (GridView)center.findViewById(R.id.followers);
        gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        gridview.setVerticalScrollBarEnabled(false);
        gridview.setHorizontalScrollBarEnabled(false);
        if (fadapter == null)
        {
        	fadapter = new FollowingAdapter(this, R.layout.followerthumbnail, new ArrayList<MobileBlog>()); 
            gridview.setAdapter(fadapter);
            gridview.setOnItemClickListener(this);
        }
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(Strings.ifNull(current.getTitle(),current.getName()));
        textView.setOnClickListener(this);
        // With no thumbnail and no fetch queued, the avatar is fetched in the background;
        // otherwise the held thumbnail fills both the small avatar and the large one on the left
        // page.
        if (current.getThumbnail() == null && !current.isAlreadyQueued())
        {
	        ImageView imageView = (ImageView) findViewById(R.id.avatar);
	        GetAvatarJob job = new GetAvatarJob(this, imageView, current, handler);
	        Session.thumbnailFetcher.execute(job);
        }
        else
        {
        	AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(bmd);
            ImageView largeAvatar = (ImageView) left.findViewById(R.id.largeavatar);
            largeAvatar.setVisibility(View.VISIBLE);
            largeAvatar.setImageDrawable(bmd);
        }
        // Posted rather than called, so the bookmark label is set on a later pass of the UI loop
        // after onCreate returns.
        Runnable r = new Runnable()
        {
			@Override
			public void run() 
			{
				updateBookmark();
			}
        };
        handler.post(r);
        // A caller can open the blog at a given page and size; the defaults are 0 and 10.
        pageSize = this.getIntent().getIntExtra("pagesize", pageSize);
        pageNumber = this.getIntent().getIntExtra("pagenumber", pageNumber);
        // A page-0 request makes addResults clear the grid and set the follow buttons' visibility.
        currentTask = new PhotosTask(this, current, pageNumber, pageSize);
        currentTask.execute(new Void[] {null});
        fcurrentTask = new FollowingTask(this, current, 0, 12);
        fcurrentTask.execute(new Void[] {null});
        left.findViewById(R.id.follow).setOnClickListener(this);
        left.findViewById(R.id.unfollow).setOnClickListener(this);
        findViewById(R.id.tags).setOnClickListener(this);
        findViewById(R.id.bookmark).setOnClickListener(this);
        flipper = (ViewFlipper) center.findViewById(R.id.flipper);
        commentBox = (EditText) center.findViewById(R.id.comment);
        commentBox.addTextChangedListener(this);
        commentBox.setOnEditorActionListener(this);
        // Comments can only be typed when signed in; onEditorAction later reads the signed-in
        // user.
        if (Session.loggedIn(this))
        {
        	commentBox.setEnabled(true);
        	commentBox.setHint(R.string.saysomething);
        }
        else
        {
        	commentBox.setEnabled(false);
        }
        
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableTesting(false);
        
        // The ad view is built in code and placed in the ad_view container before the load starts.
        adView = new AdLayout(this);
        adView.setListener(this);
        adViewContainer  = (ViewGroup) findViewById(R.id.ad_view);
    	adViewContainer.addView(adView);
        adView.loadAd(adTargetingOptions);
	}
   
    @Override
	public void onAdCollapsed(Ad arg0) {}

	@Override
	public void onAdDismissed(Ad arg0) {}

	@Override
	public void onAdExpanded(Ad arg0) {}

	@Override
	public void onAdFailedToLoad(Ad arg0, AdError e) {
		
	}

	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1) {}

	@Override
	public void started(LoadImageJob item) { }

	/**
	 * Grid cells are reused, so the bitmap is applied only if the ImageView's tag still holds this
	 * job's URL; it is posted because the job may finish off the UI thread.
	 */
	@Override
	public void finished(LoadImageJob job) 
	{
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	@Override
	public void failed(LoadImageJob item) { }

	/**
	 * fladapter may still be null when the right page has not been visited.
	 */
	@Override
	public void dataChanged(Object object) 
	{
		fadapter.notifyDataSetChanged();
		if (fladapter != null) fladapter.notifyDataSetChanged();
	}

	@Override
	public void onPageScrollStateChanged(int state) {  }

	@Override
	public void onPageScrolled(int page, float offset, int offsetPixels) 
	{ 
	}

	/**
	 * Page 0 fills the left page the first time it is shown, and page 2 creates the right list and
	 * its fetch the first time it is shown.
	 */
	@Override
	public void onPageSelected(int page) 
	{
		if (page==0)
		{
			ImageView imageView = (ImageView)left.findViewById(R.id.largeavatar);
			if (firstTime)
			{
				firstTime = false;
				// Long-pressing the large avatar downloads it (see onLongClick).
				imageView.setOnLongClickListener(this);
				if (!Strings.isNull(current.getDescription()))
				{
					TextView textView = (TextView)left.findViewById(R.id.description);
	        		textView.setMovementMethod(LinkMovementMethod.getInstance());
					textView.setText(Html.fromHtml(current.getDescription()));
				}
				// Post and like counters become clickable only when nonzero; onClick opens the
				// matching list.
				if (current.getPosts() > 0)
				{
					TextView textView = (TextView)left.findViewById(R.id.posts);
					textView.setOnClickListener(this);
				}
				if (current.getLikes() > 0)
				{
					TextView textView = (TextView)left.findViewById(R.id.likes);
					textView.setOnClickListener(this);
				}
				// Any exception while setting the blog URL is ignored and leaves the field
				// unchanged.
				try
				{
					TextView textView = (TextView)left.findViewById(R.id.url);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					textView.setText(Html.fromHtml(current.getUrl()));
					Linkify.addLinks(textView, Linkify.ALL);
				}
				catch (Exception e)
				{
					
				}
			}
			// The "done" tag makes the full-size avatar fetch happen at most once, however often
			// the page is revisited.
			if (!"done".equals(imageView.getTag()))
			{
				imageView.setTag("done");
	        	GetAvatarJob job = new GetAvatarJob(this, imageView, current, handler);
	        	job.setFullsize(true);
	        	Session.thumbnailFetcher.execute(job);
			}
		}
		else if (page == 2 && fladapter == null)
		{
        	fladapter = new FollowingAdapter(this, R.layout.followingrow, new ArrayList<MobileBlog>());
        	ListView lv = (ListView)right.findViewById(R.id.rightfollowing);
        	lv.setAdapter(fladapter);
        	lv.setOnItemClickListener(this);
            flcurrentTask = new FollowingTask(this, current, 0, 50);
            flcurrentTask.execute(new Void[] {null});
		}
	}

	/**
	 * At the bottom it fetches the next photo page; elsewhere it frees thumbnails far from the
	 * visible window.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		int lastVisible = firstVisibleItem + visibleItemCount;
		if (lastVisible >= totalItemCount)
		{
			// Nothing is fetched until the grid holds at least one full page, so a first page
			// shorter than pageSize never triggers paging.
			if (totalItemCount >= pageSize)
			{
				// The post count also counts posts without photos, so photosEnded is needed to
				// stop. Example: pageSize 10, 20 items, 35 posts, not ended: page ++pageNumber is
				// requested.
				if (current.getPosts() > totalItemCount && !photosEnded)
				{
					// Only one photo fetch runs at a time; a scroll to the bottom during a fetch
					// requests nothing.
					if (currentTask==null || currentTask.getStatus() == AsyncTask.Status.FINISHED)
					{
						currentTask = new PhotosTask(this, current, ++pageNumber, pageSize);
						currentTask.execute(new Void[]{null});
					}
				}
			}
		}
		else if (!adapter.isObeyLarge())
		{
			try
			{
				// Frees the band from 2*pageSize to pageSize items above the first visible one.
				// Example: pageSize 10, firstVisible 35 frees items 15 to 24; earlier items were
				// freed on earlier scrolls.
				if (firstVisibleItem >=(pageSize*2))
				{
					for (int i=firstVisibleItem-2*pageSize; i < firstVisibleItem-pageSize; i++)
					{
						MobilePhoto p = adapter.getItem(i);
						Bitmap b = p.getThumbnail();
						if (b != null)
						{
							p.setThumbnail(null);
							// Clearing the queued flag lets the adapter fetch the thumbnail again
							// if the item scrolls back into view.
							p.setAlreadyQueued(false);
							b.recycle();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("viewblog", "roll", e);
			}
			try
			{
				// Frees every item more than 2*pageSize past the last visible one. Example:
				// firstVisible 0, 6 visible, 40 items, pageSize 10: 26 < 40, so items 26 to 39 are
				// freed.
				if (firstVisibleItem + visibleItemCount + pageSize*2 < totalItemCount)
				{
					for (int i=lastVisible + pageSize*2; i < totalItemCount; i++)
					{
						MobilePhoto p = adapter.getItem(i);
						Bitmap b = p.getThumbnail();
						if (b != null)
						{
							p.setThumbnail(null);
							p.setAlreadyQueued(false);
							b.recycle();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("viewblog", "roll", e);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}
	
	/**
	 * Returns true only for the large avatar, consuming that press; the title branch returns
	 * false.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		boolean done = false;
		if (view.getId() == R.id.largeavatar)
		{
			// Wraps the avatar URL as the original size of a synthetic Photo with the blog name on
			// its Post, so Session.download can save it like a post photo.
			Photo.AltSize original = new Photo.AltSize();
			original.setUrl(current.getAvatarUrl());
			Photo pp = new Photo();
			Post ps = new Post();
			ps.setBlog_name(current.getName());
			pp.setOriginal_size(original);					
			MobilePhoto fromTumblr = new MobilePhoto(pp);
			fromTumblr.setPost(ps);
			fromTumblr.setThumbnail(current.getThumbnail());
			Session.download(getApplicationContext(), current.getTitle(), fromTumblr);
			done = true;
		}
		else if (view.getId() == R.id.title)
		{
			// Resets paging, then the pre-increment requests page 1, not page 0.
			current.setPageNumber(0);
	        pageNumber = 0;
            currentTask = new PhotosTask(this, current, ++pageNumber, pageSize);
            currentTask.execute(new Void[] {null});
		}
		return done;
	}
	
	/**
	 * Must run on the UI thread because it sets the label; it reads the bookmark table directly.
	 */
	private void updateBookmark()
	{
		TextView bookmark = (TextView) findViewById(R.id.bookmark);
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewBlog.this);
		String name = current.getName();
		// Names are stored in host form, so "foo" is looked up as "foo.tumblr.com".
		if (!name.endsWith("tumblr.com"))
		{
			name += ".tumblr.com";
		}
		// The value is wrapped in double quotes, the same form the toggle in onClick queries with.
		BookmarkRecord record = dao.get("name", "\"" + name + "\"");
		
		if (record == null)
		{
			bookmark.setText(R.string.bookmark);
		}
		else
		{
			bookmark.setText(R.string.bookmarked);
		}
	}

	/**
	 * Always returns true, so a long press never falls through to a click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (parent.getAdapter() == commentsAdapter)
		{
			ObjectCommentRecord comm = commentsAdapter.getItem(position);
			User user = Session.getUser(this);
			// A comment is deleted only when its object id equals the signed-in user's blog host;
			// it leaves the list at once, without waiting for the task.
			if (user != null && (user.getName() + ".tumblr.com").equals(comm.getObjectId()))
			{
				DeleteCommentTask task = new DeleteCommentTask(this, comm);
				task.execute();
				commentsAdapter.remove(comm);
			}
		}
		else
		{
			MobilePhoto pp = adapter.getItem(position);
			if (pp != null)
			{
				if (Session.loggedIn(this))
				{
					// The "browse.longclick" setting picks the action, defaulting to "save"; an
					// unknown value, or a signed-out user, also downloads the photo.
					String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
					if ("like".equalsIgnoreCase(longClickMode))
					{
						LikeTask task = new LikeTask(this, pp);
						task.execute(new Void[] {null});
					}
					else if ("reblog".equalsIgnoreCase(longClickMode))
				    {
			        	Post post = pp.getPost();
			        	if (post != null)
			        	{
			        		// "reblog" opens the Reblog screen with the post id and reblog key,
			        		// where "quickreblog" and "quickqueue" post at once.
			        		Intent i = new Intent(this, Reblog.class);        	
				    		i.putExtra("id", String.valueOf(post.getId()));
				    		i.putExtra("reblogkey", post.getReblog_key());
				    		startActivity(i);
			        	}
				    }
				    else if ("quickreblog".equalsIgnoreCase(longClickMode))
				    {
			        	Post post = pp.getPost();
			        	if (post != null)
			        	{
				    		ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, false);
				    		task.setFinish(false);
				    		task.execute(new Void[] {null});
			        	}
				    }
				    else if ("quickqueue".equalsIgnoreCase(longClickMode))
				    {
			        	Post post = pp.getPost();
			        	if (post != null)
			        	{
				    		// The only difference from quickreblog is the final true passed to
				    		// ReblogTask.
				    		ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, true);
				    		task.setFinish(false);
				    		task.execute(new Void[] {null});
			        	}
				    }
				    else if ("remix".equalsIgnoreCase(longClickMode))
				    {
				    	PrepareRemixTask task = new PrepareRemixTask(this, pp);
				    	task.execute();
				    }
					else
					{
						Session.download(this, current.getTitle(), pp);
					}
				}
				else
				{
					Session.download(this, current.getTitle(), pp);
				}
			}
		}
		return true;
	}

	/**
	 * Dispatches on which adapter backs the tapped list: comments, centre strip, right list or
	 * photo grid.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		if (parent.getAdapter() == commentsAdapter)
		{
			ObjectCommentRecord rec = commentsAdapter.getItem(position);
			// A comment carries only the commenter's name, so a bare Blog with that name as title
			// is opened.
			Blog blog = new Blog();
			blog.setName(rec.getName());
			blog.setTitle(rec.getName());
			MobileBlog mb = new MobileBlog(blog);
			showBlog(this, current, mb, false, true);
		}
		else if (parent.getAdapter() == fadapter)
		{
			final MobileBlog blog = fadapter.getItem(position);
			pickedBlog = blog;
			// A null title marks a bare following record: the full blog is fetched on a new
			// thread, the held thumbnail is carried over, and showBlog is called from that thread.
			if (blog.getTitle() == null)
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							Bitmap thumbnail = blog.getThumbnail();
							Blog blog2 = JTumblr.instance.getBlog(blog.getName());
							MobileBlog mb = new MobileBlog(blog2);
							mb.setThumbnail(thumbnail);
							showBlog(ViewBlog.this, current, mb, false, true);
						}
						catch (Exception e)
						{
							Log.e(getClass().getName(), e.getMessage(), e);
						}
					}
				};
				new Thread(r).start();
			}
			else
			{
				showBlog(this, current, blog, false, true);
			}
		}
		else if (parent.getAdapter() == fladapter)
		{
			// Same flow as the centre strip, for the right page list.
			final MobileBlog blog = fladapter.getItem(position);
			pickedBlog = blog;
			if (blog.getTitle() == null)
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							Bitmap thumbnail = blog.getThumbnail();
							Blog blog2 = JTumblr.instance.getBlog(blog.getName());
							MobileBlog mb = new MobileBlog(blog2);
							mb.setThumbnail(thumbnail);
							showBlog(ViewBlog.this, current, mb, false, true);
						}
						catch (Exception e)
						{
							Log.e(getClass().getName(), e.getMessage(), e);
						}
					}
				};
				new Thread(r).start();
			}
			else
			{
				showBlog(this, current, blog, false, true);
			}
		}
		else
		{
			MobilePhoto pp = adapter.getItem(position);
			if (pp != null)
			{
				pickedPhoto = pp;
				if (pp != null)
				{
					// The thumbnail comes from the model, or else from the cell's drawable, and is
					// cached under the thumbnail URL so the preview can show it before its own
					// load.
					Bitmap b = pp.getThumbnail();
					if (b == null)
					{
						ImageView imageView = (ImageView) v.findViewById(R.id.icon);
	                	BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
	                	b = d.getBitmap();
					}
					if (b != null) CacheHelper.THUMBNAILS.put(pp.getThumbnailUrl(), b);
					Bundle args = new Bundle();
					args.putString("blogname", current.getLongName());
					// The preview receives the adapter and paging state, plus the blog's long name
					// under "blogname".
					showPreview(adapter, position, pageNumber, pageSize, MODE_USER_STREAM, args);
				}
			}
		}
	}

	@Override
	public void onClick(View view) 
	{
		// Both the title and the bookmark button toggle the bookmark.
		if (view.getId() == R.id.title || view.getId() == R.id.bookmark)
		{
			if (current != null)
			{
				// Toggle the bookmark off the UI thread, then refresh the label
				Runnable r = new Runnable()		        
				{
					@Override
					public void run() 
					{
						try
						{
							String key = current.getName();
					        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewBlog.this);
							// The plain name is tried first, then the host form. Example: "foo"
							// finds nothing, then "foo.tumblr.com" finds nothing, so a record
							// named "foo.tumblr.com" is saved, the form updateBookmark queries.
							BookmarkRecord record = dao.get("name", "\"" + key + "\"");
							if (record == null && !key.endsWith(".tumblr.com"))
							{
								key += ".tumblr.com";
								record = dao.get("name", "\"" + key + "\"");
							}
							if (record == null)
							{
								BookmarkRecord rec = new BookmarkRecord();
								rec.setName(key);
								rec.setTitle(Strings.ifNull(current.getTitle(), key));
								rec.setModified(System.currentTimeMillis());
								rec.setCreated(System.currentTimeMillis());
								dao.save(rec);
								AnalyticsUtils.getInstance(ViewBlog.this).trackEvent("Blogs", "Bookmark", current.getTitle(), 1l);
							}
							else
							{
								// An existing record is removed by its luid, turning the bookmark
								// off.
								dao.delete(record.getLuid());
							}
							Runnable r = new Runnable()
							{
								@Override
								public void run() 
								{
									updateBookmark();
								}
							};
							// The label is refreshed back on the UI thread, since this runnable
							// runs on the executor.
							handler.post(r);
						}
						catch (Exception e)
						{
							Log.e("b", "u",e);
						}
					}
				};
				// The toggle runs on the photo thumbnail executor, keeping database work off the
				// UI thread.
				Session.photoThumbnailFetcher.execute(r);
			}
		}
		else if (view.getId() == R.id.avatar)
		{
			// Reloads from page 0, which makes addResults clear the grid and scroll to the top.
			pageNumber = 0;
            currentTask = new PhotosTask(this, current, pageNumber, pageSize);
            currentTask.execute(new Void[] {null});
		}
		else if (view.getId() == R.id.follow)
		{
			// Follows the current blog; the unfollow button below passes false instead.
			FollowTask task = new FollowTask(this, current.getName(), true);
			task.execute();
		}
		else if (view.getId() == R.id.followall)
		{
			// Only once the right-hand list has arrived: it is the one copied.
			if (fladapter != null && !fladapter.isEmpty())
			{
				// Only name, title and URL are copied into plain Blog objects for the FOLLOW_ALL
				// mass task.
				ArrayList<Blog> list = new ArrayList<Blog>();
				for (int i=0; i < fladapter.getCount(); i++)
				{
					MobileBlog temp = fladapter.getItem(i);
					Blog mb = new Blog();
					mb.setName(temp.getName());
					mb.setTitle(temp.getTitle());
					mb.setUrl(temp.getUrl());
					list.add(mb);
				}
				MassTask task = new MassTask(this, MassTask.FOLLOW_ALL, list.toArray(new Blog[0]));
				task.execute();
			}
		}
		else if (view.getId() == R.id.unfollow)
		{
			FollowTask task = new FollowTask(this, current.getName(), false);
			task.execute();
		}
		else if (view.getId() == R.id.tags)
		{
			// The first press creates the comments list and fetches 24 comments; every press flips
			// between the grid and the comments.
			if (commentsAdapter == null)
			{
				commentsAdapter = new CommentsAdapter(this, this, R.layout.tagthumbnail, 96, 96, new ArrayList<ObjectCommentRecord>());
	        	ListView lv = (ListView)center.findViewById(R.id.comments);
	        	lv.setAdapter(commentsAdapter);
	        	lv.setOnItemClickListener(this);
	        	lv.setOnItemLongClickListener(this);
	        	commentsTask = new CommentsTask(this, current, 0, 24);
	        	commentsTask.execute(new Void[] {null});
			}
			AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
		}
		else if (view.getId()==R.id.posts)
		{
			showPost(current.getBlog(), null);
		}
		else if (view.getId()==R.id.likes)
		{
			showLikes(current.getBlog(), null);
		}
	}

	/**
	 * Appends one fetched page of photos to the grid and refreshes the header counters.
	 */
	public void addResults(PhotosTask task, List<MobilePhoto> items) 
	{
		// Results from a task that has since been replaced, or that was cleared by onDestroy, are
		// dropped. This keeps stale pages from mixing into the grid.
		if (task != this.currentTask || items == null) return;
		// Example: pageSize 10 and a page of 4 photos sets photosEnded, so onScroll stops
		// requesting pages.
		photosEnded = items.size() < pageSize;
		// An empty page lies past the end: the reading position stays on the last page with photos.
		if (items.isEmpty()) pageNumber = photosPage;
		else photosPage = task.getPageNumber();
		// Page 0 means a fresh load: the grid is emptied and scrolled up, and follow buttons show
		// only when signed in.
		if (task.getPageNumber() == 0)
		{
			adapter.clear();
			photosGrid.smoothScrollToPosition(0);
			if (Session.loggedIn(this))
			{
				left.findViewById(R.id.follow).setVisibility(View.VISIBLE);
				left.findViewById(R.id.unfollow).setVisibility(View.VISIBLE);
			}
			else
			{
				left.findViewById(R.id.follow).setVisibility(View.GONE);
				left.findViewById(R.id.unfollow).setVisibility(View.GONE);
			}
		}
		TextView textView = (TextView) findViewById(R.id.title);
		// Counters are rewritten on every page from current, which the fetch may have updated.
		textView.setText(current.getTitle());
		TextView postsView = (TextView) left.findViewById(R.id.posts);
		postsView.setText(Session.numberFormat.format(current.getPosts()));
		TextView likesView = (TextView) left.findViewById(R.id.likes);
		likesView.setText("\u2665 " + Session.numberFormat.format(current.getLikes()));
		// The like count is shown only for blogs that share likes; it is never hidden here.
		if (current.isShare_likes()) likesView.setVisibility(View.VISIBLE);
		for (MobilePhoto item : items)
		{
			adapter.add(item);
		}
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the centre strip from the first following fetch, or the right list from the second.
	 */
	public void addResults(FollowingTask task, List<MobileBlog> items)
	{
		if (task == fcurrentTask)
		{
			fadapter.clear();
			// With no followed blogs the strip stays hidden and the right page is never added, so
			// page 2 cannot be reached.
			if (items == null || items.isEmpty()) return;
			center.findViewById(R.id.followers).setVisibility(View.VISIBLE);
			for (MobileBlog item : items)
			{
				fadapter.add(item);
			}
			// The right page is inflated here and appended as the pager's third page, which
			// onPageSelected relies on.
			right = getLayoutInflater().inflate(R.layout.viewblog_right, null);
			pagerAdapter.add(right);
			pagerAdapter.notifyDataSetChanged();
			// Follow-all is offered only to a signed-in user.
			if (Session.loggedIn(this)) 
			{
				right.findViewById(R.id.followall).setVisibility(View.VISIBLE);
				right.findViewById(R.id.followall).setOnClickListener(this);
			}
			else
			{
				right.findViewById(R.id.followall).setVisibility(View.GONE);
			}
		}
		else if (task == flcurrentTask)
		{
			// The right list is filled only when both it and its page exist.
			if (fladapter == null || right == null) return;
			fladapter.clear();
			if (items != null && !items.isEmpty())
			{
				for (MobileBlog item : items)
				{
					fladapter.add(item);
				}
			}
			fladapter.notifyDataSetChanged();
		}
	}
	
	public void addResults(CommentsTask task, ArrayList<ObjectCommentRecord> items) 
	{
		// Replaces the whole list with the results of the current comments task.
		if (task != commentsTask || items == null) return;
		commentsAdapter.clear();
		for (ObjectCommentRecord item : items)
		{
			commentsAdapter.add(item);
		}
		commentsAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * Returns false, so the editor's default handling still runs after this one.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Only a real Enter key event submits; actions without a key event are ignored.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			String comment = commentBox.getText().toString();
			if (comment != null)
			{
				comment = comment.trim();
				if (!Strings.isNull(comment))
				{
					// Relies on a signed-in user and on commentsAdapter made by the tags click.
					User user = Session.getUser(this);
					ObjectCommentRecord orecord = new ObjectCommentRecord();
					orecord.setComment(comment);
					// The email field carries the default locale's country code, not an address.
					orecord.setEmailAddress(Locale.getDefault().getCountry());
					orecord.setName(user.getName());
					orecord.setImageURL(user.getAvatarUrl());
					orecord.setObjectId(current.getName());
					orecord.setObjectType("tag");
					commentBox.setText(null);
					// The comment shows at the top at once, before CommentTask sends it.
					commentsAdapter.insert(orecord, 0);
					CommentTask task = new CommentTask(this, orecord);
					task.execute();
				}
			}
			InputMethodManager in =	(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The keyboard is hidden on every Enter, whether or not a comment was sent.
	        in.hideSoftInputFromWindow(commentBox.getApplicationWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.viewblog_menu, menu);
    	return true;
    }
    
	/**
	 * "resume" reloads the saved page and "skip" jumps ahead three pages; other items go to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    case R.id.resume:
	    	this.resume();
	    	break;
	    case R.id.skip:
	    	this.skip(3);
	    	break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
    
    /**
     * Reads the FavoriteRecord that onStop saves under "index" and the blog's long name. Example:
     * a saved page 4 clears the grid and fetches page 4; with no record nothing changes.
     */
    public void resume()
    {
		SimpleDAO<FavoriteRecord> dao;
		try 
		{
			dao = FavoriteRecord.getDao(this);
			FavoriteRecord record = FavoriteRecord.get(dao, "index", this.current.getLongName());
			if (record != null)
			{
				adapter.clear();
				pageNumber = record.getPageNumber();
				this.showMessage(R.string.resuming, pageNumber);
				currentTask = new PhotosTask(this,
						current,
						pageNumber,
						pageSize);
				currentTask.execute(new Void[] {null});
			}
		} 
		catch (Exception e) 
		{
			Log.e("search", "bookmarks", e);
		}
    }
    
    /**
     * Example: pageNumber 2 becomes 5. The grid is not cleared, so the page is appended, and
     * replacing currentTask drops any page still in flight.
     */
    public void skip(int n)
    {
    	pageNumber += n;
		this.showMessage(R.string.skipping, pageNumber);
		currentTask = new PhotosTask(this,
				current,
				pageNumber,
				pageSize);
		currentTask.execute(new Void[] {null});
    }

	/**
	 * cleanUp in onStop nulls the thumbnails, so the adapters are refreshed here to rebind their
	 * cells.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		adapter.notifyDataSetChanged();
		fadapter.notifyDataSetChanged();
	}

	/**
	 * Saves the reading position only for a bookmarked blog past page 0, judged by the bookmark
	 * label text.
	 */
	@Override
	protected void onStop() 
	{
		try
		{
			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			if (this.pageNumber > 0 && bookmark.getText().equals(getString(R.string.bookmarked)))
			{
				SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewBlog.this);
				FavoriteRecord record = FavoriteRecord.get(dao, "index", this.current.getLongName());
				if (record == null)
				{
					record = new FavoriteRecord();
					record.setType("index");
					record.setName(this.current.getLongName());
					record.setUrl(this.current.getLongName());
				}
				// The title gets pageNumber + 1, so page index 3 is shown as 4.
				record.setTitle(getString(R.string.favpage, this.pageNumber + 1, Strings.ifNull(this.current.getTitle(), this.current.getName())));
				record.setPageNumber(this.pageNumber);
				record.setPageSize(this.pageSize);
				record.setModified(System.currentTimeMillis());
				record.setCreated(System.currentTimeMillis());
				dao.save(record);
			}
		}
		catch (Exception e)
		{
			Log.e("ViewBlog", "stop", e);
		}
		// cleanUp runs after the position is saved, because it recycles bitmaps.
		cleanUp();
		super.onStop();
	}
	
	/**
	 * Nulling the task fields makes late results fail the identity checks in addResults and be
	 * dropped.
	 */
	@Override
	protected void onDestroy() 
	{  
		currentTask = null;
		fcurrentTask = null;
		flcurrentTask = null;
		// a screen closed in onCreate for want of a blog has no ad
		if (adView != null)
		{
			adView.setListener( null );
			adView.destroy();
		}
	    super.onDestroy();
	}
	
	/**
	 * Gathers thumbnails from the photo grid and both following lists, except the picked photo and
	 * blog, nulls the model references, then recycles the bitmaps in one pass.
	 */
	protected void cleanUp()
	{
		try
		{
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for (int i=0, stop=adapter.getCount(); i < stop; i++)
			{
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto)
				{
					Bitmap bm = mp.getThumbnail();
					if (bm != null)
					{
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (int i=0, stop=fadapter.getCount(); i < stop; i++)
			{
				MobileBlog blog = fadapter.getItem(i);
				if (blog != pickedBlog)
				{
					Bitmap bm = blog.getThumbnail();
					if (bm != null)
					{
						bms.add(bm);
						blog.setThumbnail(null);
					}
				}
			}
			// The right list exists only after page 2 has been visited.
			if (right != null && fladapter != null)
			{
				for (int i=0, stop=fladapter.getCount(); i < stop; i++)
				{
					MobileBlog blog = fladapter.getItem(i);
					if (blog != pickedBlog)
					{
						Bitmap bm = blog.getThumbnail();
						if (bm != null)
						{
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
			}
			for (Bitmap b : bms)
			{
				b.recycle();
			}
		}
		catch (Exception e)
		{
			Log.e("viewblog", "destroy", e);
		}
	}
	
}
