/*
 * Fetches one page of photos off the UI thread, first from the network cache and otherwise from
 * Service500 through one of three request paths chosen by category. onPreExecute marks the
 * SearchStream as busy, and doInBackground catches any exception and returns it instead of
 * throwing. onPostExecute clears the busy flag, then either passes the photos to the SearchStream
 * or shows an error message.
 */
package com.galroto.px;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Tuple;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.SearchStream;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;

public class Search500Task extends AsyncTask<Void, Void, Exception> {
    private String term;
    private SearchStream activity;
    private Photo500[] photos;
    private int pageNumber;
    private int pageSize;
    private int category;
    private int imageSize;
    
    public Search500Task(SearchStream activity, int category, String term, int pageNumber, int pageSize, int imageSize) {
        this.term = term;
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.category = category;
        this.imageSize = imageSize;
    }
    
    public Search500Task() {}
    
    @Override
    protected Exception doInBackground(Void... arg0) {
        try {
            // Example: term "cats", category 3, page 2 gives "search.cats.3.2"; pageSize and
            // imageSize are not part of the key.
            String key = "search." +term + "." + category + "." + pageNumber;
            photos = (Photo500[]) CacheHelper.NETWORK.get(key);
            if (photos == null) {
                String sort = Session.getSettings(activity).getString("sort", "created_at");
                Tuple<Integer, String, String> tuple = Service500.FEATURES.get(category);
                if (tuple == null) {
                    // category -100 treats the term as a category name
                    if (category == -100) {
                        // The post-increment sends the current page and then advances the field,
                        // which getPageNumber reflects afterwards.
                        StreamResponse sr = Service500.instance.getCategory(term, pageNumber++, pageSize, imageSize, sort);
                        photos = sr.getPhotos();
                    } else {
                        SearchResponse sr = Service500.instance.find(term, pageNumber, pageSize, imageSize, sort);
                        photos = sr.getPhotos();
                    }
                } else {
                    StreamResponse sr;
                    // A term such as "<tuple.second>, All, None" is split on ", ", so parts[1] and
                    // parts[2] become null here. A term with fewer than three parts makes the
                    // indexing throw, and the catch returns that exception.
                    if (term.startsWith(tuple.second +",")) {
                        String[] parts = term.split(", ");
                        sr = Service500.instance.getStream(tuple.first, "All".equals(parts[1])? null : parts[1], "None".equals(parts[2])? null : parts[2], pageNumber, pageSize, imageSize, sort);
                    } else {
                        sr = Service500.instance.getStream(tuple.first, pageNumber, pageSize, imageSize, sort);
                    }
                    photos = sr.getPhotos(); 
                }
            }
            // Only non-null results are tracked and cached, and this includes photos that came
            // from the cache.
            if (photos != null) {
                AnalyticsUtils.getInstance(activity).trackEvent("Search", "500pxSearch", term, photos.length);
                CacheHelper.NETWORK.put(key, photos);
            }
            return null;
        } catch (Exception e) {
            // Returning the exception hands it to onPostExecute on the UI thread.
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
    protected void onPostExecute(Exception result) {
        activity.setBackgroundActivity(false);
        if (result == null) {
            activity.addResults(this, photos);
        } else {
            Log.e(getClass().getName(), result.getMessage(), result);
            // An IOException is treated as a network failure, and any other exception gets the
            // generic message.
            if (result instanceof IOException) {
                activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }

}
