/*
 * Runs a fixed series of background maintenance jobs each time this IntentService handles an
 * intent. In order, it trims the cache directory, then refreshes the logged-in user, a cached
 * following list and likes. When an account is linked it syncs history, bookmarks and favorites.
 * It then posts queued images and URL lists from a downloads folder, refreshes a daily seed-blog
 * file and trims old history rows. Each job catches its own exceptions, so a failure in one still
 * lets the later ones run. Jobs share the static dbHelper and running flag and record their
 * outcomes as SyncLogRecord rows.
 */
package com.galreza.stumblr.mobile.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.mobile.db.DBHelper;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The Comparator<File> side orders files by last-modified time and is passed to Arrays.sort in
 * cleanCache; run holds the whole job sequence.
 */
public class SyncService extends IntentService implements Runnable, Comparator<File> {

	public SyncService() {
		super("SyncService");
		Log.d(getClass().getName(), "SyncService created");
		try {
			// Assigns the static helper on every construction; if getInstance throws, dbHelper
			// keeps its previous value, which is null on first use, and sync then skips all data
			// syncing.
			dbHelper = DBHelper.getInstance(this);
		} catch (Exception e) {
			Log.e("syncservice", "init", e);
		}
	}

	public static DBHelper dbHelper;
	public final static SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"EEEEE MMM dd h:mm a");
	/**
	 * Static guard shared by every instance: sync returns at once while it is true and clears it
	 * in its finally block.
	 */
	public static boolean running = false;


	@Override
	protected void onHandleIntent(Intent workIntent) {
		// IntentService calls this on its worker thread, so all the network and file work in run
		// stays off the main thread.
		run();
	}

	@Override
	public void run() {
		try {
			SharedPreferences settings = getSharedPreferences("settings",
					MODE_PRIVATE);
			try {
				// Wrapped separately because the outer catch would otherwise skip every later step
				// when cache cleanup fails.
				cleanCache(settings);
			} catch (Exception ex) {
				Log.e("syncservice", "run", ex);
			}
			if (Session.loggedIn(this)) {
				updateUser();
				getLikes(settings);
			}
			// sync duh!
			if (Session.accountLinked(this)) {
				sync(getApplicationContext(), settings);
			}

			if (Session.loggedIn(this)) {
				checkQueue();
			}

			// update seed blogs
			postSync();

			purgeHistory();
		} catch (Exception ex) {
			Log.e("syncservice", "run", ex);
		}
	}

	public void getLikes(SharedPreferences settings) {
		if (settings.getBoolean("sync.likes", false)) {
			try {
				// Unlike sync, the likes log is saved even when nothing changed.
				DataClass<?> dataClass = new LikesDataClass(this, settings);
				SyncLogRecord log = dataClass.sync();
				SimpleDAO<SyncLogRecord> dao = SyncLogRecord.getDao(this);
				dao.save(log);
			} catch (Exception ex) {
				Log.e("syncservice", "run", ex);
			}
		}
	}

	public void updateUser() {

		try {
			User user = Session.getUser(this);
			// The fresh user is saved before the following refresh, so a failure in that refresh
			// leaves the new user data in place.
			User newUser = JTumblr.instance.getUser(user);

			// if the following count has increased OR the time since last update
			// is greater than 12 hours, update the blogs
			Session.save(this, newUser);

			int following = newUser.getFollowing();
			Blog[] blogs;
			File file = new File(getFilesDir(), "following.json");
			long lastUpdate = 0;
			if (file.exists()) {
				blogs = JTumblr.instance.parseFile(file, Blog[].class);
				lastUpdate = file.lastModified();
			} else {
				blogs = new Blog[0];
			}

			try {

				// Refreshes when fewer blogs are cached than the user follows, or the file is
				// older than 12 hours; a missing file leaves lastUpdate at 0, which always counts
				// as stale.
				if (blogs.length < following
						|| lastUpdate < System.currentTimeMillis()
								- AlarmManager.INTERVAL_HALF_DAY) {
					// update a small portion of blogs once a day
					// (following/20) number of days will be needed
					final int limit = 20;
					// Example: following 130 gives days 6; on day-of-year 45, 45 % 6 = 3, so blogs
					// 60 to 79 are fetched. Following under 40 gives days 1, so offset 0 every
					// day.
					int days = Math.max(1, following / limit);
					// Keyed by blog name, so freshly fetched blogs replace cached entries with the
					// same name and the pages from different days accumulate.
					HashMap<String, Blog> hash = new HashMap<String, Blog>();
					for (Blog blog : blogs) {
						hash.put(blog.getName(), blog);
					}
					// pick a start point for this day
					int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
							% days;

					blogs = JTumblr.instance
							.getFollowing(newUser, day * limit, limit);
					for (Blog blog : blogs) {
						hash.put(blog.getName(), blog);
					}
					blogs = hash.values().toArray(new Blog[0]);
					// Caps the file at 200 entries; HashMap iteration order decides which ones are
					// kept.
					if (blogs.length > 200) {
						Blog[] tmp = new Blog[200];
						System.arraycopy(blogs, 0, tmp, 0, 200);
						blogs = tmp;
					}
					// An empty result never overwrites an existing file.
					if (blogs.length > 0) {
						JTumblr.instance.toFile(file, blogs);
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage());
			}
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "updateUser", ex);
		}
	}

	public void sync(Context context, SharedPreferences settings) {

		if (running) {
			return;
		}
		Log.d(getClass().getName(), "Starting synchronzation");
		running = true;
		try {
			if (dbHelper != null) {
				DeviceRecord device = Session.getDevice(context);
				if (device != null) {
					try {
						// The three data classes run in this fixed order, sharing one log DAO.
						List<DataClass<?>> dataClasses = new ArrayList<DataClass<?>>(
								3);
						dataClasses.add(new HistoryDataClass(this, settings));
						dataClasses.add(new BookmarksDataClass(this, settings));
						dataClasses.add(new FavoritesDataClass(this, settings));
						SimpleDAO<SyncLogRecord> logDao = SyncLogRecord
								.getDao(this);
						for (DataClass<?> dataClass : dataClasses) {
							SyncLogRecord log = dataClass.sync();
							log.setDescription(dataClass.getDisplayName());
							// A log row is stored only when some count is nonzero or the status is
							// not 0, so quiet syncs leave no record.
							if (log.inAdds > 0 || log.inDeletes > 0
									|| log.inUpdates > 0 || log.outAdds > 0
									|| log.outDeletes > 0
									|| log.outUpdates > 0
									|| log.getStatus() != 0) {
								logDao.save(log);
							}
							AnalyticsUtils.getInstance(context).trackEvent(
									"Sync", dataClass.getName(),
									log.inAdds + "," + "," + log.inDeletes + ","
											+ log.inUpdates + " i<>o "
											+ log.outAdds + "," + log.outDeletes
											+ "," + log.outUpdates, 1L);
						}
					} catch (Exception ex) {
						// An exception from any data class ends the loop, so the data classes
						// after it are not synced this run.
						Log.e(getClass().getName(), "onHandleIntent", ex);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("syncservice", "run", ex);
		} finally {
			running = false;
		}
	}

	private void checkQueue() {

		int count = 0;
		int qCount = 0;
		int pCount = 0;
		File queueDir = null;
		try {
			queueDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"imagesearchq");
			// Without the folder there is nothing queued, and the method does nothing.
			if (!queueDir.exists()) {
				return;
			}
			SharedPreferences settings = Session.getSettings(this);
			boolean override = settings.getBoolean(
					"post.twitteroverride", false);
			User user = Session.getUser(this);
			String caption = "";
			UploadService uploader = new UploadService();
			File[] files = queueDir.listFiles();
			String uploadHost = com.galreza.stumblr.net.Hosts.url("http://app-host.example/u");
			SimpleDAO<SyncLogRecord> dao = SyncLogRecord.getDao(this);
			int maxPost = 125;
			for (File f : files) {
				String name = f.getName().toLowerCase(Locale.US);
				// Image files are uploaded, then posted. A 201 deletes the file and a 400 renames
				// it to .failed. Any other status leaves the file to be retried on the next run.
				if (name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".bmp")) {
					try {
						String tUrl = uploader.upload(uploadHost, user,
								f);
						MetaResponse mr = JTumblr.instance.postPic(
								user, tUrl, caption, override, true);
						if ("201".equals(mr.getMeta().getStatus())) {
							f.delete();
						} else if ("400".equals(mr.getMeta().getStatus())) {
							File fail = new File(queueDir,
									f.getName() + ".failed");
							f.renameTo(fail);
						}

						// the limit is checked against the count before this post
						if (count++ > maxPost) {
							return;
						}
					} catch (Throwable t) {
						Log.e("syncservice", "run", t);
					}

				} else if (name.endsWith(".queue")) {
					// Every .queue file is counted, but only the first one listed is read in a
					// run; because it is renamed to .done, the next one is picked up on a later
					// run.
					qCount++;
					// only the first queue file is processed per run
					if (qCount <= 1) {
						SyncLogRecord log = new SyncLogRecord();
						log.setCreated(System.currentTimeMillis());
						log.setModified(System.currentTimeMillis());
						log.setDescription(name);

						int linesRead = 0;
						int posts = 0;
						FileInputStream is = null;
						try {
							try {
								is = new FileInputStream(f);
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(is));
								String line;
								while ((line = reader.readLine()) != null) {
									linesRead++;
									try {
										// Building a URL makes malformed lines throw, so they are
										// logged and skipped without a post attempt.
										new URL(line.trim());
										MetaResponse meta = JTumblr.instance.postPic(user,
												line.trim(), caption,
												override, true);
										// A line counts as posted only when the response carries a
										// meta block.
										if (meta.getMeta() != null) {
											posts++;
										}
									} catch (Exception ex) {
										Log.e("syncservice", "run", ex);
									}
								}
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (Exception ex) {
									}
								}

								// Saved in the finally block, so partial counts are recorded even
								// if reading stops early.
								log.setInAdds(linesRead);
								log.setOutUpdates(posts);
								dao.save(log);
							}
						} catch (Throwable t) {
							Log.e("syncservice", "run", t);
						} finally {
							// Renamed even after a failure, so a queue file is never processed
							// twice.
							File done = new File(queueDir,
									f.getName() + ".done");
							f.renameTo(done);
						}

						if (count++ > maxPost) {
							return;
						}
					}
				} else if (name.endsWith(".post")) {
					pCount++;
					// only the first post file is processed per run
					if (pCount <= 1) {
						SyncLogRecord log = new SyncLogRecord();
						log.setCreated(System.currentTimeMillis());
						log.setModified(System.currentTimeMillis());
						log.setDescription(name);

						// Same handling as .queue files, except postPic gets false as its last
						// argument, and every post call that does not throw is counted.
						int read = 0;
						int posts = 0;
						FileInputStream is = null;
						try {
							try {
								is = new FileInputStream(f);
								BufferedReader dis = new BufferedReader(
										new InputStreamReader(is));
								String line;
								while ((line = dis.readLine()) != null) {
									read++;
									try {
										new URL(line.trim());
										JTumblr.instance.postPic(user, line.trim(),
												caption, override, false);
										posts++;
									} catch (Exception ex) {
										Log.e("syncservice", "run", ex);
									}
								}
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (Exception ex) {
									}
								}

								log.setInAdds(read);
								log.setOutUpdates(posts);
								dao.save(log);
							}
						} catch (Throwable t) {
							Log.e("syncservice", "run", t);
						} finally {
							File done = new File(queueDir,
									f.getName() + ".done");
							f.renameTo(done);
						}

						if (count++ > maxPost) {
							return;
						}
					}

				}
			}
		} catch (Exception ex) {
			Log.e("syncservice", "run", ex);
		}
	}

	private void postSync() {
		try {
			File dir = getFilesDir();
			File file = new File(dir, "seeds.json");
			long ago = System.currentTimeMillis() - AlarmManager.INTERVAL_DAY;
			// The seed file is refetched when it is missing or more than a day old.
			if (!file.exists() || file.lastModified() < ago) {

				Log.e("SyncService", "seed db update");
				List<String> list = new LinkedList<String>();
				InputStream is = null;
				try {

					URL url = new URL(com.galreza.stumblr.net.Hosts.url("http://app-host.example/searchseeds.txt"));
					is = url.openStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) {
						// Lines starting with # are treated as comments and not looked up.
						if (!line.startsWith("#")) {
							list.add(line);
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
				ArrayList<Blog> blogs = new ArrayList<Blog>();
				// Each listed name is fetched on its own; failures are logged and left out, so the
				// file holds only the blogs that loaded.
				for (String s : list) {
					try {
						Blog blog = JTumblr.instance.getBlog(s);
						blogs.add(blog);
					} catch (Exception ex) {
						Log.e(getClass().getSimpleName(), "getblogs", ex);
					}
				}
				// Written even when no blog loaded, which resets the file's age so the next fetch
				// waits another day.
				JTumblr.instance.toFile(file, blogs);
			}
		} catch (Exception ex) {
			Log.e("syncservice", "run", ex);
		}
	}

	@Override
	public int compare(File object1, File object2) {
		// Ascending order puts the oldest files first, which cleanCache deletes first.
		return Double.compare(object1.lastModified(), object2.lastModified());
	}

	private void cleanCache(SharedPreferences settings) {

		// cache.limit is in megabytes; the default of 5 gives 5,242,880 bytes.
		long limit = settings.getInt("cache.limit", 5) * 1024 * 1024;
		long total = 0;
		// Files older than three days are deleted outright; only files that survive, including
		// ones whose delete failed, are added to total.
		long ago = System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 3;
		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			if (file.lastModified() < ago) {
				if (file.delete()) {
					continue;
				}
			}
			total += file.length();
		}
		// Re-listed after the age pass so the size pass works only on the remaining files, sorted
		// oldest first.
		files = cacheDir.listFiles();
		Arrays.sort(files, this);
		Log.d(getClass().getName(),
				files.length + " Stored cache before: "
						+ Strings.getSizeString(total));
		int stop = files.length;
		// Deletes the oldest files until total fits the limit. Example: 7 MB total with a 5 MB
		// limit and oldest files of 1.5 MB and 1 MB removes both, leaving 4.5 MB.
		for (int i = 0; total > limit && i < stop; i++) {
			total -= files[i].length();
			files[i].delete();
		}
		Log.d(getClass().getName(), "Stored cache after: "
				+ Strings.getSizeString(total));

	}

	private void purgeHistory() {
		SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(this);
		Cursor c = null;
		try {
			// Sorted by modified ascending, so the cursor walks the oldest history rows first.
			c = dao.find("modified asc");
			SharedPreferences prefs = Session.getSettings(this);
			int maxRows = prefs.getInt("history.maxrows", 500);
			int rows = c.getCount();
			if (rows > maxRows) {
				// Example: 620 rows with the default maximum of 500 deletes the 120 oldest.
				int stop = rows - maxRows;
				for (int i = 0; i < stop && c.moveToNext(); i++) {
					HistoryRecord h = new HistoryRecord();
					h.load(c);
					// Rows without a guid use the two-argument delete with true; rows with a guid
					// use the one-argument form.
					if (h.getGuid() == null) {
						dao.delete(h.getLuid(), true);
					} else {
						dao.delete(h.getLuid());
					}
				}
			}
		} catch (Exception ex) {
			Log.e("startup", "cleanhist", ex);
		} finally {
			// The cursor is closed whether or not the purge succeeded.
			if (c != null)
				c.close();
		}
	}

}
