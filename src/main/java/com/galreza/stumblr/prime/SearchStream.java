/*
 * Activity that shows a photo search as a paged grid. onCreate starts page 0 with a Search500Task
 * whose photos come back through addResults, and onScroll asks for the next page once the end is
 * visible and the previous task has FINISHED, while freeing thumbnails far from view. The title
 * and bookmark views toggle a favorite record for the term through Session.photoThumbnailFetcher
 * and then refresh the bookmark label on the UI thread. Clicks open a preview with the search
 * parameters; long clicks, by setting, post the photo with an HTML caption, immediately or queued,
 * or download it.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.px.Photo500;
import com.galroto.px.Search500Task;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.SetImage;

import java.util.ArrayList;
import java.util.List;

public class SearchStream extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {

	private Photos500GridAdapter adapter = null;
	private ArrayList<Photo500> items;
	private GridView photosGrid;
	private String term, termName;
	protected Photo500 pickedPhoto;
	/**
	 * The one task whose results addResults keeps; null after onDestroy.
	 */
	private Search500Task currentTask = null;
	private int pageNumber = 0;
	private int pageSize = 10;
	private Handler handler = new Handler();
	/**
	 * Sent to each Search500Task and to the preview bundle.
	 */
	protected int imageSize = 3;
	/**
	 * Overwritten in onCreate from the intent, where getInt gives 0 when the extra is absent, so
	 * the task never sees -100.
	 */
	private int userId = -100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.searchstream);

		// The intent must carry extras, or getExtras returns null and this line throws.
		term = this.getIntent().getExtras().getString("term");
		termName = this.getIntent().getExtras().getString("termName");
		userId = this.getIntent().getExtras().getInt("userid");

		photosGrid = (GridView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);

		items = new ArrayList<Photo500>();

		// The detailed thumbnail layout is the default when the setting is unset.
		if (Session.getSettings(this).getBoolean("browse.detailed", true)) {
			adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnaildetailed, 256, 256, items);
		} else {
			adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnail, 256, 256, items);
		}
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		findViewById(R.id.bookmark).setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(Strings.ifNull(termName, term));
		textView.setOnClickListener(this);

		//load first page
		pageNumber = 0;
		currentTask = new Search500Task(this, userId, term, pageNumber, pageSize, imageSize);
		currentTask.execute(new Void[] { null });

		Runnable r = new Runnable() {

			public void run() {
				updateBookmark();
			}
		};

		// Posted rather than called, so the database lookup runs on a later pass of the UI
		// thread's queue, after onCreate returns.
		handler.post(r);
	}

	public void started(LoadImageJob item) {
	}

	public void finished(LoadImageJob job) {
		// The bitmap is set only if the image view's tag still equals the job's URL, so a grid
		// cell now showing another photo keeps its image.
		if (job.getUrl().equals(job.getImageView().getTag())) {
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(LoadImageJob item) {
	}

	public void dataChanged(Object value) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;

		if (lastVisibleItem >= totalItemCount) {
			// A short first page leaves paging off; with pageSize 10 and 8 results, no second page
			// is requested; a task still running also blocks a new one.
			if ((totalItemCount >= pageSize) && (Integer.MAX_VALUE > totalItemCount) && ((currentTask == null) || (currentTask.getStatus() == AsyncTask.Status.FINISHED))) {
				currentTask = new Search500Task(this, userId, term, ++pageNumber, pageSize, imageSize);
				currentTask.execute(new Void[] { null });
			}
		} else {
			int i;
			if (firstVisibleItem >= (pageSize * 2)) {
				try {
					// Same window as below: with pageSize 10 and first visible 35, indices 15 to
					// 24 lose their thumbnails.
					for (i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++) {
						Photo500 mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();

						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			if ((firstVisibleItem + visibleItemCount) + (pageSize * 2) < totalItemCount) {
				try {
					// Frees everything from two pages past the last visible item to the end of the
					// list.
					for (i = lastVisibleItem + (pageSize * 2); i < totalItemCount; i++) {
						Photo500 mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();

						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public boolean onLongClick(View view) {
		return false;
	}

	public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {
		// Ignores long clicks from any grid not backed by this adapter.
		if (a.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);
			try {
				if (Session.loggedIn(this)) {
					final String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");

					if ("reblog".equalsIgnoreCase(longClickMode)) {
						reblog(item);
					} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
						User fuser = item.getUser();

						// Links the photo page and the owner's profile, with the photo name,
						// username and full name escaped by html(); a description, if
						// Strings.isNull says there is one, follows after two line breaks.
						String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + html(item.getName()) + "</a> by <a href=\"http://500px.com/"
								+ html(fuser.getUsername()) + "\">" + html(fuser.getFullname()) + "</a>";

						String defaultCaption = item.getDescription();

						if (!Strings.isNull(defaultCaption)) {
							captionExtra = captionExtra + "<br><br>" + defaultCaption;
						}

						PostPicTask task = new PostPicTask(this, item.getImage_url(), captionExtra, false);
						task.execute(new Void[] { null });
					} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
						User fuser = item.getUser();

						String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + html(item.getName()) + "</a> by <a href=\"http://500px.com/"
								+ html(fuser.getUsername()) + "\">" + html(fuser.getFullname()) + "</a>";

						String defaultCaption = item.getDescription();

						if (!Strings.isNull(defaultCaption)) {
							captionExtra = captionExtra + "<br><br>" + defaultCaption;
						}

						// Same caption as the quick post; only the final flag is true here.
						PostPicTask task = new PostPicTask(this, item.getImage_url(), captionExtra, true);
						task.execute(new Void[] { null });
					} else {
						Session.download(this, item);
					}
				} else {
					Session.download(this, item);
				}
			} catch (Exception e) {
				// Any failure, including a photo without a user, is only logged, and the long
				// click is still consumed.
				Log.e("SDf", "sdf", e);
			}
		}
		return true;
	}

	/**
	 * Builds the same caption as the quick post branch and starts a PostPicTask with the final
	 * flag false.
	 */
	public void reblog(Photo500 item) {
		try {
			User fuser = item.getUser();

			String captionExtra = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + html(item.getName()) + "</a> by <a href=\"http://500px.com/" + html(fuser.getUsername())
					+ "\">" + html(fuser.getFullname()) + "</a>";

			String defaultCaption = item.getDescription();

			if (!Strings.isNull(defaultCaption)) {
				captionExtra = captionExtra + "<br><br>" + defaultCaption;
			}

			PostPicTask task = new PostPicTask(this, item.getImage_url(), captionExtra, false);
			task.execute(new Void[] { null });
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * A null input stays null, which string concatenation then shows as "null"; "A & B" becomes "A
	 * &amp; B".
	 */
	private static String html(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Runs the favorite lookup on the calling thread and sets the label to bookmarked or not.
	 */
	private void updateBookmark() {
		try {
			TextView bookmark = (TextView) findViewById(R.id.bookmark);

			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
			// Favorites for this screen are keyed by a fixed category type string plus the term.
			FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);

			if (record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}

	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		if (a.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);

			if (item != null) {
				pickedPhoto = item;

				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);

					if (iv != null) {
						// A drawable that is not a BitmapDrawable throws here; that is logged and
						// the preview still opens.
						Session.lastBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}

				try {
					Bundle info = new Bundle();

					// Carries what the preview needs to rerun the same search with the same image
					// size.
					info.putInt("userid", userId);
					info.putString("term", term);
					info.putInt("imagesize", imageSize);
					this.showPreview(adapter, position, pageNumber, pageSize, MODE_SEARCH_STREAM, info);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			}
		}
	}

	public void onClick(View view) {
		// Both the title and the bookmark views toggle the favorite: saved if missing, deleted if
		// present.
		if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {
			Runnable r = new Runnable() {

				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(SearchStream.this);
						FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);

						if (record == null) {
							record = new FavoriteRecord();
							record.setType("500px Category");
							record.setName(term);
							record.setTitle(term);
							record.setUrl(term);
							record.setModified(System.currentTimeMillis());
							record.setCreated(System.currentTimeMillis());
							dao.save(record);

							AnalyticsUtils.getInstance(SearchStream.this).trackEvent("Blogs", "500px Favorite", term, 1L);
						} else {
							// Removes the existing favorite by its luid.
							dao.delete(record.getLuid());
						}

						Runnable r = new Runnable() {

							public void run() {
								updateBookmark();
							}
						};

						// The label update goes back through handler because views are changed on
						// the UI thread.
						handler.post(r);
					} catch (Exception e) {
						Log.e("b", "u", e);
					}
				}
			};

			// The toggle runs through Session.photoThumbnailFetcher's execute rather than inline
			// in the click.
			Session.photoThumbnailFetcher.execute(r);
		}
	}

	public void addResults(Search500Task task, final Photo500[] photos) {
		// Results from a replaced task or a null array are dropped; page 0 clears the grid and
		// scrolls to the top before adding.
		if (task == currentTask && photos != null) {
			if (task.getPageNumber() == 0) {
				adapter.clear();
				photosGrid.smoothScrollToPosition(0);
			}
			for (final Photo500 photo : photos) {
				adapter.add(photo);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the grid so items whose thumbnails were cleared on stop are bound again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		try {
			// The superclass stops first and cleanUp runs after it, both inside one try, so a
			// failure in either is only logged.
			super.onStop();
			cleanUp();
		} catch (Exception e) {
			Log.e("SearchStream", "stop", e);
		}
	}

	@Override
	protected void onDestroy() {
		// Any task still running after destroy no longer matches currentTask, so addResults drops
		// its photos.
		currentTask = null;
		super.onDestroy();
	}

	/**
	 * Detaches thumbnails from all items except pickedPhoto, then recycles them in a separate
	 * pass; errors are only logged.
	 */
	protected void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();

			for (int i = 0; i < stop; i++) {
				Photo500 mp = adapter.getItem(i);

				if (mp != pickedPhoto) {
					Bitmap bm = mp.getThumbnail();

					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}

			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("searchstream", "destroy", e);
		}
	}
}
