package mobi.obvalia.android.nightvision;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs NightVisionActivity in its host, Robolectric, and does the host's part: external
 * storage, the camera surface (ShadowDisplaySurface) and the camera's frames (the shadow camera).
 * Writes what the screen shows to target/screen.png.
 *
 * mvn test -Dtest=NightVisionLauncher [-Dframe=NV21 file] [-DframeSize=WxH, 640x480 by default]
 */
@RunWith(RobolectricTestRunner.class)
public class NightVisionLauncher {

	@Test
	public void start() throws Exception {
		String[] size = System.getProperty("frameSize", "640x480").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		// the camera delivers frames of this size
		Camera.Parameters camera = Camera.open().getParameters();
		camera.setPreviewSize(width, height);
		camera.set("preview-size-values", width + "x" + height);

		String framePath = System.getProperty("frame");
		byte[] frame = framePath != null ? Files.readAllBytes(Paths.get(framePath)) : gradient(width, height);
		ActivityController<NightVisionActivity> app = launch();
		for (int i = 0; i < 3; i++) {
			showFrame(app.get(), frame);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen(app.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/** starts the app with external storage mounted and gives it its 800x480 camera surface */
	static ActivityController<NightVisionActivity> launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<NightVisionActivity> app = Robolectric.buildActivity(NightVisionActivity.class).setup();
		shadowOf(getMainLooper()).idle();
		surface(app.get()).show(800, 480);
		return app;
	}

	static ShadowDisplaySurface.Holder surface(Activity activity) {
		return (ShadowDisplaySurface.Holder) activity.<android.view.SurfaceView> findViewById(R.id.camera_view).getHolder();
	}

	/** hands the frame to the app's preview callback and waits until the app has drawn it */
	static void showFrame(Activity activity, byte[] frame) throws InterruptedException {
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));
		// the app's timer asks for a frame every updateInterval, from 500 ms on
		for (int i = 0; i < 300 && ReflectionHelpers.getField(camera, "previewCallback") == null; i++) {
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		int posts = surface(activity).posts;
		camera.invokePreviewCallback(frame);
		for (int i = 0; i < 300 && surface(activity).posts == posts; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** presses the shown button with this text, as a person would */
	static void press(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.findViewById(R.id.main).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** the surface's picture with the window's views drawn over it, as the display shows them */
	static Bitmap screen(Activity activity) {
		Bitmap screen = surface(activity).picture.copy(Bitmap.Config.ARGB_8888, true);
		activity.findViewById(R.id.main).draw(new Canvas(screen));
		return screen;
	}

	/** an NV21 frame, dark at the top left, bright at the bottom right, without colour */
	static byte[] gradient(int width, int height) {
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = (byte) (16 + 219 * (x + y) / (width + height));
			}
		}
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		return frame;
	}
}
