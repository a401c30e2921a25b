package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galroto.booru.Booru;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid screen for one booru tag. It pages photos in with PhotoFetcher, toggles a "booru" favorite
 * for server/tag, and frees thumbnails that scroll far from view.
 */
public class ViewBooruTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    private PhotosGridAdapter adapter = null;
    private PhotoFetcher fetcher;
    private ArrayList<MobilePhoto> items;
    private Bundle args;
    private GridView photosGrid;

    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();
    private MobilePhoto pickedPhoto;
    private int noDataCount = 0;
    private String tag;
    private Booru booru;

    public ViewBooruTag() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        this.setContentView(R.layout.viewtag);

        tag = getIntent().getStringExtra("tag");
        String server = getIntent().getStringExtra("server");
        String title = getIntent().getStringExtra("title");

        booru = new Booru(server, title);
        photosGrid = (GridView) this.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        items = new ArrayList<MobilePhoto>();
        adapter =
                new PhotosGridAdapter(this,
                        new SimpleSetCallback(this.handler),
                        new LoadImageCallback(this.handler),
                        R.layout.blogthumbnail4, 256, 256, items);

        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(tag);
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(this);

        args = new Bundle();
        args.putString("tag", tag);
        args.putString("server", server);
        args.putString("title", title);

        // The mode is passed to PhotoFetcher here and for every later page, and it is also passed to
        // showPreview, so all of these calls must use the same value.
        this.fetcher = new PhotoFetcher(this, this, MODE_BOORU_TAG, args, this.pageNumber, this.pageSize);
        this.fetcher.execute(new Void[]{null});

        this.findViewById(R.id.bookmark).setOnClickListener(this);
        Runnable r = new Runnable() {
            public void run() {
                updateBookmark();
            }
        };
        // Posted rather than called directly, so the favorite lookup runs after onCreate returns.
        handler.post(r);
        AnalyticsUtils.getInstance(this).trackEvent("Blogs", "Tag", tag, 1L);
    }

    /**
     * Sets the bookmark label from whether a favorite with type "booru" and url server + "/" + tag
     * exists. Any failure is logged and the label is left as it was.
     */
    private void updateBookmark() {
        try {
            TextView bookmark = (TextView) findViewById(R.id.bookmark);
            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewBooruTag.this);
            FavoriteRecord record = FavoriteRecord.get(dao, "booru", booru.getServer() + "/" + tag);
            if (record == null) {
                bookmark.setText(R.string.bookmark);
            } else {
                bookmark.setText(R.string.bookmarked);
            }
        } catch (Exception e) {
            Log.e("search", "bookmarks", e);
        }
    }

    @Override
    public void onClick(View view) {
        // Both the title and the bookmark label toggle the favorite. The key is built the same way
        // as in updateBookmark, so both must change together.
        if (view.getId() == R.id.title ||
                view.getId() == R.id.bookmark)
        {
            Runnable r1 = new Runnable() {
                public void run() {
                    try {
                        SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewBooruTag.this);
                        FavoriteRecord record = FavoriteRecord.get(dao, "booru", booru.getServer() + "/" + tag);
                        if (record == null) {
                            FavoriteRecord newRecord = new FavoriteRecord();
                            newRecord.setType("booru");
                            newRecord.setName(tag);
                            newRecord.setTitle(booru.getTitle() + ": " + tag);
                            newRecord.setUrl(booru.getServer() + "/" + tag);
                            newRecord.setModified(System.currentTimeMillis());
                            newRecord.setCreated(System.currentTimeMillis());
                            dao.save(newRecord);
                            AnalyticsUtils.getInstance(ViewBooruTag.this).trackEvent("Blogs", "Favorite", tag, 1L);
                        } else {
                            dao.delete(record.getLuid());
                        }
                        // The DAO work runs on Session.photoThumbnailFetcher, so the label refresh
                        // is posted back through the handler to the thread that owns it.
                        Runnable r = new Runnable() {
                            public void run() {
                                updateBookmark();
                            }
                        };
                        handler.post(r);
                    } catch (Exception e) {
                        Log.e("b", "u", e);
                    }
                }
            };
            // Taps are not serialized, so two quick taps can both see no record and save it twice.
            Session.photoThumbnailFetcher.execute(r1);
        }
    }

    @Override
    public void started(PhotoFetcher item) {
        this.setBackgroundActivity(true);
    }

    /**
     * Results from a fetcher that is no longer the current one are dropped. noDataCount counts
     * empty pages in a row and is reset by any page that has data.
     */
    @Override
    public void finished(PhotoFetcher fetcher) {
        this.setBackgroundActivity(false);
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos == null || photos.isEmpty()) {
                noDataCount += 1;
            } else {
                noDataCount = 0;
                Iterator<MobilePhoto> it = photos.iterator();
                while (it.hasNext()) {
                    adapter.add(it.next());
                }
                // The scroll listener is attached only once a page has arrived. Until then
                // onScroll never asks for page 1.
                photosGrid.setOnScrollListener(this);
            }
        }
    }

    @Override
    public void failed(PhotoFetcher fetcher) {
        this.setBackgroundActivity(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first = 30 and visible = 12 give last = 42. With 42 items loaded, that reaches
        // the end and the next page is fetched.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;

        if (lastVisibleItem >= totalItemCount) {
            // A new page starts only when no fetch is running. pageNumber is bumped before the
            // call, so a failed page is skipped and not retried.
            if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                this.fetcher = new PhotoFetcher(this, this, MODE_BOORU_TAG, args, ++this.pageNumber, this.pageSize);
                this.fetcher.execute(new Void[]{null});
            }
        } else {
            // free thumbnails scrolled well above the visible range
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - (pageSize); i++) {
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

            // free thumbnails well below the visible range
            if (firstVisibleItem + visibleItemCount + (pageSize * 1) < totalItemCount) {
                try {
                    for (int i = lastVisibleItem + (pageSize * 1); i < totalItemCount; i++) {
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

    /**
     * Callback method to be invoked when the scroll state changes.
     *
     * @param view        The view whose scroll state is being reported
     * @param scrollState The current scroll state. One of
     *                    {@link #SCROLL_STATE_IDLE},
     *                    {@link #SCROLL_STATE_TOUCH_SCROLL} or
     *                    {@link #SCROLL_STATE_FLING}.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Long-pressing the title, when no fetch is running, clears the grid, resets to page 0 and
     * refetches.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.title) {
            if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                this.pageNumber = 0;
                adapter.clear();
                this.fetcher = new PhotoFetcher(this, this, MODE_BOORU_TAG, args, this.pageNumber, this.pageSize);
                this.fetcher.execute(new Void[]{null});
            }
        }
        // Returns true, so the long press does not also run onClick and toggle the favorite.
        return true;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked and held.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     *
     * @param parent   The AbsListView where the click happened
     * @param view     The view within the AbsListView that was clicked
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     * @return true if the callback consumed the long click, false otherwise
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only acts on this activity's grid. The "browse.longclick" setting is read only when
        // logged in. Otherwise, and for any unknown mode, the photo is downloaded.
        if (parent.getAdapter() == adapter) {
            MobilePhoto item = adapter.getItem(position);
            try {
                if (Session.loggedIn(this)) {
                    String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
                    if ("reblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        task.execute(new Void[]{null});
                    } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        task.execute(new Void[]{null});
                    } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, true);
                        task.execute(new Void[]{null});
                    } else {
                        Session.download(this, this.booru.getTitle(), item);
                    }
                } else {
                    Session.download(this, this.booru.getTitle(), item);
                }
            } catch (Exception e) {
                Log.e("SDf", "sdf", e);
            }
        }
        // Always returns true, so a long press never also fires onItemClick.
        return true;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            this.pickedPhoto = item;
            if (item != null) {
                MobilePhoto clone = new MobilePhoto(item.getPhoto());
                clone.setPost(item.getPost());
                // If the photo's thumbnail has been freed, the bitmap already shown in the cell is
                // used instead. It is put in the shared cache so the preview can show it at once.
                Bitmap b = item.getThumbnail();
                if (b == null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                    BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                    b = d.getBitmap();
                }
                if (b != null) {
                    CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
                }
                Bundle args = new Bundle();
                args.putString("server", this.booru.getServer());
                args.putString("title", this.booru.getTitle());
                args.putString("tag", this.tag);
                // The preview gets the current page number and size so it can keep paging from the
                // same place.
                this.showPreview(this.adapter, position, this.pageNumber, this.pageSize, MODE_BOORU_TAG, args);
            }
        }
    }

    /**
     * Recycles every thumbnail except the one last tapped, because that bitmap may have been
     * handed to the preview through the cache. Bitmaps are collected first and recycled after all
     * references are cleared. A fetch still running keeps its fetcher, so its page is added when
     * it finishes.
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
            Iterator<Bitmap> it = bms.iterator();
            while (it.hasNext()) {
                Bitmap b = it.next();
                b.recycle();
            }
        } catch (Exception e) {
            Log.e("viewblog", "cleanUp", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds cells after cleanUp, so freed thumbnails are loaded again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        cleanUp();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A fetch that finishes after destroy no longer matches in finished.
        this.fetcher = null;
        super.onDestroy();
    }
}
