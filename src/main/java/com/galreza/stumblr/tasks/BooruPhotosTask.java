/*
 * Loads one page of posts from an image board in the background and turns each post into a
 * MobilePhoto for a ViewBooru screen. doInBackground first looks in the shared network cache under
 * a key built from the server and page number. On a miss it fetches posts and drops any not rated
 * "s" while either filter setting is on. For each kept post it builds thumbnail and original sizes
 * and an HTML caption, then caches the list. onPreExecute and onPostExecute run on the UI thread,
 * toggle the activity's busy state and hand over the results or an error message.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Photo;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewBooru;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BooruPhotosTask extends AsyncTask<Void,Void,Exception> {
	
	private Booru 					booru;
	private ViewBooru		activity;
	private int						pageNumber;
	private int						pageSize;
	/**
	 * Set in doInBackground and read through moreData() after the task finishes, so the screen
	 * knows whether another page may be requested.
	 */
	private boolean				moreData;
	private List<MobilePhoto>		mobilePhotos;
	
	public BooruPhotosTask(ViewBooru activity, Booru booru, int pageNumber, int pageSize) {
		this.booru = booru;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
	
	@Override
	protected Exception doInBackground(Void... arg0) {		
		try {
			String				key;

			// The key holds the server and page but not pageSize, so a later request for the same
			// page with a different size gets the cached list unchanged.
			key = "photos." + booru.getServer() + "." + pageNumber;
			mobilePhotos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
			if (mobilePhotos == null) {
				mobilePhotos = new LinkedList<MobilePhoto>();
				
	            int filteredOut = 0;
	            // Both settings default to true when unset, so by default only posts rated "s"
	            // pass the filter below.
	            boolean cloudfilter = Session.getSettings(activity).getBoolean("search.cloudfilter", true);
	            boolean safe = Session.getSettings(activity).getBoolean("plugins.imageboards.safe", true);

				// The task's page number plus one is passed to findPosts; with pageNumber 0 the
				// board is asked for page 1.
				for (BooruPost post : booru.findPosts(pageNumber+1, pageSize)) {
                    // A post is skipped when its rating is anything but "s", null included, and at
                    // least one of the two settings is on; with both off every post is kept.
                    if (!("s".equals(post.getRating())) && (
                            (cloudfilter) || (safe)
                    )) {
                        filteredOut++;
                        continue;
                    }

					Photo.AltSize original = new Photo.AltSize();
					Photo.AltSize thumbnail = new Photo.AltSize();

			        // use the first non-empty url, preferring the full file
			        if (!Strings.isNull(post.getFile_url())) {
                        original.setUrl(post.getFile_url());
			        } else {
			            if (!Strings.isNull(post.getJpeg_url())) {
                            original.setUrl(post.getJpeg_url());
			            } else {
                            original.setUrl(post.getPreview_url());
			            }
			        }

					original.setHeight(post.getHeight());
					original.setWidth(post.getWidth());

			        // use the first non-empty url, preferring the preview
			        if (!Strings.isNull(post.getPreview_url())) {
                        thumbnail.setUrl(post.getPreview_url());
			        } else {
			            if (!Strings.isNull(post.getJpeg_url())) {
                            thumbnail.setUrl(post.getJpeg_url());
			            } else {
                            thumbnail.setUrl(post.getFile_url());
			            }
			        }

					// Thumbnail dimensions are fixed at 300 by 300 whatever the preview's real
					// size is.
					thumbnail.setHeight(300);
					thumbnail.setWidth(300);

					Photo photo = new Photo();
					// The thumbnail comes before the original in the alt sizes, and the original
					// is also set as the original size.
					photo.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
					photo.setOriginal_size(original);

                    photo.setCaption(Strings.ifNull(post.getAuthor(), ""));
					photo.setPostUrl(booru.getServer());

		            // Each part goes through String.valueOf before encoding, so a null author or
		            // title shows as the text "null" instead of throwing; this caption replaces
		            // the author-only one set just above.
		            String caption = "<a href=\"" + TextUtils.htmlEncode(String.valueOf(original.getUrl())) + "\">Post</a> by " +
		                        TextUtils.htmlEncode(String.valueOf(post.getAuthor())) +
		                        " to <a href=\"" + TextUtils.htmlEncode(String.valueOf(booru.getServer())) + "\">" +
		                        TextUtils.htmlEncode(String.valueOf(booru.getTitle())) + "</a>";

                    photo.setCaption(caption);
                    String tags = post.getTags();
                    if (tags != null) {
                        photo.setTags(tags);
                    }

					// initialize the photo post and add to collection
					MobilePhoto mobilePhoto = new MobilePhoto(photo);
					// No Post object is attached; the MobilePhoto carries only the Photo built
					// here.
					mobilePhoto.setPost(null);
					mobilePhotos.add(mobilePhoto);
				}

				// test for read more
	            moreData = mobilePhotos.size() >= pageSize;
	            if (filteredOut > 0)
	                moreData = true;
	            // The count reported is the number of photos kept, not the number filtered out.
	            AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Booru", booru.getServer(), mobilePhotos.size());
				
				// Only a freshly fetched page reaches the cache; an exception before this line
				// leaves nothing stored.
				CacheHelper.NETWORK.put(key, mobilePhotos);
			} else {
				// a cached page: more may follow unless it came back empty
				moreData = !mobilePhotos.isEmpty();
			}
		} catch (Exception e) {
			// Returning the exception instead of throwing it passes it to onPostExecute on the UI
			// thread.
			return e;
		}
		
		return null;
	}
	
    public boolean moreData() {
        return moreData;
    }
    
    
    public int getPageNumber() {
    	return this.pageNumber;
    }
    
    public void setPageNumber(int pageNumber) {
    	this.pageNumber = pageNumber;
    }
    
    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }
    
    @Override
    protected void onPostExecute(Exception re) {
        activity.setBackgroundActivity(false);
        if (re == null) {
        	activity.addResults(this, mobilePhotos);
        } else {
            Log.e(getClass().getName(), re.getMessage(), re);
        	// An IOException gets the network message; every other exception gets the generic one.
        	if (re instanceof IOException) {
        		activity.showMessage(R.string.error_network);
        	} else {
        		activity.showMessage(R.string.error_unknown);
        	}
        }
    }
}
