/*
 * Robolectric tests of the camera preview: showFrame hands frames to the activity, which draws
 * them onto the surface's bitmap, and the tests read its pixels and post count. They cover the
 * green filter, the brightness boost set through the VerticalSeekBar in its popup, and pause
 * releasing the camera and ending the converter thread. They also check the dialog or toast shown
 * when the camera is missing or offers no NV21 format or fitting preview size.
 * ShadowDeviceCamera.noCamera is static, so each test that sets it clears it again in finally.
 */
package mobi.obvalia.android.nightvision;

import static mobi.obvalia.android.nightvision.NightVisionLauncher.gradient;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.launch;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.press;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.showFrame;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import java.util.Arrays;

import mobi.obvalia.android.widget.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	private final byte[] frame = gradient(640, 480);

	/** a pixel between two scanlines */
	private static int pixel(NightVisionActivity app) {
		// Row 0 is darkened by the scanline, as the brightness test checks, so a pixel in row 1
		// shows the decoded colour.
		return surface(app).picture.getPixel(0, 1);
	}

	@Test
	public void everyFrameIsDrawnInGreenOverTheWholeSurface() throws Exception {
		NightVisionActivity app = launch().get();
		showFrame(app, frame);
		showFrame(app, frame);

		// Two frames give exactly two posts: the surface is drawn once per frame and not by launch
		// itself.
		assertEquals(2, surface(app).posts);
		// The 640x480 frame covers the 800x480 surface, so its bottom right pixel shows the
		// gradient's bright end, while the green tint keeps red and blue at 0.
		int topLeft = pixel(app), bottomRight = surface(app).picture.getPixel(799, 479);
		assertTrue(Color.green(bottomRight) > Color.green(topLeft));
		assertEquals(0, Color.red(bottomRight));
		assertEquals(0, Color.blue(bottomRight));
	}

	@Test
	public void greenFilterButtonSwitchesToColourAndBack() throws Exception {
		byte[] red = new byte[640 * 480 * 3 / 2];
		Arrays.fill(red, (byte) 128);
		// Y and U stay at 128 while V is raised. In NV21 the chroma after the width*height Y bytes
		// alternates V then U, so each even offset from there is a V.
		for (int i = 640 * 480; i < red.length; i += 2) {
			red[i] = (byte) 220; // V
		}
		NightVisionActivity app = launch().get();
		press(app, "Menu");

		// The filter is on at start: the first press turns colour on, and the second turns green
		// back on, leaving red at 0.
		press(app, "Green filter");
		showFrame(app, red);
		assertTrue(Color.red(pixel(app)) > Color.green(pixel(app)));

		press(app, "Green filter");
		showFrame(app, red);
		assertEquals(0, Color.red(pixel(app)));
	}

	@Test
	public void brightnessSliderInItsPopupSetsTheBoost() throws Exception {
		NightVisionActivity app = launch().get();
		press(app, "Menu");
		press(app, "Brightness");
		PopupWindow popup = ReflectionHelpers.getField(app, "brightnessPopup");
		assertTrue(popup.isShowing());
		VerticalSeekBar slider = popup.getContentView().findViewById(R.id.brightness_slider);

		// y=0 is the top of the slider, which VerticalSeekBar maps to getMax - getMax*0/height =
		// getMax. The full boost then lifts green to 255.
		drag(slider, 0);
		showFrame(app, frame);
		assertEquals(255, Color.green(pixel(app)));
		assertTrue(Color.green(surface(app).picture.getPixel(0, 0)) < 255); // the scanline
		// At y=height the progress is getMax - getMax = 0, so there is no boost and the gradient's
		// dark top left gives 0 green.
		drag(slider, slider.getHeight());
		showFrame(app, frame);
		assertEquals(0, Color.green(pixel(app)));

		press(app, "Brightness");
		assertFalse(popup.isShowing());
	}

	private static void drag(VerticalSeekBar slider, float y) {
		// ACTION_DOWN already sets the progress from y by falling through to the move case, so no
		// ACTION_MOVE is needed, and ACTION_UP ends the tracking.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
	}

	@Test
	public void pauseStopsTheConverterAndReleasesTheCameraResumeDrawsAgain() throws Exception {
		ActivityController<NightVisionActivity> app = launch();
		showFrame(app.get(), frame);
		Camera camera = ReflectionHelpers.getField(app.get(), "camera");
		// The thread is taken before the pause, so the check below is on the thread that was
		// running.
		Thread converter = ReflectionHelpers.getField(app.get(), "converterThread");

		app.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(converter.isAlive());

		app.resume();
		showFrame(app.get(), frame);
		// posts counts across the pause and resume, so one frame before and one after give two.
		assertEquals(2, surface(app.get()).posts);

		// the camera can't be opened again: its error dialog, not a crash
		app.pause();
		ShadowDeviceCamera.noCamera = true;
		try {
			app.resume();
			assertEquals("Camera error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			ShadowDeviceCamera.noCamera = false;
		}
	}

	@Test
	public void aCameraWithoutNv21OrAFittingSizeIsReportedNotACrash() {
		Camera.Parameters camera = Camera.open().getParameters();
		// With only jpeg offered, getPreviewFormat gives null, and launch ends in a toast rather
		// than a crash.
		camera.set("preview-format-values", "jpeg");
		launch();
		assertEquals("PreviewFormat not supported: 17", ShadowToast.getTextOfLatestToast());

		// Only 1280x720 is offered, which is too large for the 800x480 surface, and with
		// preview-size removed there is no current size to keep.
		camera.remove("preview-size");
		camera.set("preview-size-values", "1280x720");
		launch();
		assertEquals("No preview size found for size: 800x480", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutACameraTheErrorDialogEndsTheApp() {
		// With noCamera set, Camera.open returns null, so the activity shows its camera error
		// dialog at launch.
		ShadowDeviceCamera.noCamera = true;
		try {
			NightVisionActivity app = launch().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Camera error", shadowOf(dialog).getTitle());

			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			assertTrue(app.isFinishing());
		} finally {
			ShadowDeviceCamera.noCamera = false;
		}
	}
}
