/*
 * Shows the image named by the launching intent's data URI and lets the user save the laid-out
 * content view as an image file, then either share it or hand it back to the caller. onCreate must
 * run first because it sets the source URI, the output file and the post that onClick later uses.
 * The image loads off the UI thread through the thumbnail fetcher, which calls back into
 * finished(); the result is posted to the UI thread through the handler. Both buttons call
 * saveFile() first, so they send the rendered view, not the original image.
 */
package com.galreza.stumblr.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.astrientlabs.android.util.ImageUtils;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class Remix extends BasicActivity implements View.OnClickListener, Callback<LoadImageJob>{
	private static final String TAG="Remix";
	private Uri uri;
	private File outputFile;
	private Post post;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted here from
	 * the fetcher's callback run on the UI thread.
	 */
	private Handler handler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remix);
		uri = this.getIntent().getData();
		Uri out = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			// A missing EXTRA_OUTPUT gives a NullPointerException, and a non-file URI makes the
			// File(URI) constructor throw; either way the catch falls back to a timestamp-named
			// jpg in Session.externalDir.
			outputFile = new File(new URI(out.toString()));
		} catch (Throwable e) {
			outputFile = new File(Session.externalDir, System.currentTimeMillis()+".jpg");
		}
		try {
			String json = getIntent().getStringExtra("post");
			// If the extra is absent or fails to parse, post stays null and only a message is
			// shown; onClick later serialises it inside its own try.
			post = JTumblr.instance.parseString(json, Post.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "remixn", e);
			showMessage(e.getMessage());
		}
		ImageView imageView = (ImageView)findViewById(R.id.pic);
		// The tag records which URI this view expects, so finished() can ignore a bitmap that
		// arrives for a different one.
		imageView.setTag(uri.toString());
        LoadFileJob job = new LoadFileJob(uri.toString(), this, imageView, uri.toString(), this, 0, 0, true);
        Session.photoThumbnailFetcher.execute(job);
        
        // The post button is only shown and wired when a session is logged in; sendto is always
        // wired.
        if(Session.loggedIn(this)) {
        	findViewById(R.id.post).setVisibility(View.VISIBLE);
        	findViewById(R.id.post).setOnClickListener(this);
        }
        findViewById(R.id.sendto).setOnClickListener(this);
	}
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	@Override
	public void onClick(View v) {
		// Sharing saves the view and then copies the file through ShareTask with finish set, so
		// this activity closes once the chooser is started.
		if(v.getId()==R.id.sendto) {
			try {
				saveFile();
				ShareTask task = new ShareTask(this, outputFile);
				task.setFinish(true);
				task.execute();
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		} else if (v.getId()==R.id.post) {
			// A failed save only logs and toasts, so the result may point at an old or absent
			// file.
			saveFile();
			Intent intent = new Intent();
			intent.setData(Uri.fromFile(outputFile));
			try {
				String json = JTumblr.instance.toString(post);
				intent.putExtra("post", json);
			} catch (Throwable t) {
				Log.e(getClass().getName(), t.getMessage(), t);
			}
			// The caller receives the file URI as data and the post JSON as the "post" extra.
			Remix.this.setResult(RESULT_OK, intent);
			finish();
		}
	}
	// Renders the content view into a bitmap and writes it to the output file.
	protected void saveFile() {
		Bitmap bitmap;
        FileOutputStream out = null;
        try {
             ViewGroup v1 = (ViewGroup)findViewById(R.id.content);
             // The content view must already be laid out; a zero width or height makes
             // createBitmap throw, which the catch below turns into a toast.
             bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
             Canvas canvas = new Canvas(bitmap);
             v1.draw(canvas);
             out = new FileOutputStream(outputFile);
             bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
             out.close();
             bitmap.recycle();
        } catch (Exception e) {
             Log.e(TAG, "Couldn't open output file:"+outputFile, e);
             Toast.makeText(this, "Couldn't open output file:"+outputFile+". "+e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
             try{
                 if (out != null)
                   out.close();
             } catch(IOException e) {
             	Log.e(TAG, "Exception closing output file stream.", e);
             }
        }
	}
	@Override
	public void finished(LoadImageJob job) {
        // Skips the bitmap when the view's tag no longer equals the job's URL.
        if(job.getUrl().equals(job.getImageView().getTag())) {
        	Bitmap b = ImageUtils.decreaseColorDepth(job.getBitmap(), 8);
            handler.post(new SetImage(null, null, job.getImageView(), b));
        }
	}
	@Override
	public void failed(LoadImageJob obj) {
	}
	@Override
	public void started(LoadImageJob obj) {
	}
	public void init() {
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
