package com.GaltaRen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, with Robolectric as the phone (not a test: it asserts nothing).
 * Prints what the episode list shows and draws it into target/screen.png.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView list = activity.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + rowText(list.getAdapter().getView(i, null, list)));
		}
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/** The texts of a row's views, joined. */
	private static String rowText(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = rowText(group.getChildAt(i));
				if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
			}
		}
		return text.toString();
	}
}
