package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.StandIn;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Tumblr account (J14-J16): signing in with name and password, signing in through the web
 * page's callback, and signing out from the dashboard, each against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TumblrAccountTest
{
	@Before
	public void setUp() throws Exception
	{
		StandIn.server();
		Session.logout(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		Session.logout(RuntimeEnvironment.getApplication());
		// Runs after the sign-out so the next test does not start with the fetched state that
		// DashboardTest keeps.
		DashboardTest.forgetFetched();
	}

	private static String errorToast()
	{
		// Reads the R.id.text view inside the latest toast's own layout; with no toast shown,
		// getLatestToast gives nothing and this call fails.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void xauthLoginSavesTheUserOrSaysTheCredentialsAreWrong() throws Exception
	{
		// The controller is kept so the screen can be paused, stopped and destroyed at the end of
		// the test.
		ActivityController<XauthLogin> controller = Robolectric.buildActivity(XauthLogin.class, new Intent()).setup();
		XauthLogin login = controller.get();
		((TextView) login.findViewById(R.id.username)).setText("alice");
		((TextView) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		StandIn.settle();
		assertEquals(login.getString(R.string.errxauthcreds), errorToast());
		assertFalse(Session.loggedIn(login));
		// After a refused login the screen stays open, so the same activity can be used for the
		// retry below.
		assertFalse(login.isFinishing());

		// the create-account link opens the register page in the browser
		login.findViewById(R.id.createaccount).performClick();
		// getNextStartedActivity takes intents off a queue, so this consumes the register intent.
		// The check after the second login therefore sees only the intent that opens the Tumblr
		// screen.
		Intent register = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals(Uri.parse("https://www.tumblr.com/register"), register.getData());

		// a second try after the failure goes through
		((TextView) login.findViewById(R.id.password)).setText("wonderland");
		login.findViewById(R.id.login).performClick();
		StandIn.settle();
		assertTrue(Session.loggedIn(login));
		User saved = JTumblr.instance.parseFile(Session.getUserFile(login), User.class);
		assertEquals("alice", saved.getName());
		assertEquals("alice-token", saved.getToken());
		assertEquals(Tumblr.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void oauthCallbackGivesTheTokenAndSavesTheUser() throws Exception
	{
		ActivityController<TumblrLogin> controller = Robolectric.buildActivity(TumblrLogin.class, new Intent()).setup();
		StandIn.settle();
		TumblrLogin login = controller.get();
		WebView webView = (WebView) login.findViewById(R.id.webview);
		String authURL = shadowOf(webView).getLastLoadedUrl();
		assertTrue(authURL, authURL.startsWith(StandIn.server().base() + "/www.tumblr.com/oauth/authorize?oauth_token="));

		// the page itself does not load here: the user's "Allow" is sent as its form would send it
		HttpURLConnection allow = (HttpURLConnection) new URL(StandIn.server().base() + "/www.tumblr.com/oauth/authorize").openConnection();
		allow.setInstanceFollowRedirects(false);
		allow.setDoOutput(true);
		// Reusing the request token from the screen's own URL ties this Allow to the login that
		// the screen started.
		String token = Uri.parse(authURL).getQueryParameter("oauth_token");
		allow.getOutputStream().write(("oauth_token=" + token + "&name=carol&password=carousel").getBytes("UTF-8"));
		// getResponseCode sends the form body written above and waits for the reply.
		assertEquals(302, allow.getResponseCode());
		String callback = allow.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("tumblr://"));

		// the browser follows the redirect; the login screen catches the tumblr:// address
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		StandIn.settle();
		assertTrue(Session.loggedIn(login));
		User saved = JTumblr.instance.parseFile(Session.getUserFile(login), User.class);
		assertEquals("carol", saved.getName());
		assertEquals("carol-token", saved.getToken());
		assertEquals(Tumblr.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void logoutFromTheDashboardForgetsTheUserAndGoesHome() throws Exception
	{
		// Saves bob's session directly, without going through a login screen.
		Session.save(RuntimeEnvironment.getApplication(), JTumblr.instance.login("bob", "builder"));
		DashboardTest.forgetFetched();
		// the Today grid shows only the blogs followed
		Session.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("today.showdefault", false).putBoolean("today.listbrilliance", false).commit();
		assertTrue(shown(todayGrid()).contains("dave.tumblr.com"));
		ActivityController<Tumblr> controller = Robolectric.buildActivity(Tumblr.class, new Intent()).setup();
		StandIn.settle();
		Tumblr tumblr = controller.get();
		assertEquals("bob", ((TextView) tumblr.findViewById(R.id.title)).getText().toString());
		assertTrue(shown((GridView) tumblr.findViewById(R.id.gridview)).contains("dave"));
		assertTrue(tumblr.onOptionsItemSelected(new RoboMenuItem(R.id.logout)));
		assertFalse(Session.loggedIn(tumblr));
		assertFalse(Session.getUserFile(tumblr).exists());
		Intent home = shadowOf(tumblr).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The flag is tested with a bit mask because the intent may carry other flags as well.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(tumblr.isFinishing());
		controller.pause().stop().destroy();

		// signed out, the dashboard sends to the login screen
		ActivityController<Tumblr> again = Robolectric.buildActivity(Tumblr.class, new Intent()).setup();
		// No settle is needed here: the redirect to the login screen happens during setup, before
		// any network call.
		assertEquals(XauthLogin.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.get().isFinishing());

		// the next user sees their own dashboard and followed blogs, nothing of the last one's
		Session.save(RuntimeEnvironment.getApplication(), JTumblr.instance.login("alice", "wonderland"));
		Tumblr alice = Robolectric.buildActivity(Tumblr.class, new Intent()).setup().get();
		StandIn.settle();
		List<String> dashboard = shown((GridView) alice.findViewById(R.id.gridview));
		// Both names are checked in one condition: alice's blog must appear in her dashboard, and
		// bob's followed blog must not carry over.
		assertTrue(dashboard.contains("kittens") && !dashboard.contains("dave"));
		List<String> today = shown(todayGrid());
		assertTrue(today.contains("kittens.tumblr.com") && !today.contains("dave.tumblr.com"));
	}

	private static GridView todayGrid()
	{
		// A new home screen is built on each call, so its grid shows the session and settings in
		// place at that moment; the screen is never destroyed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.settle();
		return (GridView) main.findViewById(R.id.gridview);
	}

	/** The blog names of a grid of blogs (the Today grid) or of photos (the dashboard). */
	private static List<String> shown(GridView grid)
	{
		List<String> names = new ArrayList<String>();
		for ( int i = 0; i < grid.getCount(); i++ )
		{
			Object item = grid.getItemAtPosition(i);
			// Any item that is not a MobilePhoto is cast to MobileBlog, so a grid holding some
			// other type fails here with a ClassCastException.
			names.add(item instanceof MobilePhoto ? ((MobilePhoto) item).getPost().getBlog_name() : ((MobileBlog) item).getName());
		}
		return names;
	}
}
