package com.galreza.stumblr.prime;

import android.app.Activity;
import android.os.Bundle;

import com.galreza.stumblr.tasks.StartupTask;

/**
 * The launcher: runs StartupTask, which holds the splash, prepares the session and opens
 * MainActivity, or shows its exit dialog.
 */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Splash sets no layout of its own. Everything after launch is left to StartupTask.
		new StartupTask(this).execute();
	}
}
