/*
 * Loads one page of a user's favorite photos, by user id, into a UserStream. It mirrors
 * PhotosTask's flow but uses its own private fields, which shadow the parent's. It reads the
 * "favs" cache entry and, on a miss, requests the "user_favorites" stream with the stored sort
 * setting. The class also serves as a Comparator that orders photos newest first by creation time,
 * falling back to id.
 */
package com.galroto.px.tasks;

import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Dates;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.UserStream;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;

public class UserFavoritesTask extends PhotosTask implements Comparator<Photo500> {

	private int pageNumber;
	private int pageSize;
	private int imageSize;
	private Photo500[] photos;
	private int userId;
	private UserStream activity;

	/**
	 * This implicitly runs PhotosTask's no-argument constructor, so the parent's fields stay
	 * unset. All overridden methods read this class's fields instead.
	 */
	public UserFavoritesTask(UserStream activity, int userId, int pageNumber, int pageSize, int imageSize) {
		this.userId = userId;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.imageSize = imageSize;
	}

	private Date getDate(Photo500 p) {
		return Dates.parse(p.getCreated_at(), "yyyy-MM-dd'T'HH':'mm':'ss");
	}

	public int compare(Photo500 p1, Photo500 p2) {
		int compareTo = 0;
		try {
			Date d1 = getDate(p1);
			Date d2 = getDate(p2);
			// Reversing the operands puts later dates first, e.g. a photo from March sorts before
			// one from January.
			compareTo = d2.compareTo(d1);
		} catch (Exception e) {
			Log.e(getClass().getName(), "date", e);
			// If either date fails to parse, photos are ordered by id, with the larger id first.
			compareTo = new Integer(p2.getId()).compareTo(p1.getId());
		}
		return compareTo;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		Exception e = null;
		try {
			// For example, user 7 page 1 gives "favs.7.1". Page size and image size are not part
			// of the key.
			String key = "favs." + userId + "." + pageNumber;
			photos = (Photo500[]) CacheHelper.NETWORK.get(key);
			if (photos == null) {
				String sort = Session.getSettings(activity).getString("sort", "created_at");
				StreamResponse sr = Service500.instance.getStream("user_favorites", userId, pageNumber, pageSize,
						imageSize, sort);
				photos = sr.getPhotos();
			}
		} catch (Exception ex) {
			e = ex;
		}
		return e;
	}

	/**
	 * This override is needed because the parent's accessor would read the parent's own, unset
	 * pageNumber field.
	 */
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
		} else {
			Log.e(getClass().getName(), exception.getMessage(), exception);
			if (exception instanceof IOException) {
				activity.showMessage(R.string.error_network);
			} else {
				activity.showMessage(R.string.error_unknown);
			}

		}
	}

}
