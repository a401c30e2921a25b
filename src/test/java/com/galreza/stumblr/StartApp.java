package com.galreza.stumblr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galreza.stumblr.prime.Splash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server, then the launcher under Robolectric, followed to the
 * home screen, whose text is printed and whose picture is saved as target/screenshot.png. Run it
 * with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The server starts first, so the property is set before the launcher makes any request.
		System.out.println("stand-in server: " + StandIn.server().base());
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// This lets the launcher's work finish, so that it has started the next screen.
		StandIn.settle();
		// The next activity is only recorded, not launched, so it is built here from the same
		// intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("the launcher opened " + next.getComponent().getClassName());
		// The intent is passed along so the screen gets its extras.
		Activity activity = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		StandIn.settle();
		View root = activity.getWindow().getDecorView();
		// laid out at the picture's size, then again once the thumbnails the new cells asked for are in
		for ( int i = 0; i < 2; i++ )
		{
			// The screen is laid out at exactly 480 by 800, the size of the picture drawn below.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			StandIn.settle();
		}
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	/** Prints the texts shown and the size of each list or grid, as the screen holds them. */
	static void print(View view, String indent)
	{
		// An invisible or gone view is skipped together with all its children.
		if ( view.getVisibility() != View.VISIBLE ) return;
		// Empty texts are not printed.
		if ( view instanceof TextView && ((TextView) view).getText().length() > 0 )
		{
			System.out.println(indent + ((TextView) view).getText());
		}
		if ( view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null )
		{
			// getCount() is the number of items the adapter holds, not the number of rows on
			// screen.
			System.out.println(indent + view.getClass().getSimpleName() + " with " + ((AdapterView<?>) view).getAdapter().getCount() + " items");
		}
		if ( view instanceof ViewGroup )
		{
			ViewGroup group = (ViewGroup) view;
			// Each level down indents by two more spaces.
			for ( int i = 0; i < group.getChildCount(); i++ ) print(group.getChildAt(i), indent + "  ");
		}
	}
}
