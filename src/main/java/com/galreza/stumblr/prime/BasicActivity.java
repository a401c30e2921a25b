/*
 * Base class for the app's screens. It supplies shared UI helpers: toasts, error and progress
 * dialogs, a delete confirmation and an overlay busy indicator. It also provides the common
 * options menu and launchers that serialize models with JTumblr.instance into intent extras.
 * onActivityResult drives the photo pick, capture and remix flows, turning content URIs into file
 * URIs before handing them to PicConfirm, PrepareRemixTask, UploadFileTask or a share chooser.
 * Preview launchers copy an adapter's whole list into static Session fields and pass position and
 * paging extras so the next screen can page through it. Subclasses fill in the empty hook methods
 * such as delete, nextItem, previousItem, showHistory and showBookmarks.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.galroto.px.Photo500;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class BasicActivity extends FragmentActivity {

	/**
	 * Read only in the ACTION_REQUEST_CAPTURE_PHOTO branch of onActivityResult, as the image
	 * source when the returned intent carries no data URI; this class never assigns it.
	 */
	protected File tempFile;
	/**
	 * Plain int tags passed through as the "mode" extra by showPreview and ShowPreviewTask;
	 * nothing in this class branches on their values.
	 */
	public static final int MODE_SEARCH_STREAM = 0;
	public static final int MODE_USER_STREAM = 1;
	public static final int MODE_FAVORITES_STREAM = 2;
	public static final int MODE_USER_DASHBOARD = 3;
	public static final int MODE_BROSWE = 4;
	public static final int MODE_TAG = 5;
	public static final int MODE_BOORU_STREAM = 6;
	public static final int MODE_BOORU_TAG = 7;
	public static final int MODE_IMGUR = 8;
	public static final int MODE_SUBREDDIT = 9;
	public static final int MODE_INSTAGRAM = 10;
	public static final int MODE_INSTAGRAM_TAG = 11;
	public static final int MODE_WEB = 12;
	public static final int MODE_DEVIANT = 13;
	public static final int MODE_FLICKR = 14;	

	/**
	 * Request codes given to startActivityForResult; onActivityResult matches
	 * ACTION_REQUEST_VIEW_ITEM among these.
	 */
	public static final int ACTION_REQUEST_FEATHER = 0x1;
	public static final int ACTION_REQUEST_EDIT_PHOTO = 0x4;
	public static final int ACTION_REQUEST_VIEW_ITEM = 0x5;	
	
	/**
	 * Request codes for the photo flows; PICK_FILE, CAPTURE_PHOTO, PIC_PICKED and REMIX_FILE each
	 * have a branch in onActivityResult.
	 */
	public static final int ACTION_REQUEST_PICK_FILE = 0xA01;
	public static final int ACTION_REQUEST_CAPTURE_PHOTO = 0xA02;
	public static final int ACTION_REQUEST_PIC_PICKED = 0xA03;
	public static final int ACTION_REQUEST_REMIX_FILE = 0xA04;
	public static final int ACTION_REQUEST_PIC_REMIXED = 0xA05;	
	
	/**
	 * Result codes, not request codes: a screen opened with ACTION_REQUEST_VIEW_ITEM returns one
	 * of these as resultCode, and onActivityResult turns it into nextItem or previousItem. Their
	 * values differ from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int ACTION_NEXT_ITEM = 0xB01;
	public static final int ACTION_PREVIOUS_ITEM = 0xB02;
	
	
	/**
	 * Holds at most one confirmation dialog; askDelete dismisses the previous one before replacing
	 * it, and the click listeners read this field.
	 */
	protected Dialog deleteDialog;

	/**
	 * False after onCreate and onResume, true once onDestroy has run; public so code holding this
	 * activity can tell whether it has been destroyed.
	 */
	public boolean dead = false;
	
	/**
	 * Created on the first setBackgroundActivity call and kept, so later calls only change its
	 * visibility.
	 */
	public View activityView;
	
	/**
	 * Walks the direct children of layout, finds the view with imageViewId in each, and recycles
	 * its bitmap. A recycled bitmap can no longer be drawn, so call this only when those views
	 * will not draw again. Drawables that are not BitmapDrawable are skipped.
	 */
	public static void recycleViewGroup(ViewGroup layout, int imageViewId){
		try{
			for (int i = 0; i < layout.getChildCount(); i++) {
	            View c = layout.getChildAt(i);
	            // findViewById on the child also matches the child itself, so a child that is the
	            // ImageView is handled too.
	            ImageView image = (ImageView)c.findViewById(imageViewId);
	            if (image != null){	        
	            	Drawable d = image.getDrawable();
	            	if (d instanceof BitmapDrawable){
	            		Bitmap b = ((BitmapDrawable)d).getBitmap();
	            		if (b != null) b.recycle();
	            	}	            	
	            }	            
	        }
		}
		catch (Exception e){
			// Any exception ends the walk, so children after the failing one keep their bitmaps.
			Log.e("Recycle","error",e);
		}
	}
	
	/**
	 * message is a string resource id passed to setText(int); id goes unchanged to delete(id) when
	 * the yes button is pressed.
	 */
	public void askDelete(int message, final Object id) {
		
		try{
			// Dismissing first keeps repeated calls from stacking dialogs.
			if (deleteDialog != null)deleteDialog.dismiss();
			deleteDialog = new Dialog(this);
	        
	        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        deleteDialog.setContentView(R.layout.delete_dialog);
	        TextView text = (TextView) deleteDialog.findViewById(R.id.text);
	        text.setText(message);
	        
	        deleteDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					deleteDialog.dismiss();				
				}
			});
	        
	        deleteDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					deleteDialog.dismiss();
					if (v.getId() == R.id.yes){
						// delete runs after the dialog is dismissed, so an override sees no open
						// dialog.
						delete(id);	
					}				
				}
			});
	        
	        deleteDialog.show();
		}
		catch (Exception e){
			// If the layout lacks the text, yes or no views, the failure is only logged and no
			// dialog is shown.
			Log.e(getClass().getName(),"delete",e);
		}		
	}
	
	/**
	 * Hook for askDelete; does nothing here.
	 */
	public void delete(Object id){}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it later; unlike askDelete it keeps the
	 * window title.
	 */
	public static Dialog showErrorDialog(Context context, String title,	String message) {

		Dialog dialog = new Dialog(context);
		
		dialog.setContentView(R.layout.error_dialog);
		dialog.setTitle(title);
		
		TextView text = (TextView) dialog.findViewById(R.id.errortext);
		text.setText(message);
		
		dialog.show();
		return dialog;		
	}

	/**
	 * Formats the resource string with the arguments via getString(id, formatArgs); for example
	 * "Saved %1$s" with "a.jpg" gives "Saved a.jpg".
	 */
	public static void showMessage(Context context, int messageid, Object...objects){
		
		String message = context.getString(messageid, objects);		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}	

	public static void showMessage(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Formats against this activity's resources, then delegates to showMessage(String).
	 */
	public void showMessage(int stringId, Object ... args){
		showMessage(getString(stringId, args));
	}

    public void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Indeterminate dialog shown at once; the caller owns it and must dismiss it.
	 */
	public static ProgressDialog showProgressDialog(Context context,
			String title, String message) {
		return ProgressDialog.show(context, title,
				message, true);
	}

	public static ProgressDialog showProgressDialog(Context context, int title,
			int message) {
		return ProgressDialog.show(context,
				context.getString(title), context.getString(message), true);
	} 
	
	/**
	 * Screens without R.id.gridview do nothing. Where the grid exists, its adapter must be an
	 * ArrayAdapter, because the cast has no check.
	 */
	public void notifyDataSetChanged(){
		GridView gridView = (GridView) findViewById(R.id.gridview);
		if (gridView != null){		
			((ArrayAdapter<?>) gridView.getAdapter()).notifyDataSetChanged();
		}		
	}
	
	/**
	 * The first call inflates overlay_progress into the content frame; later calls only switch it
	 * between VISIBLE and GONE, so a hidden indicator takes no layout space.
	 */
	public void setBackgroundActivity(boolean active) {
		// Any Throwable is swallowed without logging, so on failure the indicator simply does not
		// appear.
		try {
			if (activityView == null){
				// These params are passed to addView on the content frame and are never handed to
				// WindowManager. They work there because WindowManager.LayoutParams extends
				// ViewGroup.LayoutParams: width fills the frame and height wraps the overlay.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;					
				params.setTitle("Load Average");
					
				LayoutInflater inflater = getLayoutInflater();
				activityView = inflater.inflate(R.layout.overlay_progress, null);
		
				ViewGroup layout = (ViewGroup)findViewById(android.R.id.content);  
				layout.addView(activityView, params);	
			}
			if (active) {
				activityView.setVisibility(View.VISIBLE);
			} else {
				activityView.setVisibility(View.GONE);
			}
		} catch (Throwable e) {
			
		}

	}
	
	public static void showErrorMessage(Context context, int messageid, Object ... args){
		// Formats the resource string with args, then shows it as an error toast.
		showErrorMessage(context, context.getString(messageid,args));
	}
	
	/**
	 * context must be an Activity, because it is cast to look up toast_layout_root as the
	 * inflation parent. A plain Context throws ClassCastException, which is caught and logged, so
	 * no toast appears.
	 */
	public static void showErrorMessage(Context context, String message) {
		try{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.errortoast,
			                               (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout_root));
	
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(message);
	
			Toast toast = new Toast(context);
	
			// Centred vertically with zero x and y offsets, using the custom errortoast layout
			// instead of the default toast view.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.setView(layout);
	        toast.show();
		}
		catch (Exception e){
			Log.e("ba", "sm", e);
		}    
	}
	
	/**
	 * Every subclass gets basic_menu unless it overrides this; returning true lets the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.basic_menu, menu);
		
		return true;
	}

	/**
	 * Starts as handled and only the default case defers to super. Each case goes through an
	 * overridable show method, so subclasses can redirect an item. History and bookmarks are empty
	 * here, so those items do nothing yet still report handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
					
			case R.id.home: {
				showHome();
				break;
			}
			
			case R.id.settings: {
				showOptions();
				break;
			}			
			case R.id.history: {
				showHistory();
				break;
			}
			
			case R.id.transfers: {
				showTransfers();
				break;
			}			
			case R.id.bookmarks: {
				showBookmarks();
				break;
			}
			case R.id.cloud: {
                showSync();
				break;
			}
			case R.id.tumblr: {
				showTumblr();
				break;
			}			
			case R.id.lounge: {
				// Lounge is started directly rather than through an overridable method.
				Intent intent = new Intent(this, Lounge.class);
				startActivity(intent);
				break;
			}			
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}	
	
	
	/**
	 * Only non-null arguments become extras, so Gallery sees a missing extra for each null.
	 */
	public void showGallery(String feature, String category, String sort){
		Intent intent = new Intent(this, Gallery.class);
		if (feature != null) intent.putExtra("feature", feature);
		if (category != null) intent.putExtra("category", category);
		if (sort != null) intent.putExtra("sort", sort);
		startActivity(intent);		
	}
	
	/**
	 * A logged-in session opens Tumblr with request code 0, which onActivityResult does not match.
	 * Otherwise the "tumblr.xauth" setting, default true, picks XauthLogin over TumblrLogin.
	 * FLAG_ACTIVITY_NO_HISTORY drops the login screen from the back stack once the user leaves it.
	 */
	public void showTumblr(){
		
		if (Session.loggedIn(this)) {
			Intent intent = new Intent(this, Tumblr.class);
			startActivityForResult(intent, 0);
		} else {

			boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth",true);
			if (xauth){
				Intent intent = new Intent(this, XauthLogin.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);	
			}
			else{
				Intent intent = new Intent(this, TumblrLogin.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);	
			}
			
		}
	}
	
	public void showSync(){
        // With no device stored in Session, the intro screen is shown without history; otherwise
        // Sync opens directly.
        if (Session.getDevice(this) == null) {
            Intent intent = new Intent(this, SyncIntro.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(intent,0);
        } else {
            Intent intent = new Intent(this, Sync.class);
            startActivityForResult(intent, 0);
        }
	}	
	
	public void showHome(){
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the
		// task instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
		
		// Resets navigation state and empties the queues of both thumbnail fetchers, so thumbnails
		// queued for the screens being left are dropped.
		Session.backStack.clear();
		Session.thumbnailFetcher.getQueue().clear();
		Session.photoThumbnailFetcher.getQueue().clear();
		
	}	
	
	/**
	 * Static version for callers that only hold a Context; it does the same three steps.
	 */
	public static void showHome(Context context){
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);	
		
		Session.backStack.clear();		
		Session.thumbnailFetcher.getQueue().clear();
		Session.photoThumbnailFetcher.getQueue().clear();
	}	
	
	/**
	 * Hook; empty here.
	 */
	public void searchClicked(){
		
	}
	
	public void showOptions(){
		Intent intent = new Intent(this, Settings.class);
		// Request code 0 is not matched in onActivityResult, so only the fade transition applies
		// when Settings returns.
		startActivityForResult(intent,0);
	}
	
	public void showHistory(){
		
	}
	
	public void showTransfers(){
		Intent intent = new Intent(this, Transfers.class);
		startActivityForResult(intent,0);
	}
	
	public void showBookmarks(){
		
	}

	/**
	 * Hook; empty here.
	 */
	public void dataChanged(Object o){
		
	}
	
	/**
	 * A CloudMobileBlog opens ViewCloudBlog with the whole child serialized. Any other blog is
	 * recorded in history and opens ViewBlog with only child.getBlog() serialized. Exceptions are
	 * logged and nothing opens.
	 */
	public static void showBlog(Activity activity, MobileBlog parent, MobileBlog child, boolean insertSearchStack, boolean idle){
		try{
			
			if (child instanceof CloudMobileBlog){
				Intent intent = new Intent(activity, ViewCloudBlog.class);
		        
				// Clears the thumbnail on the caller's object before serializing, so no bitmap
				// goes into the extra; the child keeps no thumbnail afterwards.
				child.setThumbnail(null);
		        intent.putExtra("blog", JTumblr.instance.toString(child));	        
		        activity.startActivityForResult(intent, 0);
			}
			else{			
				if (insertSearchStack && parent != null){
					Session.backStack.contains(parent);
				}			
			
				HistoryRecord.track(activity, child.getLongName(), child.getTitle());
				// Caches the thumbnail under the blog's small avatar URL in
				// CacheHelper.THUMBNAILS, where the next screen can find it by that URL.
				Bitmap bitmap = child.getThumbnail();
				if (bitmap != null){
					CacheHelper.THUMBNAILS.put(child.getSmallAvatarUrl(), bitmap);
				}	
				
				Intent intent = new Intent(activity, ViewBlog.class);
				  
				intent.putExtra("blog", JTumblr.instance.toString(child.getBlog()));    
				activity.startActivityForResult(intent, 0);		
			}	
		}
		catch (Exception e){
			Log.e(activity.getClass().getName(), "showblog", e);
		}		
	}	
	
	/**
	 * Same as the five-argument showBlog, but the ViewBlog path also passes pagenumber and
	 * pagesize; the cloud path ignores both.
	 */
	public static void showBlog(Activity activity, MobileBlog parent, MobileBlog child, boolean insertSearchStack, boolean idle, int pageNumber, int pageSize){
		try{
			if (child instanceof CloudMobileBlog){
				Intent intent = new Intent(activity, ViewCloudBlog.class);
		        
				child.setThumbnail(null);
		        intent.putExtra("blog", JTumblr.instance.toString(child));	        
		        activity.startActivityForResult(intent, 0);
			}
			else{
			
				if (insertSearchStack && parent != null){
					Session.backStack.contains(parent);
				}			
			
				HistoryRecord.track(activity, child.getLongName(), child.getTitle());
				Bitmap bitmap = child.getThumbnail();
				if (bitmap != null){
					CacheHelper.THUMBNAILS.put(child.getSmallAvatarUrl(), bitmap);
				}	
				
				Intent intent = new Intent(activity, ViewBlog.class);
				  
				intent.putExtra("blog", JTumblr.instance.toString(child.getBlog()));    
				intent.putExtra("pagenumber", pageNumber);
				intent.putExtra("pagesize", pageSize);
				
				
				activity.startActivityForResult(intent, 0);	
			}	
		}
		catch (Exception e){
			Log.e(activity.getClass().getName(), "showblog", e);
		}		
	}

    /**
     * Uses request code 0 and FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent, and
     * AlarmManager replaces the earlier alarm instead of adding another. The first run is due now,
     * then about every 43,200,000 ms (12 hours). RTC does not wake the device, so a run due during
     * sleep waits until the device wakes.
     */
    public static void registerSync(Context context){
        PendingIntent mAlarmSender;
        mAlarmSender = PendingIntent.getService(context, 0,
                     new Intent(context, SyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR*12, mAlarmSender);
    }
	
	/**
	 * Clears dead again because a resumed activity is alive, then records a page view under the
	 * subclass's simple name, for example "ViewBlog".
	 */
	@Override
	protected void onResume(){	
		dead = false;
		super.onResume();
		
		AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
	}
	
	/**
	 * Background version of showPreview(PhotosGridAdapter...). onPreExecute shows a progress
	 * dialog on the UI thread, doInBackground builds the intent, and onPostExecute dismisses the
	 * dialog and starts the screen or reports the error. As a non-static inner class it uses the
	 * enclosing activity's getString, startActivity and showMessage.
	 */
	class ShowPreviewTask extends AsyncTask<Void, Void, Exception>{

		PhotosGridAdapter adapter;
		int position;
		int pageNumber;
		int pageSize;
		int mode;
		Bundle args;

		ProgressDialog dialog;

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		Intent intent;
		
		public ShowPreviewTask(PhotosGridAdapter adapter, int position, int pageNumber, int pageSize, int mode, Bundle args) {
			this.adapter = adapter;
			this.position = position;
			this.pageNumber = pageNumber;
			this.pageSize = pageSize;
			this.mode = mode;
			this.args = args;
		}

		@Override
		protected void onPreExecute(){
			dialog = ProgressDialog.show(adapter.getContext(), null, getString(R.string.preparing), true);
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			try{				
				MobilePhoto picked = adapter.getItem(position);

				// Builds a fresh MobilePhoto from only the picked item's photo and post, and
				// serializes that instead of the adapter's object.
				MobilePhoto photo = new MobilePhoto(picked.getPhoto());
				photo.setPost(picked.getPost());

				this.intent = new Intent(adapter.getContext(), ViewPhoto.class);			
				intent.putExtra("photo",JTumblr.instance.toString(photo));

				ArrayList<MobilePhoto> photos = new ArrayList<MobilePhoto>(); 
				// Every adapter item is rebuilt the same way, so ViewPhoto gets the whole list and
				// can move past the picked position.
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					MobilePhoto item = adapter.getItem(i);
					MobilePhoto p = new MobilePhoto(item.getPhoto());
					p.setPost(item.getPost());
					photos.add(p);
				}
				// The guid is the intent's hash code in hex; for example 305419896 gives
				// "12345678". The list travels through the static Session.lastModel rather than
				// the intent, and any later preview overwrites it.
				String guid = Integer.toHexString(intent.hashCode());
				Session.lastModel = photos;
				intent.putExtra("guid", guid);

				intent.putExtra("position", position);
				intent.putExtra("pagenumber", pageNumber);
				intent.putExtra("pagesize", pageSize);
				intent.putExtra("mode", mode);
				
				intent.putExtra("args", args);
			}
			catch (Exception e){
				// Returned rather than thrown so onPostExecute can report it on the UI thread.
				return e;
			}			
			
			return null;
		}

		@Override
		protected void onPostExecute(Exception e){
			// Dismissing can fail if the activity's window is already gone; that is logged and the
			// result is still handled.
			if (dialog != null){
				try{
					dialog.dismiss();
				}
				catch (Exception ex){
					Log.e(getClass().getName(),"dismiss",ex);
				}					
			}			
			if (e == null){
				startActivity(intent);
			}
			else {
				Log.e(getClass().getName(), e.getMessage(), e);
				showMessage(R.string.error_unknown);				
			}
		}
	}
	
	/**
	 * Hooks for ACTION_NEXT_ITEM and ACTION_PREVIOUS_ITEM results; empty here.
	 */
	protected void nextItem(Intent intent){}
	protected void previousItem(Intent intent){}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// The fade transition applies to every returning request, whatever its code.
		overridePendingTransition(R.anim.fadein,	R.anim.fadeout);
		
		if (requestCode == ACTION_REQUEST_VIEW_ITEM){
			// Other result codes for this request, such as RESULT_CANCELED, do nothing.
			if (resultCode == ACTION_NEXT_ITEM){
				nextItem(intent);
			}
			else if (resultCode == ACTION_PREVIOUS_ITEM){
				previousItem(intent);
			}
		}
		
		else if (requestCode == ACTION_REQUEST_PIC_PICKED) {
			// PicConfirm returns the image URI as data, a "caption" extra and a "queue" flag
			// (default false), which UploadFileTask takes.
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				String caption = intent.getStringExtra("caption");	
								
				boolean queue = intent.getBooleanExtra("queue", false);
								
				UploadFileTask task = new UploadFileTask(this, uri, caption, queue);
				task.execute();
			}
		}
		
		else if (requestCode == ACTION_REQUEST_CAPTURE_PHOTO) {
            if(resultCode == RESULT_OK){
            	try{
            		Uri uri = null;
            		// fall back to the temp file when the camera returns no data uri
            		if(intent!=null && (uri = intent.getData())!=null){
            			
            		}else if(tempFile!=null){
            			uri = Uri.fromFile(tempFile);
            		}
            		if (!uri.toString().startsWith("file:")) {
						Cursor cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor != null && cursor.getCount() > 0){
							
							try{
								cursor.moveToFirst();
								int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
								if(idx != -1) {
									File f = new File(cursor.getString(idx));									
									uri = Uri.fromFile(f);															
								}
							}
							finally{
								cursor.close();
							}
						}
            		}
            		
            		// With "remixphotos" on (the default), the photo goes to PrepareRemixTask as a
            		// File. new File(URI) accepts only file: URIs, so an unresolved content URI
            		// throws here and is shown through the catch below.
            		SharedPreferences prefs = Session.getSettings(this);
            		boolean remix = prefs.getBoolean("remixphotos", true);
            		
            		if (remix){
            			java.io.File file = new java.io.File(new java.net.URI(uri.toString()));
            			PrepareRemixTask task = new PrepareRemixTask(this, file);
            			task.execute();
            		}
            		else {
            			// Without remix, PicConfirm is opened with ACTION_REQUEST_PIC_PICKED, so
            			// its result comes back to the upload branch above.
            			Intent in = new Intent(this, PicConfirm.class);
						in.setData(uri);
						startActivityForResult(in, ACTION_REQUEST_PIC_PICKED);
            		}
            		
            	}
            	catch (Exception e){
            		Log.e(getClass().getSimpleName(),"cap",e);
            		// The exception message is shown to the user as an error toast.
            		showErrorMessage(this, e.getMessage());
            	}
            }
        } 
		
		else if (requestCode == ACTION_REQUEST_PICK_FILE) {
			if (resultCode == RESULT_OK) {
				try{
					Uri uri = intent.getData();
					// Same content-to-file resolution as the capture branch.
					if (!uri.toString().startsWith("file:")) {
						Cursor cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor != null && cursor.getCount() > 0){
							
							try{
								cursor.moveToFirst();
								int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
								if(idx != -1) {
									File f = new File(cursor.getString(idx));
									
									uri = Uri.fromFile(f);					
								}
							}
							finally{
								cursor.close();
							}
						}
						
					}
					
					Intent in = new Intent(this, PicConfirm.class);
					try{
						String post = intent.getStringExtra("post");
						if (post != null){
							// Parsing and re-serializing makes sure only a readable Post is
							// forwarded; if parsing fails, PicConfirm still opens, just without
							// "post".
							Post p = JTumblr.instance.parseString(post, Post.class);
							in.putExtra("post", JTumblr.instance.toString(p));
						}
					}catch (Exception e){
						Log.e(getClass().getName(), "remixn", e);
					}
					
					try{
						// The caption extra is forwarded as it came, only when present.
						String extra = intent.getStringExtra("captionextra");
						if (extra != null){
							in.putExtra("captionextra", extra);
						}
					}catch (Exception e){
						Log.e(getClass().getName(), "remixn", e);
					}
					
					in.setData(uri);
					
					
					// Shares the PIC_PICKED request code, so a confirmed pick ends in the same
					// upload path as a capture.
					startActivityForResult(in, ACTION_REQUEST_PIC_PICKED);
				}
				catch (Exception e){
					Log.e(getClass().getSimpleName(),"cap",e);
					showErrorMessage(this, e.getMessage());
				}								
			}
		}
		
		else if (requestCode == ACTION_REQUEST_REMIX_FILE) {
			if (resultCode == RESULT_OK) {
				try{
					Uri uri = intent.getData();
					if (!uri.toString().startsWith("file:")) {
						Cursor cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor != null && cursor.getCount() > 0){
							
							try{
								cursor.moveToFirst();
								int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
								if(idx != -1) {
									File f = new File(cursor.getString(idx));
									
									uri = Uri.fromFile(f);					
								}
							}
							finally{
								cursor.close();
							}
						}
						
					}
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/*");
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.sendto)));
				}
				catch (Exception e){
					Log.e(getClass().getSimpleName(),"cap",e);
					showErrorMessage(this, e.getMessage());
				}				
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Runs before super.onCreate, so it acts before the framework restores any saved state.
		Session.kindleCheck(this);
		super.onCreate(savedInstanceState);
		dead = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after the framework teardown, so dead reads true only once destruction has finished.
		dead = true;
	}
	
	public boolean applyTheme = true;

	/**
	 * Opens Gallery rather than a photo viewer. It passes a copy of the picked Photo500 and puts
	 * copies of every adapter item into Session.last500Model. Exceptions are only logged; the user
	 * sees no message.
	 */
	public void showPreview(Photos500GridAdapter adapter, final int position, int pageNumber, int pageSize, int mode, Bundle args) {
		try {
			
			Photo500 picked = adapter.getItem(position);
			Intent intent = new Intent(this, Gallery.class);
			intent.putExtra("photo",JTumblr.instance.toString(clone(picked)));

			ArrayList<Photo500> photos = new ArrayList<Photo500>(); 
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				photos.add(clone(adapter.getItem(i)));
			}
			Session.last500Model = photos;
			String guid = Integer.toHexString(intent.hashCode());
			
			intent.putExtra("guid", guid);

			intent.putExtra("position", position);
			intent.putExtra("pagenumber", pageNumber);
			intent.putExtra("pagesize", pageSize);
			intent.putExtra("mode", mode);
			
			intent.putExtra("args", args);
			
			startActivity(intent);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(),e);
		}
	}

    /**
     * Copies each listed property into a new Photo500 through its setters. A property missing from
     * this list keeps its default in the copy and never reaches the serialized extra, so new
     * Photo500 fields must be added here.
     */
    private Photo500 clone(Photo500 p){
    	Photo500 photo = new Photo500();

    	photo.setAperture(p.getAperture());
    	photo.setCamera(p.getCamera());
    	photo.setCategory(p.getCategory());
    	photo.setComments_count(p.getComments_count());
    	photo.setCreated_at(p.getCreated_at());
    	photo.setDescription(p.getDescription());
    	photo.setFavorited(p.isFavorited());
    	photo.setFavorites_count(p.getFavorites_count());
    	photo.setFocal_length(p.getFocal_length());
    	photo.setId(p.getId());
    	photo.setImage_url(p.getImage_url());
    	photo.setIso(p.getIso());
    	photo.setLatitude(p.getLatitude());
    	photo.setLens(p.getLens());
    	photo.setLocation(p.getLocation());
    	photo.setLongitude(p.getLongitude());
    	photo.setName(p.getName());
    	photo.setRating(p.getRating());
    	photo.setShutter_speed(p.getShutter_speed());
    	photo.setStatus(p.getStatus());
    	photo.setTaken_at(p.getTaken_at());
    	photo.setTimes_viewed(p.getTimes_viewed());
    	photo.setUser(p.getUser());
    	photo.setVoted(p.isVoted());
    	photo.setVotes_count(p.getVotes_count());
    	
    	return photo;
    }
    
	/**
	 * Does on the UI thread what ShowPreviewTask does in the background, with the same extras and
	 * the same Session.lastModel handoff; failures are only logged.
	 */
	public void showPreview(PhotosGridAdapter adapter, final int position, int pageNumber, int pageSize,
			int mode, Bundle args) {
		try {	
			MobilePhoto picked = adapter.getItem(position);

			MobilePhoto photo = new MobilePhoto(picked.getPhoto());
			photo.setPost(picked.getPost());

			Intent intent = new Intent(adapter.getContext(), ViewPhoto.class);			
			intent.putExtra("photo",JTumblr.instance.toString(photo));

			ArrayList<MobilePhoto> photos = new ArrayList<MobilePhoto>(); 
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				MobilePhoto item = adapter.getItem(i);
				MobilePhoto p = new MobilePhoto(item.getPhoto());
				p.setPost(item.getPost());
				photos.add(p);
			}
			String guid = Integer.toHexString(intent.hashCode());
			Session.lastModel = photos;
			intent.putExtra("guid", guid);

			intent.putExtra("position", position);
			intent.putExtra("pagenumber", pageNumber);
			intent.putExtra("pagesize", pageSize);
			intent.putExtra("mode", mode);
			
			intent.putExtra("args", args);
			
			startActivity(intent);
		} catch (Exception e) {
			Log.e(getClass().getName(),e.getMessage(), e);
		}
	}

	public void showLikes(Blog blog, Bundle args){
		try{
			Intent intent = new Intent(this, ViewLikes.class);
			
			intent.putExtra("blog", JTumblr.instance.toString(blog));
			// Args are added only when non-null, so ViewLikes sees a missing "args" extra in that
			// case.
			if (args != null)intent.putExtra("args", args);
			
			startActivity(intent);
		}
		catch (Exception e){
			Log.e(getClass().getName(),e.getMessage(), e);
		}
	}
	
	public void showPost(Blog blog, Bundle args){
		try{
			Intent intent = new Intent(this, ViewPost.class);			
			intent.putExtra("blog", JTumblr.instance.toString(blog));
			
			String guid = Integer.toHexString(intent.hashCode());
			intent.putExtra("guid", guid);

			// ViewPost always starts at position 0 on page 0 with a page size of 10.
			intent.putExtra("position", 0);
			intent.putExtra("pagenumber", 0);
			intent.putExtra("pagesize", 10);
			
			if (args != null){
				intent.putExtra("args", args);
			}			
			
			startActivity(intent);
		}
		catch (Exception e){
			Log.e(getClass().getName(),e.getMessage(), e);
		}
	}
	
	/**
	 * Static so any Context can open a post's photos; the post travels serialized, with a guid
	 * built from the intent's hash code as elsewhere.
	 */
	public static void showPhotos(Context context, Post post){
		try{
			Intent intent = new Intent(context, ViewPostPhotos.class);			
			intent.putExtra("post", JTumblr.instance.toString(post));
			
			String guid = Integer.toHexString(intent.hashCode());
			intent.putExtra("guid", guid);
			
			context.startActivity(intent);
		}
		catch (Exception e){
			Log.e(context.getClass().getName(),e.getMessage(), e);
		}
	}	
}
