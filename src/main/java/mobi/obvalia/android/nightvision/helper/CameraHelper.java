package mobi.obvalia.android.nightvision.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.provider.MediaStore;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.util.List;

import mobi.obvalia.android.nightvision.media.MediaScanner;

/**
 * Static helpers for camera setup, YUV preview decoding, the green night effect and JPEG saving.
 */
public class CameraHelper {

	/**
	 * This method tries to obtain the "back" camera
	 */
	public static Camera obtainCamera() {
		// Camera.open() without an id opens the first back-facing camera and returns null when the
		// device has none.
		return Camera.open();
	}

	public static void  setDefaultParameters(Parameters parameter){
		// picture size
		// try to get a picture size with a width close to 1280
		Size pSize = null;
		// Keeps the size whose width is closest to 1280; on a tie the earlier entry stays. For
		// example, widths 1024 and 1600 are 256 and 320 away, so 1024 wins.
		List<Size> supportedPictureSizes = parameter.getSupportedPictureSizes();
		int targetSize = 1280;
		if(supportedPictureSizes != null){
			for (Size currentSize : supportedPictureSizes) {
				if(pSize == null){
					pSize = currentSize;
					continue;
				}
				if( Math.abs(targetSize-currentSize.width) < Math.abs(targetSize-pSize.width)){
					pSize = currentSize;
				}
			}
		}
		if(pSize != null){
			parameter.setPictureSize(pSize.width, pSize.height);
		}
		
		List<String> supportedFlashModes = parameter	.getSupportedFlashModes();
		if ((supportedFlashModes != null)
				&& (supportedFlashModes
						.contains(Camera.Parameters.FLASH_MODE_OFF))) {
			parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}

		// use the night scene mode if the device offers it
		List<String> supportedSceneModes = parameter.getSupportedSceneModes();
		if((supportedSceneModes != null)
				&& (supportedSceneModes.contains(Parameters.SCENE_MODE_NIGHT))){
			parameter.setSceneMode(Parameters.SCENE_MODE_NIGHT);
		}
		
		// try to find whiteblance shade
		List<String> supportedWhiteBalance = parameter.getSupportedWhiteBalance();
		if( supportedWhiteBalance != null
				&& supportedWhiteBalance.contains(Parameters.WHITE_BALANCE_SHADE)){
			parameter.setWhiteBalance(Parameters.WHITE_BALANCE_SHADE);		
		}
		
		
		// set focus mode to fixed
		List<String> supportedFocusModes = parameter.getSupportedFocusModes();
		if( supportedFocusModes != null
				&& supportedFocusModes.contains(Parameters.FOCUS_MODE_FIXED)){
			parameter.setFocusMode(Parameters.FOCUS_MODE_FIXED);		
		}
		
		// Parsing the supported rate list can throw NumberFormatException. The settings applied
		// above stay, and the preview rate is left unchanged.
		try {
			// find the lowest supported preview frame rate
			List<Integer> supportedPreviewFrameRates = parameter
					.getSupportedPreviewFrameRates();
			Integer lowestFrameRate = null;
			if (supportedPreviewFrameRates != null) {
				for (Integer currentframeRate : supportedPreviewFrameRates) {
					if (lowestFrameRate == null) {
						lowestFrameRate = currentframeRate;
					} else {
						if (currentframeRate < lowestFrameRate) {
							lowestFrameRate = currentframeRate;
						}
					}
				}
			}
			// dont set a too low frame rate
			if (lowestFrameRate != null && lowestFrameRate >= 10) {
				parameter.setPreviewFrameRate(lowestFrameRate);
			}
		} catch (NumberFormatException nfe) {
			// report this error to flurry

			FlurryAgent.onError("CameraHelper.setDefaultParamters",
					nfe.getMessage(), "NumberFormatException");
		}
	}

	/**
	 * Looks for the YCbCr_420_SP preview format
	 * 
	 * @param parameters
	 * @return the format, or null if it is not supported
	 */
	public static Integer getPreviewFormat(Parameters parameters) {
		if (parameters != null) {
			// get the default supported format
			List<Integer> supportedPreviewFormats = parameters
					.getSupportedPreviewFormats();
			if (supportedPreviewFormats != null) {
				for (Integer format : supportedPreviewFormats) {
					if(format == PixelFormat.YCbCr_420_SP) {
						return format;
					}
				}
			}
		}
		return null;
	}

	public static Size getPreviewSize(int targetWidth, int targetHeight,
			Parameters parameters) {
		// Starts from the current preview size, so the result is non-null whenever that is. A
		// candidate must fit within the target and replaces it when it does not fit, or else only
		// with a smaller combined width and height gap.
		Size pSize = parameters.getPreviewSize();
		List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		if (supportedPreviewSizes != null) {
			for (Size currentSize : supportedPreviewSizes) {
				if (currentSize.width <= targetWidth
						&& currentSize.height <= targetHeight) {
					if (pSize == null || pSize.width > targetWidth || pSize.height > targetHeight) {
						pSize = currentSize;
					} else {
						int distlast = targetWidth - pSize.width	+ targetHeight	- pSize.height;
						int dist = targetWidth	- currentSize.width	+ targetHeight	- currentSize.height;
						if (dist < distlast) {
							pSize = currentSize;
						}
					}
				} else {
					continue;
				}
			}
		}
		return pSize;
	}

	public static boolean isFormatSupported(int format) {
		return format == PixelFormat.YCbCr_420_SP;
	}

	public static void applyEffect(final int[] pixel, int width, int height, float boost, boolean greenFilter) {
		// As the preview does: with the green filter, each pixel turns into opaque green only,
		// weighting red, green and blue at 20, 60 and 10 percent (pure white gives green 229);
		// without it, the colour stays. The boost is added to each channel, capped at 255.
		for(int i=0; i<width*height; i++){
			int rgb = pixel[i];
			if (greenFilter) {
				int gray = (int) Math.min(Color.red(rgb)*0.2f + Color.green(rgb)*0.6f + Color.blue(rgb)*0.1f + boost, 255f);

				pixel[i] = Color.argb(255, 0, gray, 0);
			} else {
				pixel[i] = Color.argb(255, (int) Math.min(Color.red(rgb) + boost, 255f), (int) Math.min(Color.green(rgb) + boost, 255f), (int) Math.min(Color.blue(rgb) + boost, 255f));
			}
		}
		
	}

	/**
	 * Decode as ARGB
	 * 
	 * @param yuv420sp
	 * @param rgb
	 * @param width
	 * @param height
	 */
	public static void decodeYUV420SP(final byte[] yuv420sp, final int[] rgb, final int width, final int height, float boost, boolean greenFilter) {
		// The input is a Y plane of width*height bytes followed by interleaved V/U pairs. Each
		// pair covers two pixels of a row, and rows j and j+1 share chroma row j>>1. yuv420sp
		// needs at least 1.5*frameSize bytes, and rgb needs frameSize entries.
		final int frameSize = width * height;
		int r, g, b, y1192, y, i, uvp, u, v;

		for (int j = 0, yp = 0; j < height; j++) {
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (i = 0; i < width; i++, yp++) {
				y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Fixed point scaled by 1024, clamped to 18 bits (262143). Y=235 with neutral
				// chroma gives 219*1192 = 261048, and 261048>>10 = 254 per channel.
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
				g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
				b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

				if(greenFilter){
					// gray-scale & add green färbung
					// 20% rot + 60% grün + 10% blau
					float gray = ((b >> 10) & 0xff) * .1f + ((((g >> 2) & 0xff00) >> 8) * .6f + (((r << 6) & 0xff0000) >> 16) * .2f);
					// Weights sum to 0.9. White gives 229.5, and a boost of 30 is capped at 255.
					int value = (int) Math.min(gray+boost, 255f);

					rgb[yp] = 0xff000000 | (value << 8);
				} else {
					// save as ARGB
					rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				}
			}
		}
	}
	
	/**
	 * Calls the native decode method
	 * 
	 * @param yuv420sp As passed to the decodePreviewFrame method
	 * @param buffer Buffer where the result should be saved
	 * @param width Size of the preview
	 * @param height Size of the preview
	 * @param boost Brightness boost
	 * @param greenFilter Should the image be gray-scale with the green effect
	 */
	public static native void decodeYUV420SPNative(final byte[] yuv420sp, Buffer buffer, final int width, final int height, int boost, boolean greenFilter);

	public static File saveBitmap(Context context, File file, Bitmap bmp) throws Exception{
		FileOutputStream fOut = new FileOutputStream(file);
		try {
			try {
		    	// After an OutOfMemoryError, garbage is collected and the compression retried once. A
		    	// second error propagates, and the stream is closed all the same.
		    	bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		    } catch (OutOfMemoryError e) {
		    	System.gc();
		    	bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		    }
	        fOut.flush();
		} finally {
	        fOut.close();
		}
        
    	try{
	        // A memory failure while registering with the gallery is only shown in a toast. The
	        // JPEG file is already written and still returned.
	        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
	        MediaScanner.scan(context, file);
    	} catch (OutOfMemoryError e) {
    		System.gc();
	    	Toast.makeText(context, "Couldn't save picture. Not enough memory.", Toast.LENGTH_LONG).show();
	    }
        return file;
	}
	
	public static File saveImageHighQuality(final Context context, final File file,
			byte[] rawData,
			int[] pixels, 
			int width, int height, 
			float boost, boolean greenFilter) throws Exception {
		
		Bitmap bmp;
		try {
		    // A mutable RGB_565 copy is needed so setPixels can write into it. If decoding fails,
		    // the null result makes copy throw NullPointerException.
		    bmp = BitmapFactory.decodeByteArray(rawData, 0, rawData.length) .copy(Bitmap.Config.RGB_565, true);
		} catch (OutOfMemoryError e) {
			System.gc();
			bmp = BitmapFactory.decodeByteArray(rawData, 0, rawData.length).copy(Bitmap.Config.RGB_565, true);
		}
		
		// pixels must hold width*height values, and width and height must not exceed the decoded
		// bitmap.
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		applyEffect(pixels, width, height, boost, greenFilter);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		saveBitmap(context, file, bmp);
		
		bmp.recycle();
		return file;
	}
}
