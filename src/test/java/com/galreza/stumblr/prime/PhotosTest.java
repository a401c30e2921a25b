package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The photo screens as a user reaches them: a tag's grid (ViewTag) with paging, opening and
 * saving a photo and favoriting the tag; the full-screen pager (ViewPhoto) with its pages, drawer
 * and actions; the rebloggers strip; the photos of one post; the reverse image search handing its
 * pictures to Mass. The stand-in's tag "daily" is on 12 posts (13 photos) that only these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		// Some tests sign in as carol. The others expect the signed-out default, with no reblog
		// offered and a long press that saves.
		Session.logout(app);
		// The grid's tap hands its photos to the pager through this static field, so it is cleared
		// to keep one test's photos from reaching the next.
		Session.lastModel = null;
	}

	/** Lays the screen out at phone size, as drawing it does, so lists and pagers make their rows. */
	static void layout(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// Pagers and lists only create their child views once they are measured and laid out. Both
		// dimensions are EXACTLY, so the size does not depend on content.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Scrolls a list or grid to its last row, as a fling to the end does. */
	static void scrollToEnd(Activity activity, AbsListView list)
	{
		// This assumes the adapter is not empty; an empty one would make the selection -1.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(activity);
		StandIn.settle();
	}

	static Intent tagIntent(String tag)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTag.class);
		intent.putExtra("tag", tag);
		return intent;
	}

	@Test
	public void aTagsGridPagesOpensSavesAndIsFavorited() throws Exception
	{
		ViewTag activity = Robolectric.buildActivity(ViewTag.class, tagIntent("daily")).setup().get();
		StandIn.settle();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		assertEquals("daily", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// the first page: 10 posts, one of them with two photos
		assertEquals(11, grid.getAdapter().getCount());
		scrollToEnd(activity, grid);
		// The second page holds the last 2 posts, one photo each: 11 + 2 = 13.
		assertEquals(13, grid.getAdapter().getCount());
		// the second page was short: no more pages are asked for
		scrollToEnd(activity, grid);
		assertEquals(13, grid.getAdapter().getCount());
		// the tag opened again (its pages now come from the cache) still pages on
		ViewTag again = Robolectric.buildActivity(ViewTag.class, tagIntent("daily")).setup().get();
		StandIn.settle();
		AbsListView againGrid = (AbsListView) again.findViewById(R.id.gridview);
		assertEquals(11, againGrid.getAdapter().getCount());
		scrollToEnd(again, againGrid);
		assertEquals(13, againGrid.getAdapter().getCount());

		// a tap opens the pager at that photo, with the grid's photos and the tag mode
		shadowOf(activity).clearNextStartedActivities();
		// No row view is passed; the position and the id are both 4.
		grid.performItemClick(null, 4, 4);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPhoto.class.getName(), preview.getComponent().getClassName());
		assertEquals(4, preview.getIntExtra("position", -1));
		assertEquals(BasicActivity.MODE_TAG, preview.getIntExtra("mode", -1));
		// The whole grid is handed over, both pages of it, which is 13 photos. The intent carries
		// only the position and the mode.
		assertEquals(13, Session.lastModel.size());

		// signed out, a long press saves the photo into a folder named after the tag
		shadowOf(app).clearStartedServices();
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("daily", download.getStringExtra("blogtitle"));

		// the bookmark favorites the tag, a second tap removes it
		TextView bookmark = (TextView) activity.findViewById(R.id.bookmark);
		bookmark.performClick();
		StandIn.settle();
		assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(activity), "tag", "daily"));
		assertEquals(activity.getString(R.string.bookmarked), bookmark.getText().toString());
		bookmark.performClick();
		StandIn.settle();
		assertNull(FavoriteRecord.get(FavoriteRecord.getDao(activity), "tag", "daily"));
		assertEquals(activity.getString(R.string.bookmark), bookmark.getText().toString());
	}

	@Test
	public void aTagWithNoPostsIsRetriedWithFewerWords() throws Exception
	{
		ViewTag activity = Robolectric.buildActivity(ViewTag.class, tagIntent("black and white photos")).setup().get();
		StandIn.settle();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		// only post 1024 carries "black and white"
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1024L, ((MobilePhoto) grid.getAdapter().getItem(0)).getPost().getId());
	}

	/** The pager as the tag grid opens it, at the given photo of the grid's first page. */
	private ViewPhoto openPager(String tag, int position)
	{
		ViewTag grid = Robolectric.buildActivity(ViewTag.class, tagIntent(tag)).setup().get();
		StandIn.settle();
		((AbsListView) grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		ViewPhoto activity = Robolectric.buildActivity(ViewPhoto.class, intent).setup().get();
		StandIn.settle();
		// Layout runs twice. The first pass makes the pages, whose photo loads then finish in
		// settle. The second pass lays them out with what came in.
		layout(activity);
		StandIn.settle();
		layout(activity);
		return activity;
	}

	/** The page view the pager shows now (the fragment root tagged with its position). */
	static View currentPage(ViewPager pager)
	{
		return currentPage(pager, R.id.fragmentmain);
	}

	static View currentPage(ViewPager pager, int root)
	{
		for ( int i = 0; i < pager.getChildCount(); i++ )
		{
			View page = pager.getChildAt(i).findViewById(root);
			// A pager keeps its neighbouring pages as children too, so the page is picked by the
			// position tag it carries under R.id.handle. Boxing the current item lets equals
			// compare it with the Object tag, and an untagged page never matches.
			if ( page != null && Integer.valueOf(pager.getCurrentItem()).equals(page.getTag(R.id.handle)) ) return page;
		}
		return null;
	}

	@Test
	// the photo is decoded as on a device, from the file the app keeps of it
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePhotoPagerPagesInMoreAndOffersItsDrawerAndActions() throws Exception
	{
		// opened at the last photo of the grid's first page: the next page of the tag comes in
		ViewPhoto activity = openPager("daily", 10);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.fragmentpager);
		assertEquals(10, pager.getCurrentItem());
		assertEquals(13, pager.getAdapter().getCount());

		View page = currentPage(pager);
		assertNotNull(page);
		ImageView preview = (ImageView) page.findViewById(R.id.preview);
		assertNotNull("the photo is shown", preview.getDrawable());

		// zoom: a pinch belongs to the picture, a plain swipe pages
		assertTrue(activity.shouldScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[1].x = 100;
		// The second pointer, with id 1 and x = 100, goes down at index 1, which is shifted into
		// the action. Two pointers make the pinch.
		MotionEvent pinch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		assertFalse(activity.shouldScroll(pinch));

		// the info drawer shows the post's blog; Back closes it before leaving
		SlidingDrawer drawer = (SlidingDrawer) page.findViewById(R.id.slidingDrawer1);
		drawer.open();
		TextView blogName = (TextView) page.findViewById(R.id.blogname);
		assertTrue(blogName.getText().length() > 0);
		// While the drawer is open, touches are not taken as paging.
		assertFalse(activity.shouldScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		// The first Back only closes the open drawer. The second Back, at the end of the test,
		// finishes the activity.
		activity.onBackPressed();
		assertFalse(drawer.isOpened());
		assertFalse(activity.isFinishing());

		// a tap offers save and send to: save downloads into the tag's folder
		shadowOf(app).clearStartedServices();
		preview.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		// Signed out, the reblog action exists in the popup but is not shown.
		assertFalse("no reblog signed out", popup.findViewById(R.id.reblog).isShown());
		popup.findViewById(R.id.download).performClick();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("daily", download.getStringExtra("blogtitle"));
		preview.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sendto).performClick();
		StandIn.settle();
		// Send to only starts the chooser once settled.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// find similar opens the reverse image search for the picture
		preview.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.similar).performClick();
		Intent similar = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPage.class.getName(), similar.getComponent().getClassName());
		assertNotNull(similar.getStringExtra("url"));
		// signed out, a long press saves too
		preview.performLongClick();
		assertNotNull(shadowOf(app).getNextStartedService());
		// signed in, the tap also offers a reblog, on the Reblog screen
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		preview.performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.reblog).isShown());
		ShadowDialog.getLatestDialog().findViewById(R.id.reblog).performClick();
		Intent reblog = shadowOf(activity).getNextStartedActivity();
		assertEquals(Reblog.class.getName(), reblog.getComponent().getClassName());
		assertEquals("1003", reblog.getStringExtra("id"));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theRebloggersStripOpensABlog() throws Exception
	{
		// The strip is only shown with this setting, so it is set before the pager opens.
		Session.getSettings(app).edit().putBoolean("preview.showrebloggers", true).commit();
		// post 1007 (kittens) was reblogged by bob and carol; it is the 8th photo of "daily"
		ViewPhoto activity = openPager("daily", 7);
		AbsListView strip = (AbsListView) activity.findViewById(R.id.bottombar);
		assertEquals(View.VISIBLE, strip.getVisibility());
		List<String> names = new ArrayList<String>();
		for ( int i = 0; i < strip.getAdapter().getCount(); i++ ) names.add(((MobileBlog) strip.getAdapter().getItem(i)).getBlog().getName());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("bob", "carol")));
		int carol = names.indexOf("carol");
		strip.performItemClick(null, carol, carol);
		Intent blog = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
		// The blog travels as the JSON text of a Blog.
		assertEquals("carol", JTumblr.instance.parseString(blog.getStringExtra("blog"), Blog.class).getName());
	}

	@Test
	public void thePhotosOfOnePostPageFromTheTextPost() throws Exception
	{
		// ViewBlog's posts button opens ViewPost with the blog; alice's "A quiet week" holds a picture
		Blog alice = new Blog();
		alice.setName("alice");
		Intent intent = new Intent(app, ViewPost.class);
		intent.putExtra("blog", JTumblr.instance.toString(alice));
		intent.putExtra("guid", "photostest");
		intent.putExtra("pagesize", 10);
		ViewPost posts = Robolectric.buildActivity(ViewPost.class, intent).setup().get();
		StandIn.settle();
		layout(posts);
		ViewPager pager = (ViewPager) posts.findViewById(R.id.fragmentpager);
		View page = null;
		// The search stops at the first page whose picture is visible. If no post has one, page
		// stays null and the assertion below fails.
		for ( int i = 0; i < pager.getAdapter().getCount() && page == null; i++ )
		{
			pager.setCurrentItem(i, false);
			StandIn.settle();
			layout(posts);
			View current = currentPage(pager);
			if ( current != null && current.findViewById(R.id.image).getVisibility() == View.VISIBLE ) page = current;
		}
		assertNotNull("a post with a picture", page);
		page.findViewById(R.id.image).performClick();
		Intent photos = shadowOf(posts).getNextStartedActivity();
		assertEquals(ViewPostPhotos.class.getName(), photos.getComponent().getClassName());

		ViewPostPhotos activity = Robolectric.buildActivity(ViewPostPhotos.class, photos).setup().get();
		StandIn.settle();
		layout(activity);
		StandIn.settle();
		ViewPager photoPager = (ViewPager) activity.findViewById(R.id.fragmentpager);
		Post post = JTumblr.instance.parseString(photos.getStringExtra("post"), Post.class);
		assertEquals(post.getPhotos().length, photoPager.getAdapter().getCount());
		View photoPage = currentPage(photoPager);
		assertNotNull(((ImageView) photoPage.findViewById(R.id.preview)).getDrawable());
		assertTrue(activity.shouldScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

		// a GIF of a post plays in the GIF page (a web view), with the same drawer
		post.getPhotos()[0].getOriginal_size().setUrl(StandInServer.image("dance.gif"));
		BasicActivity.showPhotos(activity, post);
		ViewPostPhotos gif = Robolectric.buildActivity(ViewPostPhotos.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		StandIn.settle();
		layout(gif);
		StandIn.settle();
		View gifPage = currentPage((ViewPager) gif.findViewById(R.id.fragmentpager));
		WebView webView = (WebView) gifPage.findViewById(R.id.webview);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("dance.gif"));
		assertNotNull(gifPage.findViewById(R.id.slidingDrawer1));
	}

	@Test
	public void theReverseImageSearchQueuesOrDownloadsItsPicturesThroughMass() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		String picture = StandInServer.image("kitten-box_500.jpg");
		Intent intent = new Intent(app, ViewPage.class);
		intent.putExtra("url", picture);
		ViewPage page = Robolectric.buildActivity(ViewPage.class, intent).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		// The picture's address goes into the search query URL-encoded as UTF-8.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("searchbyimage?image_url=" + URLEncoder.encode(picture, "UTF-8")));
		// the page loads (not under Robolectric: its callbacks are run as the WebView runs them)
		String base = StandInServer.current().base();
		String[] found = { base + "/similar.example/a.jpg", base + "/i.pinimg.com/192x/b.jpg" };
		// These callbacks are called by hand, in the order a WebView calls them: the page
		// finishes, and then the injected script logs the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://images.google.com/search?tbs=sbi");
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:console.log('MAGIC'"));
		// The logged text must start with the same MAGIC mark as the script above. The two
		// absolute pictures are expected in Mass; the relative "/logo.png" is not counted among
		// them.
		shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("MAGIC<div><a href=\"/x\"><img class=\"t\" src=\"" + found[0]
				+ "\"></a><img alt=\"\" src=\"" + found[1] + "\"><img src=\"/logo.png\"></div>", "", 1, ConsoleMessage.MessageLevel.LOG));

		// queue all: Mass lists the pictures, OK puts them in carol's queue
		int queued = queue("carol").size();
		page.findViewById(R.id.queue).performClick();
		StandIn.settle();
		Intent massIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(Mass.class.getName(), massIntent.getComponent().getClassName());
		// This checks the namespace as the page passes it on; what the value selects is not tested
		// here.
		assertEquals(1, massIntent.getIntExtra("namespace", -1));
		Mass mass = Robolectric.buildActivity(Mass.class, massIntent).setup().get();
		StandIn.settle();
		AbsListView list = (AbsListView) mass.findViewById(R.id.gridview);
		assertEquals(2, list.getAdapter().getCount());
		mass.findViewById(R.id.ok).performClick();
		StandIn.settle();
		List<String> sources = queue("carol");
		assertEquals(queued + 2, sources.size());
		// The pinimg picture is found at 192x but is queued at 236x: ".../192x/b.jpg" goes in as
		// ".../236x/b.jpg".
		assertTrue(sources.toString(), sources.contains(found[0]) && sources.contains(base + "/i.pinimg.com/236x/b.jpg"));
		assertTrue(mass.isFinishing());

		// download all: a long press on OK saves every picture
		Mass again = Robolectric.buildActivity(Mass.class, massIntent).setup().get();
		StandIn.settle();
		shadowOf(app).clearStartedServices();
		again.findViewById(R.id.ok).performLongClick();
		StandIn.settle();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// There are two pictures, so a second service start is expected after the first.
		assertNotNull(shadowOf(app).getNextStartedService());
		// The long press only downloads. The queue stays at the size the OK tap left.
		assertEquals(queued + 2, queue("carol").size());
	}

	/** The picture addresses of the user's queued posts, as the stand-in keeps them. */
	static List<String> queue(String user) throws Exception
	{
		URL url = new URL(StandInServer.current().base() + "/api.tumblr.com/v2/blog/" + user + ".tumblr.com/posts/queue?limit=50");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + user + "-token\"");
		JsonNode posts = new ObjectMapper().readTree(connection.getInputStream()).get("response").get("posts");
		List<String> sources = new ArrayList<String>();
		for ( JsonNode post : posts )
		{
			JsonNode photos = post.get("photos");
			// A queued post without photos still adds an empty entry, so the list's size counts
			// every queued post and the before and after sizes compare.
			sources.add(photos == null ? "" : photos.get(0).get("original_size").get("url").getTextValue());
		}
		return sources;
	}

	/** A picture that the server answers with an error page is not kept as the picture. */
	@Test
	public void aPictureTheServerLacksIsNotKeptAsThePicture() throws Exception
	{
		String url = StandIn.server().base() + "/gone.example/picture.webp";
		com.astrientlabs.jtumblr.Photo.AltSize size = new com.astrientlabs.jtumblr.Photo.AltSize();
		size.setUrl(url);
		size.setWidth(800);
		size.setHeight(600);
		com.astrientlabs.jtumblr.Photo photo = new com.astrientlabs.jtumblr.Photo();
		// The one size serves both as the only alt size and as the original, so any size the page
		// asks for leads to the missing picture.
		photo.setAlt_sizes(new com.astrientlabs.jtumblr.Photo.AltSize[] { size });
		photo.setOriginal_size(size);
		Intent intent = new Intent(app, ViewPhoto.class).putExtra("photo", JTumblr.instance.toString(new MobilePhoto(photo))).putExtra("guid", "gone");
		ViewPhoto activity = Robolectric.buildActivity(ViewPhoto.class, intent).setup().get();
		StandIn.settle();
		layout(activity);
		StandIn.settle();
		// The app keeps a photo in its cache directory as "p_" followed by the file name taken
		// from the URL.
		java.io.File kept = new java.io.File(app.getCacheDir(), "p_" + com.astrientlabs.android.util.Strings.getFileName(url, true, null));
		// no file, or an empty one: nothing of the error page
		assertEquals(0, kept.length());
	}

	/** J39: a tag stopped while its first page is coming shows it on return; a long press on the title starts the tag again from now. */
	@Test
	public void aTagStoppedWhileLoadingShowsItsPageAndALongPressStartsItAgain() throws Exception
	{
		// nothing has run the main looper yet: the page is still coming
		ActivityController<ViewTag> controller = Robolectric.buildActivity(ViewTag.class, tagIntent("daily")).create().start().postCreate(null).resume().pause().stop();
		StandIn.settle();
		ViewTag activity = controller.restart().resume().visible().get();
		StandIn.settle();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		assertEquals(11, grid.getAdapter().getCount());
		scrollToEnd(activity, grid);
		assertEquals(13, grid.getAdapter().getCount());

		// a while later (the pages no longer cached) the first page comes again in place of the grid; the tag is not favorited
		CacheHelper.NETWORK.clear();
		SourcesTest.longPress(activity.findViewById(R.id.title));
		// The same grid view is checked: the restart replaces its rows with a fresh first page.
		assertEquals(11, grid.getAdapter().getCount());
		assertNull(FavoriteRecord.get(FavoriteRecord.getDao(activity), "tag", "daily"));
	}
}
