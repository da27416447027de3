/*
 * Runs the app once against ReplacementServer with the sample data files under stubs, prints the
 * text of every visible TextView, and saves the rendered screen as target/screen.png. Native
 * graphics mode makes drawing into the bitmap produce real pixels. Tasks run inline, and idling
 * the main looper delivers their results before the screen is read.
 */
package jaltadex.news;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ReplacementServer;

/** The app's start under Robolectric, its host: MainActivity against the replacement server with the sample site. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The data paths are relative, so the test must run with the project folder as working
		// directory.
		ReplacementServer server = new ReplacementServer(new File("stubs/site.xml"), new File("stubs/settings.xml")).start();
		try {
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			print(screen);
			// Bitmap.createBitmap throws if the decor view was laid out with zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
