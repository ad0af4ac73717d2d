/*
 * Boots the app as a device would and reports the resulting main screen. It prints the song line,
 * each laid-out playlist row with title, artist and time, the three toggle labels and any toast.
 * It then draws the decor view into an ARGB bitmap and saves it as a PNG.
 */
package com.priratix.mobile.hitampfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric as Android would (storage mounted, the service bound,
 * HitAMP launched), prints what the screen shows and writes the window to target/hitamp.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		Host.mountStorage();
		Host.bindService();
		HitAMP hitamp = Host.launch().get();

		System.out.println("Song info: " + ((TextView) hitamp.findViewById(R.id.psongartist_LE)).getText());
		ListView list = hitamp.findViewById(R.id.play_list_LE);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title_LE)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.artist_LE)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.time_LE)).getText());
		}
		for (int id : new int[] {R.id.rp_button_LE, R.id.sf_button_LE, R.id.flip_button_LE}) {
			System.out.println("Toggle: " + ((ToggleButton) hitamp.findViewById(id)).getText());
		}
		// A null result means no toast has been shown.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		}

		View window = hitamp.getWindow().getDecorView();
		// The decor view already has its size after launch, so the bitmap matches the window.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory and needs an existing target folder; PNG
		// is lossless, so the quality argument has no effect.
		try (FileOutputStream out = new FileOutputStream("target/hitamp.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/hitamp.png");
	}
}
