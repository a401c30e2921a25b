/*
 * Opens a web view on an image-search page for the URL passed in the "url" extra. After each newly
 * finished page, it injects JavaScript that logs the page body behind a "MAGIC" marker. The chrome
 * client catches that console message and pulls the image src URLs out with a regex into the
 * shared ordered set. The queue button turns that set into Blog entries and runs them through a
 * MassTask in QUEUE_ALL mode, so queueing always uses the images of the most recently scraped
 * page.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.MassTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPage extends BasicActivity implements View.OnClickListener {

	private WebView webView;
	private TodayGridAdapter2 adapter = null;
	/**
	 * Insertion-ordered image URLs from the last scraped page, deduplicated; it is refilled by
	 * SimpleChromeClient and read by onClick.
	 */
	private LinkedHashSet<String> urls = new LinkedHashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewpage);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		SimpleViewClient client = new SimpleViewClient();
		webView = new WebView(this);
		webView.setVisibility(View.VISIBLE);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new SimpleChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(0xffffffff);
		webView.setId(R.id.webview);
		ViewGroup frame = (ViewGroup) findViewById(R.id.frame);
		// ViewGroup.addView at index 1 requires the frame to already hold at least one child.
		frame.addView(webView, 1);
		// Busy indicator stays on until onPageFinished clears it.
		setBackgroundActivity(true);

		// The source URL is percent-encoded so its own query characters stay inside the image_url
		// parameter.
		webView.loadUrl(com.galreza.stumblr.net.Hosts.url("http://images.google.com/searchbyimage?image_url=")
				+ URLEncoder.encode(url));
		TextView textView = (TextView) findViewById(R.id.queue);
		textView.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.title);
		textView.setText(url);
		if (!Session.loggedIn(this)) {
			textView = (TextView) findViewById(R.id.queue);
			textView.setText(R.string.download);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.queue:
			ArrayList<Blog> blogs = new ArrayList<Blog>();
			// Each URL becomes one Blog titled with the web view's current title; an empty set
			// passes an empty array to MassTask.
			for (String u : urls) {
				Blog blog = new Blog();
				blog.setUrl(u);
				blog.setTitle(webView.getTitle());
				blogs.add(blog);
			}
			MassTask mc = new MassTask(this, MassTask.QUEUE_ALL,
					blogs.toArray(new Blog[0]));
			mc.execute(new Void[0]);
			break;
		}
	}

	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void cleanUp() {
		try {
			if (webView != null) {
				webView.stopLoading();
				webView.freeMemory();
			}
		} catch (Exception ex) {
			Log.e("viewblog", "destroy", ex);
		}
	}

	private class SimpleChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			if (cmsg.message().startsWith("MAGIC")) {
				// Drops the five-character marker, leaving only the logged innerHTML.
				String html = cmsg.message().substring(5);
				urls.clear();
				Pattern pattern = Pattern.compile("img[^<>]+src=\"(http[^\"]+)\"");
				Matcher m = pattern.matcher(html);
				while (m.find()) {
					// Thumbnail paths with the 192x size segment become 236x; rewritten duplicates
					// collapse in the set.
					String url = m.group(1).replace("pinimg.com/192x/",
							"pinimg.com/236x/");
					urls.add(url);
				}
				return true;
			}
			return false;
		}
	}

	private class SimpleViewClient extends WebViewClient {
		String lastUrl;

		@Override
		public void onPageFinished(WebView view, String url) {
			setBackgroundActivity(false);
			// Injects the scraping script once per distinct finished URL.
			if (!url.equals(lastUrl)) {
				lastUrl = url;
				TextView textView = (TextView) findViewById(R.id.title);
				textView.setText(webView.getTitle());
				String magic = "MAGIC";
				// Runs in the page and logs marker plus body HTML, which onConsoleMessage
				// receives.
				String hcmd = "javascript:console.log('" + magic
						+ "'+document.getElementsByTagName('body')[0].innerHTML);";
				webView.loadUrl(hcmd);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// False keeps navigation inside this web view.
			return false;
		}
	}

}
