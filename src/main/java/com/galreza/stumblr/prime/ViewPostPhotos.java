/*
 * Shows the photos of one post, passed as JSON in the `post` extra, in a swipeable pager. Each
 * photo is wrapped in a `MobilePhoto` and handed to a state-saving fragment adapter. The adapter
 * picks a GIF fragment or a still preview fragment per photo and gives it the photo JSON, the post
 * JSON and its index. `shouldScroll` stops pager swipes while a drawer is open or the image itself
 * can take the gesture, and back closes the drawer in steps before leaving.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;

import com.astrientlabs.android.ui.TouchImageView;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.util.ArrayList;

public class ViewPostPhotos extends BasicActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener , ScrollChecker {
	private FragmentAdapter fragmentAdapter;
	private ArrayList<MobilePhoto> model= new ArrayList<MobilePhoto>();
	private Post post;
	private AstrientViewPager fragmentViewPager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein,	R.anim.fadeout);

		setContentView(R.layout.activity_viewphotopager);
		Bundle extras = getIntent().getExtras();
		try
		{

			post = JTumblr.instance.parseString(extras.getString("post"), Post.class);
			// If parsing fails, the catch leaves `model` empty and the pager shows no pages.
			for(Photo p: post.getPhotos())
			{
				model.add(new MobilePhoto(p));
			}

		}
		catch(Exception exception)
		{
			Log.e(getClass().getName(), "viewm", exception);
			showMessage(exception.getMessage());
		}
		fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
		fragmentViewPager.setScrollChecker(this);
		// GIF support is read once from settings, defaulting to true, and fixed in the adapter for
		// the life of this activity.
		boolean gifs = Session.getSettings(this).getBoolean("browse.gifsupport", true);
		fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), model, gifs);
		fragmentViewPager.setAdapter(fragmentAdapter);
		fragmentViewPager.setOnPageChangeListener(this);

	}





	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int page) {


	}

	@Override
	public boolean shouldScroll(MotionEvent event) {
		boolean result = true;
		try
		{
			View view = fragmentViewPager.getFocusedChild();
			View temp = null;
			int stop = fragmentViewPager.getChildCount();
			for(int i=0; i<stop; i++)
			{
				temp = fragmentViewPager.getChildAt(i);
				if(temp != null)
				{
					temp = temp.findViewById(R.id.fragmentmain);
					if(temp != null && temp.getTag(R.id.handle) == Integer.valueOf(fragmentViewPager.getCurrentItem()))
					{
						view = temp;
						break;
					}
				}

			}


			if(view != null)
			{

				TouchImageView imageView = (TouchImageView)view.findViewById(R.id.preview);

				SlidingDrawer drawer = (SlidingDrawer)view.findViewById(R.id.slidingDrawer1);
				if(drawer != null && drawer.isOpened())
				{
					result = false;
				}
				else
				if(imageView != null && imageView.canMove(event))
				{
					result = false;
				}

			}
		}
		catch(Exception exception)
		{
			Log.e("viewblog", "roll", exception);
		}

		return result;
	}










	@Override
	public void onClick(View arg0) {



	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {



	}

	/**
	 * Keeps a reference to the activity's photo list, so its page count follows that list.
	 */
	class FragmentAdapter extends FragmentStatePagerAdapter {
		private ArrayList<MobilePhoto> model;
		private boolean gifs;


		public FragmentAdapter(FragmentManager fragmentManager, ArrayList<MobilePhoto> photos, boolean gifs) {
			super(fragmentManager);
			this.model=photos;
			this.gifs = gifs;
		}

		@Override
		public int getCount() {
			return model.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			try
			{
				MobilePhoto photo = model.get(position);

				if(gifs && photo.isGif())
				{


					result = new GIFPreviewFragment();
					Bundle args = new Bundle();
					args.putString("photo", JTumblr.instance.toString(photo));
					args.putString("post", JTumblr.instance.toString(post));
					args.putInt("position", position);
					result.setArguments(args);
				}
				else
				{

					result = new PreviewFragment();
					Bundle args = new Bundle();
					args.putString("photo", JTumblr.instance.toString(photo));
					args.putString("post", JTumblr.instance.toString(post));
					args.putInt("position", position);
					result.setArguments(args);
				}
			}
			catch(Exception exception)
			{
				Log.e("fragadapt", "getfrag", exception);
			}
			return result;
		}



	}

	@Override
	public void onBackPressed() {


		try
		{

			View view = fragmentViewPager.getFocusedChild();

			if(view != null)
			{
				view = view.findViewById(R.id.fragmentmain);

			}
			else
			{
				Integer position = fragmentViewPager.getCurrentItem();
				View temp = null;
				int stop = fragmentViewPager.getChildCount();
				for(int i=0; i<stop; i++)
				{
					temp = fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
					if(temp != null && position.equals(temp.getTag(R.id.handle)))
					{
						view = temp;
						break;
					}
				}
			}


			if(view != null)
			{


				SlidingDrawer drawer = (SlidingDrawer)view.findViewById(R.id.slidingDrawer1);
				if(drawer != null && drawer.isOpened())
				{
					ViewPager pagerX = (ViewPager)drawer.findViewById(R.id.infopager);
					if(pagerX.getCurrentItem() != 1)
					{
						pagerX.setCurrentItem(1);
						return;
					}
					else
					{
						drawer.close();
						return;
					}

				}

			}

		}
		catch(Exception exception)
		{
			Log.e("ViewPhoto", "backpressed", exception);
		}
		super.onBackPressed();
	}

}
