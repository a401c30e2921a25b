/*
 * Shows the logged-in user's dashboard as a photo grid on the middle page of a three-page pager.
 * The followers list is on the left page and the following list on the right page; each is built
 * only when its page is first selected. Background tasks return data through the addResults
 * overloads, which ignore results from any task that is no longer the current one for that list. A
 * Timer runs UpdateTask off the main thread to queue newer photos in the shared updates list, then
 * posts fillUpdates to the handler. Scrolling loads more pages and recycles thumbnails far from
 * view, and onStop recycles them all.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Listener;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentCountTask;
import com.galreza.stumblr.tasks.DashboardCommentsTask;
import com.galreza.stumblr.tasks.DashboardTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.tasks.UserFollowerTask;
import com.galreza.stumblr.tasks.UserFollowingTask;
import com.galreza.stumblr.view.util.AnimationFactory;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several lists and buttons share this one object as their listener, so each callback tells them
 * apart by the adapter or view id it is given.
 */
public class Tumblr extends BasicActivity implements Listener<CommentCountTask,Integer>, ViewPager.OnPageChangeListener,AbsListView.OnScrollListener,Runnable,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener,View.OnClickListener {
	private GridView photosGrid;
	private PhotosGridAdapter adapter = null;
	/**
	 * The handler is created with the activity, so runnables posted to it (this, fillUpdates) run
	 * on the UI thread; it is also handed to the image and set callbacks.
	 */
	private android.os.Handler handler=new android.os.Handler();
	/**
	 * These are the latest request for each list; addResults compares by identity, so a replaced
	 * or cleared task's results are dropped.
	 */
	private DashboardTask currentTask = null;
	private UserFollowerTask lcurrentTask = null;
	private UserFollowingTask rcurrentTask = null;
	/**
	 * Page numbers are zero-based, and a result for page 0 clears its list before adding.
	 */
	private int pageNumber = 0;
	private int lpageNumber = 0;
	private int rpageNumber = 0;
	/**
	 * Used as the request size, as the minimum item count before scrolling asks for more, and as
	 * the unit of the thumbnail-recycling window.
	 */
	private int pageSize = 10;
	private FollowAdapter ladapter = null;
	private FollowAdapter radapter = null;
	private Timer timer;
	private UpdateTask updater;
	/**
	 * Photos found by the timer but not yet shown; it is changed both on the timer thread and on
	 * the UI thread, and every change is made inside synchronized(updates).
	 */
	private ArrayList<MobilePhoto> updates = new ArrayList<MobilePhoto>();
	/**
	 * Polling period in milliseconds, read once in onCreate from "dashboard.updatedelay" with a
	 * default of 30000.
	 */
	private long updateDelay;
	private ViewFlipper flipper;
	private TextView updateCount;
	private TextView visitors;
	private CommentsAdapter commentsAdapter;
	private boolean autoPopulate;
	private DashboardCommentsTask commentsTask;
	private SlidingDrawer drawer;
	/**
	 * The last grid item opened; cleanUp keeps its thumbnail.
	 */
	private MobilePhoto pickedPhoto;
	private MobileBlog pickedBlog;
	private TextView dashDesc;
	private ObjectCommentRecord pickedComment;
	private View left;
	private View right;
	private View center;
	private ViewAdapter pagerAdapter;
	private ViewPager pager;
	private ArrayList<MobilePhoto> items;
	private MobileBlog myBlog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three pages are inflated here and added in order, so index 0 is left, 1 is center
		// and 2 is right; setCurrentItem(1) opens on the grid.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tumblr);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		callback = new SimpleLoadImageCallback(handler);
		LayoutInflater layoutInflator = getLayoutInflater();
		left = layoutInflator.inflate(R.layout.tumblr_left, null);
		center = layoutInflator.inflate(R.layout.tumblr_center, null);
		right = layoutInflator.inflate(R.layout.tumblr_right, null);		
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);
		pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);			
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);
		photosGrid = (GridView)center.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);
		updateCount = (TextView)center.findViewById(R.id.updates);
		updateCount.setOnClickListener(this);		
		items = new ArrayList<MobilePhoto>();
		// Thumbnail size in pixels. In single-column mode it becomes 380, and setNumColumns(-1)
		// (GridView.AUTO_FIT) with a 380 column width fits as many 380-pixel columns as the width
		// allows.
		int max = 256;
		SharedPreferences prefs = Session.getSettings(this);
		boolean singleColumn = prefs.getBoolean("browse.singlecolumn",false);
		if (singleColumn) {
			max = 380;
			// "browse.detailed" defaults to true in both modes and only picks the row layout.
			boolean detailed = prefs.getBoolean("browse.detailed",true);
			if (detailed) {
				adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.widedashboardthumbnaildetailed, max, max,items);
			} else {
				adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.widedashboardthumbnail, max, max,items);				
			}
			photosGrid.setNumColumns(-1);
			photosGrid.setColumnWidth(max);
		} else {
			boolean detailed = prefs.getBoolean("browse.detailed",true);
			if (detailed) {
				adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.dashboardthumbnaildetailed, max, max,items);
			} else {
				adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.dashboardthumbnail, max, max,items);				
			}			
		}
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);	
		center.findViewById(R.id.pickfile).setOnClickListener(this);
		center.findViewById(R.id.newpost).setOnClickListener(this);
		// Without a camera the button is disabled instead of getting a listener.
		if (Session.hasCamera) {
			center.findViewById(R.id.camera).setOnClickListener(this);	
		} else {
			center.findViewById(R.id.camera).setEnabled(false);
		}
		drawer = (SlidingDrawer)center.findViewById(R.id.slidingDrawer1);
		visitors = (TextView)center.findViewById(R.id.visitors);
		visitors.setOnClickListener(this);
		flipper = (ViewFlipper)center.findViewById(R.id.flipper);
		dashDesc = (TextView)center.findViewById(R.id.dashdesc);
		updateDelay = Session.getSettings(this).getLong("dashboard.updatedelay", 30000);
	}

	@Override
	protected void onPause() {
		// Stops polling while paused; onResume always schedules a fresh timer.
		if (timer != null) {
			timer.cancel();
		}
		super.onPause();
	}	

	@Override
	public void onResume() {
		super.onResume();
		// A user who is not logged in is sent to a login screen, and this activity finishes.
		if (Session.loggedIn(this)) {
			User user = Session.getUser(this);	
			// currentTask is null only before the first load and after onDestroy, so the first
			// dashboard page, title, avatar, myBlog and visitor count are set up once per
			// instance.
			if (currentTask == null) {
				currentTask = new DashboardTask(this, pageNumber, pageSize);
				currentTask.execute((Void)null);
				TextView textView = (TextView)findViewById(R.id.title);
				textView.setText(user.getName());
				textView.setOnClickListener(this);
				Blog blog = new Blog();
				// The user's own blog is named "<user name>.tumblr.com". The same form is used in
				// onItemLongClick to recognise the user's own comments.
				blog.setName(user.getName()+".tumblr.com");
				myBlog = new MobileBlog(blog);
				ImageView imageView = (ImageView)findViewById(R.id.icon);
				imageView.setTag(user.getSmallAvatarUrl());
				LoadImageJob job = new LoadImageJob(user,this,imageView,user.getSmallAvatarUrl(), callback,0,0,true);
				Session.thumbnailFetcher.execute(job);					
				CommentCountTask ccTask = new CommentCountTask(this,myBlog.getName());
				ccTask.execute();
			}
			// Any old timer and updater are cancelled before new ones are made, so at most one
			// polling timer runs. The first poll comes after 30 seconds, then every updateDelay
			// milliseconds.
			if (timer != null){
				timer.cancel();
			}
			if (updater != null) {
				updater.cancel();
			}
			updater = new UpdateTask(user);
			timer = new Timer();
			timer.scheduleAtFixedRate(updater, 30*1000, updateDelay);					
		} else {
			// "tumblr.xauth" (default true) picks between the two login activities.
			// FLAG_ACTIVITY_NO_HISTORY is added so the login screen is not kept in the back stack.
			boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth", true);
			if (xauth) {
				Intent loginIntent = new Intent(this,XauthLogin.class);
				loginIntent.setFlags(loginIntent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(loginIntent);			
			} else {
				Intent loginIntent = new Intent(this,TumblrLogin.class);
				loginIntent.setFlags(loginIntent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(loginIntent);	
			}
			finish();
		}
	}
	@Override
	public void started(CommentCountTask task) {
			
	}
	@Override
	public void update(CommentCountTask task, Integer value) {
			
	}
	@Override
	public void completed(CommentCountTask task) {
		// A count of zero leaves the visitors label as the layout set it.
		int count = task.getCount();
		if (count > 0) {
			visitors.setText(getString(R.string.visitorcount,count));	
			visitors.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	@Override
	public void dataChanged(Object value) {
		// Only the two follow adapters are refreshed; any other value is ignored.
		if (value == ladapter) {
			ladapter.notifyDataSetChanged();
		} else if (value == radapter) {
			radapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	/**
	 * The last selected pager page, stored by onPageSelected and read by run().
	 */
	int page;
	@Override
	public void onPageSelected(int page) {
		this.page = page;
		// run() does the page setup as a later message on the UI thread, not inside the pager
		// callback.
		handler.post(this);				
	}

	@Override
	public void run() {
		// Page 0 is followers and page 2 is following. Each list gets its adapter, listeners and
		// first request only while its adapter is null, which happens once.
		if (page == 0 ) {
			if (ladapter == null) {
				ladapter = new FollowAdapter(this, callback, R.layout.followingrow, new ArrayList<MobileBlog>());
				ListView listView = (ListView)left.findViewById(R.id.followers);			
				listView.setAdapter(ladapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				lcurrentTask = new UserFollowerTask(this, lpageNumber, pageSize);
				lcurrentTask.execute((Void)null);
			}
		} else if (page == 2) {
			if (radapter == null) {
				radapter = new FollowAdapter(this, callback, R.layout.followingrow, new ArrayList<MobileBlog>());
				ListView listView = (ListView)right.findViewById(R.id.following);			
				listView.setAdapter(radapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				rcurrentTask = new UserFollowingTask(this, rpageNumber, pageSize);
				rcurrentTask.execute((Void)null);				
			}			
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Lists on pager pages that are not on screen are skipped, so they do not request pages.
		if (view.isShown()) {
			// More is wanted when the last row is visible and at least one full page is loaded.
			// With 10 items, first 4 and 6 visible: 4+6 >= 10 and 10 >= 10, so it fetches. With 7
			// items it never fetches.
			boolean fetchMore = (firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount >= pageSize);
			if (view.getId() == R.id.following) {
				if (fetchMore) {
					// A new page is asked for only when no request is running. The pre-increment
					// advances the stored page number before the request.
					if (rcurrentTask == null || (rcurrentTask.getStatus() == AsyncTask.Status.FINISHED)) {
						rcurrentTask = new UserFollowingTask(this, ++rpageNumber, pageSize);
						rcurrentTask.execute((Void)null);
					}
				}
			} else if (view.getId() == R.id.followers) {
				if (fetchMore) {
					if (lcurrentTask == null || (lcurrentTask.getStatus() == AsyncTask.Status.FINISHED)) {
						lcurrentTask = new UserFollowerTask(this, ++lpageNumber, pageSize);
						lcurrentTask.execute((Void)null);
					}
				}			
			} else if (view.getId() == R.id.gridview) {
				if (fetchMore) {
					// When a task exists, the dashboard stops growing at a cap. With pageSize 10,
					// pageNumber 24 gives 240 < 250 and page 25 is requested; at 25, 250 is not
					// below 250, so no more pages.
					if (currentTask == null || ((pageNumber * pageSize < 250) && (currentTask.getStatus() == AsyncTask.Status.FINISHED))) {
						currentTask = new DashboardTask(this, ++pageNumber, pageSize);
						currentTask.execute((Void)null);
					}			
				} else {
					// release thumbnails that are well outside the visible range
					int start = 0;
					// Items from firstVisibleItem-20 up to, but not including, firstVisibleItem-10
					// lose their bitmap; the ten just above the view keep theirs. With
					// firstVisibleItem 35 that is items 15 to 24.
					if (firstVisibleItem >= pageSize *2) {
						try {
							start = firstVisibleItem-pageSize *2;
							Bitmap b = null;
							MobilePhoto mobilePhoto = null;
							for (int i=start; i<firstVisibleItem-pageSize; i++) {
								mobilePhoto = adapter.getItem(i);
								b = mobilePhoto.getThumbnail();
								if (b != null) {
									mobilePhoto.setThumbnail(null);
									// The queued flag is reset along with the thumbnail. The
									// bitmap is recycled only after the item no longer holds it.
									mobilePhoto.setAlreadyQueued(false);
									b.recycle();
								}
							}
						} catch (Exception e) {
							Log.e("viewblog","roll",e);						
						}
					}
					// Items more than 20 past the last visible one are released. With first 0,
					// visible 6 and total 40, items 26 to 39 are cleared.
					if (firstVisibleItem+visibleItemCount +pageSize*2 < totalItemCount) {
						try {
							Bitmap b = null;
							MobilePhoto mobilePhoto = null;
							start =firstVisibleItem+visibleItemCount +pageSize*2;
							stop=totalItemCount;
							for (int i=start; i<stop; i++) {
								mobilePhoto = adapter.getItem(i);
								b = mobilePhoto.getThumbnail();
								if (b != null) {
									mobilePhoto.setThumbnail(null);
									mobilePhoto.setAlreadyQueued(false);
									b.recycle();
								}
							}									
						} catch (Exception e) {
							Log.e("tumblr","roll",e);
						}	
					}
				}
			}
		}
	}
	/**
	 * stop is used only as the loop bound in onScroll.
	 */
	private int stop;
	/**
	 * Created in onCreate and shared by the grid, follow and comment adapters and by the avatar
	 * load.
	 */
	private SimpleLoadImageCallback callback;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
			
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int positionInList, long id) {
		// Long-pressing a comment deletes it only when its object id equals the user's own blog
		// name. It is removed from the list right away, without waiting for the task.
		if (parent.getAdapter() == commentsAdapter) {
			ObjectCommentRecord record = commentsAdapter.getItem(positionInList);
			User user = Session.getUser(this);
			if (user != null && (user.getName()+".tumblr.com").equals(record.getObjectId())) {
				DeleteCommentTask task = new DeleteCommentTask(this,record);
				task.execute();
				commentsAdapter.remove(record);
			}
		} else {
			if (parent.getId() == R.id.gridview) {
				MobilePhoto item = adapter.getItem(positionInList);
				if (item != null) {
					if (Session.loggedIn(this)) {
						// "browse.longclick" defaults to "save". Unknown modes and logged-out
						// users fall through to Session.download.
						String longClickMode = Session.getSettings(this).getString("browse.longclick","save");
						if ("like".equalsIgnoreCase(longClickMode)) {
							LikeTask task = new LikeTask(this, item);
							task.execute((Void)null);
						} else if ("reblog".equalsIgnoreCase(longClickMode)) {
							Post post = item.getPost();
							if (post != null) {
								Intent intent = new Intent(this, Reblog.class);
								intent.putExtra("id", String.valueOf(post.getId()));
								intent.putExtra("reblogkey", post.getReblog_key());
								startActivity(intent);
							}
						} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
							Post post = item.getPost();
							if (post != null) {
								ReblogTask task = new ReblogTask(this,String.valueOf(post.getId()), post.getReblog_key(),null,false);
								task.setFinish(false);
								task.execute((Void)null);
							}						
						} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
							Post post = item.getPost();
							if (post != null) {
								// Same as quickreblog except the last argument is true;
								// setFinish(false) is used in both.
								ReblogTask task = new ReblogTask(this,String.valueOf(post.getId()), post.getReblog_key(),null,true);
								task.setFinish(false);
								task.execute((Void)null);
							}						
						} else if ("remix".equalsIgnoreCase(longClickMode)) {
							PrepareRemixTask  task = new PrepareRemixTask(this,item);
							task.execute();
						}else {
							Session.download(this,null,item);	
						}
					} else {					
						Session.download(this, null,item);
					}
				}
			}
		}
		// Always true, so a long press is consumed in every case.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int positionInList, long id) {
		// Comment rows open the commenter's blog, built from just the record's name.
		if (parent.getAdapter() == commentsAdapter) {
			ObjectCommentRecord record = commentsAdapter.getItem(positionInList);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getName());
			MobileBlog mobileBlog = new MobileBlog(blog);
			showBlog(this,null, mobileBlog,false,true);
		} else if (parent.getId() == R.id.followers || parent.getId() == R.id.following) {
			// This local adapter hides the grid adapter field within this branch.
			FollowAdapter adapter = (FollowAdapter)parent.getAdapter();
			MobileBlog mobileBlog = adapter.getItem(positionInList);
			showBlog(this, null,mobileBlog,true,false);
		} else {
			MobilePhoto item = adapter.getItem(positionInList);	
			if (item != null) {
				pickedPhoto = item;
				MobilePhoto mp = item;
				if (mp != null) {
					Bitmap b = mp.getThumbnail();
					// If the item holds no bitmap, it is taken from the row's icon view, which is
					// cast to BitmapDrawable. The result is cached by thumbnail URL before
					// showPreview gets the current page state.
					if (b == null) {
						ImageView imageView = (ImageView)view.findViewById(R.id.icon);
						BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
						b = d.getBitmap();
					}
					if (b != null) {
						CacheHelper.THUMBNAILS.put(mp.getThumbnailUrl(), b);						
					}
					Bundle args = new Bundle();
					showPreview(adapter,positionInList,pageNumber,pageSize,MODE_USER_DASHBOARD, args);	
				}
			}					
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.updates) {
			populate();
		} else if (v.getId() == R.id.newpost) {
			if (!drawer.isOpened()) {
				drawer.animateOpen();
			}
		} else if (v.getId() == R.id.title) {
			BasicActivity.showBlog(this,null, myBlog,true,false);			
		} else if (v.getId() == R.id.icon) {
			// Reloads from page 0. addResults then clears the grid and scrolls it to the top.
			pageNumber = 0;
			currentTask = new DashboardTask(this, pageNumber, pageSize);
			currentTask.execute((Void)null);
		} else if (v.getId() == R.id.camera) {
			Session.uploadsDir.mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo is saved to a file named after the current time. tempFile is kept so the
            // result for ACTION_REQUEST_CAPTURE_PHOTO can find it.
            tempFile = new File(Session.uploadsDir,System.currentTimeMillis()+".jpg");
            Uri fileUri = Uri.fromFile(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent,ACTION_REQUEST_CAPTURE_PHOTO);			
		} else if (v.getId() == R.id.pickfile) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, ACTION_REQUEST_PICK_FILE);
		} else if (v.getId() == R.id.visitors) {
			// The comments list is built and loaded once, on the first tap. Each tap then flips
			// the flipper to the other view.
			if (commentsAdapter == null) {
				commentsAdapter = new CommentsAdapter(this, callback, R.layout.tagrow,96,96, new ArrayList<ObjectCommentRecord>());
				ListView listView = (ListView)center.findViewById(R.id.comments);
				listView.setAdapter(commentsAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
				commentsTask = new DashboardCommentsTask(this, myBlog.getBlog(),0, 50);
				commentsTask.execute((Void)null);
			}
			AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);		
		}
	}
	/**
	 * Runs on the UI thread via handler. "dashboard.autopopulate" is read each time, so a change
	 * applies at the next poll.
	 */
	private Runnable fillUpdates = new Runnable() {
		public void run() {
			try {
				updateCount.setText(String.valueOf(updates.size()));
				if (updates.isEmpty()) {
					updateCount.setVisibility(View.GONE);
				} else {
					updateCount.setVisibility(View.VISIBLE);
					autoPopulate = Session.getSettings(Tumblr.this).getBoolean("dashboard.autopopulate",false);
					if (autoPopulate) {
						populate();
					}
				}
			} catch (Exception e) {
				Log.e("fillUpdates","run",e);
			}
		}
	};

	private void populate() {
		// Queued updates are moved to the top of the grid, emptying the queue before the counter
		// is hidden. The timer thread reads and fills the queue too, so both hold its lock.
		synchronized (updates) {
			while (!updates.isEmpty()) {
				adapter.insert(updates.remove(0), 0);
			}
		}
		updateCount.setText(String.valueOf(updates.size()));
		if (updates.isEmpty()) {
			updateCount.setVisibility(View.GONE);
		}
	}
	/**
	 * Polls for posts newer than what the grid or the queue already holds. It runs on the Timer
	 * thread, and running makes an overlapping run return at once.
	 */
	class UpdateTask extends TimerTask {
		private User user;
		private boolean running = false;
		public UpdateTask(User user) {
			this.user = user;
		}
		@Override
		public void run() {			
			try {
				if (running) return;
				running = true;
				Post[] posts = null;
				long sinceId = 0;
				// With an empty grid, sinceId stays 0.
				if (adapter.isEmpty()) {
					posts = JTumblr.instance.getDashboard(user, sinceId);					
				} else {
					// The newest known post is the last queued update, or the top grid item when
					// the queue is empty. populate inserts each queued item at 0, so queue [a,b,c]
					// becomes grid c,b,a, with the last one on top.
					MobilePhoto photo = null;
					synchronized (updates) {
						if (updates.isEmpty()) {
							photo = adapter.getItem(0);
						} else {
							photo = updates.get(updates.size()-1);
						}
					}
					Post post = photo.getPost();
					// A photo with no post leaves sinceId at 0.
					if (post != null) {
						sinceId  = post.getId();
					}
					posts = JTumblr.instance.getDashboard(user, sinceId);
				}
				if (posts != null) {
					// Posts are walked in reverse, so posts[0] is queued last and ends up at the
					// top of the grid after populate.
					for (int i=posts.length-1; i>=0; i--) {
						Post post = posts[i];
						// Only posts with photos add entries, one MobilePhoto per photo, each
						// linked to its post.
						if (post.getPhotos() != null) {
							for (Photo photo : post.getPhotos()) {
								MobilePhoto mobilePhoto = new MobilePhoto(photo);
								mobilePhoto.setPost(post);
								synchronized (updates) { updates.add(mobilePhoto); }
							}
						}
					}
					// fillUpdates is posted for any non-null response, even one that queued
					// nothing.
					handler.post(fillUpdates);
				}
			} catch (Exception e) {
				Log.e("UpdateTask","run",e);
			} finally {
				running = false;
			}
		}
		
	};	
	public void addResults(DashboardCommentsTask task, ArrayList<ObjectCommentRecord> items) {
		// Results from a replaced comments task are ignored. A null list keeps the current
		// comments; otherwise it replaces them.
		if (task != commentsTask) return;
		if (items != null) {
			commentsAdapter.clear();
			for (ObjectCommentRecord record : items) {
				commentsAdapter.add(record);
			}
		}
	}		
	public void addResults(DashboardTask task, List<MobilePhoto> photos) {
		if (task == currentTask) {
			if (photos != null) {
				// A first-page result replaces the grid and scrolls to the top; later pages are
				// appended.
				if (task.getPageNumber() == 0) {
					adapter.clear();
					photosGrid.smoothScrollToPosition(0);
				}
				for (MobilePhoto photo : photos) {
					adapter.add(photo);
				}
			}
			try {
				// The description shows the grid count; any failure in formatting it is ignored.
				dashDesc.setText(getString(R.string.dashboarddescription2, adapter.getCount()));				
			} catch (Exception e) {
						
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Rows are rebound on start, since cleanUp in onStop cleared the thumbnails.
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// With these cleared, the identity checks in addResults drop results from tasks still
		// running.
		currentTask = null;
		rcurrentTask = null;
		lcurrentTask = null;
		super.onDestroy();
	}
	/**
	 * Bitmaps are detached from their items first and recycled at the end. pickedPhoto and
	 * pickedBlog keep theirs. The follow adapters are null if their pages were never shown.
	 */
	protected void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			MobilePhoto mp = null;
			Bitmap bm = null;
			for (int i=0, stop=adapter.getCount(); i<stop; i++) {
				mp = adapter.getItem(i);
				if (mp != pickedPhoto) {
					bm = mp.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);					
					}
				}
			}
			try {
				if (right != null && radapter != null) {
					MobileBlog blog = null;
					for (int i=0, stop=radapter.getCount(); i<stop; i++) {
						blog = radapter.getItem(i);
						if (blog != pickedBlog) {
							bm = blog.getThumbnail();
							if (bm != null) {
								bms.add(bm);
								blog.setThumbnail(null);					
							}						
						}
					}
				}
				if (left != null && ladapter != null) {
					MobileBlog blog = null;
					for (int i=0, stop=ladapter.getCount(); i<stop; i++) {
						blog = ladapter.getItem(i);
						if (blog != pickedBlog) {
							bm = blog.getThumbnail();
							if (bm != null) {
								bms.add(bm);
								blog.setThumbnail(null);					
							}
						}
					}				
				}
			} catch (Exception e) {
				// A failure in the follow lists is logged, and bitmaps already collected are still
				// recycled.
				Log.e("d","cleanup",e);
			}
			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog","destroy",e);
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.tumblr_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.likes:
	    	Intent intent = new Intent(this,ViewLikes.class);
			startActivityForResult(intent, 0);
	        return true;
	    // Logout clears the session, shows the home screen and finishes this activity.
	    case R.id.logout:
	        Session.logout(this);
	        showHome();
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	public void addResults(UserFollowingTask task, List<MobileBlog> items) {
		if (task == rcurrentTask) {
			// Page 0 clears the list even when the result is null or empty.
			if (task.getPageNumber() == 0) {
				radapter.clear();
			}
			if (items != null && !items.isEmpty()) {
				for (MobileBlog blog : items) {
					radapter.add(blog);
				}
			}
		}
	}
	public void addResults(UserFollowerTask task, List<MobileBlog> items) {
		if (task == lcurrentTask) {
			if (task.getPageNumber() == 0) {
				ladapter.clear();
			}
			if (items != null && !items.isEmpty()) {
				for (MobileBlog blog : items) {
					ladapter.add(blog);
				}
			}
		}
	}		
	@Override
	public void onBackPressed() {
		// Back first returns to the center page, then closes the drawer, and only then does the
		// default action.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else {
			if (drawer.isOpened()) {
				drawer.close();
			} else {
				super.onBackPressed();
			}
		}
	}
}
