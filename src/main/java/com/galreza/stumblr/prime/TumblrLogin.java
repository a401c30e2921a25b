package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.search.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import oauth.signpost.exception.OAuthException;

public class TumblrLogin extends BasicActivity implements View.OnClickListener {
	
	/**
	 * Returns the exception instead of throwing it, so onPostExecute can choose the error shown on
	 * the main thread.
	 */
	class WebTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible there.
		 */
		String authURL;
		
		@Override protected Exception doInBackground(Void... params) {
			Exception result = null;
			try {
				authURL = JTumblr.instance.getAuthURL();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "background",  e);
				result = e;
			}
			return result;
		}

		@Override protected void onPreExecute() {
			 // The layout is set here, not in onCreate, so webView exists before onPostExecute
			 // loads the URL into it.
			 setContentView(R.layout.tumblrlogin);
		        webView = (WebView) findViewById(R.id.webview);
		        webView.setWebViewClient(new SimpleViewClient());
		        webView.getSettings().setSupportZoom(true);
		        webView.getSettings().setBuiltInZoomControls(true);
		        webView.getSettings().setJavaScriptEnabled(true);

		        CookieSyncManager.createInstance(TumblrLogin.this);
		        CookieManager cookieManager = CookieManager.getInstance();
		        // Removing every cookie means an earlier sign-in held by the WebView is not
		        // reused, so each login starts fresh.
		        cookieManager.removeAllCookie();
		}

		@Override protected void onPostExecute(Exception ex) {
			// Success needs both no exception and a URL. If the URL is null with no exception, ex
			// is null, which is not an OAuthException, so the generic error branch runs.
			if (ex == null && authURL != null) {
				webView.loadUrl(authURL);
			} else if (ex instanceof OAuthException) {
				dialog = new Dialog(TumblrLogin.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.intro_dialog);

		        TextView dialogTitle = (TextView) dialog.findViewById(R.id.maintitle);
				dialogTitle.setText("Communication Issue");
				
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setText(getString(R.string.oauthtime) + "\n\nDetails:\n" + ex.getMessage());
				
				Button close = (Button) dialog.findViewById(R.id.close);
				// The close button goes to onClick, which finishes the activity.
				close.setOnClickListener(TumblrLogin.this);
				// If the dialog cannot be shown, the same text goes through showErrorMessage; a
				// failure there is ignored.
				try {
					dialog.show();
				} catch (Throwable t1) {
					try {
						showErrorMessage(TumblrLogin.this, text.getText() + "");
					} catch (Throwable t) {}
				}
			} else {
				TumblrLogin.showErrorMessage(TumblrLogin.this, R.string.erroauth);
			}
		}
		
	}
	
	private Dialog dialog;
    private WebView webView; 
    /**
     * Set on the first onResume, so the login flow starts once per activity instance and later
     * resumes keep the loaded page.
     */
    private WebTask task;
    
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
    
    @Override public void onResume() {
    	super.onResume();
    	if (task == null) {
    		task = new WebTask();
    		task.execute();
    	}
    }
    
    @Override protected void onPause() {
    	// Only the OAuth failure branch assigns dialog, so in other cases this does nothing.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    	super.onPause();
    }
    
    @Override public void onClick(View v) {
    	if (v.getId() == R.id.close) {
    		finish();
    	}
    }
    
    private class SimpleViewClient extends WebViewClient {
    	
        @Override public void onPageFinished(WebView view, String url) {
            TumblrLogin.this.setBackgroundActivity(false);
        	super.onPageFinished(view, url);
          }
        
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
          	TumblrLogin.this.setBackgroundActivity(true);
            super.onPageStarted(view, url, favicon);
        }
       
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Only the callback scheme is handled here; the verifier comes from the URL's query
            // string.
            if (url.startsWith("tumblr://")) {
                new AsyncTask<Void, Void, Exception>() {

                    @Override protected Exception doInBackground(Void... param) {
                        Exception result = null;
                        try {
                            Uri resultUri = Uri.parse(url);
                            String token = resultUri.getQueryParameter("oauth_verifier");
                            // The steps run in order: parse the token, fetch the user, save, then
                            // track. Any exception skips the rest and shows the error instead of
                            // finishing.
                            JTumblr.instance.parseToken(token);
                            User user = JTumblr.instance.getUser();
                            Session.save(TumblrLogin.this, user);
                            AnalyticsUtils.getInstance(TumblrLogin.this).trackEvent("Tumblr", "Login", user.getName(), 1);
                        } catch (Exception e) {
                            result = e;
                            Log.e(this.getClass().getSimpleName(), "login", e);
                        }

                        return result;
                    }

                    @Override protected void onPostExecute(Exception result) {
                        if (result == null) {
							showTumblr();
							TumblrLogin.this.finish();
                        } else {
                        	showErrorMessage(TumblrLogin.this, R.string.erroauth);
                        }
                    }

                }.execute();
            } else {
                // Other URLs load in this same WebView; returning true below tells the WebView not
                // to handle the URL itself.
                view.loadUrl(url);
            }

            return true;
        }

    }

}
