/*
 * Launches the sound screen under Robolectric with native graphics and prints the toolbar title,
 * each shown row's title and the status line. It then draws the window's decor view into an ARGB
 * bitmap and saves it as a PNG under target. Nothing is asserted; the printed lines and the image
 * are for a person to read.
 */
package com.garvevik.screaming;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric: prints what the screen shows and writes it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws IOException {
		Host host = new Host();
		Audio71600 screen = host.launch(Audio71600.class);
		System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out as children are printed, so rows beyond the
		// window's height do not appear.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		System.out.println("Status: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		View window = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height, so the picture matches the
		// window as Robolectric sized it.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: target/start.png");
	}
}
