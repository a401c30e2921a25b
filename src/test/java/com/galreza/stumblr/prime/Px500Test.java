package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.amazon.device.ads.AdLayout;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The 500px screens (J62-J65): a category's stream, the photo pager (Gallery) with its commenters
 * and its ad page, the photo page with its drawer, and a photographer's stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Px500Test
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// Activities begin loading in setup(), so the StandIn server has to be up before any of
		// them is built.
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		// Two tests save a login; logging out here keeps the next test from starting with it.
		Session.logout(app);
		// A static field outlives the test, so it is cleared to keep one test's value out of the
		// next.
		Session.last500Model = null;
	}

	/** J62, J63: the stream pages on; the pager opened from it pages on too, ends in the ad page, and its commenters open their streams. */
	@Test
	public void categoryStreamAndGallery()
	{
		// The -100 userid given here is the one the category link hands back in photoPage.
		SearchStream stream = Robolectric.buildActivity(SearchStream.class, new Intent().putExtra("term", "Black and White").putExtra("userid", -100)).setup().get();
		// Loading runs in the background; without settling, the grid would still be empty.
		StandIn.settle();
		assertEquals("Black and White", SourcesTest.text(stream, R.id.title));
		GridView grid = (GridView) stream.findViewById(R.id.gridview);
		assertEquals(10, grid.getCount());
		assertEquals(314, ((Photo500) grid.getItemAtPosition(0)).getId());
		// getNextStartedActivity also takes the Intent off the queue, so later checks see only
		// newer ones.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent opened = shadowOf(stream).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), opened.getComponent().getClassName());
		// The Intent was taken before this scroll, and the Gallery built from it still counts 10
		// below.
		SourcesTest.scrollToEnd(grid);
		assertEquals(11, grid.getCount());

		Gallery gallery = Robolectric.buildActivity(Gallery.class, opened).setup().get();
		StandIn.settle();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.fragmentpager);
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// the banner of the ad stand-in
		assertTrue(((ViewGroup) gallery.findViewById(R.id.ad_view)).getChildAt(0) instanceof AdLayout);

		// the two who commented on the first photo, each opening their stream
		GridView commenters = (GridView) gallery.findViewById(R.id.bottombar);
		assertEquals(2, commenters.getCount());
		// The view may be null: the listener picks the commenter by position, here the second.
		commenters.performItemClick(null, 1, 1);
		Intent user = shadowOf(gallery).getNextStartedActivity();
		assertEquals(UserStream.class.getName(), user.getComponent().getClassName());
		assertTrue(user.getStringExtra("user").contains("saltandstone"));

		// near the end the next page comes, and then the ad page
		pager.setCurrentItem(9);
		// Moving to the last of 10 pages asks for the next page. The count of 12 is the 11 photos
		// the stream reached above plus the ad page at the end.
		StandIn.settle();
		assertEquals(12, pager.getAdapter().getCount());
		pager.setCurrentItem(11);
		StandIn.settle();
		// Page 11 is the last one, so page() finds it as the untagged child without a drawer.
		View ad = page(pager, 11);
		assertNotNull(ad);
		ad.findViewById(R.id.preview).performClick();
		Intent store = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("details?id="));

		// a photo without a description or name shows none on a row last used for another
		Photo500 bare = new Photo500();
		// Only the description and name are missing; the image is the first photo's.
		bare.setImage_url(((Photo500) grid.getItemAtPosition(0)).getImage_url());
		((Photos500GridAdapter) grid.getAdapter()).add(bare);
		// The row is first filled for photo 0 and then reused for the bare photo. The empty texts
		// show the adapter clears the old values rather than leaving them.
		View row = grid.getAdapter().getView(grid.getCount() - 1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals("", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.notecount)).getText().toString());
	}

	/** J64: a preview the server answers with an error is not kept as the picture, so a later open fetches it again. */
	@Test
	public void previewAnsweredWithAnErrorIsNotKept() throws Exception
	{
		Photo500 photo = Service500.instance.getUserStream(201, 0, 3, 3, "created_at").getPhotos()[0];
		// The picture now points at a path the server answers with an error.
		photo.setImage_url(standin.StandInServer.current().base() + "/gone.example/photo/3");
		Robolectric.buildActivity(Gallery.class, new Intent().putExtra("photo", Service500.instance.toString(photo)).putExtra("guid", "gone")).setup();
		StandIn.settle();
		// File.length() is 0 both for a missing file and an empty one, so either passes.
		assertEquals(0, new java.io.File(app.getCacheDir(), "p_" + com.astrientlabs.android.util.Strings.getFileName(photo.getImage_url(), true, null)).length());
	}

	/** J65: the profile page of a photographer without a picture (one the server no longer knows) opens. */
	@Test
	public void profilePageOfAUserWithoutAPicture() throws Exception
	{
		User gone = new User();
		// The server knows no user 299.
		gone.setId(299);
		gone.setFullname("Gone");
		UserStream stream = Robolectric.buildActivity(UserStream.class, new Intent().putExtra("user", Service500.instance.toString(gone))).setup().get();
		StandIn.settle();
		((ViewPager) stream.findViewById(R.id.viewpager)).setCurrentItem(0);
		StandIn.settle();
		assertEquals(0, ((ViewPager) stream.findViewById(R.id.viewpager)).getCurrentItem());
	}

	/** J64: the photo page's details and comments, save, share, post to Tumblr, and its category, tag and author links. */
	@Test
	public void photoPage() throws Exception
	{
		// The reblog and the quick post at the end need a saved login.
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		SearchStream stream = Robolectric.buildActivity(SearchStream.class, new Intent().putExtra("term", "Landscapes").putExtra("userid", -100)).setup().get();
		StandIn.settle();
		GridView grid = (GridView) stream.findViewById(R.id.gridview);
		// This assumes photo 301 is among the loaded items; the search stops at the first match.
		int position = 0;
		while ( ((Photo500) grid.getItemAtPosition(position)).getId() != 301 ) position++;
		grid.performItemClick(grid.getChildAt(position), position, 0);
		Gallery gallery = Robolectric.buildActivity(Gallery.class, shadowOf(stream).getNextStartedActivity()).setup().get();
		StandIn.settle();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.fragmentpager);
		// The Gallery opens at the tapped position, not at 0.
		assertEquals(position, pager.getCurrentItem());
		View photo = page(pager, position);

		// the comments page, which also brings the details only the full photo has
		((ViewPager) photo.findViewById(R.id.infopager)).setCurrentItem(2);
		StandIn.settle();
		assertEquals(3, ((ListView) photo.findViewById(R.id.comments)).getCount());
		((ViewPager) photo.findViewById(R.id.infopager)).setCurrentItem(0);
		StandIn.settle();
		assertEquals("Nikon D800", detail(photo, gallery.getString(R.string.camera)));
		assertEquals("Bergen, Norway", detail(photo, gallery.getString(R.string.location)));

		// the drawer: author, title, and the category, which opens its stream or, held, the tag
		((SlidingDrawer) photo.findViewById(R.id.slidingDrawer1)).open();
		StandIn.settle();
		assertEquals("Harbour at Dawn", ((TextView) photo.findViewById(R.id.title)).getText().toString());
		TextView category = (TextView) ((ViewGroup) photo.findViewById(R.id.tags)).getChildAt(0).findViewById(R.id.textview);
		assertEquals("Landscapes", category.getText().toString());
		category.performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(SearchStream.class.getName(), intent.getComponent().getClassName());
		assertEquals("Landscapes", intent.getStringExtra("term"));
		// The category link carries the stream's userid back unchanged.
		assertEquals(-100, intent.getIntExtra("userid", 0));
		category.performLongClick();
		intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ViewTag.class.getName(), intent.getComponent().getClassName());
		assertEquals("Landscapes", intent.getStringExtra("tag"));
		photo.findViewById(R.id.blogname).performClick();
		intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(UserStream.class.getName(), intent.getComponent().getClassName());
		assertEquals(201, Service500.instance.parseString(intent.getStringExtra("user"), User.class).getId());

		// the photo's menu: save, share the picture, post it to Tumblr (confirmed on PicConfirm)
		photo.findViewById(R.id.preview).performClick();
		// Each option is taken from a fresh menu. The preview is tapped again every time and
		// getLatestDialog returns the newest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
		assertEquals(DownloadService.class.getName(), shadowOf(gallery).getNextStartedService().getComponent().getClassName());
		photo.findViewById(R.id.preview).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sendto).performClick();
		// The chooser is started only after background work, so settle before reading it.
		StandIn.settle();
		intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		// The chooser wraps the ACTION_SEND Intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		photo.findViewById(R.id.preview).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.reblog).performClick();
		intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PicConfirm.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("captionextra").contains("500px.com/photo/301"));
		PicConfirm confirm = Robolectric.buildActivity(PicConfirm.class, intent).setup().get();
		assertEquals("Fishing boats leaving the harbour before sunrise.", ((TextView) confirm.findViewById(R.id.description)).getText().toString());

		// held, with quick posting chosen, it posts to the blog at once
		int before = posts("carol", "500px.com/photo/301");
		// commit() writes at once, so the long click right after reads the new choice.
		Session.getSettings(app).edit().putString("browse.longclick", "quickreblog").commit();
		photo.findViewById(R.id.preview).performLongClick();
		StandIn.settle();
		assertEquals(before + 1, posts("carol", "500px.com/photo/301"));
	}

	/**
	 * J65: a photographer opened as a favorite opens (a user with only a name and an id), also a
	 * second time when the photos come from the cache: profile, photos, favorites and friends;
	 * the avatar saved; a photo posted to Tumblr.
	 */
	@Test
	public void userStream() throws Exception
	{
		Session.save(app, JTumblr.instance.login("carol", "carousel"));
		Session.getSettings(app).edit().putString("browse.longclick", "quickreblog").commit();
		User user = new User();
		user.setId(201);
		user.setFullname("Mara Lindqvist");
		// Pass 0 loads from the server and pass 1 from the cache; both must show the same.
		for ( int visit = 0; visit < 2; visit++ )
		{
			UserStream stream = Robolectric.buildActivity(UserStream.class, new Intent().putExtra("user", Service500.instance.toString(user))).setup().get();
			StandIn.settle();
			assertEquals("Mara Lindqvist", SourcesTest.text(stream, R.id.title));
			// The "visit" message tells which pass failed.
			assertEquals("visit " + visit, "Harbours, fjords and the light between them.", ((TextView) stream.findViewById(R.id.description)).getText().toString());
			assertEquals(3, ((GridView) stream.findViewById(R.id.gridview)).getCount());
			assertEquals(3, ((GridView) stream.findViewById(R.id.favs)).getCount());
			ViewPager pager = (ViewPager) stream.findViewById(R.id.viewpager);
			assertEquals("visit " + visit, 3, pager.getAdapter().getCount());
			// The third page is where the friends list loads.
			pager.setCurrentItem(2);
			StandIn.settle();
			ListView friends = (ListView) stream.findViewById(R.id.rightfriends);
			assertEquals(6, friends.getCount());
			if ( visit == 1 )
			{
				// The view may be null; the listener picks the friend by position.
				friends.performItemClick(null, 0, 0);
				Intent friend = shadowOf(stream).getNextStartedActivity();
				assertEquals(UserStream.class.getName(), friend.getComponent().getClassName());

				pager.setCurrentItem(0);
				StandIn.settle();
				stream.findViewById(R.id.largeavatar).performLongClick();
				Intent save = shadowOf(stream).getNextStartedService();
				assertEquals(DownloadService.class.getName(), save.getComponent().getClassName());

				int before = posts("carol", "500px.com/photo/302");
				GridView photos = (GridView) stream.findViewById(R.id.gridview);
				int position = 0;
				while ( ((Photo500) photos.getItemAtPosition(position)).getId() != 302 ) position++;
				// The listener is called directly, with the cell's own view and position.
				photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(position), position, 0);
				StandIn.settle();
				assertEquals(before + 1, posts("carol", "500px.com/photo/302"));
			}
		}
	}

	/** The pager's page at that position: a photo page is tagged with it, the ad page is the one without a drawer. */
	private static View page(ViewPager pager, int position)
	{
		// ViewPager keeps only pages near the current one as children, so a far page gives null.
		for ( int i = 0; i < pager.getChildCount(); i++ )
		{
			View child = pager.getChildAt(i);
			View main = child.findViewById(R.id.fragmentmain);
			// A photo page carries its position under R.id.handle, on fragmentmain if present,
			// else on the page itself.
			Object tag = (main != null ? main : child).getTag(R.id.handle);
			if ( Integer.valueOf(position).equals(tag) ) return child;
			// The ad page has no tag and no drawer, and it only matches when the last position is
			// asked for.
			if ( tag == null && child.findViewById(R.id.slidingDrawer1) == null && position == pager.getAdapter().getCount() - 1 ) return child;
		}
		return null;
	}

	/** The value of the photo's detail with that label. */
	private static String detail(View photo, String label)
	{
		ListAdapter details = ((ListView) photo.findViewById(R.id.details)).getAdapter();
		for ( int i = 0; i < details.getCount(); i++ )
		{
			Tuple<?, ?, ?> row = (Tuple<?, ?, ?>) details.getItem(i);
			// Column second is the label and third the value; String.valueOf turns a null value
			// into "null".
			if ( label.equals(row.second) ) return String.valueOf(row.third);
		}
		return null;
	}

	/** How many of the blog's photo posts have that text in their caption. */
	private static int posts(String blog, String text) throws Exception
	{
		int count = 0;
		// Only the first 50 image posts are read, so the count covers just those.
		for ( Post post : JTumblr.instance.getImagePosts(blog, 0, 50) )
		{
			if ( post.getCaption() != null && post.getCaption().contains(text) ) count++;
		}
		return count;
	}
}
