/*
 * Binds MobileBlog items to grid cells built from a caller-supplied layout, showing each blog's
 * thumbnail and title. Cells are reused through a ViewHolder kept in the view's tag. When a blog
 * has not been queued, or its thumbnail is missing or recycled, a GetUserPhotoJob is built for
 * that cell. The job gets the cell's ImageView, the adapter's Handler, the callback and the width
 * and height given at construction. It is handed to Session.thumbnailFetcher only when
 * setFromCacheRecycle returns true.
 */
package com.galreza.stumblr.prime;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetUserPhotoJob;

import java.util.ArrayList;

public class TodayGridAdapter2 extends ArrayAdapter<MobileBlog> {

    private LayoutInflater layoutInflator;
    private int textViewResourceId;
    private BasicActivity context;
    /**
     * Created when the adapter is built, and shared by every job the adapter makes.
     */
    private Handler handler = new Handler();
    private int width;
    private int height;

    private Callback<GetUserPhotoJob> gCallback;

    public TodayGridAdapter2(BasicActivity context,
                             Callback<GetUserPhotoJob> gCallback,
                             int textViewResourceId,
                             int width,
                             int height,
                             ArrayList<MobileBlog> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.height = height;
        this.width = width;
        this.gCallback = gCallback;
        layoutInflator = LayoutInflater.from(context);
    }

    /**
     * Keeps the two child views found once per inflated cell, so a recycled cell skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView title;

    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;

        if (view == null) {
            view = layoutInflator.inflate(textViewResourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.icon);
            viewHolder.title = (TextView) view.findViewById(R.id.titleLine);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final MobileBlog blog = getItem(position);
        // Runs on every bind, including recycled cells, so the image left by the cell's previous
        // item is replaced at once, even when the thumbnail is still null or about to be
        // refetched.
        viewHolder.imageView.setImageDrawable(new AstrientBitmapDrawable(blog.getThumbnail()));
        // A recycled cell is re-tagged with the new blog's avatar URL before any job is built, so
        // the tag always names the blog the cell shows now.
        viewHolder.imageView.setTag(blog.getAvatarUrl());
        // Any one condition is enough: a blog flagged as queued whose thumbnail was recycled still
        // gets a new job, and so does one whose thumbnail is null.
        if (!blog.isAlreadyQueued() || blog.getThumbnail() == null || blog.getThumbnail().isRecycled())  {
            blog.setAlreadyQueued(true);
            GetUserPhotoJob gup = new GetUserPhotoJob(
                    context,
                    viewHolder.imageView,
                    blog,
                    handler,
                    gCallback,
                    this.width,
                    this.height);
            // When this returns false, nothing is executed for this bind, though the blog stays
            // flagged as queued.
            if (gup.setFromCacheRecycle()) {

                Session.thumbnailFetcher.execute(gup);
            }
        }
        viewHolder.title.setText(blog.getTitle());

        return view;
    }
}
