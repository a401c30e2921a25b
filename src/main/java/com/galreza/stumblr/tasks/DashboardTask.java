/*
 * Fetches one page of the signed-in user's dashboard and flattens every photo of every post into a
 * list of MobilePhoto objects. Posts without photos add nothing. The list is cached per page and
 * delivered to the activity's addResults. Errors are returned as the task result and turned into a
 * message on the UI thread, and the busy indicator is on while the task runs.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DashboardTask extends AsyncTask<Void, Void, Exception> {
        
    private Tumblr activity;
    private int pageNumber;
    private int pageSize;
    
    private List<MobilePhoto> photos;
    
    public DashboardTask(Tumblr activity, int pageNumber, int pageSize) {
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
   
    @Override
    protected Exception doInBackground(Void... arg0) {
    	try {

        	// The key holds only the page number, for example "dashboard.3". A cached page is
        	// reused whichever user is signed in.
        	String key = "dashboard."+pageNumber;
			photos = (List<MobilePhoto>)CacheHelper.NETWORK.get(key);
			
			// The user is looked up before the cache check, so this call runs even when the page
			// comes from cache.
			User user = Session.getUser(activity);
			
			if (photos == null) {
				photos = new LinkedList<MobilePhoto>();
		        // The offset is pageNumber * pageSize. For example, page 2 with size 20 asks for
		        // 20 posts starting at post 40.
		        for (Post post : JTumblr.instance.getDashboard(user, pageNumber*pageSize, pageSize)) {
		        	if (post.getPhotos() != null) {
			            for (Photo photo : post.getPhotos()) {
			            	MobilePhoto mp = new MobilePhoto(photo);
			            	// Each MobilePhoto keeps a link back to its post. The post's own photo
			            	// array is then cleared, so the photos are reachable only through
			            	// these wrappers.
			            	mp.setPost(post);
			            	photos.add(mp);
			            }
			            post.setPhotos(null);
		        	}
		        }		
	        
			    // Only non-empty pages are tracked, with the photo count as the event value.
			    if (photos.size() > 0) {
			    	AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Dashboard", photos.size());
			    }
			    
			    // An empty list is cached too, so while it stays cached an empty page is not
			    // fetched again.
			    CacheHelper.NETWORK.put(key, photos);
			}
				    	    
		    return null;
	} catch (Exception e) {
		return e;
	}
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
    	} else {
            Log.e(this.getClass().getName(), exception.getMessage(), exception);
            if (exception instanceof IOException) {
            	// Network failures are reported with the Tumblr error string, unlike
            	// DashboardCommentsTask, which uses the generic network message.
            	activity.showMessage(R.string.err_tumblr_unknown);
            } else {
                activity.showMessage(R.string.error_unknown);
            }       		
    	}		
    }

	
}
