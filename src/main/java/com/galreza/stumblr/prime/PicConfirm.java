/*
 * Shows a picture picked by URI with an editable caption, then returns the user's choice to the
 * calling activity. onCreate loads the image in the background through a LoadFileJob at 300×300,
 * and the activity itself is the job's callback, so finished places the bitmap into the view. The
 * close button cancels, while publish and queue both return the original URI and a merged caption,
 * and queue also adds a "queue" flag set to true.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

public class PicConfirm extends BasicActivity implements OnClickListener, Callback<LoadImageJob> {
    private Uri uri;
    private Handler handler = new Handler();
    /**
     * Extra text from the launching intent that is appended to, or stands in for, the typed
     * caption.
     */
    private String captionExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picconfirm);
        uri = getIntent().getData();
        captionExtra = getIntent().getStringExtra("captionextra");
        ((EditText)findViewById(R.id.description)).setText(getIntent().getStringExtra("defaultcaption"));
        ImageView imageView = (ImageView)findViewById(R.id.pic);
        // The URI string is stored as the tag so finished can check that the loaded image still
        // belongs to this view.
        imageView.setTag(uri.toString());
        LoadFileJob job = new LoadFileJob(uri.toString(), this, imageView, uri.toString(), this, 300, 300, true);
        Session.photoThumbnailFetcher.execute(job);
        View publish = findViewById(R.id.publish);
        publish.setOnClickListener(this);
        View queue = findViewById(R.id.queue);
        queue.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    public void started(LoadImageJob item) {
        
    }

    public void finished(LoadImageJob job) {
        // The bitmap is applied only when the job's URL matches the view's tag.
        if (job.getUrl().equals(job.getImageView().getTag()) )
        {
            // Posted through the handler made with the activity, so the view is updated on that
            // thread rather than on the thread that calls finished.
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
        }
    }

    public void failed(LoadImageJob item) {
        
    }

    public void onClick(View v) {
        if (v.getId() == R.id.close)
        {
            // Closing returns a cancelled result with no data.
            setResult(RESULT_CANCELED);
            finish();
        }
        else
            if (v.getId() == R.id.publish)
            {
                String caption = ((EditText)findViewById(R.id.description)).getText().toString();
                // An empty caption falls back to captionExtra alone; otherwise the extra follows
                // two HTML line breaks, e.g. "Sunset" and "via park" give "Sunset<br/><br/>via
                // park".
                if (Strings.isNull(caption))
                {
                    caption = captionExtra;
                }
                else
                {
                    if (!Strings.isNull(captionExtra))
                    {
                        caption += "<br/><br/>" + captionExtra;
                    }
                }
                Intent data = new Intent();
                // The result carries the same URI the activity was started with, so the caller
                // knows which picture to post.
                data.setData(getIntent().getData());
                data.putExtra("caption", caption);
                setResult(RESULT_OK, data);
                finish();
            }
            else
                if (v.getId() == R.id.queue)
                {
                    String caption = ((EditText)findViewById(R.id.description)).getText().toString();
                    if (Strings.isNull(caption))
                    {
                        caption = captionExtra;
                    }
                    else
                    {
                        if (!Strings.isNull(captionExtra))
                        {
                            caption += "<br/><br/>" + captionExtra;
                        }
                    }
                    Intent data = new Intent();
                    data.setData(getIntent().getData());
                    data.putExtra("caption", caption);
                    // This flag is the only difference from the publish result.
                    data.putExtra("queue", true);
                    setResult(RESULT_OK, data);
                    finish();
                }
    }
}
