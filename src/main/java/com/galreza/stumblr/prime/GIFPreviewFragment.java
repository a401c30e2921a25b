package com.galreza.stumblr.prime;

import android.text.TextUtils;
import android.webkit.WebView;

import com.galroto.search.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.tasks.FragmentGifRTask;

import java.util.List;

/**
 * The page for an animated GIF: a PreviewFragment (same arguments, drawer and actions) whose image
 * plays in a WebView, since an ImageView shows only the first frame. FragmentGifRTask loads the
 * post's notes for the drawer's right page.
 */
public class GIFPreviewFragment extends PreviewFragment
{
	private FragmentGifRTask gifTask;

	@Override
	protected int getLayout()
	{
		return R.layout.gifpreviewfragment;
	}

	@Override
	protected void load()
	{
		// Because gifTask is set only once, a later onStart neither reloads the page nor restarts
		// the notes task.
		if (gifTask == null)
		{
			WebView webView = (WebView) mContentView.findViewById(R.id.webview);
			String html = "<html><body style=\"margin:0;background:#000000\"><img style=\"width:100%\" src=\""
					+ TextUtils.htmlEncode(current.getOriginalUrl()) + "\"/></body></html>";
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			gifTask = new FragmentGifRTask(this, current);
			gifTask.execute();
		}
	}

	public void addResults(FragmentGifRTask task, List<MobileBlog> blogs)
	{
		// Results from a task that is not the current one, or that arrive after the page died, are
		// dropped.
		if (task == gifTask && !dead)
		{
			showBlogs(blogs);
		}
	}
}
