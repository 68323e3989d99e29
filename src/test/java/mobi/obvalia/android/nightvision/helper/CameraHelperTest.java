/*
 * Unit tests of CameraHelper's static functions against the Robolectric shadow camera's
 * parameters. They cover choosing a preview size, setting default parameters and picking NV21,
 * then decoding NV21 frames to ARGB in Java and to RGB565 in the native library fast. They also
 * cover the green-filter and boost effect and saving a camera JPEG with it. The native decoder is
 * checked pixel by pixel against the Java decoder, which serves as the reference.
 */
package mobi.obvalia.android.nightvision.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

	/** the shadow camera's: previews 320x240, 640x480; pictures up to 800x600; rates 10, 15, 30 */
	private final Camera.Parameters parameters = Camera.open().getParameters();

	@Test
	public void previewSizeIsTheClosestThatFitsTheSurface() {
		parameters.setPreviewSize(320, 240);
		// The current size is 320x240 and 320x240 and 640x480 are offered, so 640x480 is chosen as
		// the closest size that fits in 800x480.
		assertEquals(640, CameraHelper.getPreviewSize(800, 480, parameters).width);
		// none fits: the current size stays
		assertEquals(320, CameraHelper.getPreviewSize(100, 100, parameters).width);
	}

	@Test
	public void defaultParametersTakeWhatTheCameraSupports() {
		// When the night scene is offered it is chosen, and with 10, 15 and 30 offered the rate
		// becomes 10.
		parameters.set("scene-mode-values", "auto,night");
		CameraHelper.setDefaultParameters(parameters);
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, parameters.getSceneMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		assertEquals(10, parameters.getPreviewFrameRate());
	}

	@Test
	public void tooLowOrUnreadableFrameRatesLeaveTheRate() {
		// A list of 5 and 15 leaves the current rate of 30, and so does a list that does not parse
		// as numbers.
		parameters.set("preview-frame-rate-values", "5,15");
		CameraHelper.setDefaultParameters(parameters);
		assertEquals(30, parameters.getPreviewFrameRate());
		parameters.set("preview-frame-rate-values", "fast");
		CameraHelper.setDefaultParameters(parameters);
		assertEquals(30, parameters.getPreviewFrameRate());
	}

	@Test
	public void previewFormatIsYuv420SpOrNone() {
		assertEquals(Integer.valueOf(ImageFormat.NV21), CameraHelper.getPreviewFormat(parameters));
		parameters.set("preview-format-values", "jpeg");
		assertNull(CameraHelper.getPreviewFormat(parameters));
	}

	/** 4x2 pixels: a Y row of black to white, a row of greys, V/U pairs of colour */
	private static final byte[] FRAME = { 16, 60, 120, (byte) 235, (byte) 235, (byte) 180, 90, 30,
			(byte) 200, 60, 40, (byte) 220 };

	@Test
	public void javaDecoderGivesArgbPixels() {
		// Each frame is 2x2: four Y bytes, then one V,U pair shared by all four pixels. Y 16
		// decodes to black and Y 235 to 254, not 255.
		byte[] grey = { 16, (byte) 235, 16, (byte) 235, (byte) 128, (byte) 128 };
		int[] argb = new int[4];
		CameraHelper.decodeYUV420SP(grey, argb, 2, 2, 0, false);
		assertArrayEquals(new int[] { Color.BLACK, Color.rgb(254, 254, 254), Color.BLACK, Color.rgb(254, 254, 254) }, argb);

		// Y 126 with V 255 and U 128 decodes to red 255, green 24, blue 128.
		byte[] red = { 126, 126, 126, 126, (byte) 255, (byte) 128 };
		CameraHelper.decodeYUV420SP(red, argb, 2, 2, 0, false);
		assertEquals(Color.rgb(255, 24, 128), argb[3]);

		// green: 20% red, 60% green, 10% blue, plus the boost, capped at 255
		CameraHelper.decodeYUV420SP(grey, argb, 2, 2, 0, true);
		// White 254 under the filter is 0.2*254 + 0.6*254 + 0.1*254 = 228.6, kept as 228 in green
		// only.
		assertEquals(Color.rgb(0, 228, 0), argb[1]);
		CameraHelper.decodeYUV420SP(grey, argb, 2, 2, 30, true);
		// 228 plus a boost of 30 is 258, capped at 255.
		assertEquals(Color.rgb(0, 255, 0), argb[1]);
	}

	private static short[] decodeNative(byte[] frame, int width, int height, int boost, boolean greenFilter) {
		// The library is loaded on each call. The decoder writes two bytes per pixel into a direct
		// buffer in native byte order, which is then copied into a short array.
		System.loadLibrary("fast");
		ShortBuffer rgb565 = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		CameraHelper.decodeYUV420SPNative(frame, rgb565, width, height, boost, greenFilter);
		short[] pixels = new short[width * height];
		rgb565.get(pixels);
		return pixels;
	}

	@Test
	public void nativeDecoderGivesTheJavaDecodersPixelsAsRgb565() {
		for (boolean greenFilter : new boolean[] { true, false }) {
			int[] argb = new int[8];
			CameraHelper.decodeYUV420SP(FRAME, argb, 4, 2, 0, greenFilter);
			short[] rgb565 = decodeNative(FRAME, 4, 2, 0, greenFilter);
			for (int i = 0; i < 8; i++) {
				// The Java decoder's 8-bit channels are cut to 5, 6 and 5 bits by dropping low
				// bits, so the native output must equal that packing exactly.
				int expected = (Color.red(argb[i]) >> 3) << 11 | (Color.green(argb[i]) >> 2) << 5 | Color.blue(argb[i]) >> 3;
				// & 0xffff reads the short as unsigned, since packed values above 0x7fff are
				// negative shorts.
				assertEquals("pixel " + i + " green " + greenFilter, expected, rgb565[i] & 0xffff);
			}
		}
	}

	@Test
	public void nativeBoostRaisesEachChannelUpTo255() {
		byte[] black = { 16, 16, 16, 16, (byte) 128, (byte) 128 };
		// Black boosted by 100 gives 100 in each channel before packing.
		assertEquals((100 >> 3) << 11 | (100 >> 2) << 5 | 100 >> 3, decodeNative(black, 2, 2, 100, false)[0]);
		byte[] white = { (byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128 };
		// White boosted by 255 fills every channel, so the packed value is 0xffff.
		assertEquals((short) 0xffff, decodeNative(white, 2, 2, 255, false)[0]);
		// With the green filter only the 6-bit green field is filled.
		assertEquals(63 << 5, decodeNative(white, 2, 2, 255, true)[0]);
	}

	@Test
	public void effectIsThePreviewsGreenFilterAndBoost() {
		int[] pixel = { Color.WHITE };
		CameraHelper.applyEffect(pixel, 1, 1, 0, true);
		// The filter on white 255 gives 0.9*255 = 229.5, kept as 229.
		assertEquals(Color.rgb(0, 229, 0), pixel[0]);

		int[] colour = { Color.WHITE, Color.rgb(200, 100, 50) };
		CameraHelper.applyEffect(colour, 2, 1, 60, false);
		// Boost 60 without the filter adds 60 to each channel, capped: 200,100,50 becomes
		// 255,160,110, and white stays white.
		assertArrayEquals(new int[] { Color.WHITE, Color.rgb(255, 160, 110) }, colour);
	}

	@Test
	public void highQualitySaveWritesTheCameraJpegInGreen() throws Exception {
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "picture.jpg");

		// The int array of 80*60 holds the decoded pixels, and the 80 after the size is the boost.
		CameraHelper.saveImageHighQuality(context, file, jpeg.toByteArray(), new int[80 * 60], 80, 60, 80, true);

		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(file));
		assertEquals(80, saved.getWidth());
		assertEquals(60, saved.getHeight());
		int pixel = saved.getPixel(40, 30);
		assertTrue(Color.red(pixel) < 10 && Color.blue(pixel) < 10);
		assertEquals(255, Color.green(pixel), 6); // 229, boosted by 80, capped
		// The saved file was handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
	}
}
