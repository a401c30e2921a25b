/*
 * Keeps process-wide static state shared by every screen: the signed-in user and linked device
 * record, each read once from a JSON file in the app's files directory and then served from a
 * static field, plus two thumbnail thread pools, preference accessors and download helpers. The
 * download overloads turn a photo into JSON and pass it in an Intent to DownloadService. getUser
 * and getDevice cache on their first successful read, while logout and unlink clear the field
 * before deleting the file. shutdown stops both pools for good, so it must come after the last
 * thumbnail job is queued.
 */
package com.galreza.stumblr.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Photo.AltSize;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.px.Photo500;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public final class Session {

	public static String introTitle;
	
	public final static Stack<MobileBlog> backStack = new Stack<MobileBlog>();
	
	/**
	 * The work queue has no bound, so it never reports full and the pool stays at its core size:
	 * at most 2 jobs run at once and the rest wait in line.
	 */
	public final static ThreadPoolExecutor thumbnailFetcher = new ThreadPoolExecutor(2, 4, 300, TimeUnit.SECONDS, new LinkedBlockingQueue());
	public final static ThreadPoolExecutor photoThumbnailFetcher = new ThreadPoolExecutor(2, 4, 180, TimeUnit.SECONDS, new LinkedBlockingQueue());

	/**
	 * Uses the default locale as it stands when the class loads; later locale changes do not reach
	 * it.
	 */
	public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
	/**
	 * Both folders sit under the public Pictures directory and are resolved when the class loads;
	 * nothing here creates them.
	 */
	public static File externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Image Search");
		
	public static File uploadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Image Search Uploads");
		
	@TargetApi(11)
	public static <T> void execute(AsyncTask<T,?,?> task, T... args) {
		// From API 11 a plain execute runs tasks one at a time on a serial executor, so the
		// thread-pool executor is named here to let tasks run side by side.
		if (Build.VERSION.SDK_INT>=11) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		else task.execute(args);
	}
	
	public static ArrayList<MobilePhoto> lastModel;
	public static ArrayList<Photo500> last500Model;
	public static MobilePhoto currentPhoto;
	public static MobileBlog currentBlog;
	public static Bitmap lastBitmap;
	public static boolean showDashboard;
	public static boolean fullscreen;
	public static boolean kindle;
	public static int downloadCount = 0;
	public static boolean hasCamera = false;
	public static int versionCode;

	public static long bytesInStart=0;

	public static boolean showIntro=false;
	
	public static boolean isTablet;

	/**
	 * setTheme only takes effect before the activity builds its views, so this belongs early in
	 * onCreate. The kindle branch changes only window flags, forcing a non-fullscreen window, and
	 * skips the theme branches.
	 */
	public static void kindleCheck(BasicActivity context) {
		if (kindle) {
	        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else 
		if (fullscreen) {
			context.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		} else if (context.applyTheme) context.setTheme(android.R.style.Theme_NoTitleBar);
	}

	public static void download(Context context, Photo500 photo) {
		// A single 800x800 size serves as both the only alternate size and the original size, with
		// the image URL also used as the post URL. Passing null for the folder leaves out the
		// "blogtitle" extra.
		AltSize altSize = new AltSize();
		altSize.setUrl(photo.getImage_url());
		altSize.setHeight(800);
		altSize.setWidth(800);
		
		AltSize[] altSizes = new AltSize[1];
		altSizes[0] = altSize;
		
		Photo p = new Photo();
		p.setAlt_sizes(altSizes);
		p.setCaption(photo.getDescription());
		p.setPostUrl(photo.getImage_url());
		p.setOriginal_size(altSize);
		download(context, null, new MobilePhoto(p));
	}
	public static void download(Context context, String dir, Photo500 photo) {
		AltSize altSize = new AltSize();
		altSize.setUrl(photo.getImage_url());
		altSize.setHeight(800);
		altSize.setWidth(800);
		
		AltSize[] altSizes = new AltSize[1];
		altSizes[0] = altSize;
		
		Photo p = new Photo();
		p.setAlt_sizes(altSizes);
		p.setCaption(photo.getDescription());
		p.setPostUrl(photo.getImage_url());
		p.setOriginal_size(altSize);
		download(context, dir, new MobilePhoto(p));		
	}
	public static void download(Context context, String dir, MobilePhoto photo) {
		try {
			Intent downloader = new Intent(context, DownloadService.class);
			// An exception from serialising or starting the service falls to the catch, so the
			// user sees the error toast instead of the saving toast.
			downloader.putExtra("photo", JTumblr.instance.toString(photo.getPhoto()));
			Post post = photo.getPost();
			if (post!=null) downloader.putExtra("post", JTumblr.instance.toString(post));
			if (dir!=null) downloader.putExtra("blogtitle", dir);
			context.startService(downloader);
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.saving, photo.getSafeName()), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_unknown, photo.getSafeName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same Intent as download, but it shows no toasts; a failure is only logged.
	 */
	public static void downloadSilent(Context context, String dir, MobilePhoto photo) {
		try {
			Intent downloader = new Intent(context, DownloadService.class);
			downloader.putExtra("photo", JTumblr.instance.toString(photo.getPhoto()));
			Post post = photo.getPost();
			if (post!=null) downloader.putExtra("post", JTumblr.instance.toString(post));
			if (dir!=null) downloader.putExtra("blogtitle", dir);
			context.startService(downloader);
		} catch (Exception e) {
			Log.e("session", "getDevice", e);
		}
	}

	public static SharedPreferences getBookmarks(Context context) {
		return context.getSharedPreferences(SETTINGS_BOOKMARKS_NAME, Context.MODE_PRIVATE);
	}
	
	public static void init() {
	}
	
	/**
	 * Clears the cached user before deleting, so a failed delete still logs out for this process
	 * but the file is read again after restart. The user's cached pages (dashboard, likes) and
	 * followed blogs go too, so the next user sees their own.
	 */
	public static boolean logout(Context context) {
		File file = getUserFile(context);
		user = null;
		CacheHelper.NETWORK.clear();
		new File(context.getFilesDir(), "following.json").delete();
		// The result reports only whether the user file was deleted, not following.json.
		return file.delete();
	}

	public static boolean loggedIn(Context context) {
		User user = getUser(context);
		// Reading the user may load the file; a user missing either the token or the secret counts
		// as logged out.
		return user!=null && !Strings.isNull(user.getToken()) && !Strings.isNull(user.getSecret());
	}
	
	public static boolean unlink(Context context) {
		File file = getDeviceFile(context);
		// Clears the cache first, so getDevice returns null for this process even when the delete
		// fails.
		device = null;
		return file.delete();
	}

	public static boolean accountLinked(Context context) {
		return getDevice(context)!=null;
	}

	public static final String SETTINGS_NAME="settings";
	public static final String SETTINGS_BOOKMARKS_NAME="bookmarks";
	
	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}
	public static void setPref(Context context, String name, String value) {
		SharedPreferences.Editor ed = getSettings(context).edit();
		ed.putString(name, value);
		// commit writes synchronously on the calling thread.
		ed.commit();
	}
	public static void introShown(Context context) {
		SharedPreferences.Editor ed = getSettings(context).edit();
		// Stores whatever versionCode holds now, which is 0 until something assigns it.
		ed.putInt("introshown", versionCode);
		ed.commit();
	}
	
	private static String androidId;
	
	private static String userAgent;
	
	/**
	 * Built once and cached. A fixed prefix is followed by product, brand and release, each ending
	 * in "; ", then ")". For example, product "foo", brand "bar" and release "4.4" end in "foo;
	 * bar; 4.4; )". A field that throws is left blank but keeps its separator, and the outer catch
	 * falls back to a fixed string.
	 */
	public static String getUserAgent() {
		if (userAgent==null) {
			try {
		       	StringBuilder buffer = new StringBuilder();
		       	buffer.append("Mozilla (vendor-site.example; ");
			 
				try {
					buffer.append(Build.PRODUCT);
			 
					buffer.append("; ");
					
					try {
						buffer.append(Build.BRAND);
					} catch (Exception bd) {
					}
			 
					buffer.append("; ");
					
					try {
						buffer.append(Build.VERSION.RELEASE);
					} catch (Exception bd) {
					}
			 
					buffer.append("; ");
				} catch (Exception df) {}
				buffer.append(")");

				userAgent = buffer.toString();
			} catch (Exception e) {
				Log.v("Session.init", e.getMessage());
				userAgent = "Mozilla (STU)";
			}
		}
		return userAgent;
	}
	
	public static String getAndroidId() {
		if (androidId==null) {
			try {
		       	// A null BRAND makes this constructor throw, which sends control to the fallback
		       	// name. Otherwise the result is "BRAND PRODUCT RELEASE", for example "bar foo
		       	// 4.4".
		       	StringBuilder buffer = new StringBuilder(Build.BRAND);
		       	buffer.append(" ");

		       	buffer.append(Build.PRODUCT);
		       	buffer.append(" ");

				try {
					buffer.append(Build.VERSION.RELEASE);
				} catch (Exception bd) {
				}

				androidId = buffer.toString();
			} catch (Exception e) {
				Log.v("Session.init", e.getMessage());
				androidId = "Image Search";
			}
		}
		return androidId;
	}
	
	private static DeviceRecord device;
	public static File getUserFile(Context context) {
		return new File(context.getFilesDir(), "user.info");
	}
	public static void save(Context context, User user) throws JsonGenerationException, JsonMappingException, IOException {
		getObjectMapper().writeValue(getUserFile(context), user);
	}
	public static File getDeviceFile(Context context) {
		return new File(context.getFilesDir(), "device.info");
	}
	/**
	 * Unlike the user save, this writes with the mapper the caller passes in.
	 */
	public static void save(Context context, ObjectMapper mapper, DeviceRecord device) throws JsonGenerationException, JsonMappingException, IOException {
		mapper.writeValue(getDeviceFile(context), device);
	}

	private static ObjectMapper mapper;
	
	public static ObjectMapper getObjectMapper() {
		if (mapper==null) {
			mapper = new ObjectMapper();
			// Turning this off lets stored files that hold fields the classes lack still load.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return mapper;
	}
	
	public static DeviceRecord getDevice(Context context) {
		// If the file is missing or fails to parse, device stays null, so the next call tries the
		// file again.
		if (device==null)
			try {
				File file = getDeviceFile(context);
				if (file.exists()) {
					device = getObjectMapper().readValue(file, DeviceRecord.class);
				}
			} catch (Exception e) {
				Log.e("session", "getDevice", e);
			}
		return device;
	}

	private static User user;
	
	public static User getUser(Context context) {
		// Same lazy read as getDevice: a missing or unreadable file returns null and is retried on
		// the next call.
		if (user==null)
			try {
				File file = getUserFile(context);
				if (file.exists()) {
					user = getObjectMapper().readValue(file, User.class);
				}
			} catch (Exception e) {
				Log.e("session", "getUser", e);
			}
		return user;
	}

	public static void shutdown() {
		// shutdownNow interrupts running jobs and drops queued ones. Because the pools are final,
		// any execute after this is rejected.
		thumbnailFetcher.shutdownNow();
		photoThumbnailFetcher.shutdownNow();
	}
}
