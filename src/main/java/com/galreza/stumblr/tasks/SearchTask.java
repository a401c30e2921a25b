/*
 * Finds blogs matching a search term and streams them into the main activity one by one through
 * addResult. A web query collects distinct blog hosts from the result URLs, and their order is
 * shuffled. When the cloud search setting is on, an image query adds a single CloudMobileBlog
 * result. A one-word term is then turned into a host and placed first. Each host that is not
 * bookmarked is fetched with a one-day file cache. Any exception that escapes is returned, and
 * onPostExecute turns it into a network or generic error message.
 */
package com.galreza.stumblr.tasks;

import android.util.Log;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.BOSSResponse;
import com.galroto.search.ImageQuery;
import com.galroto.search.Query;
import com.galroto.search.R;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.MainActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;

public class SearchTask extends TodayTask {
	private String term;
	
	public SearchTask(MainActivity main, String term) {
		super(main);
		this.term = term;
	}
	protected Exception doInBackground(Void... args) {
		try {
			boolean cloudSearch = Session.getSettings(main).getBoolean("search.cloudsearch", true);
			boolean filter = Session.getSettings(main).getBoolean("search.cloudfilter", true);
			// A non-numeric setting throws NumberFormatException here, which aborts the whole
			// search with the generic error.
			int maxresults = Integer.parseInt(Session.getSettings(main).getString("search.maxresults", "100"));
			Session.getSettings(main).getBoolean("plugins.imageboards", true);
			Session.getSettings(main).getBoolean("plugins.imageboards.safe", true);

			YahooSearch search = new YahooSearch();
			List<String> seedBlogs = new ArrayList<String>();
			Query query = new TumblrWebQuery(term);
			query.setFilter(filter);
			query.setCount(50);
			SearchResponse response = search.execute(query);
			BOSSResponse bossResponse = response.getBossresponse();
			// A non-200 response leaves seedBlogs empty, but the search still goes on to the cloud
			// and term steps.
			if(bossResponse.getResponsecode()==HttpStatus.SC_OK) { 
				SearchResults searchResults = bossResponse.getSearchResults();
				if(searchResults!=null) {
					SearchResult[] results = searchResults.getResults();
					if(results != null) {
						for(SearchResult sr : results) {
							if(sr.getUrl().indexOf(".tumblr.com")>-1) {
								// This sits outside any inner try, so a malformed URL throws
								// MalformedURLException, an IOException, which ends the whole task
								// with the network error.
								URL u = new URL(sr.getUrl());
								if(u.getHost().endsWith(".tumblr.com") && !u.getHost().equalsIgnoreCase("www.tumblr.com") && !seedBlogs.contains(u.getHost())) {
									seedBlogs.add(u.getHost());
								}
							}
						}
					}
				}
			}
			// The shuffle runs before the typed term is inserted at index 0, so that term always
			// stays first.
			Collections.shuffle(seedBlogs);
			int count = 0;
			if(cloudSearch) {
				try {
					query = new ImageQuery(term);
					query.setFilter(filter);
					query.setCount(50);
					response = search.execute(query);
					bossResponse = response.getBossresponse();
					if(bossResponse.getResponsecode()==HttpStatus.SC_OK) { 
						if(bossResponse.getSearchResults()!=null) {
							CloudMobileBlog blog = new CloudMobileBlog();
							blog.setSearchResponse(response);
							main.addResult(this, blog);
						}
					}
				} catch (Exception e) {
					// A cloud search failure is only logged, so blog results still load.
					Log.e(getClass().getName(), "cloudsearch", e);
				}
			}
			// For example "cats" becomes "cats.tumblr.com" and is tried first, while "cute cats"
			// adds nothing.
			if(term.trim().indexOf(' ')==-1) {
				try {
					if(!term.endsWith(".tumblr.com"))
						term+=".tumblr.com";
					if(!seedBlogs.contains(term))
						seedBlogs.add(0, term);
				} catch (Exception e) {}
			}
			File cacheDir = main.getCacheDir();
			// 24*60*60*1000 = 86,400,000 ms, so a cached blog file is reused for up to one day.
			long cacheTime = 24*60*60*1000;
			for(String s :seedBlogs) {
				if(!Session.getBookmarks(main).contains(s)) {
					try {
						Blog blog = JTumblr.instance.getBlog(s, new File(cacheDir, s.hashCode()+".blog.json"), cacheTime);
						// A blog with three posts or fewer is skipped and does not count toward
						// the limit.
						if(blog.getPosts()>3) {
							main.addResult(this, new MobileBlog(blog));
							count++;
							// The break only happens once count exceeds maxresults, so with the
							// default of 100 up to 101 blogs are added.
							if(count>maxresults) break;
						}
					} catch (Exception e) {
						// A failing host is logged and skipped, and the loop moves on to the next
						// one.
						Log.e(getClass().getName(), "findblogs", e);
					}
				}
			}

			// Only recorded when no exception escaped the steps above.
			AnalyticsUtils.getInstance(main).trackEvent("Search", "Search", term, 1);
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		main.setBackgroundActivity(true);
	}
	@Override
	protected void onPostExecute(Exception exception) {
		main.setBackgroundActivity(false);
		if(exception!=null) {
			Log.e(getClass().getName(), exception.getMessage(), exception);
			if(exception instanceof IOException) {
				main.showMessage(R.string.error_network);
			} else {
				main.showMessage(R.string.error_unknown);
			}
		}
	}
}
