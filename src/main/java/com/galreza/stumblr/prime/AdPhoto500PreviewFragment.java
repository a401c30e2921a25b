/*
 * Shows one preview image that, when tapped, opens a fixed store listing for another app through
 * an ACTION_VIEW Intent.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galroto.search.R;

public class AdPhoto500PreviewFragment extends BasicFragment implements View.OnClickListener {

	private ImageView preview;
	private View mContentView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's own layout params are not applied
		// against the container.
		this.mContentView = inflater.inflate(R.layout.brilliance_adpreviewfragment, null);
		preview = (ImageView) mContentView.findViewById(R.id.preview);
		preview.setOnClickListener(this);
		return mContentView;
    }

	@Override
	public void onClick(View v) {
		if (v==preview) {
	        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galroto.tablet");
	        Intent i = new Intent(Intent.ACTION_VIEW,uri);
	        startActivity(i);
		}
	}
	
}
