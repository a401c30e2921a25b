/*
 * Shows a seed (a list of blogs) passed in the intent by guid, name and description, and lets the
 * user trim it and save it as bookmarks. onCreate starts a ViewSeedTask; addResults accepts the
 * PageList only from the task it started and posts AddBlogs(0) to fill the adapter with the first
 * page. The "more" button appends further pages from the same PageList, and a long press removes a
 * blog from both the adapter and the PageList. The save button runs run() through the handler,
 * which bookmarks every blog still in the PageList and then closes the activity.
 */
package com.galreza.stumblr.prime;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.ViewSeedTask;
import com.galreza.stumblr.view.util.PageList;
import com.galreza.stumblr.view.util.SetImage;

public class ViewSeed extends BasicActivity 
	implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	private String name;
	private TextView nameView;
	/**
	 * Created with the activity, so its posted runnables (SetImage, AddBlogs, the save run)
	 * execute on the thread that built the activity.
	 */
	private Handler handler = new Handler();
	private ListView listView;
	private BookmarkListAdapter adapter;
	/**
	 * Starts empty so onClick and run() can iterate it before the task delivers results;
	 * addResults replaces it.
	 */
	private PageList<MobileBlog> data = new PageList<MobileBlog>();
	private ViewSeedTask currentTask;
	private int pageSize = 20;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewseed);

		String guid = getIntent().getStringExtra("guid");
		name = getIntent().getStringExtra("name");
		String description = getIntent().getStringExtra("description");

		nameView = (TextView)findViewById(R.id.name);
		nameView.setText(name);
		((TextView)findViewById(R.id.description)).setText(description);

		listView = (ListView)findViewById(R.id.list);
		adapter = new BookmarkListAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		currentTask = new ViewSeedTask(this, guid);
		currentTask.execute(new Void[]{null});
		
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);

	}

	@Override
	public void started(LoadImageJob item) {
		//called when you're about to start a fetch
	}
	
	@Override
	public void finished(LoadImageJob job) {
		// The image view's tag is compared with the job URL so a bitmap is applied only if the
		// view still wants that URL and has not been rebound to another item; both branches post
		// the same SetImage.
		if (job.getUrl().equals(job.getImageView().getTag())) {
			if (job.getKey() == adapter) {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}else {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}
		}
	}

	@Override
	public void failed(LoadImageJob item) {
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.more) {
			if (data != null) {
				// Appends the next page, then re-checks so the button is hidden as soon as the
				// last page has been shown.
				if (data.hasMorePages(pageSize)) {
					for (MobileBlog item: data.next())
						adapter.add(item);
				}
				if (!data.hasMorePages(pageSize)) {
					v.setVisibility(View.GONE);
				}
				
				// For example, with 40 of 45 blogs shown the title reads "name (40/45)".
				nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
				
			}
		}else {
			// Any click other than "more" (only the save button is wired here) triggers the
			// bookmark save in run().
			handler.post(this);
		}
	}
	
	/**
	 * save bookmarks
	 */
	@Override
	public void run() {
		try {
			ProgressDialog dialog = showProgressDialog(this, "", getString(R.string.pleasewait));
			try {
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
				for (MobileBlog blog: data) {
					// Looks up an existing bookmark by the blog name wrapped in double quotes; a
					// blog already bookmarked is skipped, so saving twice adds no duplicates.
					BookmarkRecord b = dao.get("name", "\""+blog.getName()+"\"");
					if (b == null) {
						b = new BookmarkRecord();
						b.setName(blog.getName());
						// The title falls back to the blog name when the blog has no title.
						b.setTitle(Strings.ifNull(blog.getTitle(), blog.getName()));
						b.setModified(System.currentTimeMillis());
						b.setCreated(System.currentTimeMillis());
						dao.save(b);
					}
				}
			}finally {
				// Dismissed in finally so the dialog closes even when a lookup or save throws; the
				// exception then reaches the outer catch and the activity stays open.
				dialog.dismiss();
			}
			BasicActivity.showMessage(this, R.string.bookmarksimported);
			finish();
		}catch (Exception ex) {
			Log.e("viewseed", "import", ex);
			showErrorMessage(this, R.string.error_unknown);
		}
	}

	/*
	 * when item clicked, show the blog
	 */
	@Override
	public void onItemClick(AdapterView<?> view, View v, int positionInView, long id) {
		MobileBlog item = adapter.getItem(positionInView);
		if (item != null) {
			showBlog(this, null, item, true, false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	{
		MobileBlog item = adapter.getItem(position);
		boolean consumed = false;
		if (item != null) {
			// Removed from the PageList as well, so the blog is not bookmarked by run() and the
			// counts in the title shrink.
			adapter.remove(item);
			data.remove(item);
			consumed = true;
		}
		
		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets the background activity
	 * @param activity
	 */
	@Override
	public void setBackgroundActivity(final boolean activity) {
		View indicatorView = findViewById(R.id.activityIndicator);
		if (indicatorView != null) {
			if (activity) {
				indicatorView.setVisibility(View.VISIBLE);
			}else {
				indicatorView.setVisibility(View.GONE);
			}
		}
	}

	public void addResults(ViewSeedTask task, PageList<MobileBlog> data) {
		// Results from any task other than the one started in onCreate are dropped.
		if (task == currentTask) {
			this.data = data;
			this.data.setPageSize(pageSize);
			handler.post(new AddBlogs(0));
		}
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	class AddBlogs implements Runnable {
		int page = 0;
		public AddBlogs(int page) {
			this.page = page;
		}
		@Override
		public void run() {
			// Page 0 clears the adapter first so a fresh result set replaces what is shown.
			if (page == 0)
				adapter.clear();
			for (MobileBlog item: data.items(page, pageSize)) {
				adapter.add(item);
			}

			// The title count is updated only when more pages remain; otherwise it keeps the plain
			// name set in onCreate.
			if (data.hasMorePages(pageSize)) {
				findViewById(R.id.more).setVisibility(View.VISIBLE);
				nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
			}
		}
	}

}
