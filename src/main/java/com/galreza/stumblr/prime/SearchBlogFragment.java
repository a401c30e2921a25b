/*
 * Searches for Tumblr blogs matching a term and shows them as thumbnails in a horizontal list.
 * setTerm starts a SearchTask, which runs on a background thread. It first tries a one-word term
 * as a blog name, then optionally adds a cloud image search entry and an image-board entry, and
 * finally adds blogs for the tumblr.com hosts found by a web search. Every result passes through
 * addResult, which posts an AddBlog runnable to the fragment's handler only while that task is
 * still currentTask. The blogs list survives view recreation because the instance is retained, and
 * onStop releases thumbnail bitmaps.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;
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
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.view.util.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchBlogFragment extends BasicFragment implements
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

    private HorizontalListView listView;
    private View mContentView;
    private TodayGridAdapter adapter = null;
    /**
     * Backing list handed to each new adapter; because the instance is retained, results already
     * found reappear when the view is rebuilt.
     */
    private ArrayList<MobileBlog> blogs;
    /**
     * Last blog tapped; cleanUp compares by identity and leaves this one's thumbnail alone.
     */
    private MobileBlog pickedBlog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it blogs, currentTask and handler, across configuration
        // changes instead of building a fresh fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_searchblogs, null);
        listView = (HorizontalListView) mContentView.findViewById(R.id.list);
        // The adapter starts empty, or with the retained blogs when the view is made anew (e.g.
        // after a rotation). setTerm relies on adapter.isEmpty() to decide whether a new search
        // is needed.
        if (blogs == null) {
            blogs = new ArrayList<MobileBlog>();
        }
        // A new adapter is built on every onCreateView but always wraps the same blogs list, so
        // the old and new adapters never hold different data.
        adapter = new TodayGridAdapter((BasicActivity) getActivity(),
                new LoadImageCallback(handler), R.layout.blogthumbnail3, blogs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return (mContentView);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; AddBlog and
     * InsertBlog run there, so the adapter is changed on that thread and not inside
     * doInBackground.
     */
    private Handler handler = new Handler();

    /**
     * Identity token for the search whose results are accepted; replacing or nulling it makes
     * addResult and insertResult drop posts from any older task.
     */
    private SearchTask currentTask;

    /**
     * A search starts only if none has run yet or the list is still empty. For example, after
     * setTerm("cats") has produced rows, setTerm("dogs") does nothing; if the first search found
     * nothing, a new task replaces currentTask and the old one's later results are discarded.
     */
    public void setTerm(String term) {
        if (currentTask == null || adapter.isEmpty()) {
            currentTask = new SearchTask(term);
            currentTask.execute((Void) null);
        }
    }

    public boolean onLongClick(View v) {
        v.getId();
        // Returning false leaves the long press unconsumed.
        return (false);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so it does nothing here and no item click
        // follows it.
        return (true);
    }

    /**
     * Posted to the handler to place a result at a given index rather than at the end.
     */
    class InsertBlog implements Runnable {
        MobileBlog blog;
        int pos;

        public InsertBlog(MobileBlog blog, int pos) {
            this.blog = blog;
            this.pos = pos;
        }

        public void run() {
            adapter.insert(blog, pos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted to the handler to append one result and refresh the list.
     */
    class AddBlog implements Runnable {

        MobileBlog blog;

        public AddBlog(MobileBlog blog) {
            this.blog = blog;
        }

        public void run() {
            adapter.add(blog);
            adapter.notifyDataSetChanged();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so cleanUp keeps this blog's thumbnail while it is being shown.
        pickedBlog = adapter.getItem(position);
        if (pickedBlog != null) {
            BasicActivity.showBlog(getActivity(), null,
                    pickedBlog, false, false);
        }
    }

    /**
     * doInBackground returns any fatal exception instead of throwing it, so onPostExecute on the
     * main thread can choose the message to show.
     */
    class SearchTask extends AsyncTask<Void, Void, Exception> {
        private String term;

        public SearchTask(String term) {
            this.term = term;
        }

        /**
         * Rewrites two thumbnail and image host prefixes to a single host; null passes through
         * unchanged.
         */
        String fixPhael(String in) {
            if (in != null) {
                in = in.replaceAll("http://rule34-thumbs.paheal.net/", "http://rule34.paheal.net/");
                in = in.replaceAll("http://rule34-images.paheal.net/", "http://rule34.paheal.net/");
            }
            return (in);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                Context context = getActivity();
                // Each of these settings defaults to true when it is unset.
                boolean cloudSearch = Session.getSettings(context).getBoolean("search.cloudsearch", true);
                boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
                boolean verify = Session.getSettings(context).getBoolean("search.verify", true);
                int maxresults = 10;
                boolean imageboards = Session.getSettings(context).getBoolean("plugins.imageboards", true);
                boolean safe = Session.getSettings(context).getBoolean("plugins.imageboards.safe", true);

                YahooSearch search = new YahooSearch();
                File cacheDir = context.getCacheDir();
                // One day in milliseconds (24·60·60·1000 = 86,400,000), passed with every cache
                // file to getBlog.
                long maxAge = 24 * 60 * 60 * 1000;
                // Only a term with no inner space is tried as a blog name, e.g. "cats" becomes
                // "cats.tumblr.com".
                if (term.trim().indexOf(' ') == -1) {
                    String root = term;
                    try {
                        if (!root.endsWith(".tumblr.com")) {
                            root = root + ".tumblr.com";
                        }
                        // The cache file is keyed by the hash of the host name, so repeated
                        // searches for the same name reuse one file.
                        File cacheFile = new File(cacheDir, root.hashCode() + ".blog.json");
                        Blog blog = JTumblr.instance.getBlog(root, cacheFile, maxAge);
                        // The blog is kept if it has more than 3 posts, or if it has likes and
                        // shares them (2 posts with 5 shared likes passes). Any failure, such as a
                        // name with no blog, is swallowed and the search goes on.
                        if (blog.getPosts() > 3 || ((blog.getLikes() > 0) && blog.isShare_likes())) {
                            addResult(this, new MobileBlog(blog));
                        }
                    } catch (Exception f) {

                    }
                }
                // The whole cloud image response (50 results requested) becomes a single list
                // entry, added only on response code 200 with non-null results; failures are
                // logged and do not stop the task.
                if (cloudSearch){
                    try {
                        Query query = new ImageQuery(term);
                        query.setFilter(filter);
                        query.setCount(50);
                        SearchResponse response = search.execute(query);
                        BOSSResponse bossResponse = response.getBossresponse();
                        if (bossResponse.getResponsecode() == 200 && bossResponse.getSearchResults()!=null) {
                            CloudMobileBlog cloudMobileBlog = new CloudMobileBlog();
                            cloudMobileBlog.setSearchResponse(response);
                            addResult(this, cloudMobileBlog);
                        }
                    }catch(Exception f){
                        Log.e(getClass().getName(),"cloudsearch",f);
                    }
                }
                Locale locale = Locale.getDefault();
                // The image-board search runs only when the default locale's country is not US,
                // the plugin is on and safe mode is off. With the default settings, safe is true,
                // so this branch is skipped.
                if (locale!=null && locale.getCountry()!=null && !locale.getCountry().equalsIgnoreCase("US") && imageboards && !safe){
                    try {
                        BooruPost[] posts = Booru.search(term,0,300);
                        // This query is never executed; it is attached to the response built
                        // below.
                        Query query = new ImageQuery(term);
                        query.setFilter(filter);
                        query.setCount(50);
                        if (posts!=null && posts.length>0){
                            List<SearchResult> results = new ArrayList();
                            for (BooruPost p : posts){
                                if (Strings.isNull(p.getFile_url()) || !p.getFile_url().startsWith("http://")) {
                                    p.setFile_url(p.getPreview_url());
                                }
                                if (p.getFile_url().indexOf("paheal.net")>-1){
                                }
                                // Posts whose file URL is on this host are left out.
                                if (p.getFile_url().indexOf(".safebooru.org")>-1){
                                    continue;
                                }
                                if (p.getFile_url().indexOf(".inthesewer.net")>-1 && p.getSource()!=null){
                                    if (p.getSource().indexOf(".inthesewer.net")>-1 || !p.getSource().startsWith("http://")){
                                        continue;
                                    }
                                    p.setJpeg_url(p.getSource());
                                    p.setPreview_url(p.getSource());
                                    p.setFile_url(p.getSource());
                                }
                                // Keeps the post only if neither its preview URL nor its source
                                // contains the listed substrings.
                                if ((p.getPreview_url() ==null || p.getPreview_url().indexOf("sankakustatic.com")==-1) && (p.getSource()==null || (p.getSource().indexOf("fura")==-1 && p.getSource().indexOf("sankakustatic.com")==-1))) {
                                    SearchResult s = new SearchResult();
                                    // Fields fall back in pairs, e.g. the abstract uses the
                                    // source, or the file URL when the source is null. The format
                                    // is always set to "image/png".
                                    s.setAbstract(Strings.ifNull(p.getSource(), p.getFile_url()));
                                    s.setClickurl(Strings.ifNull(p.getFile_url(), p.getPreview_url()));
                                    s.setDispurl(fixPhael(p.getFile_url()));
                                    s.setFormat("image/png");
                                    s.setHeight(p.getHeight());
                                    s.setWidth(p.getWidth());
                                    s.setSize(p.getFile_size() + "");
                                    s.setThumbnailheight(p.getPreview_height());
                                    s.setThumbnailwidth(p.getPreview_width());
                                    s.setThumbnailurl(fixPhael(p.getPreview_url()));
                                    s.setTitle(Strings.ifNull(p.getAuthor(), p.getFile_url()));
                                    s.setUrl(fixPhael(Strings.ifNull(p.getFile_url(), p.getPreview_url())));
                                    results.add(s);
                                }
                            }
                            // The kept posts are wrapped in the same response shape as a cloud
                            // search so they show up as one entry. totalresults counts posts
                            // before filtering: 300 posts with 120 kept gives a total of 300 and
                            // 120 results.
                            final SearchResults searchResults = new SearchResults();
                            searchResults.setCount(50);
                            searchResults.setResults(results.toArray(new SearchResult[] {}));
                            searchResults.setStart(0);
                            searchResults.setTotalresults(posts.length);
                            BOSSResponse bossResponse = new BOSSResponse();
                            bossResponse.setSearchResults(searchResults);
                            SearchResponse response = new SearchResponse();
                            response.setBossresponse(bossResponse);
                            response.setQuery(query);
                            CloudMobileBlog cloudMobileBlog = new CloudMobileBlog();
                            cloudMobileBlog.setSearchResponse(response);
                            cloudMobileBlog.setName("Booru: "+term);
                            addResult(this, cloudMobileBlog);
                        }
                    }catch(Exception f){
                        Log.e(getClass().getName(),"cloudsearch",f);
                    }
                }
                // Distinct tumblr.com hosts from the web search. This search is outside any inner
                // try, so its failure ends the task with that exception while entries already
                // posted stay in the list.
                List<String> seedBlogs = new ArrayList();
                Query query = new TumblrWebQuery(term);
                query.setFilter(filter);
                query.setCount(50);
                SearchResponse response = search.execute(query);
                BOSSResponse bossResponse = response.getBossresponse();
                if (bossResponse.getResponsecode() == 200) {
                    SearchResults searchResults = bossResponse.getSearchResults();
                    if (searchResults != null) {
                        SearchResult[] results = searchResults.getResults();
                        if (results != null) {
                            for (SearchResult r : results) {
                                if (r.getUrl().indexOf(".tumblr.com") > -1) {
                                    URL u = new URL(r.getUrl());
                                    if (u.getHost().endsWith(".tumblr.com") && !u.getHost().equalsIgnoreCase("www.tumblr.com") && !seedBlogs.contains(u.getHost())) {
                                        seedBlogs.add(u.getHost());
                                    }
                                }
                            }
                        }
                    }
                }
                // Counts added blogs; the loop stops once count exceeds maxresults, i.e. after the
                // eleventh blog (11 > 10).
                int count = 0;
                for (String name : seedBlogs) {
                    // With verify on, each host is fetched through the cache and added only if it
                    // has more than 3 posts, and failures are logged per host. With verify off, a
                    // bare Blog holding just the name is added without any fetch.
                    if (verify) {
                        try {
                            File cacheFile = new File(cacheDir, name.hashCode() + ".blog.json");
                            Blog blog = JTumblr.instance.getBlog(name, cacheFile, maxAge);
                            if (blog.getPosts() > 3) {
                                addResult(this, new MobileBlog(blog));
                                count++;
                            }
                        } catch (Exception f) {
                            Log.e(getClass().getName(),"findblogs",f);
                        }
                    } else {
                        Blog blog = new Blog();
                        blog.setName(name);
                        blog.setTitle(name);
                        count++;
                        addResult(this, new MobileBlog(blog));
                    }
                    if (count>maxresults){
                        break;
                    }
                }
                return (null);
            } catch (Exception e) {
                return (e);
            }
        }

        protected void onPreExecute() {
            setBackgroundActivity(true);
        }

        /**
         * e is null on success; an IOException shows the network error and anything else the
         * generic error.
         */
        protected void onPostExecute(Exception e) {
            setBackgroundActivity(false);
            if (e == null) {
                adapter.notifyDataSetChanged();
            } else {
                Log.e(getClass().getName(), e.getMessage(), e);
                if (e instanceof IOException) {
                    showMessage(R.string.error_network);
                } else {
                    showMessage(R.string.error_unknown);
                }
            }
        }
    }

    /**
     * Releases thumbnail bitmaps when the fragment stops. The blog just opened keeps its
     * thumbnail. A still-running search goes on adding its results.
     */
    private void cleanUp() {
        try {
            // Bitmaps are detached from their blogs first and recycled afterwards, so no blog
            // still points at a recycled bitmap.
            List<Bitmap> bms = new ArrayList();
            int stop = adapter.getCount();
            for (int i = 0; i < stop; i++) {
                MobileBlog mp = adapter.getItem(i);
                if (mp != pickedBlog) {
                    Bitmap bm = mp.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            for (Bitmap b : bms) {
                b.recycle();
            }
            BasicActivity.recycleViewGroup(listView, R.id.icon);
        } catch (Exception e) {
            // Errors are logged so that onStop still reaches super.onStop().
            Log.e("viewblog", "cleanUp", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the rows, whose thumbnails may have been cleared in the last onStop.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        cleanUp();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Setting currentTask to null makes any still-running search's later results be
        // discarded in addResult.
        currentTask = null;
        super.onDestroy();
    }

    /**
     * Called from the background thread. The currentTask check happens at post time, so a runnable
     * posted before onDestroy still runs.
     */
    public void addResult(SearchTask task, MobileBlog blog) {
        if (task == currentTask) {
            handler.post(new AddBlog(blog));
        }
    }

    /**
     * Same check as addResult, but it inserts at pos.
     */
    public void insertResult(SearchTask task, MobileBlog blog,int pos) {
        if (task == currentTask) {
            handler.post(new InsertBlog(blog, pos));
        }
    }
}
