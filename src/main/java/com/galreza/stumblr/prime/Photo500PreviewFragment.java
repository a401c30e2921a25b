/*
 * Shows one photo passed in as JSON, along with its details, author and comments, and handles
 * sharing, downloading and reblogging it. onCreate parses the photo. onCreateView builds the
 * zoomable preview and a three-page info pager. onStart downloads the image to a cache file in the
 * background and fills a basic details list. The first swipe to the comments page starts a task
 * that loads the comments, copies camera and location fields into the same photo object, and
 * rebuilds the details list. The cache file is shared state: when it exists, sharing and
 * reblogging use the local file instead of the remote URL. Stopping recycles the comment avatars,
 * and destroying the fragment recycles the preview bitmap.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.ui.TouchImageView;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.android.util.Dates;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.android.util.Tuple;
import com.astrientlabs.android.util.TupleAdapter;
import com.astrientlabs.jtumblr.Photo;
import com.galroto.px.Comment;
import com.galroto.px.Photo500;
import com.galroto.px.PhotoDetailsResponse;
import com.galroto.px.PxObject;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * One object acts as the listener for the drawer, the pager, the comment list, the avatar image
 * callback, and the clicks and long clicks on the preview, the popup buttons, the tag chips and
 * the author views.
 */
public class Photo500PreviewFragment extends BasicFragment implements
		SlidingDrawer.OnDrawerOpenListener, 
		SlidingDrawer.OnDrawerCloseListener,
		Callback<LoadImageJob>,
		ViewPager.OnPageChangeListener,
		AdapterView.OnItemClickListener,
		ScrollChecker,
		View.OnLongClickListener,
		View.OnClickListener {
	/**
	 * Parsed from the "photo" argument in onCreate; it stays null when parsing fails.
	 */
	private Photo500 current;
	/**
	 * Read from the arguments and stored as the root view's tag under R.id.handle.
	 */
	private int position;
	private Handler handler = new Handler();
	private NumberFormat nf = Session.numberFormat;
	/**
	 * Cleared on the first drawer open so the center page is filled only once.
	 */
	private boolean firstTime = true;
	private FragmentPreviewImageTask currentTask;
	private TouchImageView preview;
	private ViewPager pager;
	private View left;
	private View center;
	private View right;
	/**
	 * Rows of (null, label, value). onStart adds six rows, and addResults replaces them with
	 * seventeen once the photo details arrive.
	 */
	private TupleAdapter<String, String, String> detailsAdapter; 
	/**
	 * Holds the last popup shown; any click and onPause dismiss it.
	 */
	private Dialog popupMenu;
	private ListView commentsList;
	/**
	 * Null until the comments page is first selected; onPageSelected uses that null as its signal
	 * to create it and start loading.
	 */
	private CommentsAdapter commentsAdapter;
	/**
	 * addResults accepts comments only from the task held here.
	 */
	private FragmentCommentsTask commentsTask;
	private ViewAdapter pagerAdapter;
	private SlidingDrawer drawer;
	/**
	 * Set in onStart; whether the file exists decides how sendTo and reblog behave.
	 */
	private File cacheFile;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Expects a "photo" JSON string and a "position" int in the arguments; a parse failure is
	 * logged and shown as a message.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		setHasOptionsMenu(true);
		
		Bundle args = getArguments();
		String json = args.getString("photo");
		try {
			current = Service500.instance.parseString(json, Photo500.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		// Bundle.getInt returns 0 when the key is absent.
		position = args.getInt("position");
	}
	
	private View mContentView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the position tag lets code holding the root view find which
        // item it shows.
        mContentView = inflater.inflate(R.layout.brilliance_previewfragment, null);
        mContentView.setTag(R.id.handle, position);
        
		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerOpenListener(this);
        
		preview = (TouchImageView) mContentView.findViewById(R.id.preview);
		// A tap on the preview opens the popup menu, and a long press runs the long-click action
		// chosen in the settings.
		preview.setOnClickListener(this);
		preview.setOnLongClickListener(this);

		left = inflater.inflate(R.layout.px_viewphoto_left, null);
		center = inflater.inflate(R.layout.px_viewphoto_center, null);
		
		// Page order matters: index 0 holds the details, index 1 the author and description, index
		// 2 the comments. onPageSelected checks for 2 and the runnable below opens at 1.
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		
		right = inflater.inflate(R.layout.px_viewphoto_right, null);
		pagerAdapter.add(right);
		
		pager = (ViewPager)mContentView.findViewById(R.id.infopager);
		pager.setOnPageChangeListener(this);
		
		// The adapter is attached in a posted runnable, so it runs on a later pass of the main
		// loop, after this method has returned the view.
		handler.post(new Runnable(){
			public void run() {
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(1);
			}
		});
		
		return mContentView;
	}
	
	public void started(LoadImageJob job) {
	}

	/**
	 * The image is applied only if the view's tag still equals the job URL. A view whose tag
	 * changed or was cleared (cleanUp sets it to null) ignores a late result.
	 */
	public void finished(LoadImageJob job) {
		if (job.getUrl().equals(job.getImageView().getTag())) {
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	public void failed(LoadImageJob job) {		
	}
	
	/**
	 * Lets the outer pager scroll only when the drawer is closed and the preview cannot pan for
	 * this event. For example, with the drawer open it returns false whatever the preview says; a
	 * null drawer or preview does not block scrolling.
	 */
	public boolean shouldScroll(MotionEvent e) {
		return (drawer == null || !drawer.isOpened()) && (preview == null || !preview.canMove(e));
	}
	
	/**
	 * Runs on every start, so each return from stop builds a new preview task; a file already
	 * downloaded is reused instead of fetched again.
	 */
	public void onStart() {
		super.onStart();
		
		File cacheDir = getActivity().getCacheDir();
		// The name is "p_" plus a name derived from the image URL, so the same photo always maps
		// to the same file across starts.
		String fileName = "p_" + Strings.getFileName(current.getImage_url(), true, null);
		cacheFile = new File(cacheDir, fileName);
		
		currentTask = new FragmentPreviewImageTask(this, preview, current, cacheFile);
		currentTask.execute((Void)null);
		
		// Six basic rows. The created time uses "H:mm", so 9:05 shows unpadded, while addResults
		// later uses "HH:mm" and shows 09:05.
		detailsAdapter = new TupleAdapter<String, String, String>(getActivity(), R.layout.tuplessplit, R.id.first, R.id.second);
		ListView listView = (ListView) left.findViewById(R.id.details);
		listView.setAdapter(detailsAdapter);
		
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.category), current.getCategoryName()));
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.rating), nf.format(current.getRating())));
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.votes), nf.format(current.getVotes_count())));
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getFavorites_count())));
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.views), nf.format(current.getTimes_viewed())));
		detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.created), Dates.format(new Date(PxObject.longDate(current.getCreated_at())), "MMM dd, yyyy H:mm")));
	}
	
	/**
	 * The popup is dismissed before dispatch, so popup buttons close it before acting. The close
	 * button has no branch of its own, so it only dismisses.
	 */
	public void onClick(View v) {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		
		if (v.getId() == R.id.preview) {
			showPopup();
		} else if (v.getId() == R.id.download) {
			download();
		} else if (v.getId() == R.id.sendto) {
			sendTo();
		} else if (v.getId() == R.id.reblog) {
			reblog();
		} else if (v.getId() == R.id.username || v.getId() == R.id.avatar || v.getId() == R.id.blogname) {
			showUserStream(getActivity(), null, current.getUser(), false, true);
		} else if (v.getId() == R.id.textview){
			String tag = ((TextView)v).getText().toString();
			Intent intent = new Intent(getActivity(), SearchStream.class);
			intent.putExtra("term", tag);
			intent.putExtra("userid", -100);
			startActivity(intent);
		}
	}
	
	/**
	 * Builds a new dialog on every call. The reblog button gets a listener, and the auth-required
	 * view is shown, only when the user is logged in; otherwise reblog does nothing in the popup.
	 */
	public void showPopup() {
		try {
			popupMenu = new Dialog(getActivity());
			popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupMenu.setContentView(R.layout.bpopupmenu_dialog);
			
			popupMenu.findViewById(R.id.download).setOnClickListener(this);
			popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
			popupMenu.findViewById(R.id.close).setOnClickListener(this);
			
			if (Session.loggedIn(getActivity())) {
				popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
				popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
			}

			popupMenu.show();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "showPopup", e);
		}
	}
	
	/**
	 * With the downloaded file present, the file itself is shared; otherwise the image URL is sent
	 * as plain text through a chooser. Errors are only logged.
	 */
	public void sendTo() {
		try {			
			if (cacheFile != null && cacheFile.exists()) {
				ShareTask task = new ShareTask(getActivity(), cacheFile);
				task.execute();
			} else {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, current.getImage_url());
				startActivity(Intent.createChooser(intent, getString(R.string.sendto)));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Wraps the photo in the other photo model with one size, set to 800 by 800 and used as both
	 * the alternate and the original size, so the shared download path can handle it.
	 */
	private void download() {
		Photo.AltSize size = new Photo.AltSize();
		size.setUrl(current.getImage_url());
		size.setHeight(800);
		size.setWidth(800);
		Photo.AltSize[] alt_sizes = new Photo.AltSize[]{size};
		Photo p = new Photo();
		p.setAlt_sizes(alt_sizes);
		p.setCaption(current.getDescription());
		p.setPostUrl(current.getImage_url());
		p.setOriginal_size(size);
		MobilePhoto photo = new MobilePhoto(p);
		Session.download(getActivity(), null, photo);
	}
	
	public void reblog() {
		try {
			// With a local file, the user confirms and edits in PicConfirm, and the result comes
			// back under ACTION_REQUEST_PIC_PICKED. Without one, the post is made straight from the remote
			// URL with the description added to the caption.
			if (cacheFile != null && cacheFile.exists()) {
				Intent pick = new Intent(getActivity(), PicConfirm.class);
				pick.setData(Uri.fromFile(cacheFile));
				
				User user = current.getUser();
				// HTML caption with links to the photo page and the author's profile, built from
				// the photo id and name and the user's username and full name.
				String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
				pick.putExtra("captionextra", captionExtra);
				String defaultCaption = current.getDescription();
				if (!Strings.isNull(defaultCaption)) {
					pick.putExtra("defaultcaption", defaultCaption);
				}
				
				// Started on the activity, so the result arrives in the activity's
				// onActivityResult under ACTION_REQUEST_PIC_PICKED, not in this fragment.
				getActivity().startActivityForResult(pick, BasicActivity.ACTION_REQUEST_PIC_PICKED);
			} else {			
				User user = current.getUser();
				String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
				String defaultCaption = current.getDescription();
				if (!Strings.isNull(defaultCaption)) {
					// On this remote path the description is appended after two line breaks; on
					// the local path it is passed separately as "defaultcaption".
					captionExtra += "<br><br>" + defaultCaption;
				}
				
				PostPicTask task = new PostPicTask(getActivity(), current.getImage_url(), captionExtra, false);
				task.execute((Void)null);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	} 
	
	/**
	 * Long-pressing a tag chip opens ViewTag. Any other view runs the "browse.longclick" setting,
	 * which defaults to "save", when logged in; logged-out users always get download. Returning
	 * true consumes the press, so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		try {
			if (v.getId() == R.id.textview) {
				String tag = ((TextView)v).getText().toString();
				Intent intent = new Intent(getActivity(), ViewTag.class);
				intent.putExtra("tag", tag);			
				startActivity(intent);
			} else {			
				if (Session.loggedIn(getActivity())) {
					String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
					if ("reblog".equalsIgnoreCase(longClickMode)) {
						reblog();
					} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
						User user = current.getUser();
						String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
						String defaultCaption = current.getDescription();
						if (!Strings.isNull(defaultCaption)) {
							captionExtra += "<br><br>" + defaultCaption;
						}
						
						PostPicTask task = new PostPicTask(getActivity(), current.getImage_url(), captionExtra, false);
						task.execute((Void)null);
						
					} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
						User user = current.getUser();
						String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
						String defaultCaption = current.getDescription();
						if (!Strings.isNull(defaultCaption)) {
							captionExtra += "<br><br>" + defaultCaption;
						}
						
						PostPicTask task = new PostPicTask(getActivity(), current.getImage_url(), captionExtra, true);
						task.execute((Void)null);
					} else {
						download();
					}
				} else { 
					download();
				}
			}
		} catch (Exception e) {
			Log.e("SDf", "sdf", e);
		}
		
		return true;
	}
	
	/**
	 * Loads the preview bitmap off the main thread. It checks the in-memory preview cache,
	 * downloads to the cache file if needed, reads the bounds, and then decodes, falling back to
	 * sampled decodes when memory runs out.
	 */
	class FragmentPreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Bytes written so far in download.
		 */
		private long totalRead;
		/**
		 * Content length reported by the response; HttpEntity reports a negative value when it is
		 * unknown.
		 */
		private long length;
		private String imageType;
		private int imageWidth;
		private int imageHeight;
		private ImageView imageView;
		private Photo500 photo;
		public File cacheFile;
		
		public FragmentPreviewImageTask(Photo500PreviewFragment fragment, ImageView imageView, Photo500 photo, File cacheFile) {
			this.imageView = imageView;
			this.photo = photo;
			this.cacheFile = cacheFile;
		}
		
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap = null;
			
			try {
				// These limits feed only the sample size used by the fallback decodes; the first
				// decode is at full size.
				int maxWidth = 1000;
				int maxHeight = 1000;
				// The rewritten URL is both the cache key and the download source, while the cache
				// file name comes from the unrewritten URL.
				String url = photo.getImage_url().replace("3.jpg", "4.jpg");
				Activity activity = getActivity();
				bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
				
				// && binds tighter than ||, so the method returns early when a cached bitmap
				// exists and is immutable, or when the activity is gone. A cached mutable bitmap
				// still goes on to the file decode; with no activity, the cached bitmap or null is
				// returned.
				if (bitmap != null && !bitmap.isMutable() || activity == null) {
					return bitmap;
				}
				
				// An empty file counts as missing, so a zero-length leftover from an earlier
				// download is fetched again. A failed or cut-off download leaves no file.
				if (!cacheFile.exists() || cacheFile.length() == 0) {
					download(cacheFile, url);
				}
				
				// A bounds-only decode reads the header without allocating pixels and fills
				// outWidth, outHeight and outMimeType.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile (cacheFile.getAbsolutePath(), options);
			
				imageHeight = options.outHeight;
				imageWidth = options.outWidth;
				imageType = options.outMimeType;
                
                publishProgress();
                
				options.inSampleSize = GetPhotoJob.calculateInSampleSize(options, maxWidth, maxHeight);
				options.inJustDecodeBounds = false;
				
				// Full size first, then fall back to sampled decodes when memory runs out
				try {
					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				} catch (OutOfMemoryError e) {
					try {
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					} catch (OutOfMemoryError e2) {
						// The last fallback raises the sample size by one, for example from 2 to
						// 3. If that also runs out of memory, the outer catch logs the error and
						// bitmap keeps its earlier value, which is null unless the cache lookup
						// found a mutable bitmap.
						options.inSampleSize++;
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			} catch (Throwable e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}

			return bitmap;
		}
		
		private void download(File fileToWriteTo, String url) throws ClientProtocolException, IOException {									
			// The file is opened before the request, so a failed request can leave an empty file
			// behind. The length check in doInBackground makes that file be fetched again next
			// time. An error answer or a download that breaks off deletes the file.
			FileOutputStream fos = new FileOutputStream(fileToWriteTo);
	
			HttpGet get = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
	 
			// Recorded before the status check, so it reflects the response even when that
			// response is rejected.
			length = entity.getContentLength();	
			InputStream input = null;			
			try {
				// A non-200 answer becomes an IOException carrying the reason phrase, which the
				// catch below turns into a deleted file.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().getReasonPhrase());
				}
				input = entity.getContent();
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];
				int read;
				int count = 0;
	            while ((read = input.read(buffer)) != -1) {
	            	fos.write(buffer, 0, read);
	            	totalRead += read;
	            	
	            	// count is tested before it is incremented, so progress is published on reads
	            	// 1, 5, 9 and so on, every fourth read whatever its size.
	            	if (count++%4 == 0) {
	            		publishProgress();
	            	}
	            }
	            
	            bos.flush();
			} catch (IOException e) {
				fileToWriteTo.delete();
				throw e;
			} finally {
				if (input != null) {
					input.close();
				}
				
				if (fos != null) {
					fos.close();
				}
			}
		}
		
		/**
		 * Marks background work on the fragment for the whole load; onPostExecute clears the mark
		 * even when no bitmap came back.
		 */
		protected void onPreExecute() {
			setBackgroundActivity(true);
		}
		
		protected void onPostExecute(Bitmap bitmap) {
			setBackgroundActivity(false);
			
			// A null result leaves whatever the preview already showed.
			if (bitmap != null) {
				imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
			}
		}
	}
	
	/**
	 * position indexes the comments adapter; the tap opens the commenter's stream.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Comment comment = commentsAdapter.getItem(position);
		User user = comment.getUser();
		
		showUserStream(getActivity(), null, user, false, true);
	}
	
	/**
	 * Fetches one page of comments, together with the full photo record, for a photo, and hands
	 * them to the fragment on the main thread.
	 */
	class FragmentCommentsTask extends AsyncTask<Void, Void, Exception> {
		private Photo500PreviewFragment fragment;
		private Comment[] comments;
		private Photo500 photo;
		private int pageNumber;
		
		public FragmentCommentsTask(Photo500PreviewFragment fragment, Photo500 photo, int pageNumber, int pageSize) {
			this.photo = photo;
			this.pageNumber = pageNumber;
			this.fragment = fragment;
		}
		
		protected Exception doInBackground(Void... voids) {
			Exception error = null;
			
			try {
				// The reply (comments and full photo) is cached per photo id and page number. A
				// cache hit skips the request.
				String key = "comments." + photo.getId() + "." + pageNumber; 
				PhotoDetailsResponse response = (PhotoDetailsResponse) CacheHelper.NETWORK.get(key);
				
				if (response == null) {
					response = Service500.instance.getPhotoDetails(photo.getId(), pageNumber, 1);
					
					// A reply without comments is not cached, so the next open asks the service
					// again.
					if (response.getComments() != null){
						CacheHelper.NETWORK.put(key, response);
					}
				}
				// Comments may be null; addResults then keeps the current list but still rebuilds
				// the details.
				comments = response.getComments();
				// The first page copies the details that only the full photo has (streams
				// leave them out) into the photo, from a fresh or a cached reply.
				if (pageNumber == 0) {
					Photo500 temp = response.getPhoto();
					photo.setStatus(temp.getStatus());
					photo.setCamera(temp.getCamera());
					photo.setLens(temp.getLens());
					photo.setAperture(temp.getAperture());
					photo.setFocal_length(temp.getFocal_length());
					photo.setIso(temp.getIso());
					photo.setShutter_speed(temp.getShutter_speed());
					photo.setTaken_at(temp.getTaken_at());
					photo.setLocation(temp.getLocation());
					photo.setLatitude(temp.getLatitude());
					photo.setLongitude(temp.getLongitude());
					photo.setVoted(temp.isVoted());
					photo.setFavorited(temp.isFavorited());
				}
			} catch (Exception e){
				error = e;
			}
			
			return error;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
		
		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}
		
		protected void onPreExecute() {
			fragment.setBackgroundActivity(true);
		}

		/**
		 * Results reach the fragment only on success and only if the fragment's dead flag is
		 * false. An IOException shows the network error message; any other exception, including
		 * one from a null reply, shows the generic error.
		 */
		protected void onPostExecute(Exception error) {
			fragment.setBackgroundActivity(false);
			
			if (error == null) {
				if (!fragment.dead) {
					try {
						fragment.addResults(this, comments);
					} catch (Exception e) {
						Log.e("FragmentCommentsTask", "adResults", e);
					}
				}			
			} else {
				Log.e(getClass().getName(), error.getMessage(), error);
				if (error instanceof IOException) {
					fragment.showMessage(R.string.error_network);	
				} else {
					fragment.showMessage(R.string.error_unknown);
				}
			}
		}
	}
	
	/**
	 * Results from any task other than commentsTask are ignored. The details list is rebuilt into
	 * seventeen rows, adding the status, camera, lens, exposure, time taken and location fields
	 * that the page-0 task copied into current.
	 */
	public void addResults(FragmentCommentsTask task, Comment[] items) {
		if (task == commentsTask) {						
			if (items != null) {
				commentsAdapter.clear();
				for (int i=0; i < items.length; i++) {
					commentsAdapter.add(items[i]);
				}
			}
			
			detailsAdapter.clear();
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.category), current.getCategoryName()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.rating), nf.format(current.getRating())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.votes), nf.format(current.getVotes_count())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getFavorites_count())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.views), nf.format(current.getTimes_viewed())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.created), Dates.format(new Date(PxObject.longDate(current.getCreated_at())), "MMM dd, yyyy HH:mm")));                   
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.status),	nf.format(current.getStatus())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.camera),	current.getCamera()));               
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.lens),	current.getLens()));               
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.aperture), current.getAperture()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.focal_length), current.getFocal_length()));               
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.iso),	current.getIso()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.shutter_speed), current.getShutter_speed()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.taken),	current.getTaken_at()));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.location), current.getLocation()));
			// Latitude and longitude go through the shared number format, so they show with its
			// rounding and grouping, not as raw coordinates.
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.latitude), nf.format(current.getLatitude())));
			detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.longitude), nf.format(current.getLongitude())));
		}						    				
	}
	
	/**
	 * Redraws the comment rows after their data changes; it requires commentsAdapter to exist,
	 * which holds only after the comments page was shown.
	 */
	public void dataChanged(Object item) {
		commentsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Comment rows are redrawn only when the list exists and the drawer is open. drawer is set in
	 * onCreateView, so this relies on the view having been created.
	 */
	public void onResume() {
		super.onResume();
		
		if (commentsList != null && drawer.isOpened()) {
			commentsList.invalidateViews();
		}
				
		drawer.requestLayout();
	}
	
	/**
	 * Binds comments to rows of the layout viewId, loading each commenter's avatar at the given
	 * width and height, with the fragment's callback receiving the finished loads.
	 */
	class CommentsAdapter extends ArrayAdapter<Comment> {
		private LayoutInflater layoutInflator;
		private Callback<LoadImageJob> callback;
		private int height;
		private int width;
		private int viewId;
		private Resources resources;
		private BasicActivity context;
		
		public CommentsAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<Comment> items) {
			super(context, viewId, items);
			this.callback = callback;
			this.height = height;
			this.width = width;
			this.viewId = viewId;
			this.resources = context.getResources();
			this.context = context;
			layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				view = layoutInflator.inflate(viewId, null);
			}			
			
			try {
				Comment item = getItem(position);				
				if (item != null) {
					ImageView imageView = (ImageView) view.findViewById(R.id.icon);
					User user = item.getUser();
					if (user != null) {
						// Only URLs beginning with "http" are loaded. Others, including null and
						// empty ones, show the launcher icon. The job is handed to the shared
						// fetcher only when setFromCache() returns true.
						if (!Strings.isNull(user.getUserpic_url()) && user.getUserpic_url().startsWith("http")) {
							LoadImageJob job = new LoadImageJob(this, context, imageView, user.getUserpic_url(), callback, width, height, false);
							if (job.setFromCache()) {
								Session.photoThumbnailFetcher.execute(job);
							} 
						} else {
							imageView.setImageResource(R.drawable.ic_launcher);
						}
						
						TextView titleLineView = (TextView) view.findViewById(R.id.titleLine);
						if (titleLineView != null) {
							titleLineView.setText(user.getFullname());
						}
					}
					
					TextView descriptionView = (TextView) view.findViewById(R.id.description);
					if (descriptionView != null) {
						descriptionView.setText(item.getBody());
					}
					
					TextView timestampView = (TextView) view.findViewById(R.id.timestamp);
					if (timestampView != null) {
						// Shows the comment time as a relative day string in the default locale.
						timestampView.setText(Days.getDaysString(resources, PxObject.longDate(item.getCreated_at()), Locale.getDefault()));
					}
				}
			} catch (Exception e) {
				Log.e("COmments", "getview", e);
			}
			
			return view;
		}
	}
	
	public void onDrawerClosed() {
	}

	/**
	 * Fills the center page on the first open only. firstTime is cleared before the work, so an
	 * exception partway through leaves the page partly filled and it is not retried.
	 */
	public void onDrawerOpened() {
		try {
			if (firstTime) {
				firstTime = false;
				User user = current.getUser();
				
				ImageView avatar = (ImageView) center.findViewById(R.id.avatar);
				avatar.setOnClickListener(this);
				
				TextView textView = (TextView) center.findViewById(R.id.blogname);
				textView.setText(user.getFullname());
				textView.setOnClickListener(this);
				
				// The tag is set to the avatar URL before the 72 by 72 load starts, so finished()
				// accepts the result for this view.
				avatar.setTag(user.getUserpic_url());
				LoadImageJob job = new LoadImageJob(user, (BasicActivity)getActivity(), avatar,  user.getUserpic_url(), this, 72, 72, true);			
				Session.photoThumbnailFetcher.execute(job);
				
				textView = (TextView) center.findViewById(R.id.title);
				// Falls back to the untitled string when the photo has no name.
				textView.setText(Strings.ifNull(current.getName(), getString(R.string.untitled)));
				
				textView = (TextView) center.findViewById(R.id.subtitle);
				textView.setText(Days.getDaysString(getResources(), PxObject.longDate(current.getCreated_at()), Locale.getDefault(), 30L, "MMMMM dd, yyyy"));	
				
				textView = (TextView) center.findViewById(R.id.description);
				String description = current.getDescription();			
				// The text is set plainly first, then linkify is enabled, then it is replaced by
				// HTML reduced by jsoup to b, br, strong, h1 to h3 and p. Other tags and all
				// attributes are dropped but their text is kept, and Html.fromHtml turns what is
				// left into styled text.
				if (description != null ) {
					Whitelist whitelist = Whitelist.none();
					whitelist.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
					textView.setText(description);
					textView.setAutoLinkMask(Linkify.ALL);
					textView.setText(Html.fromHtml(Jsoup.clean(description, whitelist)));
				}
				
				// Only the category becomes a tag chip. Its tap runs a search through onClick, and
				// its long press opens ViewTag through onLongClick.
				if (current.getCategoryName() != null) {		            	            
		            LayoutInflater inflator = getLayoutInflater(null);
		            ViewGroup tagView = (ViewGroup)center.findViewById(R.id.tags);
		            String[] tags = new String[]{current.getCategoryName()};
		            for (String tag : tags) {
		            	View view = inflator.inflate(R.layout.tag, null);
		            	textView = (TextView)view.findViewById(R.id.textview);
		            	textView.setText(tag);
		            	textView.setOnClickListener(this);
		            	textView.setOnLongClickListener(this);
		            	tagView.addView(view);
		            }			            	            
		            tagView.invalidate();
				}
			}
		} catch (Exception e) {
			Log.e("PreviewFragment", "onDrawerOpened", e);
		}
	}
	
	/**
	 * The drawable is detached from the view before its bitmap is recycled, because a recycled
	 * bitmap cannot be drawn. The bitmap is left alone when it is the same object as the photo's
	 * thumbnail.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		try {
			ImageView previewView = (ImageView)findViewById(R.id.preview);
			if (previewView != null) {
				Drawable d = previewView.getDrawable();
				previewView.setImageBitmap(null);
				previewView.setImageDrawable(null);
				if (d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable)d).getBitmap();
					if (bm != current.getThumbnail()) {
						bm.recycle();
					}
				}
			}
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}
	
	/**
	 * Stopping recycles the comment avatars; onStart starts a new preview load when the fragment
	 * returns.
	 */
	public void onStop() {
		super.onStop();
		cleanUp();
	}
	
	/**
	 * Only the rows currently attached to the list are visited, since getChildCount counts visible
	 * children. Each avatar bitmap is detached and its tag cleared first, so finished() drops late
	 * loads, and all are recycled after the scan.
	 */
	public void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			
			if (commentsList != null) {
				int count = commentsList.getChildCount();
				
				for (int i=0; i < count; i++) {
					ImageView imageView = (ImageView)commentsList.getChildAt(i).findViewById(R.id.icon);
					if (imageView != null) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = ((BitmapDrawable)d);
							Bitmap bm = bd.getBitmap();
							if (bm != null) {
								bms.add(bm);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}
			
			Iterator<Bitmap> iter = bms.iterator();
			while (iter.hasNext()) {
				Bitmap b = iter.next();
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * The first time page 2 is selected, this creates the adapter and the list with 72 by 72
	 * avatars and starts loading page 0. Once commentsAdapter is set, later selections do nothing.
	 */
	public void onPageSelected(int page) {
		if (page == 2 && commentsAdapter == null) {		
			commentsAdapter = new CommentsAdapter((BasicActivity) getActivity(), this, R.layout.px_commentrow, 72, 72, new ArrayList<Comment>());			
			commentsList = (ListView) right.findViewById(R.id.comments);
			commentsList.setAdapter(commentsAdapter);
			commentsList.setOnItemClickListener(this);
			
			commentsTask = new FragmentCommentsTask(this, current, 0, 50);			
			commentsTask.execute((Void)null);
		}		
	}
	
	/**
	 * Dismisses the popup so the dialog does not stay up while the fragment is paused.
	 */
	public void onPause() {
		super.onPause();
		
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}
}
