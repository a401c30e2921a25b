/*
 * Drives one photo page through its lifecycle. onCreate parses the photo, onCreateView builds the
 * page and the three drawer pages, and onStart names the cache file and starts
 * FragmentPreviewTask. That task's started, update and finished callbacks fill in the thumbnail,
 * the image, the details and the note blogs; results count only from currentTask, and none once
 * the page is dead. The drawer's center page is filled on its first opening, and taps and long
 * presses route through onClick and onLongClick. GIFPreviewFragment reuses all of this, overriding
 * getLayout and load.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.android.util.TupleAdapter;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Note;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.FragmentLoadImageJob;
import com.galreza.stumblr.tasks.FragmentPreviewTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * One page of ViewPhoto and ViewPostPhotos, after Photo500PreviewFragment: a photo (MobilePhoto,
 * argument "photo"; its post, argument "post", when the photo lacks one) in the zoomable preview,
 * loaded by FragmentPreviewTask; an info drawer whose pager holds the details (left), the blog,
 * caption and tags (center, the page Back returns to) and the blogs in the post's notes (right);
 * a tap opens the save / send to / reblog popup, a long press runs the browse.longclick action.
 * Argument "tag" names the download folder, as the grids that open the viewer do.
 */
public class PreviewFragment extends BasicFragment implements
		FragmentPreviewTask.FragmentPreviewCallback,
		Callback<FragmentLoadImageJob>,
		SlidingDrawer.OnDrawerOpenListener,
		AdapterView.OnItemClickListener,
		View.OnLongClickListener,
		View.OnClickListener
{
	/**
	 * Parsed in onCreate; GIFPreviewFragment also reads it for its image URL.
	 */
	protected MobilePhoto current;
	protected int position;
	/**
	 * The folder name handed to Session.download.
	 */
	protected String tag;
	protected Handler handler = new Handler();
	/**
	 * The inflated page, kept so GIFPreviewFragment can find its WebView in it.
	 */
	protected View mContentView;
	/**
	 * Named in onStart from the preview URL and handed to the preview task; sendTo and reblog use
	 * it only when it exists and is not empty.
	 */
	protected File cacheFile;
	private ImageView preview;
	private SlidingDrawer drawer;
	private ViewPager pager;
	private View left;
	private View center;
	private View right;
	private ViewAdapter pagerAdapter;
	private TupleAdapter<String, String, String> detailsAdapter;
	private FollowingAdapter notesAdapter;
	private Dialog popupMenu;
	/**
	 * The task whose results count; callbacks from any other task are ignored.
	 */
	private FragmentPreviewTask currentTask;
	/**
	 * The bitmap of the finished image. While it is set, load() starts no new task, and onDestroy
	 * recycles it.
	 */
	private Bitmap loaded;
	/**
	 * Cleared on the first drawer opening.
	 */
	private boolean firstTime = true;
	private NumberFormat nf = Session.numberFormat;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(false);

		Bundle args = getArguments();
		try
		{
			current = JTumblr.instance.parseString(args.getString("photo"), MobilePhoto.class);
			String post = args.getString("post");
			// The post argument is used only when the photo JSON carried no post of its own.
			if (current.getPost() == null && post != null)
			{
				current.setPost(JTumblr.instance.parseString(post, Post.class));
			}
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		position = args.getInt("position");
		tag = args.getString("tag");
	}

	/** The page layout: root fragmentmain, slidingDrawer1 with infopager, the image view. */
	protected int getLayout()
	{
		return R.layout.brilliance_previewfragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(getLayout(), null);
		// The hosts find the current page's view by this tag.
		mContentView.setTag(R.id.handle, position);

		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerOpenListener(this);

		preview = (ImageView) mContentView.findViewById(R.id.preview);
		// A layout without R.id.preview, as a subclass's may be, gets the tap and long-press
		// listeners on R.id.webview instead.
		View image = preview != null ? preview : mContentView.findViewById(R.id.webview);
		image.setOnClickListener(this);
		image.setOnLongClickListener(this);

		left = inflater.inflate(R.layout.px_viewphoto_left, null);
		center = inflater.inflate(R.layout.px_viewphoto_center, null);
		// All three drawer pages are inflated now. The left page is filled on each start, the
		// center on the first drawer opening, and the right when note blogs arrive.
		right = inflater.inflate(R.layout.px_viewphoto_right, null);
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);

		pager = (ViewPager) mContentView.findViewById(R.id.infopager);
		// Opens on the center page, as the hosts' Back handling expects.
		handler.post(new Runnable()
		{
			public void run()
			{
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(1);
			}
		});
		return mContentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Prefixed p_ and named from the preview URL, so the same photo maps to the same cache
		// file across starts.
		cacheFile = new File(getActivity().getCacheDir(), "p_" + Strings.getFileName(current.getPreviewUrl(), true, null));

		// A new details adapter on every start. showDetails(currentTask) refills it from what an
		// earlier task already learned; currentTask is null before the first load.
		detailsAdapter = new TupleAdapter<String, String, String>(getActivity(), R.layout.tuplessplit, R.id.first, R.id.second);
		((ListView) left.findViewById(R.id.details)).setAdapter(detailsAdapter);
		showDetails(currentTask);
		load();
	}

	/** Loads the image, unless an earlier start already did. */
	protected void load()
	{
		if (loaded == null)
		{
			currentTask = new FragmentPreviewTask(this, current, cacheFile);
			currentTask.execute((Void) null);
		}
	}

	private void showDetails(FragmentPreviewTask task)
	{
		// Cleared first on each call, so calling it again from update or finished does not
		// duplicate rows.
		detailsAdapter.clear();
		Post post = current.getPost();
		if (post != null)
		{
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.page_blog), post.getBlog_name()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.created), Dates.format(new Date(post.getTimestamp() * 1000L), "MMM dd, yyyy H:mm")));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.page_notes), nf.format(post.getNote_count())));
		}
		// Dimension and type rows wait until the task knows a width; for example, width 1280 and
		// height 960 show as 1280 x 960. The size row needs a length above zero.
		if (task != null && task.getImageWidth() > 0)
		{
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.page_dimensions), task.getImageWidth() + " x " + task.getImageHeight()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.page_type), task.getImageType()));
		}
		if (task != null && task.getLength() > 0)
		{
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.page_filesize), Strings.getSizeString(task.getLength())));
		}
	}

	public void started(FragmentPreviewTask task)
	{
		setBackgroundActivity(true);
		// The grid's thumbnail stands in until the full image is there.
		if (preview.getDrawable() == null)
		{
			AstrientBitmapDrawable thumbnail = task.getThumbnail();
			if (thumbnail != null)
			{
				preview.setImageDrawable(thumbnail);
			}
		}
	}

	public void update(FragmentPreviewTask task)
	{
		// Progress from a replaced task, or arriving after the page is dead, is dropped.
		if (task == currentTask && !dead)
		{
			showDetails(task);
		}
	}

	public void finished(FragmentPreviewTask task)
	{
		// Called before the stale check, so the true set in started is matched by false even for a
		// replaced task.
		setBackgroundActivity(false);
		if (task != currentTask || dead)
		{
			return;
		}
		AstrientBitmapDrawable image = task.getImage();
		if (image != null)
		{
			// Keeping the bitmap marks the image as loaded for load() and for recycling in
			// onDestroy.
			loaded = image.getBitmap();
			preview.setImageDrawable(image);
		}
		showDetails(task);
		// The task has loaded the post's notes along with the image.
		Post post = current.getPost();
		if (post != null && post.getNotes() != null)
		{
			// Keyed by blog name in arrival order, so each blog shows once: notes from a, b, a
			// give [a, b]. Notes with no blog name are skipped.
			Map<String, MobileBlog> blogs = new LinkedHashMap<String, MobileBlog>();
			for (Note note : post.getNotes())
			{
				if (note.getBlog_name() != null && !blogs.containsKey(note.getBlog_name()))
				{
					Blog b = new Blog();
					b.setName(note.getBlog_name());
					blogs.put(note.getBlog_name(), new MobileBlog(b));
				}
			}
			showBlogs(new ArrayList<MobileBlog>(blogs.values()));
		}
	}

	public Activity getActivity(FragmentPreviewTask task)
	{
		// Null once the page is dead, so the task has no activity to act on.
		return dead ? null : getActivity();
	}

	/** Fills the drawer's right page with the blogs of the post's notes. */
	protected void showBlogs(List<MobileBlog> blogs)
	{
		// The adapter and the list's click listener are set up on the first call. Later calls,
		// including GIFPreviewFragment's, clear and refill it.
		if (notesAdapter == null)
		{
			notesAdapter = new FollowingAdapter((BasicActivity) getActivity(), R.layout.followingrow, new ArrayList<MobileBlog>());
			ListView list = (ListView) right.findViewById(R.id.comments);
			list.setAdapter(notesAdapter);
			list.setOnItemClickListener(this);
		}
		notesAdapter.clear();
		for (MobileBlog blog : blogs)
		{
			notesAdapter.add(blog);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes notesAdapter, the adapter behind the list.
		BasicActivity.showBlog(getActivity(), null, notesAdapter.getItem(position), false, false);
	}

	public void onDrawerOpened()
	{
		try
		{
			// Filled on the first open only, or the tags would be added again.
			if (firstTime)
			{
				firstTime = false;
				Post post = current.getPost();

				TextView textView = (TextView) center.findViewById(R.id.title);
				// With no post, or with neither a title nor a source title, the untitled string is
				// shown.
				String title = post == null ? null : Strings.ifNull(post.getTitle(), post.getSource_title());
				textView.setText(Strings.ifNull(title, getString(R.string.untitled)));

				String caption = current.getCaption();
				if (caption != null)
				{
					// Only these tags survive Jsoup.clean. Linkify.ALL then turns web addresses,
					// emails, phone numbers and map addresses in the text into links.
					Whitelist whitelist = Whitelist.none();
					whitelist.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
					textView = (TextView) center.findViewById(R.id.description);
					textView.setAutoLinkMask(Linkify.ALL);
					textView.setText(Html.fromHtml(Jsoup.clean(caption, whitelist)));
				}

				// The avatar and the blog name get click listeners only here, so onClick reaches
				// its avatar branch only when a post exists.
				if (post != null)
				{
					ImageView avatar = (ImageView) center.findViewById(R.id.avatar);
					avatar.setOnClickListener(this);
					String url = JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.DEFAULT);
					// Loaded at 72 by 72 through the shared fetcher, and queued only when
					// setFromCache() returns true.
					FragmentLoadImageJob job = new FragmentLoadImageJob(post, this, avatar, url, this, 72, 72, true);
					if (job.setFromCache())
					{
						Session.photoThumbnailFetcher.execute(job);
					}

					textView = (TextView) center.findViewById(R.id.blogname);
					textView.setText(post.getBlog_name());
					textView.setOnClickListener(this);

					textView = (TextView) center.findViewById(R.id.subtitle);
					textView.setText(Days.getDaysString(getResources(), post.getTimestamp() * 1000L, Locale.getDefault(), 30L, "MMMMM dd, yyyy"));

					if (post.getTags() != null)
					{
						LayoutInflater inflater = getLayoutInflater(null);
						ViewGroup tags = (ViewGroup) center.findViewById(R.id.tags);
						// Tag views share R.id.textview; onClick opens ViewTag with the tapped
						// view's text.
						for (String name : post.getTags())
						{
							View view = inflater.inflate(R.layout.tag, null);
							textView = (TextView) view.findViewById(R.id.textview);
							textView.setText(name);
							textView.setOnClickListener(this);
							tags.addView(view);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("PreviewFragment", "onDrawerOpened", e);
		}
	}

	public void started(FragmentLoadImageJob job)
	{
	}

	public void finished(FragmentLoadImageJob job)
	{
		// Applied only when the job's tags still match, and through the handler rather than on the
		// calling thread.
		if (job.tagsMatch())
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(FragmentLoadImageJob job)
	{
	}

	public void onClick(View v)
	{
		// Every click dismisses an open popup first, so each menu action also closes it.
		// R.id.close matches no branch below, so dismissal is all it does.
		if (popupMenu != null)
		{
			popupMenu.dismiss();
		}
		int id = v.getId();
		if (id == R.id.preview || id == R.id.webview)
		{
			showPopup();
		}
		else if (id == R.id.download)
		{
			download();
		}
		else if (id == R.id.sendto)
		{
			sendTo();
		}
		else if (id == R.id.reblog)
		{
			reblog();
		}
		else if (id == R.id.similar)
		{
			Intent intent = new Intent(getActivity(), ViewPage.class);
			// ViewPage gets the original image's URL.
			intent.putExtra("url", current.getOriginalUrl());
			startActivity(intent);
		}
		else if (id == R.id.avatar || id == R.id.blogname)
		{
			Blog blog = new Blog();
			blog.setName(current.getPost().getBlog_name());
			BasicActivity.showBlog(getActivity(), null, new MobileBlog(blog), false, false);
		}
		else if (id == R.id.textview)
		{
			Intent intent = new Intent(getActivity(), ViewTag.class);
			intent.putExtra("tag", ((TextView) v).getText().toString());
			startActivity(intent);
		}
	}

	public void showPopup()
	{
		try
		{
			// A new dialog per tap; popupMenu keeps the latest one so that onClick and onPause can
			// dismiss it.
			popupMenu = new Dialog(getActivity());
			popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupMenu.setContentView(R.layout.bpopupmenu_dialog);
			popupMenu.findViewById(R.id.download).setOnClickListener(this);
			popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
			popupMenu.findViewById(R.id.close).setOnClickListener(this);
			// The reverse image search (ViewPage) looks for the picture on the web.
			popupMenu.findViewById(R.id.similar).setVisibility(View.VISIBLE);
			popupMenu.findViewById(R.id.similar).setOnClickListener(this);
			// Reblogging needs a signed-in user.
			if (Session.loggedIn(getActivity()))
			{
				// Signed out, the reblog button gets no listener, so tapping it does nothing.
				popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
				popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
			}
			popupMenu.show();
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "showPopup", e);
		}
	}

	private void download()
	{
		Session.download(getActivity(), tag, current);
	}

	public void sendTo()
	{
		try
		{
			// The loaded file when there is one, else the image's address.
			if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0)
			{
				new ShareTask(getActivity(), cacheFile).execute();
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, current.getOriginalUrl());
				startActivity(Intent.createChooser(intent, getString(R.string.sendto)));
			}
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "sendTo", e);
		}
	}

	/**
	 * A Tumblr post is reblogged through the Reblog screen. A photo of another source is posted:
	 * from the loaded file through PicConfirm, else from its address, crediting its page.
	 */
	public void reblog()
	{
		try
		{
			Post post = current.getPost();
			if (post != null && post.getReblog_key() != null)
			{
				Intent intent = new Intent(getActivity(), Reblog.class);
				intent.putExtra("id", String.valueOf(post.getId()));
				intent.putExtra("reblogkey", post.getReblog_key());
				startActivity(intent);
			}
			else if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0)
			{
				Intent pick = new Intent(getActivity(), PicConfirm.class);
				pick.setData(Uri.fromFile(cacheFile));
				if (current.getPostUrl() != null)
				{
					pick.putExtra("captionextra", credit());
				}
				// Started on the activity, so the result carrying ACTION_REQUEST_PIC_PICKED goes
				// to the activity's onActivityResult, not this fragment's.
				getActivity().startActivityForResult(pick, BasicActivity.ACTION_REQUEST_PIC_PICKED);
			}
			else
			{
				post(false);
			}
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "reblog", e);
		}
	}

	private String credit()
	{
		String url = current.getPostUrl();
		// For a page URL u this gives <a href="u">u</a>, with the URL as both the link target and
		// the link text.
		return "<a href=\"" + url + "\">" + url + "</a>";
	}

	/** Posts (or queues) the photo from its address: as a reblog for a Tumblr post. */
	private void post(boolean queue)
	{
		Post post = current.getPost();
		if (post != null && post.getReblog_key() != null)
		{
			// Reblogs from the post id and reblog key; queue is passed through to choose queueing
			// over publishing.
			ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, queue);
			task.setFinish(false);
			task.execute((Void) null);
		}
		else
		{
			// Credits the page when its URL is known; otherwise the photo's caption is used.
			String caption = current.getPostUrl() == null ? current.getCaption() : credit();
			new PostPicTask(getActivity(), current.getOriginalUrl(), caption, queue).execute((Void) null);
		}
	}

	public boolean onLongClick(View v)
	{
		try
		{
			// Signed out, or with an action not known, a long press saves the photo.
			String action = Session.loggedIn(getActivity())
					? Session.getSettings(getActivity()).getString("browse.longclick", "save") : "save";
			// like needs a post. Without one, the checks below fall through to download, just as
			// an unknown action does.
			if ("like".equalsIgnoreCase(action) && current.getPost() != null)
			{
				new LikeTask((BasicActivity) getActivity(), current).execute((Void) null);
			}
			else if ("reblog".equalsIgnoreCase(action))
			{
				reblog();
			}
			else if ("quickreblog".equalsIgnoreCase(action))
			{
				post(false);
			}
			else if ("quickqueue".equalsIgnoreCase(action))
			{
				post(true);
			}
			else if ("remix".equalsIgnoreCase(action))
			{
				new PrepareRemixTask((BasicActivity) getActivity(), current).execute();
			}
			else
			{
				download();
			}
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "onLongClick", e);
		}
		// Returning true consumes the long press, so the tap's popup does not also open.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The popup is closed when the page pauses, so it does not stay open over a page that is
		// no longer in front.
		if (popupMenu != null)
		{
			popupMenu.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The loaded image is this page's own; it is taken off the view before it is recycled.
		if (loaded != null)
		{
			// loaded is set only after the image was put on preview, so preview exists here.
			preview.setImageDrawable(null);
			loaded.recycle();
			loaded = null;
		}
	}
}
