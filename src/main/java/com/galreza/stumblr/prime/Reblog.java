/*
 * Reblogs or queues a post by passing the intent's id and reblog key, together with the typed
 * comment, to a ReblogTask.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galroto.search.R;
import com.galreza.stumblr.tasks.ReblogTask;

/**
 * Reblogs or queues the post named by the extras id and reblogkey, with the comment typed here.
 */
public class Reblog extends BasicActivity implements View.OnClickListener {

	private TextView comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reblog);
		comment = (TextView)findViewById(R.id.comment);
		findViewById(R.id.reblog).setOnClickListener(this);
		findViewById(R.id.queue).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler; the extras are read at tap time.
		String id = getIntent().getStringExtra("id");
		String reblogKey = getIntent().getStringExtra("reblogkey");
		// The last argument is true only for the queue button, which is what tells the two actions
		// apart.
		ReblogTask task = new ReblogTask(this, id, reblogKey, comment.getText().toString(), v.getId() == R.id.queue);
		task.setFinish(true);
		task.execute();
	}
}
