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
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CloudPhotosTask;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid of photos for one cloud blog, passed in as a parsed "blog" extra. Pages come from
 * CloudPhotosTask and are delivered through addResults.
 */
public class ViewCloudBlog extends BasicActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener, View.OnClickListener {

    private PhotosGridAdapter adapter = null;
    private CloudMobileBlog current;
    private CloudPhotosTask currentTask = null;
    private GridView photosGrid;

    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();
    private MobilePhoto pickedPhoto;
    private ArrayList<MobilePhoto> items;

    public ViewCloudBlog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        this.setContentView(R.layout.viewcloudblog);

        String s = this.getIntent().getStringExtra("blog");
        try {
            // If parsing fails, a message is shown and the screen closes, as there is no blog to
            // show.
            this.current = JTumblr.instance.parseString(s, CloudMobileBlog.class);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "viewb", e);
            this.showMessage(e.getMessage());
            finish();
            return;
        }
        photosGrid = (GridView) this.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        // Unlike the tag screen, the scroll listener is attached before any data has loaded. The
        // paging guard below stops a fetch while the grid is empty.
        photosGrid.setOnScrollListener(this);

        if (this.adapter == null) {
            items = new ArrayList<MobilePhoto>();
            this.adapter =
                    new PhotosGridAdapter(this,
                            new SimpleSetCallback(this.handler),
                            new SimpleLoadImageCallback(this.handler),
                            R.layout.cloudphotothumbnail, 256, 256, items);
            photosGrid.setAdapter(this.adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(Strings.ifNull(this.current.getTitle(), this.current.getName()));
        // The avatar is fetched only when there is no thumbnail and no fetch already queued. If a
        // job is queued but the thumbnail is still missing, the else branch gets a null bitmap.
        if (this.current.getThumbnail() == null && !this.current.isAlreadyQueued()) {
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            GetAvatarJob job = new GetAvatarJob(this, imageView, this.current, this.handler);
            Session.thumbnailFetcher.execute(job);
        } else {
            AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(this.current.getThumbnail());
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(bmd);
        }

        this.pageNumber = 0;
        this.currentTask = new CloudPhotosTask(this, this.current, this.pageNumber, this.pageSize);
        this.currentTask.execute(new Void[]{null});
        AnalyticsUtils.getInstance(this).trackEvent("Blogs", "View", this.current.getName(), 1L);
    }

    @Override
    public void dataChanged(Object value) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (lastVisibleItem >= totalItemCount) {
            // Asks for another page only when at least one full page has loaded and the blog
            // reports more posts than are shown. Example: with 10 items and getPosts() of 25, page
            // 1 is requested.
            if (totalItemCount >= this.pageSize &&
                    this.current.getPosts() > totalItemCount) {
                if (this.currentTask == null || this.currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                    this.currentTask = new CloudPhotosTask(this, this.current, ++this.pageNumber, this.pageSize);
                    this.currentTask.execute(new Void[]{null});
                }
            }
        } else if (!adapter.isObeyLarge()) {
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
            if (firstVisibleItem + visibleItemCount + (pageSize * 2) < totalItemCount) {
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

    @Override
    public boolean onLongClick(View view) {
        return false;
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
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            // Always downloads. There are no reblog modes on this screen.
            Session.download(this, this.current.getTitle(), item);
        }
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
                args.putString("blogname", this.current.getLongName());
                // The 0 here stands where the tag screen passes 7. Only the blog name is passed as
                // an argument.
                this.showPreview(this.adapter, position, this.pageNumber, this.pageSize, 0, args);
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Adds photos only from the task that is still current. Tasks replaced by a newer one, or
     * cleared by onDestroy, are ignored. A null list adds nothing.
     */
    public void addResults(CloudPhotosTask task, List<MobilePhoto> photos) {
        if (task == currentTask && photos != null) {
            Iterator<MobilePhoto> it = photos.iterator();
            while (it.hasNext()) {
                adapter.add(it.next());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        this.cleanUp();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A task that finishes after destroy has its results dropped.
        this.currentTask = null;
        super.onDestroy();
    }

    /**
     * Releases the thumbnails; a task still running keeps its place, so its page is added when it
     * finishes. The last tapped photo keeps its bitmap for the preview.
     */
    protected void cleanUp() {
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
            Log.e("viewblog", "destroy", e);
        }
    }
}
