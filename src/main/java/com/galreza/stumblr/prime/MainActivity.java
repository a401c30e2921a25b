/*
 * Runs the app's home screen as a three-page pager: history on the left, a grid of blogs with a
 * category list and an info drawer in the center, and bookmarks and favorites on the right. The
 * activity is its own listener for nearly every widget, so the shared click, long-click and bind
 * methods dispatch on view id or on cursor identity. A TodayTask, or a SearchTask for classic
 * search, feeds the grid through addResult, which posts each blog to the UI thread. The side pages
 * are built lazily: selecting a page stores its index and posts this activity as a Runnable, and
 * run() creates that page's DAO, cursor and adapter the first time it is shown. Thumbnails load on
 * Session.photoThumbnailFetcher and are freed while scrolling and on pause and stop.
 */
package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.Blog500;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.Record;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.LoadTagImageJob;
import com.galreza.stumblr.tasks.ReadRaw;
import com.galreza.stumblr.tasks.SearchTask;
import com.galreza.stumblr.tasks.SimpleSetCallback2;
import com.galreza.stumblr.tasks.TodayTask;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * One object serves as the listener, view binder, image callback and Runnable for all three pages,
 * so each shared callback first decides which widget or cursor it was called for.
 */
public class MainActivity extends BasicActivity implements ExpandableListView.OnChildClickListener, SimpleCursorTreeAdapter.ViewBinder, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener,
		com.galreza.stumblr.tasks.Callback<LoadImageJob>, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, Runnable, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Grid adapter for the center page; created once in onCreate and filled only through AddBlog
	 * on the UI thread.
	 */
	private TodayGridAdapter2 adapter = null;

	/**
	 * Blog last opened from the grid; cleanUp spares its thumbnail so it stays usable on the
	 * screen that shows it.
	 */
	private MobileBlog pickedBlog;

	/**
	 * Only the task stored here may add rows to the grid; addResult compares against it by
	 * identity.
	 */
	private TodayTask currentTask = null;

	/**
	 * Handler bound to the UI thread, used to move results and bitmaps from worker threads onto
	 * views.
	 */
	private Handler handler = new Handler();

	private GridView gridview;

	private ListView categories;

	private View center;
	private View left;
	private View right;

	private ViewAdapter pagerAdapter;

	private ViewPager pager;

	private SlidingDrawer drawer;

	/**
	 * Used to hide the soft keyboard before a search runs.
	 */
	private InputMethodManager in;

	private AutoCompleteTextView searchField;

	private ExpandableListView shortCuts;
	// last clicked shortcut, reselected on resume
	private int mListPosition = 1;
	/**
	 * Child index within group mListPosition; onChildClick updates both, and onResume reselects
	 * that child.
	 */
	private int mItemPosition = 0;

	/**
	 * Null until the right page is first shown; run() creates it along with shortCuts.
	 */
	private SimpleCursorTreeAdapter shortCutsAdapter;
	/**
	 * Suggestion cursor for the search field; closed in onDestroy.
	 */
	protected Cursor sCursor;
	/**
	 * Children cursors of the shortcuts tree; setViewValue tells rows apart by comparing the bound
	 * cursor with these fields.
	 */
	protected Cursor bCursor;
	protected Cursor fCursor;
	/**
	 * Two fixed group rows for the shortcuts tree, built in run().
	 */
	private MatrixCursor groupCursor;
	private Dialog introDialog;
	/**
	 * History cursor for the left page, ordered by most recently modified.
	 */
	protected Cursor hCursor;

	/**
	 * Wires the search field, the three pager pages and the category list, and starts the first
	 * TodayTask when no grid adapter exists yet.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.today);

		searchField = (AutoCompleteTextView) findViewById(R.id.searchTermField);

		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(this);

		// Suggestions are read ordered by title and shown as the field's autocomplete drop-down.
		sCursor = SuggestionRecord.getDao(this).find("title");
		SuggestionsAdapter sadapter = new SuggestionsAdapter(this, sCursor);
		searchField.setAdapter(sadapter);

		in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		LayoutInflater layoutInflator = getLayoutInflater();

		// The three pages are inflated detached and handed to the pager adapter in order, so left
		// is page 0, center page 1 and right page 2.
		center = layoutInflator.inflate(R.layout.today_center, null);
		left = layoutInflator.inflate(R.layout.today_left, null);
		right = layoutInflator.inflate(R.layout.today_right, null);

		pagerAdapter = new ViewAdapter();

		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);

		pager = (ViewPager) findViewById(R.id.viewpager);

		pager.setAdapter(pagerAdapter);

		// Opening on page 1 shows the grid first; showHistory, showBookmarks and onBackPressed
		// rely on this numbering.
		pager.setCurrentItem(1);

		pager.setOnPageChangeListener(this);

		gridview = (GridView) center.findViewById(R.id.gridview);

		gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		gridview.setVerticalScrollBarEnabled(false);

		// onScroll recycles thumbnails far from the visible window.
		gridview.setOnScrollListener(this);

		if (Session.kindle) {
			gridview.setNumColumns(3);
		}

		if (adapter == null) {
			// The adapter gets a callback bound to the UI-thread handler so thumbnail updates land
			// on the main thread.
			adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), R.layout.todaythumbnail, 256, 256, new ArrayList<MobileBlog>());
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(this);

			currentTask = new TodayTask(this);
			// Results come back one at a time through addResult, tagged with this task.
			currentTask.execute(new Void[] { null });

		}

		findViewById(R.id.mainicon).setOnClickListener(this);
		findViewById(R.id.searchbutton).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);

		drawer = (SlidingDrawer) center.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);

		// Labels are added in display order, and their prefixes ("Booru: ", "Imgur: ", "Instagram:
		// ") are what onItemClick later dispatches on.
		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, R.layout.pxcatrow);
		boolean imageboards = Session.getSettings(this).getBoolean("plugins.imageboards", true);
		boolean imgur = Session.getSettings(this).getBoolean("plugins.imgur", true);
		boolean filter = Session.getSettings(this).getBoolean("search.cloudfilter", true);
		catAdapter.add("Instagram: popular");
		
		if (imgur){
			catAdapter.add("Imgur: hot");
			catAdapter.add("Imgur: user");
			catAdapter.add("Imgur: top");
		}

		// Image-board sources are listed only when that plugin is on, its safe setting is off, the
		// cloud filter is off, and the device locale reports a country other than US.
		if (imageboards && !Session.getSettings(this).getBoolean("plugins.imageboards.safe", true) && !filter) {
			Locale locale = Locale.getDefault();
			if (locale != null && locale.getCountry() != null && !locale.getCountry().equalsIgnoreCase("US")) {
				catAdapter.add("Booru: Konachan.com");
				catAdapter.add("Booru: danbooru.donmai.us");
				catAdapter.add("Booru: sonohara.donmai.us");
				catAdapter.add("Booru: hijiribe.donmai.us");
				catAdapter.add("Booru: ichijou.org");
				catAdapter.add("Booru: behoimi.org");
				catAdapter.add("Booru: yande.re");
			}
		}

		// Remaining entries are the names from Service500's category map; having no prefix, they
		// fall to the search-stream branch in onItemClick.
		Collection<String> cats = Service500.getCategories().values();
		for (String cat : cats) {
			catAdapter.add(cat);
		}

		categories = (ListView) center.findViewById(R.id.categories);
		categories.setOnItemClickListener(this);
		categories.setAdapter(catAdapter);

		center.findViewById(R.id.rate).setOnClickListener(this);
		center.findViewById(R.id.follow).setOnClickListener(this);
		center.findViewById(R.id.like).setOnClickListener(this);
		// Read here and used by setViewValue to decide whether tag favorites get a fetched icon or
		// the default one.
		showTagIcons = Session.getSettings(this).getBoolean("browse.showtagicons", true);
	}

	@Override
	public void onDrawerClosed() {
	}

	/**
	 * Each time the drawer opens it refreshes the network panel: bytes received by this app since
	 * Session.bytesInStart, the active network's type and state, and the what's-new text read from
	 * a raw resource.
	 */
	@Override
	public void onDrawerOpened() {
		// A failure here, for example when no network is active, is only logged, and the fields
		// after the failing step are left unfilled.
		try {
			int uid = android.os.Process.myUid();
			long in = TrafficStats.getUidRxBytes(uid) - Session.bytesInStart;
			TextView view = (TextView) center.findViewById(R.id.bytesin);
			view.setText(Strings.getSizeString(in));
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			TextView view1 = (TextView) center.findViewById(R.id.networktype);
			view1.setText(networkInfo.getTypeName());
			TextView view2 = (TextView) center.findViewById(R.id.networkstate);
			view2.setText(networkInfo.getState().name());

			TextView view3 = (TextView) center.findViewById(R.id.whatsnew);
			ReadRaw rr = new ReadRaw(this, view3, R.raw.whatsnew);
			rr.execute();
		} catch (Exception e) {
			Log.e("main", "trafficstats", e);
		}
	}

	/**
	 * Called when a thumbnail or other row data changes, so the grid redraws its cells.
	 */
	@Override
	public void dataChanged(Object value) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Long press deletes a row: bookmark or favorite children on the shortcuts tree, asking first
	 * if the setting says so, and history rows right away.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = false;
		if (parent.getId() == R.id.shortcuts) {
			// Only child rows are deletable; a long press on a group row is still reported as
			// handled, so it never falls through to other handling.
			if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				try {
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					// The child index comes from converting the flat list position, since the flat
					// position alone counts group rows too.
					long j = shortCuts.getExpandableListPosition(position);
					int childPosition = ExpandableListView.getPackedPositionChild(j);
					Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);

					Record record;
					// Group 1 is backed by bookmark records and the other group by favorites,
					// matching getChildrenCursor.
					if (groupPosition == 1) {
						record = new BookmarkRecord();
					} else {
						record = new FavoriteRecord();
					}
					record.load(cursor);
					if (Session.getSettings(this).getBoolean("bookmarks.confirmdelete", true)) {
						askDelete(R.string.confirmdelete, record);
					} else {
						delete(record);
					}
				} catch (Exception e) {
					Log.e("longclick", "bm", e);
				}
			}
			handled = true;
		} else if (parent.getId() == R.id.history) {
			// History delete needs no confirmation; scroll offsets are captured and restored so
			// the list does not jump after requery.
			Cursor cursor = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);

			int scrollX = hlistView.getScrollX();
			int scrollY = hlistView.getScrollY();
			hdao.delete(record.getLuid());
			hCursor.requery();
			hlistView.scrollTo(scrollX, scrollY);
			handled = true;
		}
		return handled;
	}

	private boolean showTagIcons;

	/**
	 * Binds rows for all cursor-backed lists on this screen; returning false leaves the column to
	 * SimpleCursorAdapter's default binding.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = false;
		// Favorite rows: title, the record's type as description, and an icon chosen by type.
		if (cursor == fCursor) {
			if (view.getId() == R.id.nameinenglish) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(cursor.getColumnIndex("title")));
			} else if (view.getId() == R.id.description) {
				FavoriteRecord record = new FavoriteRecord();
				record.load(cursor);
				TextView textView = (TextView) view;
				textView.setText(record.getType());
			} else if (view.getId() == R.id.icon) {
				FavoriteRecord record = new FavoriteRecord();
				record.load(cursor);

				// "index" favorites show a blog avatar, tag favorites show a fetched tag image
				// when showTagIcons is on, and all others show the static favorite icon.
				if ("index".equals(record.getType())) {
					String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.SMALL);
					ImageView imageView = (ImageView) view;
					// Clearing the old bitmap and tagging the view with the URL keeps a reused row
					// from showing a previous image; the callbacks only set a bitmap if the tag
					// still matches.
					imageView.setImageBitmap(null);
					imageView.setTag(url);

					LoadImageJob job = new LoadImageJob(shortCuts, this, imageView, url, this, 0, 0, true);

					Session.photoThumbnailFetcher.execute(job);
				} else if (showTagIcons && "tag".equals(record.getType())) {
					String url = "tag://" + record.getName();
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(null);
					imageView.setTag(url);

					LoadTagImageJob job = new LoadTagImageJob(shortCuts, url, this, imageView, record.getName(), loadTagImageCallback, 0, 0, true);
					Session.photoThumbnailFetcher.execute(job);
				} else {
					ImageView imageView = (ImageView) view;
					imageView.setImageResource(R.drawable.ic_favorite);
				}
			}
			handled = true;
		} else if (cursor == groupCursor) {
			// group rows use the default binding

		} else if (cursor == bCursor) {
			if (view.getId() == R.id.nameinenglish) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(columnIndex));
				handled = true;
			} else if (view.getId() == R.id.description) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(columnIndex));
				handled = true;
			} else if (view.getId() == R.id.icon) {
				BookmarkRecord record = new BookmarkRecord();
				record.load(cursor);

				String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.SMALL);
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);
				LoadImageJob job = new LoadImageJob(shortCuts, this, imageView, url, this, 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				handled = true;
			}
		} else {
			if (view.getId() == R.id.nameinenglish) {
				BookmarkRecord record = new BookmarkRecord();
				record.load(cursor);
				TextView textView = (TextView) view;
				textView.setText(record.getTitle());
				handled = true;
			} else if (view.getId() == R.id.timestamp) {
				TextView textView = (TextView) view;
				textView.setText(Days.getDaysString(getResources(), cursor.getLong(columnIndex), Locale.getDefault()));
				handled = true;
			} else if (view.getId() == R.id.icon) {
				String name = cursor.getString(columnIndex);
				String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);

				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);

				LoadImageJob job = new LoadImageJob(shortCuts, this, imageView, url, this, 0, 0, true);

				Session.photoThumbnailFetcher.execute(job);
				handled = true;
			} else if (view.getId() == R.id.hicon) {
				String name = cursor.getString(columnIndex);
				String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);

				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);

				// History avatars are keyed to hlistView instead of shortCuts, so the job is tied
				// to the list it draws into.
				LoadImageJob job = new LoadImageJob(hlistView, this, imageView, url, this, 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				handled = true;
			}
		}
		return handled;
	}

	public void started(LoadImageJob item) {
	}

	/**
	 * Runs when an avatar job ends; the bitmap is posted to the UI thread only if the image view
	 * is still tagged with this job's URL, so a row reused for another blog keeps its new image.
	 */
	public void finished(LoadImageJob job) {
		if (job.getUrl().equals(job.getImageView().getTag())) {
			if (job.getKey() == adapter) {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			} else {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}
		}
	}

	public void failed(LoadImageJob item) {
	}

	/**
	 * Callback for tag icons on the shortcuts tree; a failed load falls back to the default
	 * favorite icon, also on the UI thread.
	 */
	public com.galreza.stumblr.tasks.Callback<LoadTagImageJob> loadTagImageCallback = new com.galreza.stumblr.tasks.Callback<LoadTagImageJob>() {

		@Override
		public void started(LoadTagImageJob item) {
		}

		@Override
		public void finished(final LoadTagImageJob job) {
			// The key check limits this callback to jobs started for the shortcuts tree.
			if (job.getUrl().equals(job.getImageView().getTag()) && job.getKey() == shortCuts) {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}
		}

		@Override
		public void failed(final LoadTagImageJob job) {
			if (job.getUrl().equals(job.getImageView().getTag()) && job.getKey() == shortCuts) {
				handler.post(new Runnable() {
					public void run() {
						job.getImageView().setImageResource(R.drawable.ic_favorite);
					}
				});
			}
		}

	};

	public void onPageScrollStateChanged(int arg0) {

	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Last selected pager page, read by run() after onPageSelected posts it.
	 */
	int page;

	/**
	 * Page setup is posted, not done inline, so run() builds the page after the selection callback
	 * has returned.
	 */
	public void onPageSelected(int p) {
		page = p;
		handler.post(this);
	}

	/**
	 * Keeps thumbnails only near the visible window. For example, with first=20, visible=6 and
	 * total=100, last is 26; since 20 >= 12, items 8 to 13 are freed, and since 20+6+12 = 38 <
	 * 100, items 38 to 99 are freed as well.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		// Nothing is freed once the window reaches the end of the list.
		if (lastVisibleItem < totalItemCount) {
			if (firstVisibleItem >= visibleItemCount * 2) {
				for (int i = firstVisibleItem - visibleItemCount * 2; i < (firstVisibleItem - visibleItemCount); i++) {
					try {
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if (b != null) {
							// Clearing the queued flag lets the adapter request the thumbnail
							// again when the item scrolls back into view.
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					} catch (Exception e) {
						Log.e("viewblog", "roll", e);
						break;
					}
				}
			}
			if (firstVisibleItem + visibleItemCount + visibleItemCount * 2 < totalItemCount) {
				for (int i = lastVisibleItem + visibleItemCount * 2; i < totalItemCount; i++) {
					try {
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if (b != null) {
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					} catch (Exception e) {
						Log.e("today", "scroll", e);
						break;
					}
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Only Enter key events start a search; returning false still lets the field handle the action
	 * itself.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			search();
		}
		return false;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Frees grid thumbnails as soon as the screen leaves the foreground; cleanUp also runs again
	 * in onStop.
	 */
	protected void onPause() {
		super.onPause();
		cleanUp();
	}

	/**
	 * On resume either the one-time intro dialog, the pending dashboard, or the restored shortcut
	 * selection is shown, in that priority.
	 */
	protected void onResume() {
		super.onResume();

		if (Session.showIntro) {
			// Clearing the flag first means the intro is shown only once even if this activity
			// resumes again.
			Session.showIntro = false;
			introDialog = new Dialog(this);
			introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			introDialog.setContentView(R.layout.intro_dialog);
			TextView text = (TextView) introDialog.findViewById(R.id.maintitle);
			text.setText(Session.introTitle);
			TextView text1 = (TextView) introDialog.findViewById(R.id.text);
			ReadRaw rr = new ReadRaw(this, text1, R.raw.intro);
			rr.execute();
			ImageView icon1 = (ImageView) introDialog.findViewById(R.id.icon);
			icon1.setImageResource(R.drawable.ic_launcher);
			Button close = (Button) introDialog.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (introDialog != null) {
						introDialog.dismiss();
					}
					// When the intro is showing, opening the dashboard waits until the dialog is
					// closed.
					if (Session.showDashboard) {
						Session.showDashboard = false;
						showTumblr();
					}
				}
			});
			introDialog.show();

			Session.introShown(this);
		} else if (Session.showDashboard) {
			Session.showDashboard = false;
			showTumblr();
		} else {
			// Restores the shortcut child last opened through onChildClick; any failure, such as a
			// stale index after deletions, is logged and ignored.
			if (shortCutsAdapter != null) {
				if (mListPosition > -1) {
					try {
						shortCuts.expandGroup(mListPosition);
						shortCuts.setSelectedChild(mListPosition, mItemPosition, true);
					} catch (Throwable e) {
						Log.e("Main", "resetlist", e);
					}
				}
			}
			if (adapter != null) {
				// Redraws the grid so cells whose thumbnails were freed in cleanUp request them
				// again.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void showHistory() {
		pager.setCurrentItem(0);
	}

	@Override
	public void showBookmarks() {
		pager.setCurrentItem(2);
	}

	/**
	 * One handler for the history list, the category list and the grid, told apart by the parent's
	 * view id; clicks on the bookmarks list do nothing here.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.history) {
			Cursor cursor = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);
			showBlog(this, null, mobileBlog, false, false);
		} else if (parent.getId() == R.id.bookmarks) {

		} else if (parent.getId() == R.id.categories) {
			// The label's prefix picks the screen. For example, "Booru: yande.re" gives
			// substring(7) = "yande.re", and "Imgur: hot" has ':' at 5, so substring(7) gives
			// "hot".
			String cat = String.valueOf(parent.getAdapter().getItem(position));
			if (cat.startsWith("Booru: ")) {
				cat = cat.substring(7);
				Intent intent = new Intent(this, ViewBooru.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else if (cat.startsWith("Imgur: ")) {
				cat = cat.substring(cat.indexOf(':') + 2);
				Intent intent = new Intent(this, ViewImgur.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else if (cat.startsWith("Instagram: ")) {
				cat = cat.substring(cat.indexOf(':') + 2);
				Intent intent = new Intent(this, ViewInstagram.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, SearchStream.class);
				intent.putExtra("term", cat);
				intent.putExtra("userid", -100);
				startActivity(intent);
			}
		} else {
			// Grid items that are Blog500 open a user stream for their user; all others open as a
			// blog.
			pickedBlog = adapter.getItem(position);
			if (pickedBlog != null) {
				if (pickedBlog instanceof Blog500) {
					BasicFragment.showUserStream(this, null, ((Blog500) pickedBlog).getUser(), true, false);
				} else {
					showBlog(this, null, pickedBlog, false, false);
				}
			}
		}
	}

	/**
	 * Shared click handler for header buttons, drawer links and the side-page buttons, dispatched
	 * by view id.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.like) {
			Uri uri = Uri.parse("http://social.example/page");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.follow) {
			Uri uri = Uri.parse("https://profiles.example/posts");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.rate) {
			Uri uri = Uri.parse("https://market.example/app");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.menubutton) {
			toggleCats();
		} else if (view.getId() == R.id.mainicon) {
			showHome();
		} else if (view.getId() == R.id.searchbutton) {
			search();
		} else if (view.getId() == R.id.clearhistory) {
			// History is cleared only once the left page has been built; the flag passed to
			// deleteAll depends on whether an account is linked. Saved search suggestions are
			// cleared every time.
			if (hdao != null && hCursor != null) {
				if (Session.accountLinked(this)) {
					hdao.deleteAll(false);
				} else {
					hdao.deleteAll(true);
				}
				hCursor.requery();
			}
			SuggestionRecord.getDao(this).deleteAll(true);
		} else if (view.getId() == R.id.clearbookmarks) {
			if (bdao != null && bCursor != null) {
				askDelete(R.string.clearbookmarks, fdao);
			}
		} else if (view.getId() == R.id.importitem) {
			Intent intent = new Intent(this, Seeds.class);
			startActivity(intent);
		} else if (view.getId() == R.id.exportitem) {
			Intent intent = new Intent(this, Publish.class);
			startActivity(intent);
		} else if (view.getId() == R.id.apptitle) {
			// The title opens its screen only for a logged-in session.
			if (Session.loggedIn(this)) {
				Intent intent = new Intent(this, Tumblr.class);
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * Flips the category list; a failure, for example before the views exist, is logged instead of
	 * thrown.
	 */
	public void toggleCats() {
		try {
			showCats(categories.getVisibility() != View.VISIBLE);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "toggleCats", e);
		}
	}

	public void showCats(boolean show) {
		if (show) {
			// Showing categories first moves the pager to the center page, where the list lives.
			pager.setCurrentItem(1);
			categories.setVisibility(View.VISIBLE);
		} else {
			categories.setVisibility(View.GONE);
		}
	}

	/**
	 * DAOs for the side pages, created lazily in run() and search(); they stay null until then.
	 */
	protected SimpleDAO<BookmarkRecord> bdao;
	protected SimpleDAO<FavoriteRecord> fdao;
	protected SimpleDAO<SuggestionRecord> sdao;
	protected SimpleDAO<HistoryRecord> hdao;
	private ListView hlistView;

	/**
	 * Takes either a DAO, meaning delete everything it holds, or a single record, and refreshes
	 * the shortcuts tree afterwards.
	 */
	public void delete(Object object) {
		if (object == bdao) {
			if (Session.accountLinked(this)) {
				bdao.deleteAll(false);
			} else {
				bdao.deleteAll(true);
			}
			shortCutsAdapter.notifyDataSetChanged();
		} else if (object == fdao) {
			// Clearing favorites also clears bookmarks, with the same flag chosen by account link.
			if (Session.accountLinked(this)) {
				fdao.deleteAll(false);
				bdao.deleteAll(false);
			} else {
				fdao.deleteAll(true);
				bdao.deleteAll(true);

			}
			shortCutsAdapter.notifyDataSetChanged();
		} else if (object instanceof BookmarkRecord) {
			try {
				BookmarkRecord record = (BookmarkRecord) object;
				// The scroll offset is saved before the delete and restored after the refresh, so
				// the tree keeps its place.
				int scrollX = shortCuts.getScrollX();
				int scrollY = shortCuts.getScrollY();
				bdao.delete(record.getLuid());
				shortCutsAdapter.notifyDataSetChanged();
				shortCuts.scrollTo(scrollX, scrollY);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "deleteb", e);
			}
		} else if (object instanceof FavoriteRecord) {
			try {
				FavoriteRecord record = (FavoriteRecord) object;
				int scrollX = shortCuts.getScrollX();
				int scrollY = shortCuts.getScrollY();
				fdao.delete(record.getLuid());
				shortCutsAdapter.notifyDataSetChanged();
				shortCuts.scrollTo(scrollX, scrollY);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "deletef", e);
			}
		}
	}

	/**
	 * Empties the grid and drops thumbnail jobs still waiting in the fetcher, so no work is spent
	 * on rows that are gone.
	 */
	public void clear() {
		adapter.clear();
		Session.photoThumbnailFetcher.getQueue().clear();
		Session.photoThumbnailFetcher.purge();
	}

	/**
	 * Results are accepted only from the task that is current. A search replaces currentTask, and
	 * onDestroy sets it to null, so rows from an older or abandoned task never reach the grid.
	 * Adding is posted to the UI thread because the adapter may only change there.
	 */
	public void addResult(TodayTask task, MobileBlog blog) {
		if (task == currentTask) {
			handler.post(new AddBlog(blog));
		}
	}

	/**
	 * Tears down in order: stops result delivery, closes every cursor this screen opened,
	 * dismisses the intro, ends the analytics session, then starts SyncService.
	 */
	protected void onDestroy() {
		currentTask = null;
		if (hCursor != null) {
			// Each cursor is released from activity management before it is closed, so the
			// activity does not touch a closed cursor later.
			stopManagingCursor(hCursor);
			hCursor.close();
		}
		if (fCursor != null) {
			stopManagingCursor(fCursor);
			fCursor.close();
		}
		if (bCursor != null) {
			stopManagingCursor(bCursor);
			bCursor.close();
		}
		if (sCursor != null) {
			stopManagingCursor(sCursor);
			sCursor.close();
		}
		try {
			if (introDialog != null) {
				introDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
		AnalyticsUtils.getInstance(this).stopSession();
		try {
			// A failure to start the sync service is logged and does not stop teardown.
			this.startService(new Intent(this, SyncService.class));
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
		super.onDestroy();
	}

	/**
	 * Carries one result to the UI thread, where the grid adapter may be changed.
	 */
	class AddBlog implements Runnable {

		MobileBlog blog;

		public AddBlog(MobileBlog blog) {
			this.blog = blog;
		}

		public void run() {
			MainActivity.this.adapter.add(blog);
		}
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hides the keyboard and suggestions, then searches only when the field holds at least two
	 * characters.
	 */
	public void search() {
		in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchField.dismissDropDown();
		String term = searchField.getText().toString();
		if (!Strings.isNull(term) && term.length() > 1) {
			search(term);
		}
	}

	/**
	 * Routes a query by prefix: "#" for a tag, "*r ", "*b " and "*bt " for the other viewers,
	 * otherwise a search screen or classic in-grid search. Returns true in every case.
	 */
	public boolean search(final String query) {

		pager.setCurrentItem(1);

		if (query.startsWith("#")) {
			Intent intent = new Intent(this, ViewTag.class);
			intent.putExtra("tag", query.substring(1));
			startActivity(intent);
		} else if (query.startsWith("*r ")) {
			Intent intent = new Intent(this, ViewSubreddit.class);
			intent.putExtra("subreddit", query.substring(2).trim());
			startActivity(intent);
		} else if (query.startsWith("*b ")) {
			Intent intent = new Intent(this, ViewBooru.class);
			intent.putExtra("source", query.substring(2).trim());
			startActivity(intent);
		} else if (query.startsWith("*bt ")) {
			Intent intent = new Intent(this, ViewBooruTag.class);
			intent.putExtra("tag", query.substring(3).trim());
			intent.putExtra("server", "http://sonohara.donmai.us");
			intent.putExtra("title", "sonohara.donmai.us");
			startActivity(intent);
		} else {
			boolean classicSearch = Session.getSettings(this).getBoolean("search.classicsearch", false);
			if (classicSearch) {
				// Classic search empties the grid and replaces currentTask, so late rows from the
				// previous task are dropped by addResult.
				clear();
				currentTask = new SearchTask(this, query);
				currentTask.execute(new Void[] { null });
			} else {
				Intent intent = new Intent(this, Search.class);
				intent.putExtra("term", query);
				startActivity(intent);
			}
		}

		// save the term...
		if (sdao == null) {
			sdao = SuggestionRecord.getDao(this);
		}
		SuggestionRecord record = new SuggestionRecord();
		record.setTitle(query);
		SuggestionRecord dupe = sdao.getDupe(record);
		if (dupe == null) {
			sdao.save(record);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.today_menu, menu);
		return true;
	}

	/**
	 * Back steps through the screen's layers: return to the center page, then close the drawer,
	 * then hide categories, and only then leave.
	 */
	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else if (drawer.isOpened()) {
			drawer.close();
		} else if (categories.getVisibility() == View.VISIBLE) {
			toggleCats();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs on the UI thread after a page is selected; it builds the history or shortcuts page the
	 * first time it is shown, and the center page needs nothing.
	 */
	public void run() {
		if (page == 0) {
			if (hdao == null) {
				hdao = HistoryRecord.getDao(this);
				hlistView = (ListView) left.findViewById(R.id.history);
				hlistView.setOnItemClickListener(this);
				hlistView.setOnItemLongClickListener(this);
				left.findViewById(R.id.clearhistory).setOnClickListener(this);
			}
			// The history cursor is reopened if it was closed, otherwise reused; "name" is bound
			// twice so both the avatar and the name text come from it.
			if (hCursor == null || hCursor.isClosed()) {
				hCursor = hdao.find("modified desc");
				startManagingCursor(hCursor);
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.historyrow, hCursor, new String[] { "name",
						"title", "name", "modified" }, new int[] { R.id.hicon, R.id.title, R.id.name,
						R.id.timestamp });
				adapter.setViewBinder(this);
				hlistView.setAdapter(adapter);
			}
		} else if (page == 2) {
			// The shortcuts page is built once; shortCuts being non-null marks that it exists.
			if (shortCuts == null) {
				bdao = BookmarkRecord.getDao(this);
				fdao = FavoriteRecord.getDao(this);

				right.findViewById(R.id.clearbookmarks).setOnClickListener(MainActivity.this);
				right.findViewById(R.id.importitem).setOnClickListener(MainActivity.this);
				right.findViewById(R.id.exportitem).setOnClickListener(this);

				String[] columns = new String[] { "_id", "name" };
				groupCursor = new MatrixCursor(columns, 2);

				// Group row 0 uses the shortcuts label and row 1 the favorites label;
				// getChildrenCursor maps position 1 to bookmarks and others to favorites.
				groupCursor.addRow(new Object[] { 0, getString(R.string.shortcuts) });
				groupCursor.addRow(new Object[] { 1, getString(R.string.favorites) });

				startManagingCursor(groupCursor);

				shortCutsAdapter = new MyExpandableListAdapter(groupCursor,
						R.layout.bookmark_group_row,
						R.layout.bookmark_english_row, new String[] { "name", "name", "name" },
						new int[] { R.id.icon, R.id.title, R.id.description },
						new String[] { "_id", "title", "title", "name" },
						new int[] { R.id.icon, R.id.nameinenglish, R.id.title, R.id.description });

				shortCutsAdapter.setViewBinder(this);

				shortCuts = getExpandableListView();
				shortCuts.setAdapter(shortCutsAdapter);
				shortCuts.setOnChildClickListener(this);
				shortCuts.setOnItemLongClickListener(this);
				shortCuts.setOnItemClickListener(this);
				shortCuts.setGroupIndicator(null);
				// Both groups start expanded so their children show without a tap.
				shortCuts.expandGroup(0);
				shortCuts.expandGroup(1);
				shortCuts.setSaveEnabled(true);
			}
			// Export is shown only while an account is linked, checked on every visit to the page.
			if (Session.accountLinked(this)) {
				right.findViewById(R.id.exportitem).setVisibility(View.VISIBLE);
			} else {
				right.findViewById(R.id.exportitem).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tree adapter whose children come from the bookmark and favorite DAOs, cached in the
	 * activity's fields so setViewValue can recognize them.
	 */
	class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		MatrixCursor blank;

		public MyExpandableListAdapter(Cursor cursor, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
			super(MainActivity.this, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);

			// Empty cursor with the child columns, returned when a DAO yields no cursor so the
			// group simply has no children.
			blank = new MatrixCursor(childrenFrom, 0);
		}

		protected Cursor getChildrenCursor(Cursor groupCursor) {

			Cursor c = null;

			if (groupCursor.getPosition() == 1) {
				// A cursor is queried only if none is open, so each group keeps one cursor,
				// ordered by most recent change.
				if (bCursor == null || bCursor.isClosed()) {
					bCursor = bdao.find("modified desc");
				}
				c = bCursor;
			} else {
				if (fCursor == null || fCursor.isClosed()) {
					fCursor = fdao.find("modified desc");
				}
				c = fCursor;
			}

			if (c == null) {
				c = blank;
			}

			return c;
		}
	}

	/**
	 * Opens the clicked shortcut and remembers its position for onResume; bookmarks open as blogs,
	 * and favorites dispatch on their stored type.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		mListPosition = groupPosition;
		mItemPosition = childPosition;
		if (groupPosition == 1) {
			Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);
			BookmarkRecord record = new BookmarkRecord();
			record.load(cursor);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);
			showBlog(this, null, mobileBlog, false, false);
		} else {
			Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);

			FavoriteRecord record = new FavoriteRecord();
			record.load(cursor);
			if ("tag".equals(record.getType())) {
				Intent intent = new Intent(this, ViewTag.class);
				intent.putExtra("tag", record.getUrl());
				startActivity(intent);
			} else if ("booru".equals(record.getType())) {
				try {
					URL u = new URL(record.getUrl());
					Intent intent = new Intent(this, ViewBooruTag.class);
					intent.putExtra("tag", record.getName());
					intent.putExtra("server", u.getProtocol() + "://" + u.getHost());
					intent.putExtra("title", record.getTitle());
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if ("subreddit".equals(record.getType())) {
				Intent intent = new Intent(this, ViewSubreddit.class);
				intent.putExtra("subreddit", record.getName());
				startActivity(intent);
			}else if ("Instagram Tag".equals(record.getType())) {
				Intent intent = new Intent(this, ViewInstagramTag.class);
				intent.putExtra("tag", record.getName());
				startActivity(intent);
			}  else if ("search".equals(record.getType())) {
				Intent intent = new Intent(this, Search.class);
				intent.putExtra("term", record.getUrl());
				startActivity(intent);
			} else if ("500px Category".equals(record.getType())) {
				Intent intent = new Intent(this, SearchStream.class);
				intent.putExtra("term", record.getUrl());
				intent.putExtra("userid", -100);
				startActivity(intent);
			} else if ("500px User".equals(record.getType())) {
				User user = new User();
				user.setFullname(record.getName());
				user.setUserpic_url(null);
				// The user id is stored in the record's url field as decimal text.
				user.setId(Integer.parseInt(record.getUrl()));
				BasicFragment.showUserStream(this, null, user, false, false);
			} else if ("index".equals(record.getType())) {
				Blog blog = new Blog();
				blog.setName(record.getName());
				blog.setTitle(record.getTitle());
				blog.setUrl(record.getUrl());
				MobileBlog mobileBlog = new MobileBlog(blog);
				// Blog index favorites reopen at their saved page number and page size.
				showBlog(this, null, mobileBlog, false, false, record.getPageNumber(), record.getPageSize());
			}
		}
		// The click is always consumed; favorites of an unknown type do nothing.
		return true;
	}

	private ExpandableListView getExpandableListView() {
		return (ExpandableListView) right.findViewById(R.id.shortcuts);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the grid when the screen becomes visible again, after cleanUp may have freed
		// thumbnails.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		// Cleanup runs before the superclass stop.
		cleanUp();
		super.onStop();
	}

	/**
	 * Runs on both pause and stop. The running task keeps adding its results, which show on
	 * return. Thumbnails of every blog except the one just opened are detached first and
	 * recycled afterwards, so the picked blog keeps its image for the screen it is shown on.
	 */
	protected void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			// Bitmaps are first gathered and detached from their blogs, and only then recycled, so
			// no blog keeps a reference to a recycled bitmap.
			for (int stop = adapter.getCount(), i = 0; i < stop; i++) {
				MobileBlog mp = adapter.getItem(i);
				// Identity comparison with the picked blog keeps its thumbnail alive.
				if (mp != pickedBlog) {
					Bitmap bm = mp.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (Bitmap b : bms) {
				if (b != null) {
					b.recycle();
				}
			}
			// The grid's icon views are then passed to recycleViewGroup; any exception here is
			// logged so pause and stop still finish.
			recycleViewGroup(gridview, R.id.icon);
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}
}
