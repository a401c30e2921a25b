/*
 * For a GIF preview, loads the notes of the photo's post when they have not been loaded yet, then
 * shows up to 12 randomly chosen blogs from those notes. The notes are stored back onto the shared
 * Post object, so later runs for the same post skip the network call. Errors are only logged, so
 * on failure the fragment gets no results. The fragment's busy indicator is on while the task
 * runs.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Note;
import com.astrientlabs.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.GIFPreviewFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FragmentGifRTask extends AsyncTask<Void, Void, Void> {
        
    private GIFPreviewFragment fragment;
    private MobilePhoto mobilePhoto;
    
    public FragmentGifRTask(GIFPreviewFragment fragment, MobilePhoto mobilePhoto) {
        this.mobilePhoto = mobilePhoto;
        this.fragment = fragment;
    }
   
    @Override
    protected Void doInBackground(Void... arg0) {
    	try {
   			Post post = mobilePhoto.getPost();
   			if (post != null) {
   				// A fetch happens only when notes are missing and the note count is positive; a
   				// post with zero notes is never fetched.
   				if (post.getNotes() == null && post.getNote_count() > 0) {
					// the stored setting is read, but rebloggers are always loaded
					Session.getSettings(fragment.getActivity()).getBoolean("preview.showrebloggers", false);
					boolean showReblogs = true;
					if (showReblogs) {
						// The whole post is fetched again by blog name and id, and only its notes
						// are copied onto the existing post.
						Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
						post.setNotes(nPost.getNotes());
					}
   				}
   			}
     	} catch (Throwable e) {
   			// Any failure leaves the notes null, so onPostExecute adds nothing.
   			Log.e(this.getClass().getName(), e.getMessage(), e);
    	}
    	
	    return null;
    }

    @Override
    protected void onPreExecute() {    	
    	fragment.setBackgroundActivity(true);
    }

    
    @Override
    protected void onPostExecute(final Void v) {
    	fragment.setBackgroundActivity(false);
    	try {
	    	Post post = mobilePhoto.getPost();
	    	if (post != null) {
			    if (post.getNotes() != null) {
			    	List<MobileBlog> blogs = new LinkedList<MobileBlog>();
			    	// Each note becomes a bare Blog holding only a name. A blog that appears in
			    	// several notes is added once for each note.
			    	for (Note note : post.getNotes()) {
			    		Blog b = new Blog();
			    		b.setName(note.getBlog_name());
			    		blogs.add(new MobileBlog(b));
			    	}
	
			    	Collections.shuffle(blogs);
			    	// After shuffling, the list is capped at 12 through a subList view, so each
			    	// run shows a random subset.
			    	if (blogs.size() > 12) blogs = blogs.subList(0, 12);
	    		
			    	// Passing the task itself lets the fragment tell which request these results
			    	// came from.
			    	fragment.addResults(this, blogs);
			    }
	    	}
    	} catch (Throwable e) {
    		Log.e(this.getClass().getName(), e.getMessage(), e);
    	}
    }

	
}
