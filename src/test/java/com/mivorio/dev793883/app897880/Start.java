/*
 * Opens one activity, chosen by name, as a visible window with native graphics, so drawing the
 * decor view yields real pixels. It then prints the title and a walk of the view tree, and writes
 * the drawing as a PNG under target.
 */
package com.mivorio.dev793883.app897880;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens one screen as a user opens it, with the host doing the system's part, prints
 * what it shows and saves a screenshot. Run with
 * mvn -q test -Dtest=Start -Dscreen=Radio250790 (or -Dscreen=Facebook67048).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void open() throws Exception {
		// The name is resolved in this class's package; a class that is absent or not an Activity
		// fails in forName or asSubclass.
		String screen = System.getProperty("screen", "Radio250790");
		Host host = new Host();
		Activity activity = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
				.setup().visible().get();
		host.settle();

		System.out.println("screen: " + screen + ", title: " + activity.getTitle());
		print(activity.getWindow().getDecorView());

		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; a width or height of 0 makes createBitmap
		// throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			// PNG is lossless, so the quality value 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/" + screen + ".png");
	}

	/** Each shown text, button and page, in layout order. */
	private static void print(View view) {
		// A view that is not VISIBLE hides its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// The checks are independent, so a view that matches more than one prints more than one
		// line; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  text: " + ((TextView) view).getText());
		if (view instanceof ImageButton)
			System.out.println("  button: " + view.getContentDescription());
		if (view instanceof WebView)
			System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
		// Depth-first in child index order, which gives the layout order of the output.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
