/*
 * Suggests titles from stored SuggestionRecord rows. Each title is shown in a suggestionrow
 * layout, and the list is filtered by a case-insensitive substring match as the user types.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;

public class SuggestionsAdapter extends SimpleCursorAdapter {
	private Context context;

	public SuggestionsAdapter(Context context, Cursor cursor) {
		super(context, R.layout.suggestionrow, cursor, new String[] { "title"}, new int[] { R.id.title });
		// Choosing a suggestion turns it into the text of its title column.
		setStringConversionColumn(cursor.getColumnIndex("title"));
		this.context = context;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		// A FilterQueryProvider set by the caller takes precedence. Without one, a null constraint
		// gives a null cursor.
		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else if(constraint != null) {
	    	String search = constraint.toString().toLowerCase();
			SimpleDAO<SuggestionRecord> dao = SuggestionRecord.getDao(context);
			// Example: "Cat" becomes "%cat%", which matches any title containing it in any case;
			// results are ordered by title.
			cursor = dao.find("lower(title) like ?", new String[]{"%"+search+"%"}, "title");
		}
		return cursor;
	}
	
	public Object getItem(int position) {
		return super.getItem(position);
	}

}
