/*
 * Runs one bulk action over a list of blogs: either downloads each blog's avatar, or follows or
 * unfollows each blog through the Tumblr API. The download flag takes precedence over the follow
 * flag. A progress dialog shows each blog's title during follow or unfollow. On success a summary
 * message is shown and the activity is finished. An exception stops the loop at that blog, leaving
 * earlier blogs already processed.
 */
package com.galreza.stumblr.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.util.ArrayList;

public class FollowAllTask extends AsyncTask<Void, String, Exception> {
        
    private BasicActivity context;
    private boolean follow;
    private boolean download;
    private ProgressDialog dialog;
    private ArrayList<MobileBlog> blogs;
    
    public FollowAllTask(BasicActivity context, ArrayList<MobileBlog> blogs, boolean follow, boolean download) {
        this.blogs = blogs;
        this.follow = follow;
        this.context = context;
        this.download = download;
    }
   
    @Override
    protected Exception doInBackground(Void... arg0) {
    	try {
	        User user = Session.getUser(context);
	        if (download) {
	        	for (MobileBlog b : blogs) {
	        		// The avatar URL is wrapped in a synthetic Photo so it can go through the
	        		// normal photo download path. Both sizes point to the same URL and differ only
	        		// in their declared 1000 and 100 pixel dimensions.
	        		Photo.AltSize original = new Photo.AltSize();
	        		Photo.AltSize thumbnail = new Photo.AltSize();
	        		
	        		original.setUrl(b.getAvatarUrl());
	        		original.setHeight(1000);
	        		original.setWidth(1000);
	        		
	        		thumbnail.setUrl(b.getAvatarUrl());
	        		thumbnail.setHeight(100);
	        		thumbnail.setWidth(100);
	        		
	        		Photo photo = new Photo();
	        		// The alternate sizes are listed thumbnail first, then original; the same
	        		// original object is also set as the original size.
	        		photo.setAlt_sizes(new Photo.AltSize[]{thumbnail, original});
	        		
	        		photo.setOriginal_size(original);
	        		
	        		MobilePhoto mobilePhoto = new MobilePhoto(photo);
	        		
	        		Session.downloadSilent(context, null, mobilePhoto);	        		
	        	}
	        } else {
		        for (MobileBlog b : blogs) {
		        	// Progress is published before the API call, so the dialog names the blog
		        	// being processed. The download branch publishes nothing, so the dialog keeps
		        	// its please-wait text.
		        	publishProgress(b.getTitle());
		        	if (follow) JTumblr.instance.follow(user, b.getLongName());
		        	else JTumblr.instance.unfollow(user, b.getLongName());
		        }
	        }
		    return null;
	} catch (Exception e) {
		Log.e(this.getClass().getName(), "background", e);
		return e;
	}
    }
    
  
	@Override
	protected void onProgressUpdate(String... values) {
		// The null check covers a progress update arriving when no dialog was created.
		if (dialog != null) dialog.setMessage(String.valueOf(values[0]));
	}

	@Override
    protected void onPreExecute() {
    	dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
    }

    
    @Override
    protected void onPostExecute(final Exception exception) {
    	try {
    		if (dialog.isShowing()) dialog.dismiss();
    	} catch (Exception e) {}
    	
 		if (exception == null) {
        	if (download) {
        		BasicActivity.showMessage(context, R.string.finished);
        	} else if (follow) {
        		// The count is shown with a leading plus, for example "+5" for five blogs; the
        		// unfollow message below uses the same format.
        		BasicActivity.showMessage(context, R.string.followed, "+"+blogs.size());
    		} else {
        		BasicActivity.showMessage(context, R.string.unfollowed, "+"+blogs.size());
    		}
        	
    		// The activity is closed only on success; after a failure the user stays on the list.
    		context.finish();
 		} else {
    		BasicActivity.showMessage(context, R.string.followfailed);
		}	
    }
	
}
