/*
 * Shows a search term's photos in a grid that loads one page at a time. setTerm starts the first
 * PhotoFetcher, and finished appends that fetcher's photos to the adapter and only then attaches
 * the scroll listener. onScroll requests the next page when the grid's end is visible and frees
 * thumbnails far from view. Clicks open a preview through the host BasicActivity, and long clicks
 * run the action picked in settings; a long click on the title view restarts from page zero. The
 * fetcher field marks the one request whose results are kept, and onStop recycles thumbnails other
 * than the picked photo's.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchRedditFragment extends SearchFragment implements Callback<PhotoFetcher>,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener {

    private PhotosGridAdapter adapter = null;
    private ArrayList<MobilePhoto> items;
    /**
     * The request whose results are accepted; finished compares against it, so once it is
     * replaced, an older fetch's photos are dropped.
     */
    private PhotoFetcher fetcher;
    private GridView photosGrid;
    /**
     * Photo last clicked; cleanUp leaves its thumbnail in place.
     */
    private MobilePhoto pickedPhoto;
    /**
     * Last term passed to setTerm; given to Session.download on long click.
     */
    private String tag;
    private View mContentView;
    private String term;
    /**
     * Built by setTerm with the term under "subreddit", then reused for every later page and
     * passed to the preview.
     */
    private Bundle args;
    private int position;
    /**
     * Zero-based page index of the latest request; onScroll pre-increments it and the title long
     * click resets it to 0.
     */
    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();
    /**
     * Consecutive fetches that came back empty; any non-empty page resets it, and at 5 onScroll
     * stops asking for more.
     */
    private int noDataCount = 0;
    /**
     * Epoch seconds, later replaced by the timestamp of each page's last post and reset on a title
     * long click.
     */
    private long before = System.currentTimeMillis() / 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(false);
        // Arguments are required here; without them the getInt call below throws.
        Bundle args = getArguments();

        position = args.getInt("position");
        term = args.getString("term");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);

        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);

        items = new ArrayList<MobilePhoto>();
        // The adapter is built over items, so adding to it fills that list; thumbnails are asked
        // for at 256 by 256.
        adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);

        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // load is inherited from SearchFragment; the term is applied once, the flag is then
            // cleared, and failures are only logged.
            if (load) {
                setTerm(term);
                load = false;
            }
        } catch (Exception e) {
            Log.e("searchFragment", "onResume", e);
        }
    }

    @Override
    public SearchFragment setTerm(String term) {
        tag = term;
        args = new Bundle();
        args.putString("subreddit", term);

        // A first-page request starts only when there is no fetcher yet or the grid is empty;
        // calling again with items shown just stores the new tag and args.
        if (fetcher == null || adapter.isEmpty()) {
            fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_SUBREDDIT, args, pageNumber, pageSize);
            fetcher.execute(new Void[]{null});
        }
        return this;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // implement Callback
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void started(PhotoFetcher item) {
        this.setBackgroundActivity(true);
    }

    @Override
    public void finished(PhotoFetcher fetcher) {
        this.setBackgroundActivity(false);

        // Only the current fetcher's result is used; a result from a fetcher replaced by a later
        // scroll or refresh is ignored, though the busy state is still cleared above.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();

            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }

                Post last = fetcher.getLast();

                if (null != last) {
                    before = last.getTimestamp();
                }

                // The scroll listener is attached only after the first non-empty page, so
                // scrolling an empty grid cannot request page 1.
                photosGrid.setOnScrollListener(this);
            } else {
                noDataCount++;
            }
        }
    }

    @Override
    public void failed(PhotoFetcher item) {
        this.setBackgroundActivity(false);
    }
    ////////////////////////////////////////////////////////////////////////////////
    // implement OnScrollListener
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible index; with first 8, 6 visible and 14 total it is 14, which
        // reaches the end and may trigger a load.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;

        if (lastVisibleItem >= totalItemCount) {
            // The current fetcher must report more data and be FINISHED, so a running fetch is
            // never overlapped from here, and five empty pages in a row stop paging.
            if (noDataCount < 5 && (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))) {
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_SUBREDDIT, args, ++pageNumber, pageSize);
                fetcher.execute(new Void[]{null});
            }
        } else {
            int i;
            // Frees the page lying between two pages and one page above the first visible item;
            // with pageSize 10 and first visible 35, indices 15 to 24 are cleared.
            if (firstVisibleItem >= (pageSize * 2)) {
                try {
                    for (i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();

                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            // The queued flag is cleared along with the bitmap, so the item looks
                            // unloaded again.
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
            // Below the view, everything from two pages past the last visible item to the end is
            // freed; last visible 14, pageSize 10 and total 50 clear 34 to 49.
            if ((firstVisibleItem + visibleItemCount) + (pageSize * 2) < totalItemCount) {
                try {
                    for (i = lastVisibleItem + (pageSize * 2); i < totalItemCount; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();

                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    ////////////////////////////////////////////////////////////////////////////////
    // implement OnLongClickListener
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onLongClick(View view) {
        // Only the title view reacts; paging counters reset at once, but the grid is cleared and
        // refetched only if no fetch is still running.
        if (view.getId() == R.id.title) {
            before = System.currentTimeMillis() / 1000;
            pageNumber = 0;

            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                adapter.clear();
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_SUBREDDIT, args, pageNumber, pageSize);
                fetcher.execute(new Void[]{null});
            }
        }

        // Returning false leaves the long click unconsumed.
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // implement OnItemLongClickListener
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);

        if (item != null) {
            if (Session.loggedIn(getActivity())) {
                // The setting defaults to "save"; unknown values, like being logged out, fall
                // through to a download.
                String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");

                if ("like".equalsIgnoreCase(longClickMode)) {
                    LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
                    task.execute(new Void[]{null});
                } else if ("reblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();

                    if (post != null) {
                        Intent intent = new Intent(getActivity(), Reblog.class);
                        intent.putExtra("id", String.valueOf(post.getId()));
                        intent.putExtra("reblogkey", post.getReblog_key());
                        startActivity(intent);
                    }
                } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();

                    if (post != null) {
                        ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }
                } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();

                    if (post != null) {
                        // Same as the quick reblog except for the final true flag.
                        ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }
                } else if ("remix".equalsIgnoreCase(longClickMode)) {
                    PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), item);
                    task.execute(new Void[0]);
                } else {
                    Session.download(getActivity(), tag, item);
                }
            } else {
                Session.download(getActivity(), tag, item);
            }
        }

        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // implement OnItemClickListener
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);

        if (item != null) {
            pickedPhoto = item;

            if (item != null) {
                ((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_SUBREDDIT, args);
            }
        }
    }

    /**
     * Detaches thumbnails from every item but pickedPhoto in one pass, then recycles them in a
     * second pass; any exception is only logged.
     */
    private void cleanUp() {
        try {
            List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = adapter.getCount();

            for (int i = 0; i < stop; i++) {
                MobilePhoto mp = adapter.getItem(i);

                if (mp != pickedPhoto) {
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
        } catch (Exception e) {
            Log.e("viewblog", "cleanUp", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the grid so items whose thumbnails were cleared on stop are bound again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Thumbnails are freed before the superclass stops the fragment.
        cleanUp();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A fetch still running while stopped adds its page on return; after destroy it is dropped.
        fetcher = null;
        super.onDestroy();
    }
}
