/*
 * Loads one page of a user's photos in the background and reports them to a UserStream, which is
 * told when work starts and stops. Photos come from the shared network cache or, on a miss, from
 * the user stream request, sorted by the "sort" setting. Page 0 does extra work. It fills in the
 * passed User's profile when it lacks an about text, and it may fetch a shuffled friends list.
 * onPostExecute adds the photos, then those friends after them, or shows a network or generic
 * error message.
 */
package com.galroto.px.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.px.FriendsResponse;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.UserStream;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class PhotosTask extends AsyncTask<Void, Void, Exception> {
	private int pageNumber;
	private int pageSize;
	private int imageSize;
	private Photo500[] photos;
	private User user;
	private User[] users;
	private UserStream activity;

	public PhotosTask(UserStream activity, User user, int pageNumber, int pageSize, int imageSize) {
		this.user = user;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.imageSize = imageSize;
	}

	/**
	 * Leaves every field at its default. The subclass relies on this and keeps its own copies of
	 * the fields.
	 */
	public PhotosTask() {
	}

	@Override
	protected Exception doInBackground(Void... params) {
		Exception e = null;
		try {
			// The key holds only the user and page, not the page size, e.g. user 42 page 2 gives
			// "photos.42.2".
			String key = "photos." + user.getId() + "." + pageNumber;
			photos = (Photo500[]) CacheHelper.NETWORK.get(key);
			// A cache hit skips the request only: the profile refresh and friend lookup below run
			// for page 0 either way.
			if (photos == null) {
				String sort = Session.getSettings(activity).getString("sort", "created_at");
				StreamResponse sr = Service500.instance.getUserStream(user.getId(), pageNumber, pageSize, imageSize,
						sort);
				photos = sr.getPhotos();

				if (photos != null) {
					AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", user.getUsername(),
							photos.length);
					CacheHelper.NETWORK.put(key, photos);
				}
			}
			// The profile is copied field by field into the same User object the caller passed in,
			// so the caller sees the refreshed values. The request is skipped once about is
			// non-null.
			if (pageNumber == 0) {
				if (user.getAbout() == null) {
					User uUser = Service500.instance.getUser(user.getId());
					user.setFriends_count(uUser.getFriends_count());
					user.setAbout(uUser.getAbout());
					user.setFirstname(uUser.getFirstname());
					user.setLastname(uUser.getLastname());
					user.setPhotos_count(uUser.getPhotos_count());
					user.setUserpic_url(uUser.getUserpic_url());
					user.setFullname(uUser.getFullname());
					user.setUsername(uUser.getUsername());
					user.setCountry(uUser.getCountry());
					user.setCity(uUser.getCity());
					user.setDomain(uUser.getDomain());
					user.setAffection(uUser.getAffection());
					user.setFollower_count(uUser.getFollower_count());
					user.setIn_favorites_count(uUser.getIn_favorites_count());

					user.setBirthday(uUser.getBirthday());
					user.setState(uUser.getState());
				}
				boolean showRelated = Session.getSettings(activity).getBoolean("showrelated", false);
				Boolean showFriendsOnStream = Session.getSettings(activity).getBoolean("today.showfriends", true);
				// Friends are fetched only when "showrelated" is on, "today.showfriends" is on (it
				// defaults to true) and the user has at least six friends. The request asks for
				// page 0, up to 100 friends.
				if (showRelated && showFriendsOnStream && user.getFriends_count() >= 6) {
					FriendsResponse fr = Service500.instance.getUserFriends(user.getId(), 0, 100);
					users = fr.getFriends();
					// Arrays.asList is a view that writes through, so shuffling it reorders the
					// users array itself.
					if (users != null)
						Collections.shuffle(Arrays.asList(users));
				}
			}
		} catch (Exception ex) {
			e = ex;
		}
		return e;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception exception) {
		activity.setBackgroundActivity(false);

		if (exception == null) {
			activity.addResults(this, photos);
			// Friends are appended only for page 0 and only when at least one was returned.
			if (pageNumber == 0 && users != null && users.length > 0)
				activity.addResults(this, users);
		} else {
			Log.e(getClass().getName(), exception.getMessage(), exception);
			// IOException failures get the network message. Every other exception gets the generic
			// one.
			if (exception instanceof IOException) {
				activity.showMessage(R.string.error_network);
			} else {
				activity.showMessage(R.string.error_unknown);
			}

		}
	}

}
