/*
 * Drives the cloud screens end to end under Robolectric, against the server that StandIn.server()
 * sets up before each test; tearDown unlinks and logs out after each one. Each test reaches a
 * screen by clicking through MainActivity, builds the activity from the captured intent, and calls
 * StandIn.settle() after each click so background work is done before asserting. A second device
 * of the same account is registered and driven by raw form posts. Its view of the server checks
 * what this device sent, and its adds and deletes check what this device pulls in. Most tests use
 * a fresh account name from newName().
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Dates;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.mobile.sync.DataClass;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.Hosts;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Cloud sync and seeds (jobs J68-J72): SyncIntro, the Sync screen (sync both ways, the log, clear,
 * unlink), SyncService in the background, Publish, Seeds and ViewSeed. A second device of the same
 * account is played by sending the requests DataClass sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
	/**
	 * Set afresh in setUp; tearDown uses it to unlink and log out, so a linked device or saved
	 * user does not carry into the next test.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// Runs before any screen is built; the unreachable-server test calls it again in a finally
		// block to undo its Hosts.PROPERTY override.
		StandIn.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test fails midway, which keeps the device file and the saved user from
		// reaching the next test.
		Session.unlink(app);
		Session.logout(app);
	}

	private static String newName()
	{
		// Takes nanoTime modulo 10^11 and writes it in base 36, so the name has at most 8 digits
		// after the "j"; for example a remainder of 12345 gives "j9ix".
		return "j" + Long.toString(System.nanoTime() % 100000000000L, 36);
	}

	/** The cloud menu item of the home screen: SyncIntro while unlinked, Sync once linked. */
	private Intent cloud()
	{
		// setup() runs the activity through create, start and resume; the menu click then records
		// the started intent instead of launching it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.cloud);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Creates an account through SyncIntro, which links this device and opens Sync. */
	private Sync createAccount(String username) throws Exception
	{
		Intent intent = cloud();
		// Expects the unlinked path, so callers must start unlinked; tearDown keeps that true
		// between tests.
		assertEquals(SyncIntro.class.getName(), intent.getComponent().getClassName());
		SyncIntro intro = Robolectric.buildActivity(SyncIntro.class, intent).setup().get();
		((TextView) intro.findViewById(R.id.username)).setText(username);
		((TextView) intro.findViewById(R.id.password)).setText("secret1");
		((TextView) intro.findViewById(R.id.email)).setText(username + "@mail.example");
		intro.findViewById(R.id.createaccount).performClick();
		// Lets the account creation and device registration finish before the screen is checked
		// for finishing.
		StandIn.settle();
		assertTrue(intro.isFinishing());
		Intent sync = shadowOf(intro).getNextStartedActivity();
		assertEquals(Sync.class.getName(), sync.getComponent().getClassName());
		// Builds Sync from the captured intent; the second settle lets its first load of the log
		// complete.
		Sync screen = Robolectric.buildActivity(Sync.class, sync).setup().get();
		StandIn.settle();
		return screen;
	}

	/**
	 * Arguments after the url alternate key and value, so post(url, "did", "7", "dpk", "x") sends
	 * did=7&dpk=x; an odd count throws at pairs[i + 1]. Returns {status code as text, trimmed
	 * body}. A new client per call carries no cookies between posts.
	 */
	private static String[] post(String url, String... pairs) throws Exception
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for ( int i = 0; i < pairs.length; i += 2 ) form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		HttpPost post = new HttpPost(Hosts.url(url));
		post.setEntity(new UrlEncodedFormEntity(form));
		HttpResponse response = new DefaultHttpClient().execute(post);
		return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), EntityUtils.toString(response.getEntity(), "UTF-8").trim() };
	}

	/** Another device of the account, registered as RegistrationHelper registers one: {id, password}. */
	private static String[] otherDevice(String username) throws Exception
	{
		return otherDevice(username, "secret1");
	}

	private static String[] otherDevice(String username, String password) throws Exception
	{
		// Registers under the device name "other" with u and p, as the app's registration does;
		// the JSON reply carries the new id and password.
		String[] reply = post("https://registry.example/r/YOUR_APP_ID//register", "name", "other", "u", username, "p", password);
		assertEquals("200", reply[0]);
		@SuppressWarnings("unchecked")
		Map<String, Object> device = Session.getObjectMapper().readValue(reply[1], Map.class);
		// The id goes through String.valueOf because the JSON number comes back as a boxed number,
		// while the password is already a string.
		return new String[] { String.valueOf(device.get("id")), (String) device.get("password") };
	}

	/** The bookmarks the other device gets on a sync from time 0, by name. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> fetch(String[] device, String name) throws Exception
	{
		// moda "0" asks for every change since time 0, so records already fetched come back again;
		// the delete test reads the syncState of a deleted record this way.
		String[] reply = post(DataClass.ROOT_URL + "Bookmarks", "did", device[0], "dpk", device[1], "moda", "0");
		assertEquals("200", reply[0]);
		for ( Map<String, Object> record : (List<Map<String, Object>>) Session.getObjectMapper().readValue(reply[1], List.class) )
		{
			// Returns the first record with that name, or null when none matches, which tests
			// check with assertNull and assertNotNull.
			if ( name.equals(record.get("name")) ) return record;
		}
		return null;
	}

	/**
	 * Only name and title are set; the DAO's save fills in the local id, which later steps read
	 * back with getLuid.
	 */
	private static BookmarkRecord bookmark(String name, String title)
	{
		BookmarkRecord b = new BookmarkRecord();
		b.setName(name);
		b.setTitle(title);
		return b;
	}

	/** The texts of one row of the sync log as the screen binds them, by view id. */
	private static View logRow(Sync sync, int position)
	{
		// A null convertView makes the adapter inflate a fresh row, so calling this again after a
		// sync shows current data; position 0 holds the newest log entry.
		ListAdapter adapter = sync.getListAdapter();
		return adapter.getView(position, null, sync.getListView());
	}

	private static String text(View row, int id)
	{
		// The id must name a TextView inside the row, or the cast or lookup fails.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void syncIntroRefusesWrongDetailsThenLinksThisDevice() throws Exception
	{
		// The preset account with a wrong password must be refused: no screen starts and the
		// device stays unlinked.
		Intent intent = cloud();
		assertEquals(SyncIntro.class.getName(), intent.getComponent().getClassName());
		SyncIntro intro = Robolectric.buildActivity(SyncIntro.class, intent).setup().get();
		((TextView) intro.findViewById(R.id.username)).setText("alice");
		((TextView) intro.findViewById(R.id.password)).setText("wrong");
		intro.findViewById(R.id.register).performClick();
		StandIn.settle();
		assertNull(shadowOf(intro).getNextStartedActivity());
		assertFalse(Session.accountLinked(app));
		// an account needs an email address
		((TextView) intro.findViewById(R.id.username)).setText(newName());
		((TextView) intro.findViewById(R.id.password)).setText("secret1");
		// The email field of this SyncIntro was never filled, so account creation must be refused.
		intro.findViewById(R.id.createaccount).performClick();
		StandIn.settle();
		assertNull(shadowOf(intro).getNextStartedActivity());
		assertFalse(Session.accountLinked(app));

		// the right password registers this device with the account
		((TextView) intro.findViewById(R.id.username)).setText("alice");
		((TextView) intro.findViewById(R.id.password)).setText("wonderland");
		intro.findViewById(R.id.register).performClick();
		StandIn.settle();
		assertEquals(Sync.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		// Linking writes the device file, and getDevice reads it back with the id and password the
		// server assigned.
		assertTrue(Session.getDeviceFile(app).exists());
		DeviceRecord device = Session.getDevice(app);
		assertEquals("alice", device.getUsername());
		assertTrue(device.getId() > 0 && device.getPassword().length() > 0);
		// Unlinked again so that createAccount's menu click takes the SyncIntro path.
		Session.unlink(app);

		// a new account links likewise, and Sync shows it
		String name = newName();
		Sync sync = createAccount(name);
		// The header shows the account name then the device id in brackets, for example "jabc
		// (42)".
		assertEquals(name + " (" + Session.getDevice(app).getId() + ")", ((TextView) sync.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void syncScreenSyncsBothWaysClearsTheLogAndUnlinks() throws Exception
	{
		String name = newName();
		Sync sync = createAccount(name);
		String[] other = otherDevice(name);
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(app);
		// Saved before the first sync, so that sync counts it as an outgoing add.
		dao.save(bookmark("kittens", "Kitten Daily"));

		// out: the bookmark reaches the other device
		sync.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		Map<String, Object> sent = fetch(other, "kittens");
		assertNotNull(sent);
		assertEquals("Kitten Daily", sent.get("title"));
		// After the first sync the log holds one row, the bookmarks row with one outgoing add.
		assertEquals(1, sync.getListAdapter().getCount());
		View row = logRow(sync, 0);
		assertEquals("bookmarks", text(row, R.id.description));
		assertEquals("1", text(row, R.id.outadds));
		// Index 0 of syncstatus_array is the status a successful run shows; the unreachable-server
		// test expects index 1.
		assertEquals(app.getResources().getStringArray(R.array.syncstatus_array)[0], text(row, R.id.status));
		// The newest SyncLogRecord by created gives the time the row should show, formatted with
		// the same pattern.
		Cursor c = SyncLogRecord.getDao(app).find("created desc");
		c.moveToFirst();
		Date created = new Date(c.getLong(c.getColumnIndex("created")));
		c.close();
		assertEquals(Dates.format(created, "MMMM d h:mm:ss a"), text(row, R.id.timestamp));
		// The pattern "d" writes the day without padding, for example the 5th as " 5 ", so the day
		// must sit between spaces.
		assertTrue(text(row, R.id.timestamp).contains(" " + new java.text.SimpleDateFormat("d").format(created) + " "));

		// in: the other device adds one and deletes ours
		assertEquals("200", post(DataClass.ROOT_URL + "Bookmarks-add", "did", other[0], "dpk", other[1], "luid", "1", "object", "{\"name\":\"dave\",\"title\":\"Dave's old maps\"}")[0]);
		// Deletes by the guid the server gave "kittens", which the earlier fetch returned.
		assertEquals("200", post(DataClass.ROOT_URL + "Bookmarks-delete", "did", other[0], "dpk", other[1], "id", (String) sent.get("guid"))[0]);
		sync.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		// The incoming delete removed the local row and the incoming add created one, so the log
		// now has two rows.
		assertNull(dao.get("name", "kittens"));
		assertEquals("Dave's old maps", dao.get("name", "dave").getTitle());
		assertEquals(2, sync.getListAdapter().getCount());
		row = logRow(sync, 0);
		assertEquals("1", text(row, R.id.inadds));
		assertEquals("1", text(row, R.id.indeletes));

		// a delete here goes out too
		dao.delete(dao.get("name", "dave").getLuid());
		sync.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		// The server keeps the deleted record and reports syncState 2 for it rather than dropping
		// it.
		assertEquals(2, ((Number) fetch(other, "dave").get("syncState")).intValue());
		assertEquals("1", text(logRow(sync, 0), R.id.outdeletes));

		// clear the log
		sync.findViewById(R.id.clear).performClick();
		// Checked with no settle, so clearing the log takes effect at once.
		assertEquals(0, sync.getListAdapter().getCount());

		// unlink: the device is forgotten, the guids cleared, home again
		dao.save(bookmark("citylights", "City Lights"));
		// History, a tag favourite and a bookmark are added so that three record kinds get guids
		// on the next sync.
		HistoryRecord.track(app, "citylights", "City Lights");
		FavoriteRecord tag = new FavoriteRecord();
		tag.setType("tag");
		tag.setName("maps");
		tag.setUrl("maps");
		SimpleDAO<FavoriteRecord> favorites = FavoriteRecord.getDao(app);
		favorites.save(tag);
		sync.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		assertNotNull(dao.get("name", "citylights").getGuid());
		// records of two kinds with the same local id get guids of their own
		HistoryRecord seen = HistoryRecord.getDao(app).get("name", "citylights");
		// The history entry and the tag share a local id but get different guids, so a guid is not
		// made from the local id alone.
		assertEquals(seen.getLuid(), tag.getLuid());
		assertFalse(seen.getGuid().equals(FavoriteRecord.get(favorites, "tag", "maps").getGuid()));
		// clickMenuItem returns true only when the activity handled the unlink item.
		assertTrue(shadowOf(sync).clickMenuItem(R.id.unlink));
		assertFalse(Session.accountLinked(app));
		assertFalse(Session.getDeviceFile(app).exists());
		// Unlinking clears guids, so a later link treats every record as not yet sent.
		assertNull(dao.get("name", "citylights").getGuid());
		assertNull(FavoriteRecord.get(favorites, "tag", "maps").getGuid());
		assertTrue(sync.isFinishing());
		// The home screen is started through the application, so its intent is read from the app's
		// shadow, not from Sync's.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

		// linked again, to another account: the first sync sends every record
		String second = newName();
		Sync again = createAccount(second);
		again.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		// A device of the second account sees citylights, which shows that records with cleared
		// guids went out again.
		assertNotNull(fetch(otherDevice(second), "citylights"));
		assertNotNull(FavoriteRecord.get(favorites, "tag", "maps").getGuid());
	}

	@Test
	public void aSyncThatCannotReachTheServerIsAnErrorAndTheNextSyncCatchesUp() throws Exception
	{
		String name = newName();
		Sync sync = createAccount(name);
		String[] other = otherDevice(name);
		// The other device adds a record that this device has not yet fetched.
		assertEquals("200", post(DataClass.ROOT_URL + "Bookmarks-add", "did", other[0], "dpk", other[1], "luid", "1", "object", "{\"name\":\"dave\",\"title\":\"Dave's old maps\"}")[0]);

		// the server is out of reach for a fetch, then for a send too: the log says so
		System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:1");
		try
		{
			sync.findViewById(R.id.syncnow).performClick();
			StandIn.settle();
			// Saved while the server is out of reach, so the following sync fails to send it as
			// well.
			BookmarkRecord.getDao(app).save(bookmark("kittens", "Kitten Daily"));
			sync.findViewById(R.id.syncnow).performClick();
			StandIn.settle();
		}
		finally
		{
			// Restores the server host even when a click throws.
			StandIn.server();
		}
		// The newest log row shows status index 1 after the failed runs.
		assertEquals(app.getResources().getStringArray(R.array.syncstatus_array)[1], text(logRow(sync, 0), R.id.status));

		// back in reach: what was missed goes both ways
		sync.findViewById(R.id.syncnow).performClick();
		StandIn.settle();
		// Both directions catch up, so the failed runs did not record the missed changes as done.
		assertNotNull(fetch(other, "kittens"));
		assertEquals("Dave's old maps", BookmarkRecord.getDao(app).get("name", "dave").getTitle());
	}

	@Test
	public void syncServiceRunsInTheBackground() throws Exception
	{
		String name = newName();
		createAccount(name);
		String[] other = otherDevice(name);
		User alice = new User();
		alice.setName("alice");
		alice.setToken("alice-token");
		alice.setSecret("alice-secret");
		// Stores a logged-in user; the image post count for that user is read before and after the
		// service runs.
		Session.save(app, alice);

		// the start sets the 12-hour alarm once linked
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		StandIn.settle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.INTERVAL_HOUR * 12, alarm.getIntervalMs());
		assertEquals(SyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Takes the activity Splash started off the queue; its intent is not checked.
		shadowOf(splash).getNextStartedActivity();

		BookmarkRecord.getDao(app).save(bookmark("dave", "Dave's old maps"));
		// With history.maxrows 2, four tracked blogs must be trimmed to the two newest.
		Session.getSettings(app).edit().putInt("history.maxrows", 2).commit();
		for ( String blog : new String[] { "b1", "b2", "b3", "b4" } )
		{
			HistoryRecord.track(app, blog, blog);
			// The 2 ms pause gives each entry a distinct modified time, so b1 is clearly the
			// oldest.
			Thread.sleep(2);
		}
		File old = new File(app.getCacheDir(), "old.json");
		new FileOutputStream(old).close();
		// The cache file is aged four days; the service must delete it.
		old.setLastModified(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 4);
		// The queue folder holds a .post file of two image lines and a .queue file of one line;
		// after the run each gets a .done sibling and a log row.
		File queue = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "imagesearchq");
		queue.mkdirs();
		write(new File(queue, "photos.post"), StandInServer.image("post1.jpg") + "\n" + StandInServer.image("post2.jpg") + "\n");
		write(new File(queue, "later.queue"), StandInServer.image("queue1.jpg") + "\n");
		// Counts this user's image posts, up to 50, before the service runs, so the two queued
		// .post lines can be checked as new posts.
		int posts = JTumblr.instance.getImagePosts("alice", 0, 50).length;

		// leaving the home screen starts the service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.settle();
		// The first MainActivity's own started service is taken off the queue before a second one
		// is built and destroyed.
		shadowOf(main).getNextStartedService();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		Intent service = shadowOf(app).getNextStartedService();
		while ( service != null && !SyncService.class.getName().equals(service.getComponent().getClassName()) ) service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		// handleIntent runs the service's work on the test thread, so the checks below need no
		// settle.
		Robolectric.buildIntentService(SyncService.class, service).create().handleIntent();

		assertFalse(old.exists());
		assertNotNull(fetch(other, "dave"));
		// Two history rows remain and b1, the oldest, is gone.
		assertEquals(2, HistoryRecord.getDao(app).find("modified").getCount());
		assertNull(HistoryRecord.getDao(app).get("name", "b1"));
		assertTrue(new File(app.getFilesDir(), "following.json").exists());
		File seeds = new File(app.getFilesDir(), "seeds.json");
		assertTrue(seeds.exists());
		assertTrue(new String(java.nio.file.Files.readAllBytes(seeds.toPath()), "UTF-8").contains("citylights"));
		// the queued post files: posted, counted in the log and marked done
		assertEquals(posts + 2, JTumblr.instance.getImagePosts("alice", 0, 50).length);
		assertTrue(new File(queue, "photos.post.done").exists());
		assertTrue(new File(queue, "later.queue.done").exists());
		SimpleDAO<SyncLogRecord> logs = SyncLogRecord.getDao(app);
		assertEquals("2/2", counts(logs, "photos.post"));
		assertEquals("1/1", counts(logs, "later.queue"));
	}

	private static void write(File file, String text) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Lines read / posts made, as the log row of that queue file holds them. */
	private static String counts(SimpleDAO<SyncLogRecord> logs, String description)
	{
		// Scans log rows oldest first and returns the counts of the first row with that
		// description; returns null when none matches.
		Cursor c = logs.find("created");
		try
		{
			while ( c.moveToNext() )
			{
				if ( description.equals(c.getString(c.getColumnIndex("description"))) )
				{
					// For example, photos.post with two lines, both posted, gives "2/2".
					return c.getInt(c.getColumnIndex("in_adds")) + "/" + c.getInt(c.getColumnIndex("out_updates"));
				}
			}
			return null;
		}
		finally
		{
			// Closed in finally, so the cursor is released on both the match and the no-match
			// return.
			c.close();
		}
	}

	@Test
	public void publishedBookmarksShowUpInSeedsAndImportFromViewSeed() throws Exception
	{
		// others have published a full page of seeds before
		String[] others = otherDevice("alice", "wonderland");
		// One hundred earlier seeds fill a page, so the new seed pushes one of them onto a later
		// page.
		for ( int i = 0; i < 100; i++ )
		{
			assertEquals("200", post("http://seeds-api.example/r/YOUR_APP_ID//publish", "did", others[0], "dpk", others[1], "name", "Earlier " + i, "description", "",
					"data", "[{\"name\":\"kittens\",\"title\":\"Kitten Daily\"}]")[0]);
		}
		createAccount(newName());
		SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(app);
		// 25 bookmarks, more than ViewSeed shows at first, so its more button has work to do.
		for ( int i = 0; i < 25; i++ ) dao.save(bookmark("pub" + i + ".tumblr.com", "Published " + i));

		// the shortcuts page's export item, linked
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The bookmarks menu item shows the shortcuts page, whose export item opens Publish.
		shadowOf(main).clickMenuItem(R.id.bookmarks);
		StandIn.settle();
		main.findViewById(R.id.exportitem).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Publish.class.getName(), intent.getComponent().getClassName());
		Publish publish = Robolectric.buildActivity(Publish.class, intent).setup().get();
		String seedName = "Picks " + newName();
		((TextView) publish.findViewById(R.id.name)).setText(seedName);
		((TextView) publish.findViewById(R.id.description)).setText("My favourite blogs");
		publish.findViewById(R.id.publish).performClick();
		StandIn.settle();
		assertTrue(publish.isFinishing());

		// Seeds (the import item) lists it first, with the other non-adult seeds
		CacheHelper.NETWORK.clear();
		main.findViewById(R.id.importitem).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		Seeds seeds = Robolectric.buildActivity(Seeds.class, intent).setup().get();
		StandIn.settle();
		ListView list = seeds.getListView();
		List<String> names = new ArrayList<String>();
		for ( int i = 0; i < list.getAdapter().getCount(); i++ ) names.add(((com.galreza.stumblr.mobile.db.FileRecord) list.getAdapter().getItem(i)).getName());
		// The newest seed comes first and the first page holds 100 names.
		assertEquals(seedName, names.get(0));
		assertEquals(100, names.size());
		// the next page comes at the bottom of the list
		list.setSelection(99);
		View root = seeds.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StandIn.settle();
		assertTrue(list.getAdapter().getCount() > 100);
		for ( int i = 100; i < list.getAdapter().getCount(); i++ ) names.add(((com.galreza.stumblr.mobile.db.FileRecord) list.getAdapter().getItem(i)).getName());
		assertTrue(names.contains("Art and illustration"));
		assertFalse(names.contains("After dark"));
		// that page was short: the bottom asks for no more (a run of requests would push page 2 out
		// of the bounded cache, so every page is looked for)
		list.setSelection(list.getAdapter().getCount() - 1);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StandIn.settle();
		// Cache keys take the form seeds.100.<page>, for example seeds.100.2.
		for ( int page = 2; page < 10000; page++ ) assertNull("page " + page, CacheHelper.NETWORK.get("seeds.100." + page));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(seedName, ((TextView) row.findViewById(R.id.title)).getText().toString());
		// its size is that of the blogs it holds, in bytes
		assertTrue(text(row, R.id.sizeviews), text(row, R.id.sizeviews).startsWith("1.2 KB, "));
		// The row shows the account of this device, which published the seed.
		assertEquals(Session.getDevice(app).getUsername(), ((TextView) row.findViewById(R.id.username)).getText().toString());

		// ViewSeed shows its blogs twenty at a time
		list.performItemClick(null, 0, 0);
		intent = shadowOf(seeds).getNextStartedActivity();
		assertEquals(ViewSeed.class.getName(), intent.getComponent().getClassName());
		assertEquals("My favourite blogs", intent.getStringExtra("description"));
		ViewSeed view = Robolectric.buildActivity(ViewSeed.class, intent).setup().get();
		StandIn.settle();
		ListView blogs = (ListView) view.findViewById(R.id.list);
		assertEquals(20, blogs.getAdapter().getCount());
		// The header shows name (shown/total); more loads the last 5, giving 25/25, and hides
		// itself.
		assertEquals(seedName + " (20/25)", ((TextView) view.findViewById(R.id.name)).getText().toString());
		View more = view.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertEquals(25, blogs.getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(seedName + " (25/25)", ((TextView) view.findViewById(R.id.name)).getText().toString());

		// open one, remove one, import the rest as bookmarks
		blogs.performItemClick(null, 1, 0);
		Intent blog = shadowOf(view).getNextStartedActivity();
		assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
		String removed = ((com.galreza.stumblr.net.MobileBlog) blogs.getAdapter().getItem(0)).getName();
		// A long click on position 0 removes that blog from the list, leaving 24.
		blogs.getOnItemLongClickListener().onItemLongClick(blogs, null, 0, 0);
		assertEquals(24, blogs.getAdapter().getCount());
		dao.deleteAll(true);
		// One bookmark already present, under a title of its own, to check that import keeps
		// existing rows.
		dao.save(bookmark("pub3.tumblr.com", "Mine"));
		view.findViewById(R.id.save).performClick();
		StandIn.settle();
		assertTrue(view.isFinishing());
		assertNull(dao.get("name", removed));
		// 24 rows: the blogs left in the list, with pub3 kept once rather than added twice.
		assertEquals(24, dao.find("name").getCount());
		assertEquals("Published 4", dao.get("name", "pub4.tumblr.com").getTitle());
		// a bookmark already there is kept as it is
		assertEquals("Mine", dao.get("name", "pub3.tumblr.com").getTitle());
	}
}
