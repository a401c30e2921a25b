/*
 * Loads one page of a user's friends in the background. It first looks in the shared network cache
 * under a key built from the user, page size and page number, and only calls the service on a
 * miss, caching any non-null result. The background step returns its error instead of throwing it.
 * onPostExecute then passes the users to the UserStream on success, and only logs otherwise.
 */
package com.galroto.px.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.px.FriendsResponse;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galreza.stumblr.prime.UserStream;

public class FriendsTask extends AsyncTask<Void, Void, Throwable> {
	private int pageNumber;
	private int pageSize;
	private User[] users;
	private User user;
	private UserStream activity;

	public FriendsTask(UserStream activity, User user, int pageNumber, int pageSize) {
		this.user = user;
		this.activity = activity;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		Throwable e = null;
		try {
			// Each page of each page size has its own key, e.g. user 42, 50 a page, page 0 gives
			// "stream.42.50.0".
			String key = "stream." + user.getId() + "." + pageSize + "." + pageNumber;
			users = (User[]) CacheHelper.NETWORK.get(key);
			if (users == null) {
				FriendsResponse fr = Service500.instance.getUserFriends(user.getId(), pageNumber, pageSize);
				users = fr.getFriends();
				// A null friends array is not cached, so the next run with the same key asks the
				// service again.
				if (users != null)
					CacheHelper.NETWORK.put(key, users);
			}
		} catch (OutOfMemoryError ex) {
			e = ex;
			// An out-of-memory error is kept as the task's result like any other failure, after a
			// hint to collect garbage.
			System.gc();
		} catch (Throwable ex) {
			e = ex;
		}
		return e;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Throwable exception) {

		if (exception == null)
			activity.addResults(this, users);
		else {
			Log.e("following", "post", exception);
		}
	}

}
