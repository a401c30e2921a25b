/*
 * Lists file records in pages of 100 fetched by SeedsTask, and opens ViewSeed for a tapped row.
 * onCreate starts page 0, and onScroll asks for the next page when the bottom is reached.
 * addResults takes a task's records and appends them only if that task is still currentTask,
 * clearing the list first for page 0. setBackgroundActivity shows or hides the activity indicator.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SeedsTask;

import java.util.ArrayList;
import java.util.List;

public class Seeds extends ListActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private SeedsListAdapter adapter;
	private int pageNumber = 0;
	private int pageSize=100;
	/**
	 * The latest task. addResults drops results from any other task, and this task's status gates
	 * the next page.
	 */
	private SeedsTask currentTask;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seeds);
        
        ArrayList<FileRecord> items = new ArrayList<FileRecord>();
        adapter = new SeedsListAdapter(this, items);
   	    setListAdapter(adapter);
   	    getListView().setOnItemClickListener(this);
   	    getListView().setOnScrollListener(this);
        pageNumber = 0;
        currentTask = new SeedsTask(this, pageNumber, pageSize);
		currentTask.execute((Void)null);
    }
    

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastItem = firstVisibleItem + visibleItemCount;
		if ((lastItem) >= totalItemCount) {
			// Another page is requested only when the bottom is reached, the last page came back
			// full, and no task is still running. A short page therefore ends paging.
			if (totalItemCount >= (pageNumber + 1) * pageSize && (currentTask==null || currentTask.getStatus()==AsyncTask.Status.FINISHED)) {
				currentTask = new SeedsTask(this, ++pageNumber, pageSize);
				currentTask.execute((Void)null);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    FileRecord item = ((SeedsListAdapter)getListAdapter()).getItem(position);
        Intent intent = new Intent(this, ViewSeed.class);
		// The description extra is added only when Strings.isNull returns false for it; name and
		// guid are always added.
		intent.putExtra("name", item.getName());
		if(!Strings.isNull(item.getDescription())) {
		intent.putExtra("description", item.getDescription());
		}
		intent.putExtra("guid", item.getGuid());
				
		// Uses request code 0. onActivityResult only passes the result on to super.
		startActivityForResult(intent,0);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


    public void setBackgroundActivity(boolean active) {
    	// The indicator is optional in the layout; without it this method does nothing.
    	View indicator = findViewById(R.id.activityIndicator);
    	if(indicator!=null) {
	    	if (active) {
		    	indicator.setVisibility(View.VISIBLE);
		    } else {
		    	indicator.setVisibility(View.GONE);
		    }
	    }
    }

	public void addResults(SeedsTask task, List<FileRecord> results) {
		if(task==currentTask) {
			// A null result leaves the list unchanged.
			if(results!=null) {
				// A page-0 result replaces the list instead of appending to it.
				if(task.getPageNumber()==0) {
					adapter.clear();
					getListView().invalidate();
				}
				for (FileRecord item : results) {
					adapter.add(item);
				}
			}
		}
	}
	class SeedsListAdapter extends ArrayAdapter<FileRecord> {
	    private LayoutInflater layoutInflator;
	    public SeedsListAdapter(Context context, ArrayList<FileRecord> items) {
	        // Resource id -1 is passed because getView inflates seedrow itself.
	        super(context, -1, items);
	        layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        FileRecord seed;
	        View row = convertView;
	        // Recycled rows are reused. Every field below is set again, including description
	        // visibility, so old values do not carry over into a reused row.
	        if (row==null) {
	        	row = layoutInflator.inflate(R.layout.seedrow, null);
	        }
    		seed = getItem(position);
	        if (seed!=null) {
	        	TextView text = (TextView) row.findViewById(R.id.title);
	        	text.setText(seed.getName());
	        	text = (TextView) row.findViewById(R.id.description);
	        	if(!Strings.isNull(seed.getDescription())) {
		        	text.setText(seed.getDescription());
		        	text.setVisibility(View.VISIBLE);
	        	} else {
	        		text.setVisibility(View.GONE);
	        	}
	        	text = (TextView) row.findViewById(R.id.username);
	        	text.setText(seed.getUsername());
	        	text = (TextView) row.findViewById(R.id.sizeviews);
	    		// Fills the sizeviews string resource with the formatted size and access count.
	    		text.setText(getString(R.string.sizeviews, Strings.getSizeString(seed.getSize()), Session.numberFormat.format(seed.getAccessed())));
	        }
	        return row;
	    }
	}
}
