/*
 * Loads one page of image posts from a CloudMobileBlog in the background. It flattens every photo
 * of every post into a list of MobilePhoto and caches that list under the blog name and page
 * number. The ViewCloudBlog is marked busy while the task runs and then receives the list or an
 * error message.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewCloudBlog;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CloudPhotosTask extends AsyncTask<Void,Void,Exception> {
	
	private CloudMobileBlog			blog;
	private ViewCloudBlog		activity;
	private int						pageNumber;
	private int						pageSize;
	private List<MobilePhoto>		photos;
	
	public CloudPhotosTask(ViewCloudBlog activity, CloudMobileBlog blog, int pageNumber, int pageSize) {
		this.blog = blog;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
	
	@Override
	protected Exception doInBackground(Void... arg0) {		
		try {
			String				key;

			// pageSize is not in the key, so a cached page is reused whatever size is asked for.
			key = "photos." + blog.getName() + "." + pageNumber;
			photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
			if (photos == null) {
				photos = new LinkedList<MobilePhoto>();
				
				// pageNumber is passed unchanged, unlike the image-board task, which adds one.
				for (Post post : blog.getImagePosts(pageNumber, pageSize)) {
					// Posts without photos are skipped; a post with three photos adds three
					// entries, so the list can be longer than pageSize.
					if (post.getPhotos() == null)
						continue;
					for (Photo photo : post.getPhotos()) {
						MobilePhoto mobilePhoto = new MobilePhoto(photo);
						mobilePhoto.setPost(null);
						photos.add(mobilePhoto);
					}
				}
				
				// The count reported is the number of photos, not the number of posts.
				AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Blog", photos.size());
				
				CacheHelper.NETWORK.put(key, photos);
			}
		} catch (Exception e) {
			return e;
		}
		
		return null;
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
        	activity.addResults(this, photos);
        } else {
            Log.e(getClass().getName(), re.getMessage(), re);
        	// Network failures surface as IOException and get their own message; anything else is
        	// reported as unknown.
        	if (re instanceof IOException) {
        		activity.showMessage(R.string.error_network);
        	} else {
        		activity.showMessage(R.string.error_unknown);
        	}
        }
    }
}
