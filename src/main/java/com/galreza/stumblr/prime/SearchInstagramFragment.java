/*
 * Shows photo search results for a tag in the MODE_INSTAGRAM_TAG fetch mode in a paged grid.
 * setTerm runs once from onResume while the inherited load flag is set: it puts the term under
 * "tag" in an args bundle and starts a PhotoFetcher. finished appends the current fetcher's photos
 * to the adapter and then turns on scroll paging. onScroll requests the next page whenever the
 * grid end is visible and no fetch is running, and recycles thumbnails far from view. A title long
 * press restarts from the first page, and onStop recycles every thumbnail except the last tapped
 * photo's.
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

public class SearchInstagramFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    /**
     * Works over the items list built in onCreateView; finished adds to it, onLongClick clears it,
     * and the preview is handed this same adapter.
     */
    private PhotosGridAdapter adapter = null;
    /**
     * Page last requested; onScroll pre-increments it, so the first fetch asks for page 0 and the
     * first scroll fetch for page 1.
     */
    private int pageNumber = 0;
    /**
     * Passed to every fetch; it also sets the release windows in onScroll, 20 items behind and 10
     * ahead.
     */
    private int pageSize = 10;
    private View mContentView;
    private Handler handler = new Handler();
    /**
     * Reset to 0 by a non-empty page and incremented by an empty one.
     */
    private int noDataCount = 0;
    private long before = System.currentTimeMillis() / 1000;
    private GridView photosGrid;
    private ArrayList<MobilePhoto> items;
    /**
     * Built by setTerm and passed to each fetcher and to the preview; the title reset removes
     * "nexturl" from it.
     */
    private Bundle args;
    /**
     * Most recent fetch started; finished accepts results only from this instance.
     */
    private PhotoFetcher fetcher;
    private int position;
    private String tag;
    /**
     * Last photo opened by a tap; cleanUp leaves its thumbnail in place.
     */
    private MobilePhoto pickedPhoto;
    private String term;

    public SearchInstagramFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        // This local bundle shadows the args field, which stays null until setTerm runs;
        // getArguments must return a bundle here.
        Bundle args = getArguments();
        position = args.getInt("position");
        term = args.getString("term");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        items = new ArrayList<MobilePhoto>();
        adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler),
                new LoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);
        photosGrid.setAdapter(adapter);
        // The scroll listener is not set here but in finished, after the first non-empty page, so
        // paging cannot start on an empty grid.
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        return mContentView;
    }

    public void onResume() {
        super.onResume();
        try {
            // load is cleared only after setTerm returns, so if setTerm throws, the search is
            // tried again on the next resume.
            if (load) {
                setTerm(term);
                load = false;
            }
        } catch (Exception e) {
            Log.e("searchFragment", "onResume", e);
        }
    }

    public SearchFragment setTerm(String term) {
        tag = term;
        args = new Bundle();
        args.putString("tag", term);
        // A search is started only when there is no fetcher yet or the grid is empty; otherwise
        // the shown results stay and only tag and args are replaced.
        if (fetcher == null || adapter.isEmpty()) {
            fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, BasicActivity.MODE_INSTAGRAM_TAG,
                    args, pageNumber, pageSize);
            fetcher.execute(new Void[]{null});
        }
        return this;
    }

    public void started(PhotoFetcher item) {
        setBackgroundActivity(true);
    }

    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        // A fetcher that was replaced by a reset fails this identity check, and so does any
        // fetcher after onDestroy; its photos are ignored, though the busy state was already
        // turned off above.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
                // Registering the listener again after each page is harmless, since it is always
                // this fragment.
                photosGrid.setOnScrollListener(this);
            } else {
                noDataCount++;
            }
        }
    }

    @Override
    public void failed(PhotoFetcher item) {
        setBackgroundActivity(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // One past the last visible index; with first 0, visible 10 and total 10 this is 10, which
        // counts as reaching the end.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (lastVisibleItem >= totalItemCount) {
            // Paging here waits only for the previous fetch to finish; neither the empty-page
            // count nor moreData is checked, so each scroll to the end after a finished fetch asks
            // for another page.
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher(getActivity(), this, BasicActivity.MODE_INSTAGRAM_TAG, args,
                        ++pageNumber, pageSize);
                fetcher.execute(new Void[]{null});
            }
        } else {
            // Releases thumbnails from 20 to 10 items behind the first visible one; with first 25
            // that is indices 5 to 14.
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++) {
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
            // Releases thumbnails from 10 items past the visible end onward; with first 0, visible
            // 10 and total 40 that is indices 20 to 39.
            if (firstVisibleItem + visibleItemCount + pageSize * 1 < totalItemCount) {
                try {
                    for (int i = lastVisibleItem + pageSize * 1; i < totalItemCount; i++) {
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

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.title:
                // before and pageNumber are reset even while a fetch runs, but the grid is
                // refetched only when none is running; noDataCount is not reset.
                before = System.currentTimeMillis() / 1000;
                pageNumber = 0;
                // The reset uses fetch code 11, as the paging path does, from the first page again
                // (no next URL) into an emptied grid.
                if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                    args.remove("nexturl");
                    adapter.clear();
                    fetcher = new PhotoFetcher((BasicActivity) getActivity(),
                            this, BasicActivity.MODE_INSTAGRAM_TAG, args, pageNumber, pageSize);
                    fetcher.execute(new Void[]{null});
                }
                break;
            default:
                break;
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            if (Session.loggedIn(getActivity())) {
                // The setting is compared ignoring case and defaults to "save"; any value not
                // matched below downloads the photo.
                String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
                if ("like".equalsIgnoreCase(longClickMode)) {
                    LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
                    task.execute(new Void[]{null});
                } else if ("reblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    // The reblog modes need the item's post and do nothing when it is null.
                    if (post != null) {
                        Intent intent = new Intent(getActivity(), Reblog.class);
                        intent.putExtra("id", String.valueOf(post.getId()));
                        intent.putExtra("reblogkey", post.getReblog_key());
                        startActivity(intent);
                    }
                } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        // The last argument is false here and true in quickqueue; both call
                        // setFinish(false).
                        ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post
                                .getReblog_key(), null, false);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }
                } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post
                                .getReblog_key(), null, true);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }
                } else if ("remix".equalsIgnoreCase(longClickMode)) {
                    PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), item);
                    task.execute();
                } else {
                    Session.download(getActivity(), tag, item);
                }
            } else {
                // Logged-out users always get a download, whatever the setting.
                Session.download(getActivity(), tag, item);
            }
        }
        // Returning true consumes the long press, so onItemClick is not also fired for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            // Remembered so that cleanUp skips this photo's thumbnail.
            pickedPhoto = item;
            if (item != null) {
                ((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, BasicActivity.MODE_INSTAGRAM_TAG, args);
            }
        }
    }

    private void cleanUp() {
        try {
            // Thumbnails are first detached from their photos, then recycled in a second pass;
            // unlike onScroll, the queued flag is left unchanged.
            List<Bitmap> bms = new ArrayList<Bitmap>();
            for (int i = 0, stop = adapter.getCount(); i < stop; i++) {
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
        // Rebinds the grid views, since cleanUp in onStop took the thumbnails off the photos.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Recycles thumbnails before super.onStop; the next onStart rebinds the grid.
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
