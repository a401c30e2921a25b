/*
 * Parses its post from the arguments in onCreate, then builds the whole page at once in
 * onCreateView. That page holds the title, the age and the cleaned body text, the first photo, and
 * a two-page info pager: details on the left, and avatar, blog name, address and tags in the
 * center. Images load through FragmentLoadImageJob with this fragment as the callback, and
 * finished() posts each bitmap back through the handler. Taps on the picture or on a tag are
 * routed through onClick.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.android.util.TupleAdapter;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.FragmentLoadImageJob;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * One page of ViewPost: a post (argument "post", JTumblr JSON; "position") with its title, age,
 * picture (a tap opens the post's photos in ViewPostPhotos) and body, and an info drawer whose
 * pager holds the details (left) and the blog, address and tags (center, the page Back returns
 * to; a tag opens ViewTag).
 */
public class PostFragment extends BasicFragment implements Callback<FragmentLoadImageJob>, View.OnClickListener
{
	/**
	 * Set once in onCreate and read by every later step.
	 */
	private Post post;
	private int position;
	/**
	 * Made when the fragment is constructed; both the pager setup and every loaded bitmap run
	 * through it.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		try
		{
			post = JTumblr.instance.parseString(args.getString("post"), Post.class);
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		position = args.getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.postfragment, null);
		// ViewPost finds the current page's view by this tag.
		view.setTag(R.id.handle, position);

		// Falls back from title to source title to the untitled string; for example, a post with
		// no title but a source title shows the source title. The same string is reused on the
		// center page.
		String title = Strings.ifNull(Strings.ifNull(post.getTitle(), post.getSource_title()), getString(R.string.untitledtext));
		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.subtitle)).setText(Days.getDaysString(getResources(), post.getTimestamp() * 1000L, Locale.getDefault()));

		// The body when present, else the caption; with neither, the description view is left as
		// the layout has it.
		String body = Strings.ifNull(post.getBody(), post.getCaption());
		if (body != null)
		{
			TextView description = (TextView) view.findViewById(R.id.description);
			// Jsoup keeps only the basic whitelist plus h1 to h3 before Html.fromHtml renders the
			// text, and the link movement method makes the remaining links tappable.
			description.setText(Html.fromHtml(Jsoup.clean(body, Whitelist.basic().addTags("h1", "h2", "h3"))));
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// PostFetcher gives a text post with a picture in its body that picture as its photo.
		if (post.getPhotos() != null && post.getPhotos().length > 0)
		{
			ImageView image = (ImageView) view.findViewById(R.id.image);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(this);
			// The preview URL is the smallest size at least 500 by 500 (MobilePhoto.getURL), and
			// 500 is also the size asked of the loader.
			load(image, new MobilePhoto(post.getPhotos()[0]).getPreviewUrl(), 500);
		}

		View left = inflater.inflate(R.layout.px_viewphoto_left, null);
		TupleAdapter<String, String, String> details = new TupleAdapter<String, String, String>(getActivity(), R.layout.tuplessplit, R.id.first, R.id.second);
		((ListView) left.findViewById(R.id.details)).setAdapter(details);
		details.add(new Tuple<String, String, String>(null, getString(R.string.page_blog), post.getBlog_name()));
		details.add(new Tuple<String, String, String>(null, getString(R.string.page_type), post.getType()));
		// Timestamps are in seconds; the 1000L factor makes the product a long, so 1,500,000,000
		// becomes 1,500,000,000,000 milliseconds without int overflow.
		details.add(new Tuple<String, String, String>(null, getString(R.string.created), Dates.format(new Date(post.getTimestamp() * 1000L), "MMM dd, yyyy H:mm")));
		details.add(new Tuple<String, String, String>(null, getString(R.string.page_notes), Session.numberFormat.format(post.getNote_count())));

		View center = inflater.inflate(R.layout.px_viewphoto_center, null);
		load((ImageView) center.findViewById(R.id.avatar), JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.DEFAULT), 72);
		((TextView) center.findViewById(R.id.blogname)).setText(post.getBlog_name());
		((TextView) center.findViewById(R.id.title)).setText(title);
		((TextView) center.findViewById(R.id.subtitle)).setText(post.getPost_url());
		if (post.getTags() != null)
		{
			ViewGroup tags = (ViewGroup) center.findViewById(R.id.tags);
			// Every tag view shares the id R.id.textview, which is how onClick tells a tag from
			// the picture; the view's text is the tag name passed on.
			for (String tag : post.getTags())
			{
				View tagView = inflater.inflate(R.layout.tag, null);
				TextView textView = (TextView) tagView.findViewById(R.id.textview);
				textView.setText(tag);
				textView.setOnClickListener(this);
				tags.addView(tagView);
			}
		}

		final ViewAdapter pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		final ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
		// Opens on the center page, as ViewPost's Back handling expects.
		handler.post(new Runnable()
		{
			public void run()
			{
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(1);
			}
		});
		return view;
	}

	/**
	 * Builds a FragmentLoadImageJob for the view and URL at size by size, with this fragment as
	 * its callback; the job goes to the shared Session.photoThumbnailFetcher only when
	 * setFromCache() returns true.
	 */
	private void load(ImageView imageView, String url, int size)
	{
		FragmentLoadImageJob job = new FragmentLoadImageJob(post, this, imageView, url, this, size, size, true);
		if (job.setFromCache())
		{
			Session.photoThumbnailFetcher.execute(job);
		}
	}

	public void started(FragmentLoadImageJob job)
	{
	}

	public void finished(FragmentLoadImageJob job)
	{
		// A result is applied only when job.tagsMatch(). The bitmap is set through the handler, so
		// the view is changed on the thread that created the fragment rather than on the one
		// calling finished.
		if (job.tagsMatch())
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(FragmentLoadImageJob job)
	{
	}

	public void onClick(View v)
	{
		// The picture and the tag views are the only views given this listener.
		if (v.getId() == R.id.image)
		{
			BasicActivity.showPhotos(getActivity(), post);
		}
		else if (v.getId() == R.id.textview)
		{
			Intent intent = new Intent(getActivity(), ViewTag.class);
			intent.putExtra("tag", ((TextView) v).getText().toString());
			startActivity(intent);
		}
	}
}
