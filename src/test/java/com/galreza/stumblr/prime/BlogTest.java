package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.ImageQuery;
import com.galroto.search.R;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A blog as a user reaches it: ViewBlog (header, grid with paging, profile, follow, following
 * strip and list, Follow all, bookmark, comments, reading position), its text posts (ViewPost),
 * its likes (ViewLikes), and a web image search shown as a blog (ViewCloudBlog). The stand-in's
 * blog "erin" (11 photo posts, 11 text posts, 8 shared likes, following dave and citylights) and
 * its user are used only here.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// StandIn.server() is called before any screen reaches the network.
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
		// Each test starts signed out. Tests that need a user call signIn.
		Session.logout(app);
	}

	@After
	public void tearDown()
	{
		Session.logout(app);
		// lastModel is static, so it is cleared so that a later size check reads only that test's
		// model.
		Session.lastModel = null;
	}

	static void layout(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// Nothing lays views out in these tests otherwise. An exact 480 by 800 pass gives lists
		// their children, so getChildAt and paging by scroll work.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static void scrollToEnd(Activity activity, AbsListView list)
	{
		// Selecting the last item and laying out asks for the next page. settle waits for it to
		// arrive.
		list.setSelection(list.getAdapter().getCount() - 1);
		layout(activity);
		StandIn.settle();
	}

	void signIn(String name) throws Exception
	{
		User user = new User();
		user.setName(name);
		// The token and secret are derived from the name the same way following() builds them, so
		// both act as the same user.
		user.setToken(name + "-token");
		user.setSecret(name + "-secret");
		Session.save(app, user);
	}

	/** The Intent a blog's row (bookmark, history: a name and a title) sends, through showBlog. */
	static Intent blogIntent(String name, String title)
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Blog blog = new Blog();
		blog.setName(name);
		blog.setTitle(title);
		BasicActivity.showBlog(from, null, new MobileBlog(blog), false, false);
		// Takes the Intent off the queue, so each call sees only the activity that showBlog
		// started.
		return shadowOf(from).getNextStartedActivity();
	}

	static ViewBlog openBlog(String name)
	{
		// The name doubles as the title, as a row with no title of its own would send.
		ViewBlog activity = Robolectric.buildActivity(ViewBlog.class, blogIntent(name, name)).setup().get();
		StandIn.settle();
		return activity;
	}

	static String text(Activity activity, View parent, int id)
	{
		// With a null parent, the whole activity is searched.
		return ((TextView) (parent == null ? activity.findViewById(id) : parent.findViewById(id))).getText().toString();
	}

	static View page(ViewBlog activity, int page)
	{
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// Page 0 of the pager is the profile.
		pager.setCurrentItem(page);
		layout(activity);
		StandIn.settle();
		return pager;
	}

	static Intent next(Activity activity)
	{
		// Each call consumes one started Intent and returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aBlogShowsItsHeaderAndGridPagesToItsEndAndOpensAPhoto() throws Exception
	{
		ViewBlog activity = openBlog("erin");
		// the header: the title and avatar fetched for a blog known only by name, and the strip of
		// the blogs it follows
		assertEquals("Erin's easel", text(activity, null, R.id.title));
		assertNotNull(((ImageView) activity.findViewById(R.id.avatar)).getDrawable());
		AbsListView strip = (AbsListView) activity.findViewById(R.id.followers);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(2, strip.getAdapter().getCount());
		// the grid: 10 photos, then the last page of one at the end; there it stops
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		// Ten photos a page.
		assertEquals(10, grid.getAdapter().getCount());
		// a cell shows its post's caption as text
		assertEquals("Study 11.", text(activity, grid.getAdapter().getView(0, null, grid), R.id.description));
		scrollToEnd(activity, grid);
		assertEquals(11, grid.getAdapter().getCount());
		// A second scroll to the end adds nothing. The empty page after the last one stops the
		// paging.
		scrollToEnd(activity, grid);
		assertEquals(11, grid.getAdapter().getCount());

		// a tap opens the pager on that photo, paging this blog (mode 1)
		grid.performItemClick(grid.getChildAt(0), 3, 3);
		Intent preview = next(activity);
		assertEquals(ViewPhoto.class.getName(), preview.getComponent().getClassName());
		assertEquals(3, preview.getIntExtra("position", -1));
		assertEquals(1, preview.getIntExtra("mode", -1));
		// the pager goes on from the last page loaded: no empty page was asked for after it
		assertEquals(1, preview.getIntExtra("pagenumber", -1));
		assertEquals("erin.tumblr.com", preview.getBundleExtra("args").getString("blogname"));
		// All 11 loaded photos are handed to the pager through lastModel.
		assertEquals(11, Session.lastModel.size());
	}

	@Test
	public void theProfileShowsDescriptionUrlAndCountsAndSavesTheAvatar() throws Exception
	{
		ViewBlog activity = openBlog("erin");
		View left = page(activity, 0);
		assertEquals("Watercolours, one a day.", text(activity, left, R.id.description));
		TextView url = (TextView) left.findViewById(R.id.url);
		assertEquals("http://erin.tumblr.com/", url.getText().toString());
		// The url is also a link span pointing at the same address.
		assertEquals("http://erin.tumblr.com/", ((Spanned) url.getText()).getSpans(0, url.length(), URLSpan.class)[0].getURL());
		// 22 is the 11 photo posts plus the 11 text posts.
		assertEquals("22", text(activity, left, R.id.posts));
		TextView likes = (TextView) left.findViewById(R.id.likes);
		// A heart character before the count of likes.
		assertEquals("\u2665 8", likes.getText().toString());
		assertEquals(View.VISIBLE, likes.getVisibility());
		ImageView avatar = (ImageView) left.findViewById(R.id.largeavatar);
		assertNotNull(avatar.getDrawable());
		// signed out there is no following to change
		assertEquals(View.GONE, left.findViewById(R.id.follow).getVisibility());

		// a long press on the avatar saves the full-size picture, with the blog's title for grouping
		shadowOf(app).clearStartedServices();
		assertTrue(avatar.performLongClick());
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("Erin's easel", download.getStringExtra("blogtitle"));
		Photo photo = JTumblr.instance.parseString(download.getStringExtra("photo"), Photo.class);
		assertEquals(JTumblr.instance.getBlogAvatarURL("erin.tumblr.com", JTumblr.AvatarSize.HUGE), photo.getOriginal_size().getUrl());
		// The download writes only when external storage reports itself mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// startCommand is called with flags 0 and startId 1.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		File saved = new File(Session.externalDir, Strings.getFileName(photo.getOriginal_size().getUrl(), true, ".jpg"));
		// The file may be written after startCommand returns. This waits up to 100 times 50 ms,
		// which is 5 seconds.
		for ( int i = 0; i < 100 && saved.length() == 0; i++ ) Thread.sleep(50);
		assertTrue(saved.length() > 0);
	}

	/** The names of the blogs the user follows, as the stand-in has them now. */
	static String following(String user) throws Exception
	{
		StringBuilder names = new StringBuilder();
		User u = new User();
		u.setName(user);
		u.setToken(user + "-token");
		u.setSecret(user + "-secret");
		// The first 20 followed blogs, which is more than this test data holds.
		for ( Blog blog : JTumblr.instance.getFollowing(u, 0, 20) ) names.append(blog.getName()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void followAndUnfollowChangeTheFollowingShown() throws Exception
	{
		signIn("erin");
		ViewBlog activity = openBlog("kittens");
		View left = page(activity, 0);
		Button follow = (Button) left.findViewById(R.id.follow);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.followed, "kittens.tumblr.com"), ShadowToast.getTextOfLatestToast());
		// A blog just followed comes first in the list.
		assertEquals("kittens dave citylights", following("erin"));
		// erin's own blog now has it first in its following strip
		AbsListView strip = (AbsListView) openBlog("erin").findViewById(R.id.followers);
		assertEquals(3, strip.getAdapter().getCount());
		assertEquals("Kitten Daily", ((MobileBlog) strip.getAdapter().getItem(0)).getTitle());

		left.findViewById(R.id.unfollow).performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.unfollowed, "kittens.tumblr.com"), ShadowToast.getTextOfLatestToast());
		assertEquals("dave citylights", following("erin"));
		assertEquals(2, ((AbsListView) openBlog("erin").findViewById(R.id.followers)).getAdapter().getCount());
	}

	static BookmarkRecord bookmark(Activity activity, String name) throws Exception
	{
		// get needs the value quoted, so the quotes are added around the name.
		return BookmarkRecord.getDao(activity).get("name", "\"" + name + "\"");
	}

	/** The title shown on the post page at that position of ViewPost's pager. */
	static String postTitle(ViewPager pager, int position)
	{
		for ( int i = 0; i < pager.getChildCount(); i++ )
		{
			View page = pager.getChildAt(i).findViewById(R.id.fragmentmain);
			// Each page carries its pager position as the R.id.handle tag. Pages not attached are
			// not children, so those give null.
			if ( page != null && Integer.valueOf(position).equals(page.getTag(R.id.handle)) ) return ((TextView) page.findViewById(R.id.title)).getText().toString();
		}
		return null;
	}

	static void turnTo(Activity activity, ViewPager pager, int item)
	{
		pager.setCurrentItem(item);
		layout(activity);
		StandIn.settle();
		// A second layout attaches the pages that arrived during settle.
		layout(activity);
	}

	@Test
	public void theTextPostsPageThroughAndBookmarkTheBlog() throws Exception
	{
		// by its long name, as a bookmark or the history opens it (its photos are kept apart)
		ViewBlog blog = openBlog("erin.tumblr.com");
		page(blog, 0).findViewById(R.id.posts).performClick();
		Intent intent = next(blog);
		assertEquals(ViewPost.class.getName(), intent.getComponent().getClassName());
		ViewPost activity = Robolectric.buildActivity(ViewPost.class, intent).setup().get();
		StandIn.settle();
		layout(activity);
		assertEquals("Erin's easel", text(activity, null, R.id.title));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.fragmentpager);
		// The first page holds ten posts.
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals("Note 11", postTitle(pager, 0));
		// two posts from the end the next page is fetched and joins the pager
		turnTo(activity, pager, 8);
		// Turning to item 8 of 10, two from the end, fetched the eleventh post.
		assertEquals(11, pager.getAdapter().getCount());
		turnTo(activity, pager, 10);
		assertEquals(10, pager.getCurrentItem());
		assertEquals("Note 1", postTitle(pager, 10));
		turnTo(activity, pager, 9);
		// Going back and forth at the end asks again and gets an empty page, so the count stays
		// 11.
		turnTo(activity, pager, 10);
		assertEquals(11, pager.getAdapter().getCount());

		// the bookmark there bookmarks the blog; a second tap removes it
		TextView label = (TextView) activity.findViewById(R.id.bookmark);
		label.performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.bookmarked), label.getText().toString());
		assertEquals("Erin's easel", bookmark(activity, "erin.tumblr.com").getTitle());
		label.performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.bookmark), label.getText().toString());
		assertNull(bookmark(activity, "erin.tumblr.com"));
	}

	@Test
	public void postsThatCannotBeFetchedSayWhy() throws Exception
	{
		ViewBlog from = openBlog("erin");
		Blog gone = new Blog();
		gone.setName("nosuchblog");
		from.showPost(gone, null);
		ViewPost activity = Robolectric.buildActivity(ViewPost.class, next(from)).setup().get();
		StandIn.settle();
		assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		// A failed fetch leaves the pager empty rather than showing stale posts.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.fragmentpager)).getAdapter().getCount());
	}

	@Test
	public void theLikesOfABlogShowMoreOpenAndTellItsBookmark() throws Exception
	{
		ViewBlog blog = openBlog("erin");
		// The bookmark is made in ViewBlog first, so ViewLikes has to read it from the database.
		blog.findViewById(R.id.bookmark).performClick();
		StandIn.settle();
		page(blog, 0).findViewById(R.id.likes).performClick();
		Intent intent = next(blog);
		assertEquals(ViewLikes.class.getName(), intent.getComponent().getClassName());
		ViewLikes activity = Robolectric.buildActivity(ViewLikes.class, intent).setup().get();
		StandIn.settle();
		layout(activity);
		// the label tells from the start that the blog is bookmarked
		TextView label = (TextView) activity.findViewById(R.id.bookmark);
		assertEquals(activity.getString(R.string.bookmarked), label.getText().toString());
		// 8 likes, 6 a page: "more" brings the last two and goes away
		ListView list = (ListView) activity.findViewById(R.id.gridview);
		assertEquals(6, list.getAdapter().getCount());
		// 8 likes at 6 a page make 2 pages, and this is page 1 of them.
		assertEquals(activity.getString(R.string.likes) + " (1/2)", text(activity, null, R.id.title));
		View more = activity.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		StandIn.settle();
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(2004L, ((MobilePhoto) list.getAdapter().getItem(7)).getPost().getId());
		assertEquals(activity.getString(R.string.likes) + " (2/2)", text(activity, null, R.id.title));
		assertEquals(View.GONE, more.getVisibility());

		// a tap opens the pager over the blog's likes (mode 2)
		layout(activity);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent preview = next(activity);
		assertEquals(ViewPhoto.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, preview.getIntExtra("mode", -1));
		assertEquals("erin", JTumblr.instance.parseString(preview.getBundleExtra("args").getString("blog"), Blog.class).getName());

		// a tap on the label removes the bookmark
		label.performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.bookmark), label.getText().toString());
		assertNull(bookmark(activity, "erin.tumblr.com"));
	}

	@Test
	public void theFollowingStripAndListOpenBlogsAndFollowAllGoesToMass() throws Exception
	{
		signIn("carol");
		ViewBlog activity = openBlog("erin");
		AbsListView strip = (AbsListView) activity.findViewById(R.id.followers);
		assertEquals("Dave's old maps", ((MobileBlog) strip.getAdapter().getItem(0)).getTitle());
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Intent dave = next(activity);
		assertEquals(ViewBlog.class.getName(), dave.getComponent().getClassName());
		// The "blog" extra is the Blog as JSON.
		assertEquals("dave", JTumblr.instance.parseString(dave.getStringExtra("blog"), Blog.class).getName());

		// the list page fetches the whole list when it is shown; Follow all waits for it
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The pager has three pages: profile, grid, and the following list.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		View followAll = activity.findViewById(R.id.followall);
		assertEquals(View.VISIBLE, followAll.getVisibility());
		followAll.performClick();
		StandIn.settle();
		// While the list is still loading, the first tap starts nothing.
		assertNull(next(activity));
		layout(activity);
		ListView list = (ListView) activity.findViewById(R.id.rightfollowing);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("citylights", JTumblr.instance.parseString(next(activity).getStringExtra("blog"), Blog.class).getName());

		followAll.performClick();
		StandIn.settle();
		Intent mass = next(activity);
		assertEquals(Mass.class.getName(), mass.getComponent().getClassName());
		// Namespace 0 is what Follow all sends.
		assertEquals(0, mass.getIntExtra("namespace", -1));
		Mass screen = Robolectric.buildActivity(Mass.class, mass).setup().get();
		StandIn.settle();
		ListView blogs = (ListView) screen.findViewById(R.id.gridview);
		assertEquals(2, blogs.getAdapter().getCount());
		assertEquals("Dave's old maps", ((MobileBlog) blogs.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void theBlogIsBookmarkedFromItsHeader() throws Exception
	{
		ViewBlog activity = openBlog("erin");
		TextView label = (TextView) activity.findViewById(R.id.bookmark);
		assertEquals(activity.getString(R.string.bookmark), label.getText().toString());
		label.performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.bookmarked), label.getText().toString());
		assertEquals("Erin's easel", bookmark(activity, "erin.tumblr.com").getTitle());
		// opened again it shows as bookmarked; a tap on the title takes it off
		ViewBlog again = openBlog("erin");
		assertEquals(activity.getString(R.string.bookmarked), text(again, null, R.id.bookmark));
		again.findViewById(R.id.title).performClick();
		StandIn.settle();
		assertEquals(activity.getString(R.string.bookmark), text(again, null, R.id.bookmark));
		assertNull(bookmark(activity, "erin.tumblr.com"));
	}

	static ListView comments(ViewBlog activity)
	{
		activity.findViewById(R.id.tags).performClick();
		StandIn.settle();
		layout(activity);
		return (ListView) activity.findViewById(R.id.comments);
	}

	@Test
	public void commentsOnABlogAreListedPostedOpenedAndDeletedByItsOwner() throws Exception
	{
		signIn("bob");
		ViewBlog activity = openBlog("erin");
		ListView list = comments(activity);
		assertEquals(0, list.getAdapter().getCount());
		EditText box = (EditText) activity.findViewById(R.id.comment);
		assertTrue(box.isEnabled());
		box.setText("Lovely washes");
		// Enter in the box posts the comment.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		StandIn.settle();
		assertEquals(1, list.getAdapter().getCount());
		// The box is emptied once the comment is posted.
		assertEquals("", box.getText().toString());

		// the blog's owner finds it among her blog's comments
		Session.logout(app);
		signIn("erin");
		ViewBlog own = openBlog("erin");
		list = comments(own);
		assertEquals(1, list.getAdapter().getCount());
		ObjectCommentRecord comment = (ObjectCommentRecord) list.getAdapter().getItem(0);
		assertEquals("bob", comment.getName());
		assertEquals("Lovely washes", comment.getComment());
		// a tap opens the commenter's blog
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("bob", JTumblr.instance.parseString(next(own).getStringExtra("blog"), Blog.class).getName());
		// a long press deletes it, here and on the service
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		StandIn.settle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, comments(openBlog("erin")).getAdapter().getCount());
	}

	@Test
	public void aBookmarkedBlogKeepsItsReadingPositionForResumeAndSkip() throws Exception
	{
		// not bookmarked: leaving after the second page keeps nothing
		ActivityController<ViewBlog> first = Robolectric.buildActivity(ViewBlog.class, blogIntent("erin", "erin")).setup();
		StandIn.settle();
		scrollToEnd(first.get(), (AbsListView) first.get().findViewById(R.id.gridview));
		first.pause().stop();
		// Without a bookmark, no "index" favorite is written on stop.
		assertNull(FavoriteRecord.get(FavoriteRecord.getDao(app), "index", "erin.tumblr.com"));

		// bookmarked: the page reached is kept as a favorite
		ActivityController<ViewBlog> second = Robolectric.buildActivity(ViewBlog.class, blogIntent("erin", "erin")).setup();
		StandIn.settle();
		second.get().findViewById(R.id.bookmark).performClick();
		StandIn.settle();
		AbsListView grid = (AbsListView) second.get().findViewById(R.id.gridview);
		scrollToEnd(second.get(), grid);
		scrollToEnd(second.get(), grid);
		second.pause().stop();
		FavoriteRecord record = FavoriteRecord.get(FavoriteRecord.getDao(app), "index", "erin.tumblr.com");
		// pageNumber 1 is zero-based. The title shows 2, that is pageNumber plus 1.
		assertEquals(1, record.getPageNumber());
		assertEquals(10, record.getPageSize());
		assertEquals(app.getString(R.string.favpage, 2, "Erin's easel"), record.getTitle());

		// the favorite opens the blog at that page, as the home screen opens it
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Blog blog = new Blog();
		blog.setName(record.getName());
		blog.setTitle(record.getTitle());
		blog.setUrl(record.getUrl());
		BasicActivity.showBlog(from, null, new MobileBlog(blog), false, false, record.getPageNumber(), record.getPageSize());
		ViewBlog reopened = Robolectric.buildActivity(ViewBlog.class, next(from)).setup().get();
		StandIn.settle();
		// Opened at page 1, the grid holds only that page's one photo.
		assertEquals(1, ((AbsListView) reopened.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("Erin's easel", text(reopened, null, R.id.title));

		// Resume puts the kept page in place of the first; Skip adds the page three further on
		ActivityController<ViewBlog> third = Robolectric.buildActivity(ViewBlog.class, blogIntent("erin", "erin")).setup();
		StandIn.settle();
		ViewBlog fresh = third.get();
		grid = (AbsListView) fresh.findViewById(R.id.gridview);
		assertEquals(10, grid.getAdapter().getCount());
		shadowOf(fresh).clickMenuItem(R.id.resume);
		StandIn.settle();
		// The toast names the kept page, 1.
		assertEquals(fresh.getString(R.string.resuming, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(2001L, ((MobilePhoto) grid.getAdapter().getItem(0)).getPost().getId());
		shadowOf(fresh).clickMenuItem(R.id.skip);
		StandIn.settle();
		// Skip goes from page 1 to page 4. With 11 photos at 10 a page that page is empty, so the
		// grid keeps its one photo.
		assertEquals(fresh.getString(R.string.skipping, 4), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		// that page was empty: the position kept is still the last page with photos
		third.pause().stop();
		// An empty page reached by Skip does not overwrite the kept position.
		assertEquals(1, FavoriteRecord.get(FavoriteRecord.getDao(app), "index", "erin.tumblr.com").getPageNumber());
	}

	/** The Intent that shows a web image search as a blog, as the home screen's search makes it. */
	static Intent cloudIntent(String term) throws Exception
	{
		ImageQuery query = new ImageQuery(term);
		// Asks for up to 50 filtered results. The grid shows the 3 that come back.
		query.setFilter(true);
		query.setCount(50);
		CloudMobileBlog cloud = new CloudMobileBlog();
		cloud.setSearchResponse(new YahooSearch().execute(query));
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		BasicActivity.showBlog(from, null, cloud, false, false);
		return next(from);
	}

	@Test
	public void aWebImageSearchShownAsABlogOpensAndSavesItsPictures() throws Exception
	{
		// as the home screen's search makes it: one blog of the image results
		Intent intent = cloudIntent("sunset");
		assertEquals(ViewCloudBlog.class.getName(), intent.getComponent().getClassName());

		ViewCloudBlog activity = Robolectric.buildActivity(ViewCloudBlog.class, intent).setup().get();
		StandIn.settle();
		layout(activity);
		assertEquals("Web: sunset", text(activity, null, R.id.title));
		assertNotNull(((ImageView) activity.findViewById(R.id.avatar)).getDrawable());
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent preview = next(activity);
		assertEquals(ViewPhoto.class.getName(), preview.getComponent().getClassName());
		assertEquals(1, preview.getIntExtra("position", -1));
		// All three results are handed to the pager through lastModel.
		assertEquals(3, Session.lastModel.size());

		shadowOf(app).clearStartedServices();
		// The listener is called directly, and a long press starts the download service for that
		// picture.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("Web: sunset", download.getStringExtra("blogtitle"));
		MobilePhoto third = (MobilePhoto) grid.getAdapter().getItem(2);
		assertEquals(third.getPhoto().getOriginal_size().getUrl(),
				JTumblr.instance.parseString(download.getStringExtra("photo"), Photo.class).getOriginal_size().getUrl());
	}

	/** The text posts opened a second time (their later pages then from the cache) still page on. */
	@Test
	public void theTextPostsOpenedAgainStillPageOn() throws Exception
	{
		for ( int visit = 0; visit < 2; visit++ )
		{
			ViewBlog blog = openBlog("erin");
			page(blog, 0).findViewById(R.id.posts).performClick();
			// four posts a page, so that the eleven take three pages
			ViewPost activity = Robolectric.buildActivity(ViewPost.class, next(blog).putExtra("pagesize", 4)).setup().get();
			StandIn.settle();
			layout(activity);
			ViewPager pager = (ViewPager) activity.findViewById(R.id.fragmentpager);
			// Each turn lands two posts from the current end, which fetches the next page: 8 posts
			// after the first turn, 11 after the second.
			turnTo(activity, pager, 3);
			turnTo(activity, pager, 7);
			// The visit number in the message tells which pass failed.
			assertEquals("visit " + visit, 11, pager.getAdapter().getCount());
		}
	}

	/** Comments that the service does not give say so. */
	@Test
	public void commentsTheServiceDoesNotGiveSayWhy() throws Exception
	{
		ViewBlog activity = openBlog("dave");
		String base = System.getProperty(com.galreza.stumblr.net.Hosts.PROPERTY);
		// nothing but an error page answers under this address
		System.setProperty(com.galreza.stumblr.net.Hosts.PROPERTY, base + "/down");
		try
		{
			comments(activity);
		}
		finally
		{
			// Restored in finally so that later tests reach the server even if comments() throws.
			System.setProperty(com.galreza.stumblr.net.Hosts.PROPERTY, base);
		}
		assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}

	/** J25, J29, J34: a page still coming when the screen stops (another screen opened) is shown on return. */
	@Test
	public void pagesThatArriveWhileStoppedAreShownOnReturn() throws Exception
	{
		// the blog's second page, asked for by a scroll to the end
		ActivityController<ViewBlog> blog = Robolectric.buildActivity(ViewBlog.class, blogIntent("erin", "erin")).setup();
		StandIn.settle();
		AbsListView grid = (AbsListView) blog.get().findViewById(R.id.gridview);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		layout(blog.get());
		// Stopped before settle, so the page arrives while the screen is stopped.
		blog.pause().stop();
		StandIn.settle();
		blog.restart().resume();
		StandIn.settle();
		assertEquals(11, grid.getAdapter().getCount());

		// the likes' second page, asked for by "more"
		page(blog.get(), 0).findViewById(R.id.likes).performClick();
		ActivityController<ViewLikes> likes = Robolectric.buildActivity(ViewLikes.class, next(blog.get())).setup();
		StandIn.settle();
		likes.get().findViewById(R.id.more).performClick();
		likes.pause().stop();
		StandIn.settle();
		likes.restart().resume();
		StandIn.settle();
		assertEquals(8, ((ListView) likes.get().findViewById(R.id.gridview)).getAdapter().getCount());

		// a web image search as a blog, stopped before its first page came (nothing has run the main looper)
		ActivityController<ViewCloudBlog> cloud = Robolectric.buildActivity(ViewCloudBlog.class, cloudIntent("sunset"));
		// The whole lifecycle runs without a settle, so the first page is still pending at stop.
		cloud.create().start().postCreate(null).resume().pause().stop();
		StandIn.settle();
		// visible() attaches the window so the grid can be counted after the page lands.
		cloud.restart().resume().visible();
		StandIn.settle();
		assertEquals(3, ((AbsListView) cloud.get().findViewById(R.id.gridview)).getAdapter().getCount());
	}

	/** J25, J34: opened without a blog, the blog screens close. */
	@Test
	public void withoutABlogTheBlogScreensClose()
	{
		// Only create runs. The empty Intent carries no blog, so the screen finishes there.
		ActivityController<ViewBlog> blog = Robolectric.buildActivity(ViewBlog.class, new Intent()).create();
		assertTrue(blog.get().isFinishing());
		// Destroyed so the finished screen does not stay around for later tests.
		blog.destroy();
		ActivityController<ViewCloudBlog> cloud = Robolectric.buildActivity(ViewCloudBlog.class, new Intent()).create();
		assertTrue(cloud.get().isFinishing());
		cloud.destroy();
	}
}
