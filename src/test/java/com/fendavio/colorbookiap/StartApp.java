/*
 * Runs the whole app once, the way a device would, against the server replacement on stubs/data.
 * Every screen the device leaves, and the final ColorBookList, is saved as a numbered PNG under
 * target/. The requests the server recorded are printed afterwards, and the finally block stops
 * the server even when the run fails.
 */
package com.fendavio.colorbookiap;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.mockwebserver.RecordedRequest;

import stubs.ServerReplacement;

/**
 * The start command: runs the app as a device would, against the server replacement serving
 * stubs/data. It prints each screen's name, saves a picture of it under target/, and ends when
 * ColorBookList shows its covers.
 *
 *     mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Numbers the pictures in the order the screens were shown, for example start-1-Intro.png,
	 * then start-2-Splash.png.
	 */
	private int screens = 0;

	@Test
	public void start() throws Exception {
		ServerReplacement server = ServerReplacement.start(new File("stubs/data"));
		try {
			Device device = new Device();
			device.onLeave = this::savePicture;
			// The final screen is never left, so it is saved here explicitly once its covers show.
			savePicture(device.launch().runUntil(Device::coversShow));
			System.out.println("ColorBookList shows its covers");
			// Lists every POST the server replacement recorded during the run.
			for (RecordedRequest post : server.posts) {
				System.out.println("  the server replacement took " + post.getRequestLine());
			}
		} finally {
			server.shutdown();
		}
	}

	private void savePicture(Activity activity) {
		screens++;
		File file = new File("target", "start-" + screens + "-" + activity.getClass().getSimpleName() + ".png");
		try {
			Device.savePicture(activity, file);
		} catch (IOException e) {
			// The method serves as a Consumer, which cannot throw checked exceptions, so the
			// IOException is wrapped.
			throw new RuntimeException(e);
		}
		System.out.println("  picture: " + file.getPath());
	}
}
