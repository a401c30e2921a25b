/*
 * Follows or unfollows a single blog on the worker thread, then shows the outcome and records an
 * analytics event. The URL is normalized to end in ".tumblr.com" before the call, and that
 * normalized form is what the messages and events show. The activity's busy indicator is on while
 * the task runs.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.TumblrObject;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

public class FollowTask extends AsyncTask<Void, Void, Exception> {
        
    private BasicActivity context;
    private boolean follow;
    private String url;
    
    public FollowTask(BasicActivity context, String url, boolean follow) {
        this.url = url;
        this.follow = follow;
        this.context = context;
    }
   
    @Override
    protected Exception doInBackground(Void... arg0) {
    	try {
	        User user = Session.getUser(context);
	        // Example: "foo" becomes "foo.tumblr.com", while "foo.tumblr.com" is left unchanged.
	        // The field itself is overwritten, so onPostExecute sees the normalized value.
	        if (!url.endsWith(".tumblr.com")) url = url + ".tumblr.com";
	    	// The response's meta message is only logged. Success is judged by the absence of an
	    	// exception, not by what the meta says.
	    	TumblrObject.Meta meta = (follow) ? JTumblr.instance.follow(user, url).getMeta() : JTumblr.instance.unfollow(user, url).getMeta(); 
	    	Log.d("follow "+follow, meta.getMsg());
		    return null;
	} catch (Exception e) {
		Log.e(this.getClass().getName(), "background", e);
		return e;
	}
    }

    @Override
    protected void onPreExecute() {
    	context.setBackgroundActivity(true);
    }

    
    @Override
    protected void onPostExecute(final Exception exception) {
    	context.setBackgroundActivity(false);
    	
 		if (exception == null) {
        	if (follow) {
        		BasicActivity.showMessage(context, R.string.followed, url);
                // The event label is the normalized URL and the event value is 0.
                AnalyticsUtils.getInstance(context).trackEvent("Blogs", "Follow", url, 0L);
        	} else {
        		BasicActivity.showMessage(context, R.string.unfollowed, url);
                AnalyticsUtils.getInstance(context).trackEvent("Blogs", "Unfollow", url, 0L);
    		}
 		} else {
    		// The same failure message is used for both follow and unfollow.
    		BasicActivity.showMessage(context, R.string.followfailed);
		}	
    }
	
}
