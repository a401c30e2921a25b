/*
 * Full-screen photo gallery that pages through a list of Photo500 items and shows a strip of
 * commenter avatars under the current photo. onCreate builds the list from intent extras or from a
 * JSON state file. A Handler post then attaches the pager adapter. Each page selection can start a
 * PhotoFetcher for the next page and a FragmentCommentsTask for that photo's comments. Both tasks
 * report back on the UI thread through finished/failed and addResults. The same model list is
 * shared by the pager adapter, the paging check and the state file, which onPause writes and
 * onBackPressed deletes.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.io.DeleteFile;
import com.astrientlabs.android.ui.TouchImageView;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.px.Comment;
import com.galroto.px.Photo500;
import com.galroto.px.PhotoDetailsResponse;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class Gallery extends BasicActivity implements AdListener, Callback<Gallery.PhotoFetcher>, AdapterView.OnItemClickListener, ScrollChecker, ViewPager.OnPageChangeListener{
	protected GridView fgridview;
	/**
	 * Backing list for the pager adapter; the adapter is built over this exact list object, so the
	 * code mutates it in place after onCreate and never reassigns it there.
	 */
	private ArrayList<Photo500> model = new ArrayList<Photo500>();
	private SlidingDrawer slidingDrawer;
	private Photo500 current;
	private int position;
	private Bundle args;
	/**
	 * Fetch mode passed through to PhotoFetcher, compared against MODE_USER_STREAM and
	 * MODE_SEARCH_STREAM.
	 */
	private int mode;
	private String guid;
	private File stateFile;
	/**
	 * pageSize also acts as the paging threshold in onPageSelected: a list shorter than one page
	 * is never extended.
	 */
	private int pageNumber=0, pageSize=50;
	private ListView categories;
	private boolean showRebloggers=true;
    private AstrientViewPager fragmentViewPager;
    private GalleryPreviewFragmentAdapter fragmentAdapter;
	/**
	 * The most recently started page fetch; callbacks from any other fetcher are treated as stale.
	 */
	private PhotoFetcher fetcher;
	private CommentsAdapter commentsAdapter;
	/**
	 * The most recently started comments task; addResults drops results from any other task.
	 */
	private FragmentCommentsTask commentsTask;
	private Comment pickedBlog;
	private long start=System.currentTimeMillis();
	private AdTargetingOptions adTargetingOptions=new AdTargetingOptions();
	private AdLayout adView;
	private ViewGroup adViewContainer;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.gallery);
        Bundle extras=getIntent().getExtras();
        try{
            // The photo passed in the intent seeds the list, so the pager has at least one page
            // even when no shared list was handed over.
            current=JTumblr.instance.parseString(extras.getString("photo"), Photo500.class);
            model.add(current);
            // A list left in Session by the launching screen replaces the single photo. The
            // Session field is cleared so the handoff is consumed exactly once.
            if (Session.last500Model!=null){
            	model=Session.last500Model;
            	Session.last500Model=null;
            }
            position = extras.getInt("position");
            pageNumber = extras.getInt("pagenumber");
            pageSize = extras.getInt("pagesize");
            args = extras.getBundle("args");
            mode = extras.getInt("mode");
            guid = extras.getString("guid");
            File dir=new File(getFilesDir(), "state");
            dir.mkdirs();
            // One state file per guid, so separate gallery sessions do not overwrite each other's
            // saved lists.
            stateFile=new File(dir, guid+".vpjson");
            // On recreation the page counter comes from the saved bundle, but the photo list is
            // reloaded from the JSON file written in onPause. The bundle itself only carries
            // pageNumber.
            if (savedInstanceState!=null){
    			pageNumber=savedInstanceState.getInt("pagenumber", 0);
    			if (stateFile.exists()){
                    ObjectMapper mapper = Session.getObjectMapper();
                    TypeFactory typeFactory = mapper.getTypeFactory();
                    model = JTumblr.instance.parseFile(stateFile, typeFactory.constructCollectionType(ArrayList.class, Photo500.class));
    			}
            }
        }catch(Exception e){
        	Log.e(getClass().getName(), "viewm", e);
        	showMessage(e.getMessage());
        }
        fragmentViewPager=(AstrientViewPager)findViewById( R.id.fragmentpager );
        fragmentViewPager.setScrollChecker(this);
        fragmentAdapter= new GalleryPreviewFragmentAdapter(getSupportFragmentManager(), model);
        Handler handler=new Handler();
        // Attaching the adapter is deferred to a posted Runnable so it runs after the current
        // onCreate pass. The jump to the start position happens only if that index exists and the
        // pager is still on item 0.
        handler.post(new Runnable(){
			@Override
			public void run() {
		        fragmentViewPager.removeAllViews();
		        fragmentViewPager.setAdapter(fragmentAdapter);
		        fragmentViewPager.setOnPageChangeListener(Gallery.this);
		        if (fragmentAdapter.getCount()>position && fragmentViewPager.getCurrentItem()==0){
		        	fragmentViewPager.setCurrentItem(position);
		        }
			}
        	
        });
        
        // When this preference is off, no comments are ever fetched and the avatar strip stays
        // unfilled.
        showRebloggers=Session.getSettings(this).getBoolean("preview.showrebloggers", true);
        fgridview = (GridView) findViewById(R.id.bottombar);
        fgridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        fgridview.setVerticalScrollBarEnabled(false);
        fgridview.setHorizontalScrollBarEnabled(false);
        // Avatar thumbnails are requested at 72 by 72 and laid out with the followerthumbnail
        // layout.
        commentsAdapter=new CommentsAdapter(R.layout.followerthumbnail, 72, 72, new ArrayList<Comment>());
        fgridview.setAdapter(commentsAdapter);
        fgridview.setOnItemClickListener(this);
		try{
			// Comments are fetched only for a photo that reports at least one comment;
			// onPageSelected repeats this check for every later page.
			if (showRebloggers && current.getComments_count()>0){
				commentsTask=new FragmentCommentsTask(current);
				Session.execute(commentsTask);
		    }
		}catch(Exception e){
			Log.e("TAG", "setdap", e);
		}
		//ADSTART
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		// Test mode is off, so the banner requests regular ads.
		AdRegistration.enableTesting(false);
        // A 320x50 banner is added into the ad_view container and loaded with the targeting
        // options object created at field initialisation.
        adView = new AdLayout(this, AdSize.SIZE_320x50);
        // You may implement the AdListener interface to execute code
        // after an ad is retrieved or to respond to events such as 
        // onAdExpanded and onAdCollapsed.
        adView.setListener(this);
		adViewContainer=(ViewGroup)findViewById(R.id.ad_view);
		adViewContainer.addView(adView);
        adView.loadAd(adTargetingOptions);
		//ADFINISH
	}
    
	/**
	 * Replaces the avatar strip with commenters from a finished comments task. Results from a task
	 * that is no longer commentsTask are ignored, as are null or empty arrays.
	 */
	public void addResults(FragmentCommentsTask task, Comment[] items){
		if (task==commentsTask&& items!=null&&items.length>0){
            try {
                // Bitmaps are collected first and recycled only after every ImageView has dropped
                // its drawable, so no visible view is left pointing at a recycled bitmap. The loop
                // only touches AstrientBitmapDrawable images.
                List<Bitmap> bms=new ArrayList<Bitmap>();
                if (fgridview != null){
                    int stop = fgridview.getChildCount();
                    for (int i = 0; i < stop; i++) {
                    	ImageView imageView=(ImageView) fgridview.getChildAt(i).findViewById(R.id.icon);
                        if (imageView != null){
                            Drawable d = imageView.getDrawable();
                            if (d instanceof AstrientBitmapDrawable){
                            	BitmapDrawable bd=(BitmapDrawable)d;
                            	Bitmap bm = bd.getBitmap();
                                if (bm != null){
                                	bms.add(bm);
                                    imageView.setTag(null);
                                    imageView.setImageDrawable(null);
                                }
                            }
                        }
                    }
                }
                for (Bitmap b : bms){
                	b.recycle();
                }
            } catch (Exception e) {
                Log.e("viewphoto", "destroy", e);
            }
            commentsAdapter.clear();
        	HashSet<String> usernames=new HashSet<String>();
        	int count=0;
        	for(Comment comment : items){
        		// Re-checked inside the loop so a newer task started during the loop stops this
        		// one from filling the adapter.
        		if (task!=commentsTask)return;
        		// Keeps a comment only if its user has an http(s) avatar URL and the username is
        		// new. For example, three comments by the same user add one avatar.
        		if (comment.getUser().getUserpic_url()!=null &&
                        !usernames.contains(comment.getUser().getUsername())&&
                        comment.getUser().getUserpic_url().startsWith("http")){
                    // count only rises for qualifying comments, so at most 16 avatars are added;
                    // later qualifying comments are skipped.
                    if (count++ < 16){
                    	usernames.add(comment.getUser().getUsername());
                        commentsAdapter.add(comment);
                    }
        		}
        	}
            fgridview.setVisibility(View.VISIBLE);
            fgridview.invalidate();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only clicks in the avatar grid are handled; they open that commenter's stream.
		if (parent.getAdapter() == commentsAdapter){
			Comment comment=commentsAdapter.getItem(position);
			User user=comment.getUser();
			BasicFragment.showUserStream(this, null, user, false, true);
		}
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		// invalidateViews rebinds every grid cell through getView, which reloads thumbnails that
		// cleanUp recycled in onPause.
		if (fgridview!=null)fgridview.invalidateViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			// The whole current list, including appended ad entries, is written on every pause.
			// This file is what onCreate reads back after the activity is recreated.
			JTumblr.instance.toFile(stateFile, model);
		}catch(Exception e){
			Log.e("userStream", "save", e);
		}
        cleanUp();
	}
	
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        try{
        	bundle.putInt("pagenumber", pageNumber);
        }catch(Exception e){
        	Log.e("userStream", "save", e);
        }
     }
    
	/**
	 * Loads comments for one photo off the UI thread and hands them to addResults.
	 */
	class FragmentCommentsTask extends AsyncTask<Void, Void, Exception>{
		private Photo500 photo;
		private Comment[] comments;

		public FragmentCommentsTask(Photo500 photo){
			this.photo=photo;
		}

		@Override
        protected Exception doInBackground(Void... arg0) {
			Exception e=null;
            try{
	        	// Results are cached per photo id under a fixed key suffix, so revisiting a photo
	        	// reuses the cached array instead of calling the service again.
	        	String key="comments."+photo.getId()+".50";
                comments = (Comment[]) CacheHelper.NETWORK.get(key);
            	if (comments == null) {
        			PhotoDetailsResponse sr=Service500.instance.getPhotoComments(photo.getId(),0,1);
        			comments=sr.getComments();
        			// A null result is not cached, so the next visit retries the request.
        			if (comments != null) {
            			CacheHelper.NETWORK.put(key, comments);
        			}
        		}
            }catch(Exception ex){
            	e=ex;
            }
	        return e;
		}

		@Override
		protected void onPreExecute(){
		}

		protected void onPostExecute(Exception exception) {
			if (exception == null) {
				try{
					addResults(this, comments);
				}catch(Exception e){
            		Log.e("FragmentCommentsTask", "adResults", e);
            	}
			}else{
                Log.e(getClass().getName(), exception.getMessage(), exception);
			}
		}
    }
    
	/**
	 * Fetches one page of photos for the given mode and reports through the Callback. started
	 * fires before the work, then finished or failed afterwards on the UI thread.
	 */
	class PhotoFetcher extends AsyncTask<Void, Void, Exception> {
		private Context context;
		private Callback<PhotoFetcher> callback;
		private int mode;
		private Bundle args;
		private int pageNumber;
		private int pageSize;
		private Photo500[] photos;

		public PhotoFetcher(Context context, Callback<PhotoFetcher> callback, int mode, Bundle args, int pageNumber, int pageSize){
			this.context=context;
			this.callback=callback;
			this.mode=mode;
			this.args=args;
			this.pageNumber=pageNumber;
			this.pageSize=pageSize;
		}

		public Photo500[] getPhotos(){
			return photos;
		}


		@Override
		protected Exception doInBackground(Void... arg0) {
			Exception e=null;
			try{
	            // mode 1: a user's photo stream
	            if (mode == MODE_USER_STREAM) {
		        	int userId=args.getInt("userid");
	            	int imageSize=args.getInt("imagesize", 3);
		        	// Cache key combines user id and page number, so each page of a user stream is
		        	// cached separately.
		        	String key="photos."+userId+"."+pageNumber;
	                photos = (Photo500[]) CacheHelper.NETWORK.get(key);
	            	if (photos == null) {
	            		String sort=Session.getSettings(context).getString("sort", "created_at");
	        			StreamResponse sr=Service500.instance.getUserStream(userId,pageNumber,pageSize, imageSize, sort);
	        			photos=sr.getPhotos();
	        			if (photos != null) {
	            			CacheHelper.NETWORK.put(key, photos);
	        			}
	        		}
	            // mode 0: a feature stream or category search
	            }else if (mode == MODE_SEARCH_STREAM) {
		        	int id=args.getInt("userid");
	            	int imageSize=args.getInt("imagesize", 3);
		        	String term=args.getString("term");
		        	// Search pages are cached by term, feature id and page number together.
		        	String key="search."+term+"."+id+"."+pageNumber;
	                photos = (Photo500[]) CacheHelper.NETWORK.get(key);
	            	if (photos == null) {
	            		String sort=Session.getSettings(context).getString("sort", "created_at");
	            		// The id selects a feature definition. An unknown id is served only when
	            		// it is -100, as a category search; any other unknown id leaves photos
	            		// null.
	            		Tuple<Integer, String, String> tuple=Service500.FEATURES.get(id);
	            		if (tuple==null){
	            			if (id==-100){
	        	    			// The post-increment passes the current page to the service and
	        	    			// leaves this fetcher's pageNumber one higher afterwards. That
	        	    			// raised value is what getPageNumber reports to finished.
	        	    			StreamResponse sr1=Service500.instance.getCategory(term,pageNumber++,pageSize, imageSize, sort);
	        	    			photos = sr1.getPhotos();
	            			}
	            		}else{
	            			StreamResponse sr1=null;
	            			// A term that starts with the feature's second tuple value and a comma
	            			// carries two filters. For "Name, All, Black" p1 becomes null and p2
	            			// stays "Black"; "None" in the third slot also becomes null.
	            			if (term.startsWith(tuple.second+',')){
	    		                String[] parts = term.split(", ");
	    		                String p1=parts[1], p2=parts[2];
	    		                if ("All".equals(p1))p1=null;
	    		                if ("None".equals(p2))p2=null;
	    	    				sr1=Service500.instance.getStream(tuple.first, p1, p2, pageNumber,pageSize, imageSize, sort);
	            			}else{
		    	    			sr1=Service500.instance.getStream(tuple.first,pageNumber,pageSize, imageSize, sort);
	            			}
	    	    			photos = sr1.getPhotos();
	            		}
	        		}
	            	// Fresh and cached arrays are both put back under the same key; null results
	            	// are never cached.
	            	if (photos!=null){
            			CacheHelper.NETWORK.put(key, photos);
	            	}
	            }
			}catch(Exception ex){
				e=ex;
			}
			return e;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		protected void onPreExecute(){
            callback.started(this);
		}

		protected void onPostExecute(Exception exception) {
			if (exception == null) {
                callback.finished(this);
			}else{
                callback.failed(this);
                Log.e(getClass().getName(), exception.getMessage(), exception);
				// I/O failures get the network error message; any other exception gets the generic
				// one.
				if (exception instanceof IOException) {
					BasicActivity.showMessage(context, R.string.error_network);
				}else{
					BasicActivity.showMessage(context, R.string.error_unknown);
				}
			}
		}
	}

    @Override
	public void started(PhotoFetcher item){
		// Only the current fetcher turns the busy indicator on.
		if (item==fetcher){
			setBackgroundActivity(true);
		}
	}

    @Override
	public void finished(PhotoFetcher item){
		// The busy indicator is cleared for any finishing fetcher, but only the current fetcher's
		// photos are applied.
		setBackgroundActivity(false);
		if (item==fetcher){
	        Photo500[] photos = item.getPhotos();
			if (photos!=null){
		        // A page-0 result replaces the list rather than extending it. The adapter is
		        // notified right after clearing and the pager is moved back to the first item.
		        if (item.getPageNumber() == 0) {
		        	model.clear();
		    		fragmentAdapter.notifyDataSetChanged();
		        }
		        for(Photo500 p : photos){
		        	model.add(p);
		        }
		        if (item.getPageNumber() == 0) {
		        	fragmentViewPager.setCurrentItem(0, false);
		        	fragmentViewPager.invalidate();
		        }
		        // After each page of photos the pager fetches, a Photo500 with id -1 is appended at
		        // the end of the list: the ad page.
		        if (photos.length > 0) {
			        Photo500 ad=new Photo500();
		        	ad.setId(-1);
		        	model.add(ad);
		        }
	    		fragmentAdapter.notifyDataSetChanged();
			}
		}
	}

    @Override
	public void failed(PhotoFetcher item){
		setBackgroundActivity(false);
	}

    @Override
	public void onPageScrollStateChanged(int arg0) {
	}

    @Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

    @Override
	public void onPageSelected(int position) {
		// Starts the next page when the selection is within the last two entries and the list
		// holds at least one page. No fetch may be running. For example, with pageSize 50 and a
		// list of 51 (50 photos plus the ad entry), selecting 49 fetches page pageNumber+1.
		if (position >= model.size() - 2 &&
				model.size() >=pageSize&&
        		(fetcher==null||fetcher.getStatus()==AsyncTask.Status.FINISHED))
        {
        	fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
			Session.execute(fetcher);
		}
		// Any earlier comments task is cancelled without interrupting it, and addResults ignores
		// it anyway because commentsTask now points at the new task.
		Photo500 item=model.get(position);
		if (showRebloggers&&item.getComments_count()>0){
			if (commentsTask!=null)commentsTask.cancel(false);
			commentsTask=new FragmentCommentsTask(item);
			Session.execute(commentsTask);
	    }
	}

    @Override
	public boolean shouldScroll(MotionEvent event) {
		boolean scroll = true;
		try {
            View view = fragmentViewPager.getFocusedChild();
            int stop=fragmentViewPager.getChildCount();
            // The current page is found by matching its fragmentmain view's handle tag to the
            // pager's current item. If no child matches, the focused child is used instead.
            for(int i=0;i<stop;i++){
            	View temp=fragmentViewPager.getChildAt(i);
            	if (temp!=null){
                    temp=temp.findViewById(R.id.fragmentmain);
                    if (temp!=null && Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(temp.getTag(R.id.handle))){
                    	view=temp;
                    	break;
                    }
            	}
            }
            if (view != null) {
                TouchImageView preview = (TouchImageView) view.findViewById(R.id.preview);
                SlidingDrawer slidingDrawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
                if (slidingDrawer!=null&&slidingDrawer.isOpened() || (preview != null && preview.canMove(event))) {
                    scroll=false;
                }
            }
        }catch(Exception e){
            Log.e("viewblog", "roll", e);
        }
		return scroll;
	}

	@Override
	public void onBackPressed() {
		try{
            View view = fragmentViewPager.getFocusedChild();
            if (view==null){
            	Integer position=fragmentViewPager.getCurrentItem();
                int stop=fragmentViewPager.getChildCount();
                for(int i=0;i<stop;i++){
                	View temp=fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
                	if (temp!=null && position.equals(temp.getTag(R.id.handle))){
                		view=temp;
                		break;
                	}
                }
            }else{
                // A focused child is narrowed to its fragmentmain view so the drawer lookup below
                // searches the page content.
                view = view.findViewById(R.id.fragmentmain);
            }
			if (view!=null){
				SlidingDrawer slidingDrawer=(SlidingDrawer)view.findViewById(R.id.slidingDrawer1);
				if (slidingDrawer!=null &&slidingDrawer.isOpened()){
					ViewPager pager=(ViewPager)slidingDrawer.findViewById(R.id.infopager);
					if (pager.getCurrentItem()!=1){
						pager.setCurrentItem(1);
					}else{
						slidingDrawer.close();
					}
					return;
				}
			}
		}catch(Exception e){
			Log.e("ViewPhoto", "backpressed", e);
		}
		super.onBackPressed();
    	// The saved list is deleted on the thumbnail executor once the user leaves by back, so
    	// only recreation after a pause can restore it.
    	DeleteFile deleteFile=new DeleteFile(stateFile);
    	Session.thumbnailFetcher.execute(deleteFile);
	}

    /**
     * Detaches and recycles the avatar bitmaps still shown in the grid, using the same
     * collect-then-recycle order as addResults.
     */
    public void cleanUp() {
        try {
            List<Bitmap> bms=new ArrayList<Bitmap>();
            if (fgridview != null){
                int stop = fgridview.getChildCount();
                for (int i = 0; i < stop; i++) {
                	ImageView imageView=(ImageView) fgridview.getChildAt(i).findViewById(R.id.icon);
                    if (imageView != null){
                        Drawable d = imageView.getDrawable();
                        if (d instanceof AstrientBitmapDrawable){
                        	BitmapDrawable bd=(BitmapDrawable)d;
                        	Bitmap bm = bd.getBitmap();
                            if (bm != null){
                            	bms.add(bm);
                                imageView.setTag(null);
                                imageView.setImageDrawable(null);
                            }
                        }
                    }
                }
            }
            for (Bitmap b : bms){
            	b.recycle();
            }
        } catch (Exception e) {
            Log.e("viewphoto", "destroy", e);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The listener is removed before destroying the banner so no ad callback reaches this
        // activity after teardown.
        adView.setListener(null);
        adView.destroy();
    }
    
    /**
     * Grid adapter for commenter avatars; each cell's image is loaded asynchronously at the width
     * and height given to the constructor.
     */
    class CommentsAdapter extends ArrayAdapter<Comment> {
        private LayoutInflater layoutInflator;
        private int height;
        private int width;
        private int viewId;
		Callback<LoadImageJob> callback=new SimpleLoadImageCallback(new Handler());

		public CommentsAdapter(int viewId, int width, int height, ArrayList<Comment> items){
			super(Gallery.this,viewId,items);
	        this.height = height;
	        this.width = width;
	        this.viewId = viewId;
			this.layoutInflator=getLayoutInflater();
		}


        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse their ViewHolder so findViewById runs once per inflated cell.
            if (convertView == null) {
                convertView = layoutInflator.inflate(viewId, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Comment item = getItem(position);
            if (item != null){
                User user = item.getUser();
                if (user != null) {
                	try{
                        // A new load job is built on every bind. It is queued on the thumbnail
                        // executor only when setFromCache() returns true.
                        LoadImageJob job = new LoadImageJob(this, Gallery.this, holder.imageView, user.getUserpic_url(4), callback, width, height, false);
                        if (job.setFromCache()){
                            Session.thumbnailFetcher.execute(job);
                        }
                	}catch(Exception e){
                		Log.e("COmments", "getview", e);
                	}
                }
            }

            return convertView;
        }
    }

    static class ViewHolder {
        ImageView imageView;
    }
//-------------------------
//Ad Comments Start
//-------------------------
    @Override
    public void onAdCollapsed(Ad arg0) {
        // No code required.
    }

    @Override
    public void onAdDismissed(Ad arg0) {
        // No code required.
    }

    @Override
    public void onAdExpanded(Ad arg0) {
        // No code required.
    }

    /**
     * Load failures are not handled; the container keeps whatever it showed before.
     */
    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }
//-------------------------
//AdComments Finish    
//-------------------------
}
