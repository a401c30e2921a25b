/*
 * Lists liked photos for the blog passed as JSON in the "blog" extra, or for the logged-in user
 * when none parses, loading pageSize items per page through LikesTask, which reports back through
 * addResults. Paging is driven by the "more" button, while onScroll only recycles thumbnails far
 * from the visible rows. Tapping the title or bookmark view toggles a BookmarkRecord keyed by the
 * blog name with a ".tumblr.com" suffix, on a background executor, then refreshes the label
 * through the UI handler. Taps open a preview in favorites-stream mode. Long presses like, reblog,
 * queue, remix or download depending on a setting.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LikesTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewLikes extends BasicActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		View.OnLongClickListener, View.OnClickListener {

	/**
	 * Supplies the name for the bookmark key and the like count used for paging and the page
	 * header; it falls back to a Blog built from the user.
	 */
	private Blog blog;
	private User user;

	private PhotosGridAdapter adapter = null;
	private LikesTask currentTask = null;
	private int pageNumber = 0;
	private int pageSize = 6;
	private Handler handler = new Handler();

	private TextView nameView;
	private ListView photosGrid;
	private ArrayList<MobilePhoto> items;
	/**
	 * Parsed from the extras. It stays null when viewing the user's own likes, and LikesTask
	 * receives that null as is.
	 */
	private Blog lBlog;
	/**
	 * Starts true, is set true during addResults, and is cleared when addResults ends. onScroll
	 * stops early at the list end only while it is false.
	 */
	private boolean updating = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewlikes);
		user = Session.getUser(this);
		Bundle extras = getIntent().getExtras();
		try {
			// A missing or unparsable extra is logged and leaves lBlog null, which selects the
			// user fallback below.
			lBlog = JTumblr.instance.parseString(extras.getString("blog"),
					Blog.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "viewm", e);
		}
		if (lBlog == null) {
			// The user's name is passed for both constructor arguments, and the like count comes
			// from the user.
			blog = new Blog(user.getName(), user.getName());
			blog.setLikes(user.getLikes());
		} else
			blog = lBlog;

		nameView = (TextView) findViewById(R.id.title);
		photosGrid = (ListView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);

		if (adapter == null) {
			items = new ArrayList<MobilePhoto>();
			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(
					handler), new SimpleLoadImageCallback(
					handler), R.layout.likesthumbnail, 350, 350, items);
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);
		}
		pageNumber = 0;
		// Page 0 is requested with lBlog, which may be null.
		currentTask = new LikesTask(this, lBlog, pageNumber, pageSize);
		currentTask.execute((Void) null);
		View more = findViewById(R.id.more);
		more.setOnClickListener(this);

		MobileBlog mb = new MobileBlog(blog);
		ImageView imageView = (ImageView) findViewById(R.id.avatar);
		GetAvatarJob job = new GetAvatarJob(this, imageView, mb, handler);
		Session.thumbnailFetcher.execute(job);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateBookmark();
			}
		};
		handler.post(r);
		// This local shadows the nameView field. addResults later replaces this text with the
		// likes page header.
		TextView nameView = (TextView) findViewById(R.id.title);
		nameView.setText(Strings.ifNull(blog.getTitle(), blog.getName()));
		nameView.setOnClickListener(this);
		TextView book = (TextView) findViewById(R.id.bookmark);
		book.setOnClickListener(this);
	}

	private void updateBookmark() {
		try {
			TextView book = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
			// Normalises the key: "example" becomes "example.tumblr.com", while a name already
			// ending in "tumblr.com" is kept. The value is wrapped in double quotes for the
			// lookup.
			String key = blog.getName();
			if (!key.endsWith("tumblr.com"))
				key += (".tumblr.com");
			BookmarkRecord record = dao.get("name", "\"" + key + "\"");
			if (record == null)
				book.setText(R.string.bookmark);
			else
				book.setText(R.string.bookmarked);
		} catch (Exception e) {
			Log.e("ViewBlog", "updateBookmark", e);
		}
	}

	@Override
	public void dataChanged(Object value) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		// At the end of the list with no results being added, nothing is recycled.
		if (!updating && lastVisibleItem >= totalItemCount)
			return;

		// With pageSize 6 and firstVisibleItem 20, positions 8 to 13 are recycled.
		if (firstVisibleItem >= (pageSize * 2)) {
			try {
				for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem
						- pageSize; i++) {
					MobilePhoto item = adapter.getItem(i);
					Bitmap b = item.getThumbnail();
					if (b != null) {
						item.setThumbnail(null);
						item.setAlreadyQueued(false);
						b.recycle();
					}
				}
			} catch (Exception e) {
				Log.e("viewblog", "roll", e);
			}
		}
		// Keeps two pages below the view: first 0, visible 5, total 30 gives 17 < 30, so positions
		// 17 to 29 are released.
		if (firstVisibleItem + visibleItemCount + (pageSize * 2) < totalItemCount) {
			try {
				for (int i = lastVisibleItem + (pageSize * 2); i < totalItemCount; i++) {
					MobilePhoto item = adapter.getItem(i);
					Bitmap b = item.getThumbnail();
					if (b != null) {
						item.setThumbnail(null);
						item.setAlreadyQueued(false);
						b.recycle();
					}
				}
			} catch (Exception e) {
				Log.e("viewblog", "roll", e);
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View view) {
		// Returns false for every view, so the long press is not consumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View view, int position,
			long id) {
		MobilePhoto photo = adapter.getItem(position);
		if (photo != null) {
			if (Session.loggedIn(ViewLikes.this)) {

				SharedPreferences settings = Session
						.getSettings(ViewLikes.this);
				String longClick = settings.getString("browse.longclick",
						"save");
				// "like" likes the photo; "reblog" opens the Reblog screen with the post id and
				// reblog key; the quick variants run ReblogTask directly, with the queue flag
				// false or true. Reblog options do nothing when the photo has no Post.
				if ("like".equalsIgnoreCase(longClick)) {
					LikeTask task = new LikeTask(ViewLikes.this, photo);
					task.execute((Void) null);
				} else if ("reblog".equalsIgnoreCase(longClick)) {
					Post post = photo.getPost();
					if (post != null) {
						Intent intent = new Intent(ViewLikes.this,
								Reblog.class);
						intent.putExtra("id", String.valueOf(post.getId()));
						intent.putExtra("reblogkey", post.getReblog_key());
						startActivity(intent);
					}
				} else if ("quickreblog".equalsIgnoreCase(longClick)) {
					Post post = photo.getPost();
					if (post != null) {
						ReblogTask task = new ReblogTask(ViewLikes.this,
								String.valueOf(post.getId()),
								post.getReblog_key(), null, false);
						task.setFinish(false);
						task.execute((Void) null);
					}
				} else if ("quickqueue".equalsIgnoreCase(longClick)) {
					Post post = photo.getPost();
					if (post != null) {
						ReblogTask task = new ReblogTask(ViewLikes.this,
								String.valueOf(post.getId()),
								post.getReblog_key(), null, true);
						task.setFinish(false);
						task.execute((Void) null);
					}
				}
				else if ("remix".equalsIgnoreCase(longClick)) {
					PrepareRemixTask task = new PrepareRemixTask(ViewLikes.this, photo);
					task.execute();
				}
				else
					Session.download(ViewLikes.this, null, photo);
			} else
				Session.download(ViewLikes.this, null, photo);
		}
		// Always consumes the long press, so onItemClick does not also run.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		MobilePhoto photo = adapter.getItem(position);
		if (photo != null) {
			if (photo != null) {
				Bitmap b = photo.getThumbnail();
				// A thumbnail already recycled is read back from the row's ImageView and cached
				// under the thumbnail URL for the preview.
				if (b == null) {
					ImageView imageView = (ImageView) view
							.findViewById(R.id.icon);
					BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
					b = d.getBitmap();
				}
				if (b != null)
					CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), b);
				Bundle args = new Bundle();
				// The blog is serialised back to JSON only when one was passed in. A serialisation
				// error is ignored, and the preview opens without it.
				if (lBlog != null) {
					try {
						args.putString("blog",
								JTumblr.instance.toString(lBlog));
					} catch (Exception e) {

					}
				}
				showPreview(adapter, position, pageNumber, pageSize,
						MODE_FAVORITES_STREAM, args);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title:
		case R.id.bookmark:
			if (blog != null) {
				Runnable r = new Runnable() {
					public void run() {
						try {
							// Tries the raw name first, then the name with ".tumblr.com" added, so
							// a record saved under either form is found and deleted. A new record
							// is saved with the suffixed key unless the name already ends with
							// ".tumblr.com".
							String key = blog.getName();
							SimpleDAO<BookmarkRecord> dao = BookmarkRecord
									.getDao(ViewLikes.this);
							BookmarkRecord record = dao.get("name", "\"" + key
									+ "\"");
							if (record == null && !key.endsWith(".tumblr.com")) {
								key += ".tumblr.com";
								record = dao.get("name", "\"" + key + "\"");
							}
							if (record == null) {
								record = new BookmarkRecord();
								record.setName(key);
								record.setTitle(Strings.ifNull(blog.getTitle(), key));
								record.setModified(System.currentTimeMillis());
								record.setCreated(System.currentTimeMillis());
								dao.save(record);
								
								AnalyticsUtils.getInstance(ViewLikes.this).trackEvent(
										"Blogs",
										"Bookmark", blog.getTitle(), 1);
							} else
								dao.delete(record.getLuid());
							Runnable r = new Runnable() {
								@Override
								public void run() {
									updateBookmark();
								}
							};
							handler.post(r);
						} catch (Exception e) {
							Log.e("b", "u", e);
						}
					}
				};
				Session.photoThumbnailFetcher.execute(r);
			}
			break;
		case R.id.more:
			// Loads the next page only while fewer items than the like count have been requested
			// and no task is running. With 20 likes and pageSize 6, pageNumber 2 gives 12 < 20, so
			// page 3 is fetched; then 3*6+6 = 24 >= 20 hides the button.
			if (pageNumber * pageSize < blog.getLikes()
					&& (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
				currentTask = new LikesTask(this, lBlog, ++pageNumber,
						pageSize);
				currentTask.execute((Void) null);
			}
			if ((pageNumber * pageSize) + pageSize >= blog.getLikes())
				findViewById(R.id.more).setVisibility(View.GONE);
			else
				findViewById(R.id.more).setVisibility(View.VISIBLE);

			break;
		}
	}

	/**
	 * Ignores results from any task other than currentTask. A page-0 result replaces the list and
	 * scrolls to the top. The header shows page and page count: page 0 with 20 likes reads
	 * "(1/4)", because ceil(20/6) is 4.
	 */
	public void addResults(LikesTask task, List<MobilePhoto> lMore) {
		try {
			updating = true;
			if(task == currentTask)
			{
				if (lMore != null) {
					if (task.getPageNumber() == 0) {
						adapter.clear();
						photosGrid.smoothScrollToPosition(0);
						
					}
					for (MobilePhoto photo : lMore) {
						adapter.add(photo);	
					}
				}
				if ((pageNumber * pageSize) + pageSize >= blog.getLikes())
					findViewById(R.id.more).setVisibility(View.GONE);
				else
					findViewById(R.id.more).setVisibility(View.VISIBLE);

				nameView.setText(getString(R.string.likes) + " (" + (pageNumber+1) +"/" + (int) Math.ceil((double) blog.getLikes()/pageSize) + ")");	
			}
		} finally {
			// Cleared in finally, so an exception while adding results still lets onScroll resume
			// its end-of-list check.
			updating = false;
		}
	}

	@Override
	protected void onStop() {
		// Releases every thumbnail when the screen stops being visible.
		cleanUp();
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds rows so thumbnails released in onStop are loaded again.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		// Once this is null, a LikesTask that finishes late fails the currentTask check in
		// addResults.
		currentTask = null;
		super.onDestroy();
	}
	/**
	 * Detaches all thumbnails before recycling any of them, so no item refers to a freed bitmap.
	 * Errors are logged and stop the pass.
	 */
	protected void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();

			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
				Bitmap bm = mp.getThumbnail();
				if (bm != null) {
					bms.add(bm);
					mp.setThumbnail(null);
				}
			}

			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}
}
