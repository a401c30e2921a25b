/*
 * Base for search grids: a term given through initTerm is trimmed, stored, and passed to the
 * subclass's setTerm on the first resume.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.util.Log;

public abstract class SearchFragment extends BasicFragment {
	protected String _term;
	protected boolean load = true;

	public abstract SearchFragment setTerm(String term);
	
	public SearchFragment initTerm(String term){
		Bundle args = this.getArguments();
		if (args == null)
			args = new Bundle();
		args.putString("_iterm", term.trim());
		setArguments(args);
		_term = term.trim();
		return this;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// If setTerm throws, load stays true and the next resume tries again.
			if (_term != null && load){
				setTerm(_term);
				load = false;
			}
		} catch (Exception e) {
			Log.e("searchFragment","onResume",e);
		}
	}

}
