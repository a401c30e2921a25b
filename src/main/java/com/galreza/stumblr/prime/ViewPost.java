/*
 * Shows a blog's text posts one per page in a swipeable pager, opening at the index passed in the
 * launching intent. The post list `model` is shared by the background fetches, the adapter and the
 * state file. It is written to a per-guid JSON file on every pause and read back only when the
 * activity is recreated. With an empty list, the first page is fetched on a worker thread before
 * the adapter is attached. Selecting a page near the end starts a `PostFetcher` for the next page,
 * and `finished` appends its posts.
 */
package com.galreza.stumblr.prime;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.io.DeleteFile;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.PostFetcher;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPost extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PostFetcher>, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener , ScrollChecker {
	public static final String TAG = "ViewPost";
	private PostFragmentAdapter fragmentAdapter;
	private Blog blog;
	/**
	 * Page size and page number are sent as-is to every `PostFetcher`; `pageNumber` is the last
	 * page requested and is only restored from the saved bundle.
	 */
	private int pageSize;
	private int pageNumber;
	/**
	 * The same list instance is handed to the adapter, so appending here and then calling
	 * `notifyDataSetChanged` is how new pages appear.
	 */
	private ArrayList<Post> model = new ArrayList<Post>();
	private int position;
	/**
	 * Null means no fetch is tracked; `finished` ignores callbacks from any fetcher other than
	 * this one.
	 */
	private PostFetcher fetcher;
	private AstrientViewPager fragmentViewPager;
	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 */
	private Handler handler = new Handler();
	Parcelable state;
	/**
	 * Lives at `files/state/<guid>.vpjson`, so each launch guid keeps its own saved list.
	 */
	private File stateFile;
	private String guid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_post);
		Bundle extras = getIntent().getExtras();
		try
		{
			blog = JTumblr.instance.parseString(extras.getString("blog"), Blog.class);
			position =extras.getInt("position");
			pageNumber = extras.getInt("pagenumber");
			pageSize = extras.getInt("pagesize");
			guid = extras.getString("guid");
			File dir = new File(getFilesDir(), "state");
			dir.mkdirs();
			stateFile = new File(dir,""+guid+".vpjson");

			// Only a recreated activity reloads the list; a fresh launch starts empty and fetches
			// page 0 even if an old file exists.
			if(savedInstanceState != null)
			{
				pageNumber = savedInstanceState.getInt("pagenumber", 0);

				if(stateFile.exists())
				{
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory typeFactory = mapper.getTypeFactory();
					model = JTumblr.instance.parseFile(stateFile, typeFactory.constructCollectionType(ArrayList.class, Post.class));
				}

			}

		}
		catch(Exception exception)
		{
			Log.e(getClass().getName(), "viewm", exception);
			showMessage(exception.getMessage());
		}
		fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
		fragmentViewPager.setScrollChecker(this);
		AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>(){

			@Override
			protected Exception doInBackground(Void... params) {
				Exception result = null;
				try
				{
					// A list restored from the state file skips the fetch, and the pager is built
					// straight from it.
					if(model.isEmpty())
					{
						pageNumber = 0;
						fetcher = new PostFetcher(ViewPost.this, ViewPost.this, blog.getName(), JTumblr.PostType.text, pageNumber, pageSize);
						// a failed fetch is reported here; the pager is still set up afterwards
						Exception fetchError = fetcher.doInForeground();
						if(fetchError == null)
						{
							Post[] posts = fetcher.getPosts();
							if(posts != null)
							{
								for(Post p: posts)
									model.add(p);
							}

						}
						else
						{
							Log.e(getClass().getName(), fetchError.getMessage(), fetchError);
							// The toast is shown from the main thread: this one has no Looper.
							final int message = (fetchError instanceof IOException) ? R.string.error_network : R.string.error_unknown;
							handler.post(new Runnable()
							{
								public void run()
								{
									showMessage(ViewPost.this, message);
								}
							});
						}
						// Clearing the field lets `onPageSelected` start the next page, because it
						// only fetches when no fetcher is tracked.
						fetcher.cancel(true);
						fetcher = null;
					}
				}
				catch(Exception exception)
				{
					result = exception;
					Log.e(TAG, "fill", result);
				}
				return result;
			}

			protected void onPostExecute(Exception result)
			{
				// Runs on the main thread. A failed first fetch still returns null here, so the
				// pager is set up with whatever the list holds.
				if(result == null)
				{

					fragmentAdapter = new PostFragmentAdapter(getSupportFragmentManager(), model);
					fragmentViewPager.removeAllViews();
					fragmentViewPager.setAdapter(fragmentAdapter);
					fragmentViewPager.setOnPageChangeListener(ViewPost.this);

					// Jumps to the requested index only if it exists and the pager is still at 0.
					// Example: position 5 with 20 posts selects page 5; position 25 stays on page
					// 0.
					if(fragmentAdapter.getCount() > position)
					{
						if(fragmentViewPager.getCurrentItem() == 0) fragmentViewPager.setCurrentItem(position);
					}

				}
				else
					showMessage(result.getMessage());
			}

		};
		task.execute();

		MobileBlog mb = new MobileBlog(blog);


		ImageView imageView = (ImageView) findViewById(R.id.avatar);
		GetAvatarJob job = new GetAvatarJob(this, imageView, mb, handler);
		Session.thumbnailFetcher.execute(job);

		Runnable r = new Runnable(){
			public void run()
			{

				updateBookmark();
			}
		};
		// Posted rather than called, so the label lookup runs after `onCreate` returns.
		handler.post(r);

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(Strings.ifNull(blog.getTitle(), blog.getName()));
		textView.setOnClickListener(this);
		findViewById(R.id.bookmark).setOnClickListener(this);

		AnalyticsUtils.getInstance(this).trackEvent("Blogs", "Browse", blog.getName(), 1L);



	}

	private void updateBookmark()
	{
		try
		{

			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<BookmarkRecord> dao =  BookmarkRecord.getDao(this);
			String name = blog.getName();
			if(!name.endsWith("tumblr.com"))
				name += ".tumblr.com";
			// The name is wrapped in double quotes before it is used as the lookup value for the
			// `name` column.
			BookmarkRecord record = dao.get("name", "\""+name+"\"");

			if(record == null)
			{
				bookmark.setText(R.string.bookmark);
			}
			else
			bookmark.setText(R.string.bookmarked);
		}

		catch(Exception exception)
		{
			Log.e("ViewBlog","updateBookmark", exception);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		try
		{
			// Only the page counter goes into the bundle; the post list itself is saved to the
			// state file in `onPause`.
			bundle.putInt("pagenumber", pageNumber);

		}
		catch(Exception exception)
		{
			Log.e("ViewPost", "save", exception);
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			// The whole list is rewritten on each pause. Failures are only logged, so a recreated
			// activity may find no file and refetch.
			JTumblr.instance.toFile(stateFile, model);
		}
		catch(Exception exception)
		{
			Log.e("userStream", "save", exception);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int page) {

		// Triggers within two pages of the end. Example: with 20 posts, selecting page 18 or 19
		// qualifies.
		if(page >= (model.size() - 2))
		{
			// A new fetch starts when none is tracked, or when the last one has finished and
			// reported more data. `pageNumber` is incremented before the request.
			if(fetcher == null || (fetcher.getStatus() == AsyncTask.Status.FINISHED && fetcher.moreData()))
			{
				fetcher = new PostFetcher(this, this, blog.getName(), JTumblr.PostType.text, ++ pageNumber, pageSize);
				fetcher.execute(new Void[]{null});
			}
		}

	}

	public void started(PostFetcher t) {
		setBackgroundActivity(true);

	}

	public void finished(PostFetcher s) {
		setBackgroundActivity(false);
		// Results from a fetcher that is no longer tracked are dropped. Posts whose `valuelet` is
		// null are not appended.
		if(s == fetcher)
		{
			Post[] posts = s.getPosts();
			if(posts != null)
			{


				for(Post p: posts)
				{
					if(p.valuelet != null)
						model.add(p);
				}
				fragmentAdapter.notifyDataSetChanged();
			}
		}

	}

	public void failed(PostFetcher t) {
		setBackgroundActivity(false);

	}

	@Override
	public boolean shouldScroll(MotionEvent event) {

		boolean result = true;

		try
		{

			View view = fragmentViewPager.getFocusedChild();
			View temp = null;
			int stop = fragmentViewPager.getChildCount();
			for(int i=0; i<stop; i++)
			{
				temp = fragmentViewPager.getChildAt(i);
				if(temp != null)
				{
					temp = temp.findViewById(R.id.root);
					if(temp != null && Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(temp.getTag(R.id.handle)))
					{
						view = temp;
						break;
					}
				}

			}
			if(view != null)
			{
				SlidingDrawer drawer = (SlidingDrawer)view.findViewById(R.id.drawer);
				if(drawer != null && drawer.isOpened())
					result = false;
			}
		}
		catch(Exception exception)
		{
			Log.e("viewblog", "roll", exception);
		}

		return result;


	}




	@Override
	public void onClick(View view) {

		switch(view.getId())
		{
		case R.id.title:
		case R.id.bookmark:

			if(blog != null)
			{
				Runnable r = new Runnable(){

					@Override
					public void run() {

						try
						{
							String key = blog.getName();
							SimpleDAO<BookmarkRecord> dao =  BookmarkRecord.getDao(ViewPost.this);
							BookmarkRecord record = dao.get("name", "\""+key+"\"");
							if(record==null)
							{
								if(!key.endsWith(".tumblr.com"))
								{
									key += ".tumblr.com";
									record = dao.get("name", "\""+key+"\"");
								}
							}
							if(record == null)
							{

								record = new BookmarkRecord();
								record.setName(key);
								record.setTitle(Strings.ifNull(blog.getTitle(), key));
								record.setModified(System.currentTimeMillis());
								record.setCreated(System.currentTimeMillis());

								dao.save(record);
								AnalyticsUtils.getInstance(ViewPost.this).trackEvent("Blogs", "Bookmark", blog.getTitle(), 1L);
							}
							else
							{

								dao.delete(record.getLuid());
							}

							Runnable u = new Runnable(){

								@Override
								public void run() {

									updateBookmark();
								}

							};

							handler.post(u);


						}
						catch(Exception exception)
						{
							Log.e("b", "u", exception);
						}


					}};




					Session.photoThumbnailFetcher.execute(r);
			}

			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {



	}

	@Override
	public void onBackPressed() {


		try
		{

			View view = fragmentViewPager.getFocusedChild();

			if(view != null)
			{
				view = view.findViewById(R.id.fragmentmain);

			}
			else
			{
				Integer position = fragmentViewPager.getCurrentItem();
				View temp = null;
				int stop = fragmentViewPager.getChildCount();
				for(int i=0; i<stop; i++)
				{
					temp = fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
					if(temp != null && position.equals(temp.getTag(R.id.handle)))
					{
						view = temp;
						break;
					}
				}
			}


			if(view != null)
			{


				SlidingDrawer drawer = (SlidingDrawer)view.findViewById(R.id.slidingDrawer1);
				if(drawer != null && drawer.isOpened())
				{
					ViewPager pagerX = (ViewPager)drawer.findViewById(R.id.viewpager);
					if(pagerX.getCurrentItem() != 1)
					{
						pagerX.setCurrentItem(1);
						return;
					}
					else
					{
						drawer.close();
						return;
					}

				}

			}

		}
		catch(Exception exception)
		{
			Log.e("ViewPhoto", "backpressed", exception);
		}
		super.onBackPressed();

		// Deletion is queued only on a real exit, so the saved list survives recreation but not
		// leaving the screen.
		DeleteFile deleteFile = new DeleteFile(stateFile);
		Session.thumbnailFetcher.execute(deleteFile);

	}


}
