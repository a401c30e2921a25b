/*
 * Shows image-board posts for a tag in a grid, fetched one page at a time by PhotoFetcher tasks
 * that report back through started, finished and failed. onResume starts the first fetch through
 * setTerm when the inherited load flag is set. onScroll asks for the next page once the end is
 * visible and recycles thumbnails far outside the visible range. fetcher also identifies the
 * current request, so finished accepts photos only from the latest one, and onDestroy nulls it.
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

public class SearchBooruFragment extends SearchFragment implements Callback<PhotoFetcher>,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    private View mContentView;
    private GridView photosGrid;
    private PhotosGridAdapter adapter = null;
    /**
     * Page index passed to each fetcher; it is pre-incremented for every next-page request and
     * reset to 0 by a long press on the title.
     */
    private int pageNumber = 0;
    /**
     * Rows per page; it also sizes the bands that onScroll releases, at 2 × 10 = 20 rows.
     */
    private int pageSize = 10;
    private PhotoFetcher fetcher;
    private Handler handler = new Handler();
    private ArrayList<MobilePhoto> items;
    private MobilePhoto pickedPhoto;
    private String tag;
    private Bundle args;
    private String term;
    /**
     * Count of empty pages in a row; at 5, onScroll stops asking for more.
     */
    private int noDataCount = 0;

    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so after a configuration change the grid, items and fetcher all start
        // over.
        setRetainInstance(false);
        // Requires arguments carrying "position" and "term"; a fragment created without arguments
        // fails here.
        Bundle args = getArguments();
        position = args.getInt("position");
        term = args.getString("term");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        items = new ArrayList();
        adapter = new PhotosGridAdapter((BasicActivity) getActivity(),
                new SimpleSetCallback(handler), new LoadImageCallback(handler),
                R.layout.blogthumbnail2, 256, 256, items);

        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        return (mContentView);
    }

    /**
     * Epoch seconds; it starts at the current time, moves to the timestamp of the last post of
     * each page, and is sent as "before" with each next-page request.
     */
    private long before = (System.currentTimeMillis() / 1000);

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (load) {
                setTerm(term);
                load = false;
            }
        } catch (Exception e) {
            Log.e("searchFragment", "onResume", e);
        }
    }

    /**
     * The args are rebuilt on every call, even when no fetch starts, so later pages use the latest
     * tag. A fetch starts only if none exists or the grid is empty; returns this for chaining.
     */
    public SearchFragment setTerm(String term) {
        this.tag = term;
        args = new Bundle();
        args.putString("tag", this.tag);
        args.putString("server", "http://sonohara.donmai.us");
        args.putString("title", "sonohara.donmai.us");
        if (fetcher == null || adapter.isEmpty()) {
            fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_BOORU_TAG, args, pageNumber, pageSize);
            fetcher.execute((Void) null);
        }
        return (this);
    }

    public void started(PhotoFetcher item) {
        setBackgroundActivity(true);
    }

    /**
     * The indicator is turned off for any fetcher, but photos are taken only from the current one.
     * The scroll listener is registered only after a non-empty page, so paging cannot begin before
     * the grid has data.
     */
    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
                Post last = fetcher.getLast();
                if (last != null) {
                    before = (last.getTimestamp());
                }
                photosGrid.setOnScrollListener(this);
            } else {
                noDataCount++;
            }
        }
    }

    public void failed(PhotoFetcher item) {
        setBackgroundActivity(false);
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, first 25 with 5 visible and total 30 gives 30 ≥ 30, which requests page
        // pageNumber + 1.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (lastVisibleItem >= totalItemCount) {
            // A next page is requested only after the previous fetch has finished and reported
            // moreData, and while fewer than 5 empty pages have come in a row.
            if (noDataCount < 5 && (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))) {
                args.putLong("before", before);
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this,
                        BasicActivity.MODE_BOORU_TAG, args, ++pageNumber, pageSize);
                fetcher.execute((Void) null);
            }
        } else {
            // Releases a page-sized band behind the view; with first 25 and pageSize 10, this
            // frees items 5 through 14. The queued flag is cleared along with the bitmap.
            if (firstVisibleItem >= (pageSize * 2)) {
                try {
                    for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++) {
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
            // Releases everything from 20 rows past the last visible one to the end; with first 0,
            // 6 visible and total 40, this frees items 26 through 39.
            if ((firstVisibleItem + visibleItemCount + (pageSize * 2)) < totalItemCount) {
                try {
                    for (int i = lastVisibleItem + (pageSize * 2); i < totalItemCount; i++) {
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

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public boolean onLongClick(View v) {
        if (v.getId() == R.id.title) {
            // A long press on the title restarts paging from now at page 0 in an emptied grid, but
            // only when no fetch is running.
            before = System.currentTimeMillis() / 1000;
            pageNumber = 0;
            if (fetcher == null || (fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
                adapter.clear();
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this,
                        BasicActivity.MODE_BOORU_TAG, args, pageNumber, pageSize);
                fetcher.execute((Void) null);
            }
        }
        return (false);
    }

    /**
     * When logged in, the "browse.longclick" setting (default "save") picks the action, and
     * unknown values download. When logged out, it always downloads. Returning true consumes the
     * press.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            if (Session.loggedIn(getActivity())) {
                String mode = Session.getSettings(getActivity()).getString(
                        "browse.longclick", "save");
                if ("like".equalsIgnoreCase(mode)) {
                    LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
                    task.execute((Void) null);
                } else if ("reblog".equalsIgnoreCase(mode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        Intent intent = new Intent(getActivity(), Reblog.class);
                        intent.putExtra("id", String.valueOf(post.getId()));
                        intent.putExtra("reblogkey", post.getReblog_key());
                        startActivity(intent);
                    }
                } else if ("quickreblog".equalsIgnoreCase(mode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        ReblogTask task = new ReblogTask(getActivity(),
                                String.valueOf(post.getId()),
                                post.getReblog_key(), null, false);
                        task.setFinish(false);
                        task.execute((Void) null);
                    }
                } else if ("quickqueue".equalsIgnoreCase(mode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        // Differs from quickreblog only in the final argument passed, true here.
                        ReblogTask task = new ReblogTask(getActivity(),
                                String.valueOf(post.getId()),
                                post.getReblog_key(), null, true);
                        task.setFinish(false);
                        task.execute((Void) null);
                    }
                } else if ("remix".equalsIgnoreCase(mode)) {
                    PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), item);
                    task.execute();
                } else {
                    Session.download(getActivity(), tag, item);
                }
            } else {
                Session.download(getActivity(), tag, item);
            }
        }
        return (true);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            // Remembered so cleanUp keeps its thumbnail; the preview gets the adapter and paging
            // state so it can continue with the same args.
            pickedPhoto = item;
            if (item != null) {
                ((BasicActivity) getActivity()).showPreview(adapter, position,
                        pageNumber, pageSize, BasicActivity.MODE_BOORU_TAG, args);
            }
        }
    }

    /**
     * Same bitmap release as in SearchBlogFragment. The previewed photo keeps its thumbnail. The
     * fetcher stays, so a page finishing while stopped is shown on return.
     */
    private void cleanUp() {
        try {
            List<Bitmap> bms = new ArrayList();
            int stop = adapter.getCount();
            for (int i = 0; i < stop; i++) {
                MobilePhoto mp = adapter.getItem(i);
                // Identity comparison; only the exact previewed object is skipped.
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
        // Rebinds the cells after onStop may have released their bitmaps.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        cleanUp();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // fetcher is set to null so a finish after destroy is ignored.
        fetcher = null;
        super.onDestroy();
    }
}
