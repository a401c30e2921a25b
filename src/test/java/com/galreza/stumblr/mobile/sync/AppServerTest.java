/*
 * Runs the app's sync, registration, check-in and comment classes against one StandInServer
 * started for the whole class. Requests reach it through the Hosts.PROPERTY system property, which
 * is set before any test and restored at the end. Session keeps the device and the signed-in user
 * in the application's settings, so tests first unlink or log out to start from a known state. The
 * post helper sends the same form requests the app sends. It lets a test act as a second device or
 * read the server's state directly, to check what the app's classes did.
 */
package com.galreza.stumblr.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.astrientlabs.android.util.Listener;
import com.astrientlabs.jtumblr.User;
import com.astrientlabs.jtumblr.UserCheckin;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.CheckinTask;
import com.galreza.stumblr.tasks.CheckinsTask;
import com.galreza.stumblr.tasks.CommentCountTask;
import com.galreza.stumblr.tasks.CommentTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The app's own servers through the stand-in's AppPart (its own server, so the state starts from
 * data/app.json): registration, a bookmark synced both ways between two devices of one account,
 * the lounge's check-in list, and a blog's comments. The app side is the first commit's classes;
 * the second device and the comment list (whose task needs the ViewBlog screen) send the same
 * requests those classes send.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest
{
	/**
	 * Shared by all tests, so accounts, bookmarks and comments made by one test remain for the
	 * others.
	 */
	private static StandInServer server;
	/**
	 * The property's value before this class ran, restored after it; null means it was unset.
	 */
	private static String previous;

	@BeforeClass
	public static void startServer() throws Exception
	{
		previous = System.getProperty(Hosts.PROPERTY);
		// The address is read back from base() instead of being fixed in the test.
		server = StandInServer.start(0);
		System.setProperty(Hosts.PROPERTY, server.base());
	}

	@AfterClass
	public static void restoreSetting()
	{
		// left running: StandInServer.image() may still name it for other tests
		if ( previous == null ) System.clearProperty(Hosts.PROPERTY);
		else System.setProperty(Hosts.PROPERTY, previous);
	}

	/** A form POST as the app's classes send it (ISO-8859-1 form); the status and the body. */
	private static String[] post(String url, String... pairs) throws Exception
	{
		// The pairs alternate name and value. An odd count fails on the last name when it reads
		// pairs[i + 1].
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for ( int i = 0; i < pairs.length; i += 2 ) form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		HttpPost post = new HttpPost(Hosts.url(url));
		post.setEntity(new UrlEncodedFormEntity(form));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The status comes back as text to compare with "200", and the body is trimmed so a bare
		// guid reply can be used as it is.
		return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), EntityUtils.toString(response.getEntity(), "UTF-8").trim() };
	}

	/** The bookmarks the other device gets on a sync from time 0, as DataClass asks for them. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> fetch(DeviceRecord device) throws Exception
	{
		// A 403 or other status fails the test here, before the body is parsed as a JSON list of
		// maps.
		String[] reply = post(DataClass.ROOT_URL + "Bookmarks", "did", String.valueOf(device.getId()), "dpk", device.getPassword(), "moda", "0");
		assertEquals("200", reply[0]);
		return Session.getObjectMapper().readValue(reply[1], List.class);
	}

	private static Map<String, Object> withGuid(List<Map<String, Object>> records, String guid)
	{
		// Returns null when no record has that guid, so a missing bookmark shows up as a
		// NullPointerException at the caller.
		for ( Map<String, Object> record : records ) if ( guid.equals(record.get("guid")) ) return record;
		return null;
	}

	/** The comments on a blog, asked for as CommentsTask asks. */
	private static List<ObjectCommentRecord> comments(String blog) throws Exception
	{
		String[] reply = post("http://checkins.example/r/APP_ID/tags-list", "oid", blog, "oyc", "tag", "pn", "0", "ps", "24");
		assertEquals("200", reply[0]);
		return new ArrayList<ObjectCommentRecord>(Session.getObjectMapper().readValue(reply[1],
				Session.getObjectMapper().getTypeFactory().constructCollectionType(ArrayList.class, ObjectCommentRecord.class)));
	}

	/**
	 * The tasks take a Callback; this one ignores every event.
	 */
	private static <T> Callback<T> noCallback()
	{
		return new Callback<T>()
		{
			public void started(T item) {}
			public void finished(T item) {}
			public void failed(T item) {}
		};
	}

	private static User user(String name)
	{
		User user = new User();
		user.setName(name);
		return user;
	}

	@Test
	public void registrationCreatesAccountsAndLinksDevicesOnlyWithTheRightPassword() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Clears any device a previous test left, so create registers a new one.
		Session.unlink(context);
		RegistrationHelper helper = new RegistrationHelper(context);

		assertTrue(helper.create("frank", "oak-tree", "frank@mail.example"));
		DeviceRecord first = Session.getDevice(context);
		assertEquals("frank", first.getUsername());
		assertNotNull(first.getPassword());

		// A taken name gives 409, and a wrong password gives 401. getStatus keeps the code of the
		// last request.
		assertFalse(helper.create("frank", "other", "frank2@mail.example"));
		assertEquals("409", helper.getStatus());
		assertFalse(helper.register("frank", "pine-tree"));
		assertEquals("401", helper.getStatus());

		Session.unlink(context);
		assertTrue(helper.register("frank", "oak-tree"));
		// Registering again after unlinking gives a new device id for the same account.
		assertNotEquals(first.getId(), Session.getDevice(context).getId());
		// an account from the stand-in's data
		assertTrue(helper.register("alice", "wonderland"));
	}

	@Test
	public void aBookmarkAndItsDeletesGoBothWaysBetweenTwoDevices() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences settings = Session.getSettings(context);
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(context);
		Session.unlink(context);
		assertTrue(new RegistrationHelper(context).create("erin", "paper-boat", "erin@mail.example"));
		// Registers a second device directly, and its JSON reply gives the id and password used as
		// did and dpk below.
		String[] registered = post("https://registry.example/r/YOUR_APP_ID//register", "name", "tablet", "u", "erin", "p", "paper-boat");
		assertEquals("200", registered[0]);
		DeviceRecord other = Session.getObjectMapper().readValue(registered[1], DeviceRecord.class);

		// added here, it comes to the other device
		BookmarkRecord kittens = new BookmarkRecord();
		kittens.setName("kittens.tumblr.com");
		kittens.setTitle("Kitten Daily");
		dao.save(kittens);
		assertEquals(1, new BookmarksDataClass(context, settings).sync().outAdds);
		// The guid comes from the server during the sync that pushed the add.
		String kittensGuid = dao.get("name", "\"kittens.tumblr.com\"").getGuid();
		assertNotNull(kittensGuid);
		Map<String, Object> there = withGuid(fetch(other), kittensGuid);
		assertEquals("Kitten Daily", there.get("title"));
		// Jackson reads small JSON numbers as Integer, so this compares with the boxed 0.
		assertEquals(0, there.get("syncState"));

		// the other device adds one and deletes that one: both come here
		String did = String.valueOf(other.getId());
		String[] added = post(DataClass.ROOT_URL + "Bookmarks-add", "did", did, "dpk", other.getPassword(), "luid", "7",
				"object", "{\"name\":\"citylights.tumblr.com\",\"title\":\"City Lights\",\"created\":1,\"modified\":1}");
		assertEquals("200", added[0]);
		// The add's reply body is the new guid.
		String cityGuid = added[1];
		assertEquals("200", post(DataClass.ROOT_URL + "Bookmarks-delete", "did", did, "dpk", other.getPassword(), "id", kittensGuid)[0]);
		SyncLogRecord log = new BookmarksDataClass(context, settings).sync();
		assertEquals(1, log.inAdds);
		assertEquals(1, log.inDeletes);
		// A delete pulled from the server removes the row outright, so get by guid finds nothing,
		// unlike a local delete.
		assertNull(dao.get(kittensGuid));
		BookmarkRecord city = dao.get(cityGuid);
		assertEquals("citylights.tumblr.com", city.getName());
		assertEquals("City Lights", city.getTitle());

		// deleted here, the delete comes to the other device
		dao.delete(city.getLuid());
		assertEquals(1, new BookmarksDataClass(context, settings).sync().outDeletes);
		// Once the sync has sent the local delete, the row kept for it is gone too.
		assertNull(dao.get(cityGuid));
		assertEquals(2, withGuid(fetch(other), cityGuid).get("syncState"));

		// the sync server is asked over https (the server setting maps it all the same)
		assertTrue(DataClass.ROOT_URL.startsWith("https://"));
		// a wrong device key gets nothing
		assertEquals("403", post(DataClass.ROOT_URL + "Bookmarks", "did", did, "dpk", "guess", "moda", "0")[0]);
	}

	@Test
	public void aCheckInShowsInTheLoungeUntilTheCheckOut() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		User dave = user("dave");
		// get returns null when the task succeeds; a failed delete at 464 returns something
		// non-null.
		assertNull(new CheckinTask(dave, true, AppServerTest.<CheckinTask> noCallback()).execute().get(20, TimeUnit.SECONDS));
		assertTrue(dave.isCheckedin());

		CheckinsTask lounge = new CheckinsTask(context.getCacheDir(), AppServerTest.<CheckinsTask> noCallback(), 0, 50);
		assertNull(lounge.execute().get(20, TimeUnit.SECONDS));
		List<String> names = new ArrayList<String>();
		for ( UserCheckin checkin : lounge.getRecords() ) names.add(checkin.getUsername());
		// Dave, checked in just now, comes before bob, who is already in the server's data.
		assertEquals("dave", names.get(0));
		assertTrue(names.contains("bob"));
		assertEquals("dave", lounge.getRecords().get(0).getBlog().getName());

		assertNull(new CheckinTask(dave, false, AppServerTest.<CheckinTask> noCallback()).execute().get(20, TimeUnit.SECONDS));
		assertFalse(dave.isCheckedin());
		// Read straight from the server, since the check-out has no list of its own to check.
		String[] after = post("http://checkins.example/r/APP_ID/stumblrs", "ps", "50", "pn", "0");
		assertFalse(after[1].contains("\"dave\""));
		assertTrue(after[1].contains("\"bob\""));
	}

	@Test
	public void aCommentIsCountedAndListedAndOnlyTheBlogsOwnerDeletesIt() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ObjectCommentRecord comment = new ObjectCommentRecord();
		comment.setName("bob");
		comment.setComment("Sweet kittens");
		comment.setEmailAddress("GB");
		comment.setObjectId("kittens.tumblr.com");
		comment.setObjectType("tag");
		assertNull(new CommentTask(activity, comment).execute().get(20, TimeUnit.SECONDS));
		// A status of 1 is what the task leaves on a comment the server accepted.
		assertEquals(1, comment.getStatus());

		CommentCountTask count = new CommentCountTask(new Listener<CommentCountTask, Integer>()
		{
			public void started(CommentCountTask source) {}
			public void update(CommentCountTask source, Integer value) {}
			public void completed(CommentCountTask source) {}
		}, "kittens.tumblr.com");
		count.execute().get(20, TimeUnit.SECONDS);
		assertEquals(1, count.getCount());
		List<ObjectCommentRecord> listed = comments("kittens.tumblr.com");
		assertEquals(1, listed.size());
		assertEquals("Sweet kittens", listed.get(0).getComment());
		assertEquals("bob", listed.get(0).getName());
		assertTrue(listed.get(0).getCreated() > 0);

		Session.logout(activity);
		// Carol does not own kittens.tumblr.com, so her delete fails and the comment stays.
		Session.save(activity, user("carol"));
		assertNotNull(new DeleteCommentTask(activity, listed.get(0)).execute().get(20, TimeUnit.SECONDS));
		assertEquals(1, comments("kittens.tumblr.com").size());

		Session.logout(activity);
		// A user named "kittens" is taken as the owner of kittens.tumblr.com, so this delete
		// succeeds and the count drops to "0".
		Session.save(activity, user("kittens"));
		assertNull(new DeleteCommentTask(activity, listed.get(0)).execute().get(20, TimeUnit.SECONDS));
		assertTrue(comments("kittens.tumblr.com").isEmpty());
		assertEquals("0", post("http://checkins.example/r/APP_ID/tags-count", "oid", "kittens.tumblr.com", "oyc", "tag")[1]);
	}
}
