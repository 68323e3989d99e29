/*
 * Robolectric tests of saving pictures and of opening the picture folder. Each test launches the
 * activity and feeds it a gradient frame with showFrame, so the preview has drawn. It then presses
 * Take picture or a menu button and checks the folder's files, the media scanner's recorded paths,
 * the latest toast or the started intent. assertUsable runs after each save attempt, successful or
 * not, to show the activity has gone back to a running preview.
 */
package mobi.obvalia.android.nightvision;

import static android.os.Looper.getMainLooper;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.gradient;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.launch;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.press;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.showFrame;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

	/**
	 * A 640x480 NV21 gradient, used as every frame.
	 */
	private final byte[] frame = gradient(640, 480);

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "Pictures/NightVisionCamera");
	}

	/** the preview runs, the button is enabled and the progress dialog is gone */
	private void assertUsable(NightVisionActivity app) throws Exception {
		assertTrue(app.findViewById(R.id.btn_take_picture).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// One frame must raise the post count by exactly one, which shows the converter still
		// draws after a save.
		int posts = surface(app).posts;
		showFrame(app, frame);
		assertEquals(posts + 1, surface(app).posts);
	}

	@Test
	public void takePictureSavesTheScreenAsJpegInThePictureFolder() throws Exception {
		NightVisionActivity app = launch().get();
		showFrame(app, frame);
		press(app, "Take picture");

		File[] pictures = folder().listFiles();
		assertEquals(1, pictures.length);
		File picture = pictures[0];
		// The name is a date, an underscore and at least seven digits, ending in .jpg.
		assertTrue(picture.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d{7,}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(picture));
		// The saved picture is 640 pixels wide, the width of the frame and not of the 800-pixel
		// surface.
		assertEquals(640, saved.getWidth());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
		assertEquals("Image saved to: " + picture.getPath(), ShadowToast.getTextOfLatestToast());
		assertUsable(app);

		// The clock is moved on a second before the second save, so the two saves happen at
		// different times; two files must then exist.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		press(app, "Take picture");
		assertEquals(2, folder().listFiles().length);
	}

	@Test
	public void withStorageNotMountedTheAppAsksAndStaysUsable() throws Exception {
		NightVisionActivity app = launch().get();
		showFrame(app, frame);
		// Storage is removed only after launch, which had mounted it and made the folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		press(app, "Take picture");

		assertEquals("Please unmount the SDCard from your computer", ShadowToast.getTextOfLatestToast());
		assertUsable(app);
	}

	@Test
	public void picturesButtonOpensThePictureFolder() {
		NightVisionActivity app = launch().get();
		press(app, "Menu");
		press(app, "Pictures");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(folder()), intent.getData());
		assertEquals("image/*", intent.getType());
	}
}
