/*
 * Shows a live camera preview that is brightened and optionally green-tinted, and saves snapshots
 * of it as JPEG files. onResume opens the camera and configures it through surfaceChanged, and
 * startPreview then schedules a timer that asks the camera for one preview frame per tick.
 * onPreviewFrame drops frames that arrive sooner than updateInterval after the last one, and hands
 * the rest to a background looper thread. That thread decodes the YUV frame natively into the
 * shared RGB565 buffer and posts updatePreview, which draws the result scaled onto the surface
 * with a scanline overlay. Brightness, filter and the preview size and buffers are fields read by
 * both threads.
 */
package mobi.obvalia.android.nightvision;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.obvalia.android.adsupport.impl.AdActivity;
import mobi.obvalia.android.common.ApplicationMetaDataHelper;
import mobi.obvalia.android.nightvision.helper.CameraHelper;
import mobi.obvalia.android.nightvision.helper.FlurryHelper;
import mobi.obvalia.android.nightvision.view.helper.DialogHelper;
import mobi.obvalia.android.widget.VerticalSeekBar;

public class NightVisionActivity extends AdActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/** application id of flurry */
	private static final String FLURRY_AGENT_ID = "YOUR_FLURRY_API_KEY";

	// ---------------------------- Image output ----------------------------

	/** the date format to create the image filename */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd_HHmmssSS");
	/** name of the storage directory to save the pictures in */
	private static final String STORAGE_DIRECTORY = "NightVisionCamera";
	/** output target directory, <SDCard>/Pictures/NightVisionCamera/ */
	private File imageDirectory;
	/**
	 * Ends with a separator and is used as the parent directory for each saved picture, named from
	 * SDF plus ".jpg".
	 */
	private String imageDirectoryPath;

	// ---------------------------- Menu ----------------------------

	/** container for menu entries. Used to hide/show the menu */
	private ViewGroup menuContainer;
	/** button used to hide/show #menuContainer */
	private Button menuTrigger;

	/**
	 * Disabled while a save is in progress so that no second capture can start, and enabled again
	 * on every exit path of OnTakePicture.
	 */
	private Button takePictureButton;

	// ---------------------------- brightness adjust popup ----------------------------

	/** PopupWindow used to display the brightness adjustment slider */
	private PopupWindow brightnessPopup;
	/** the seekbar to adjust the brightness of the image */
	private VerticalSeekBar brightnessSlider;
	/**
	 * The popup takes its width and its on-screen position from this button's measured size.
	 */
	private Button brightnessMenuButton;

	// ---------------------------- Preview ----------------------------

	private Paint previewPaint = new Paint();
	/**
	 * Tiles the scanline drawable over the whole frame in DARKEN mode at alpha 5, so it only
	 * slightly darkens the picture.
	 */
	private Paint scanlinePaint;
	/**
	 * previewRect covers the whole preview frame and screenRect the whole surface; drawBitmap
	 * stretches the first onto the second.
	 */
	private Rect previewRect, screenRect;
	private Bitmap previewBitmap;
	/** holds the RGB565 pixels of the converted preview frame, used to fill the bitmap */
	private ShortBuffer rgbBuffer;

	// ---------------------------- Camera ----------------------------

	private Camera camera;
	/**
	 * Drives PreviewTask; tryDestroyCamera cancels and nulls it, and startPreview creates a new
	 * one.
	 */
	private Timer timer;
	private Camera.Size previewSize, pictureSize;
	/** SurfaceHolder from #cameraView */
	private SurfaceHolder cameraSurfaceHolder;
	/** The camera preview is drawn onto this view */
	private SurfaceView cameraView;

	// ---------------------------- Image converting ----------------------------

	private ConverterThread converterThread;
	/**
	 * Time of the last frame handed to the converter; onPreviewFrame compares it with
	 * updateInterval to throttle.
	 */
	private long lastUpdateTime;
	/**
	 * Created while the activity is being constructed on the main thread, so updatePreview posted
	 * through it runs on the UI thread.
	 */
	private Handler mainHandler = new Handler();

	// ---------------------------- Settings ----------------------------

	/** the value by which the rgb values are increased, set by the brightness slider */
	private int brightnessBoost = 80;
	/**
	 * Passed to both the preview decoder and the high-quality save.
	 */
	private boolean greenFilter = true;
	/** pixel buffer for the high quality pictures */
	private int pictureRGBBuffer[];
	/** whether to use a high quality screenshot, slower but with better results */
	private boolean highQualityScreenshots = false;

	/** minimum interval in ms between two processed preview frames */
	private long updateInterval = 80;

	/**
	 * True while a picture is being saved; onPreviewFrame ignores frames during that time so the
	 * preview bitmap stays unchanged.
	 */
	private boolean paused = false;

	private ApplicationMetaDataHelper metaDataHelper;

	/**
	 * Created once on the first capture and shown again for later captures.
	 */
	private ProgressDialog saveImageDialog;

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, FLURRY_AGENT_ID);
		metaDataHelper = new ApplicationMetaDataHelper(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("variation", metaDataHelper.property("variation"));
		FlurryAgent.onEvent("onStart", params);
	}

	/***
	 * Ends the Flurry session
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Drops the large pixel buffers and recycles the bitmap so their memory can be reclaimed
		// before the camera is released.
		pictureRGBBuffer = null;
		rgbBuffer = null;

		if (previewBitmap != null) {
			previewBitmap.recycle();
		}
		previewBitmap = null;

		tryDestroyCamera();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// finish() only asks for the activity to close; the rest of onCreate still runs after an
		// ad setup failure.
		try {
			initAdControl(R.id.adLayout);
		} catch (IOException e) {
			FlurryAgent.onError("onCreate", e.getMessage(), e.toString());
			finish();
		}

		menuContainer = findViewById(R.id.menu_container);
		menuTrigger = findViewById(R.id.btn_menu_trigger);
		takePictureButton = findViewById(R.id.btn_take_picture);

		scanlinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		scanlinePaint.setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.scanline),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// DARKEN keeps the darker of the overlay and the frame for each pixel, so the scanlines
		// can only dim the image.
		scanlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		scanlinePaint.setAlpha(5);

		// Grab the layout animation xml
		menuContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this,
				R.anim.layout_slide_in));

		// Yields a path such as <external storage>/Pictures/NightVisionCamera/, created at once if
		// it does not exist.
		imageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures"
				+ File.separator + STORAGE_DIRECTORY + File.separator;
		imageDirectory = new File(imageDirectoryPath);
		if (!imageDirectory.exists()) {
			imageDirectory.mkdirs();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The 100x100 size is replaced by the button-derived size each time OnAdjustBrightness
		// opens the popup.
		brightnessPopup = new PopupWindow(inflater.inflate(R.layout.brightness_popup, null, false), 100, 100, false);
		brightnessMenuButton = findViewById(R.id.btn_adjust_brightness);
		brightnessSlider = brightnessPopup.getContentView().findViewById(R.id.brightness_slider);
		// The brightness boost therefore ranges from 0 to 255, starting at 80.
		brightnessSlider.setMax(255);
		brightnessSlider.setProgress(brightnessBoost);

		brightnessSlider.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			}

			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}

			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// The new value takes effect on the next decoded frame and on the next
				// high-quality save.
				brightnessBoost = progress;
			}
		});
	}

	/***
	 * Creates the dialogs identified by the DIALOG_ constants.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Each known DIALOG_ id maps to a helper-built dialog, and other ids fall back to the
		// superclass.
		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogHelper.createAboutDialog(this, metaDataHelper.versionName());
				break;
			case DIALOG_CHANGES:
				dialog = DialogHelper.createDefaultDialog(this, R.string.changes_title, R.string.changes_text);
				break;
			case DIALOG_HELP:
				dialog = DialogHelper.createDefaultDialog(this, R.string.help_title, R.string.help_text);
				break;
			case DIALOG_CAMERA_ERROR:
				dialog = DialogHelper.createDefaultDialog(this, R.string.camera_error_title, R.string.camera_error_text,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the camera error dialog closes the activity, since
								// nothing works without a camera.
								finish();
							}
						});
				break;
			default:
				// no case applicable. Do super work
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Makes the ad visible again after OnHideAd made it invisible.
		if ((getAdContainer() != null) && (getAdContainer().getVisibility() != View.VISIBLE)) {
			getAdContainer().setVisibility(View.VISIBLE);
		}
		// The camera must be open before surfaceChanged, called directly below, can configure it.
		tryCreateCamera();

		// A new holder is registered only when no surface exists yet. When the surface survived
		// the pause, surfaceChanged will not fire again, so it is called here to configure the
		// reopened camera for the surface and restart the preview.
		if (cameraSurfaceHolder == null) {
			cameraView = findViewById(R.id.camera_view);
			cameraView.getHolder().addCallback(this);
		}

		if (cameraSurfaceHolder != null) {
			Rect surfaceFrame = cameraSurfaceHolder.getSurfaceFrame();
			surfaceChanged(cameraSurfaceHolder, PixelFormat.UNKNOWN, surfaceFrame.width(), surfaceFrame.height());
		}

		// The first frame after resuming is converted only once a full updateInterval has passed.
		lastUpdateTime = SystemClock.elapsedRealtime();
		// A fresh thread is needed on each resume because onPause quits the previous thread's
		// looper and that thread then ends.
		converterThread = new ConverterThread();
		converterThread.start();
	}

	@Override
	protected void onPause() {
		// The converter is stopped and joined before the camera is released, so the decode loop
		// has ended when the camera is torn down.
		converterThread.signalStop();
		try {
			converterThread.join();
		} catch (InterruptedException e) {
			err("onPause", e.getMessage(), e);
		}
		tryDestroyCamera();
		super.onPause();
	}

	/***
	 * Tries to open the camera
	 */
	private void tryCreateCamera() {
		// Does nothing if a camera is already held, so it can be called from both onResume and
		// surfaceChanged.
		if (camera == null) {
			try {
				camera = CameraHelper.obtainCamera();
			} catch (RuntimeException e) {
				// On failure camera stays null, and surfaceChanged then shows the camera error
				// dialog.
				err("tryCreateCamera", e.getMessage());
			}
		}
	}

	/***
	 * Stops the timer and the camera preview, then unlocks and releases the
	 * camera.
	 */
	private void tryDestroyCamera() {
		// The timer is cancelled first so PreviewTask stops requesting frames from a camera that
		// is about to be released.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.unlock();
			camera.release();
			camera = null;
		}
	}

	private void err(String id, String msg) {
		err(id, msg, null);
	}

	/**
	 * Shows the message as a toast and reports it to analytics; with an exception, the exception's
	 * class name is used as the error id.
	 */
	private void err(String id, String msg, Exception e) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		if (e != null) {
			FlurryAgent.onError(e.getClass().toString(), id + ": " + msg, e.toString());
		} else {
			FlurryAgent.onError(id, id + ": " + msg, "NightVisionCatchedException");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Storing the holder makes onResume call surfaceChanged itself when it resumes with the
		// surface still alive.
		cameraSurfaceHolder = cameraView.getHolder();
	}

	/***
	 * Drops the surface holder and releases the camera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder makes the next onResume register the callback again.
		cameraSurfaceHolder.removeCallback(this);
		cameraSurfaceHolder = null;
		// With previewSize null, startPreview schedules nothing until surfaceChanged sets a new
		// size.
		previewSize = null;
		tryDestroyCamera();
	}

	/***
	 * Configures the camera for the new surface size, allocates the preview
	 * buffers and starts the preview.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		tryCreateCamera();

		if (camera == null) {
			showDialog(DIALOG_CAMERA_ERROR);
		} else {
			Camera.Parameters parameters = camera.getParameters();
			// If the helper finds no supported size for this surface, the method stops here and
			// the preview is not started.
			previewSize = CameraHelper.getPreviewSize(width, height, parameters);
			if (previewSize == null) {
				err("surfaceChanged", "No preview size found for size: " + width + "x" + height);
				return;
			}
			parameters.setPreviewSize(previewSize.width, previewSize.height);

			CameraHelper.setDefaultParameters(parameters);

			pictureSize = parameters.getPictureSize();

			// Needs width*height ints, e.g. 2048x1536 gives 3145728 ints; after an
			// OutOfMemoryError it retries once after a gc, and a second failure is not caught.
			if (highQualityScreenshots) {
				try {
					pictureRGBBuffer = new int[pictureSize.width * pictureSize.height];
				} catch (OutOfMemoryError e) {
					System.gc();
					pictureRGBBuffer = new int[pictureSize.width * pictureSize.height];
				}
			}

			// The helper picks a supported preview format; if it returns null the camera is left
			// unconfigured and the preview is not started.
			Integer previewFormat = CameraHelper.getPreviewFormat(parameters);
			if (previewFormat == null) {
				err("surfaceChanged", "PreviewFormat not supported: " + parameters.getPreviewFormat());
				return;
			}
			parameters.setPreviewFormat(previewFormat);

			// short for each pixel (rgb565)
			rgbBuffer = ByteBuffer.allocateDirect(previewSize.width * previewSize.height * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			try {
				previewBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				System.gc();
				previewBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
			}
			screenRect = new Rect(0, 0, width, height);
			previewRect = new Rect(0, 0, previewSize.width, previewSize.height);

			// The parameters are applied only after size and format are settled, then the preview
			// starts.
			camera.setParameters(parameters);
			startPreview();
		}
	}

	private void startPreview() {
		// With no preview size, neither the timer nor the camera preview is started.
		if (previewSize != null) {
			if (timer == null) {
				timer = new Timer();
			}
			// The first frame is requested after 500 ms and then every updateInterval ms (80 by
			// default) at a fixed rate.
			timer.scheduleAtFixedRate(new PreviewTask(), 500, updateInterval);
			camera.startPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Example: last update at 1000 ms and a frame at 1050 ms gives 50 < 80, so the frame is
		// dropped; a frame at 1085 ms is sent and lastUpdateTime becomes 1085.
		if (!paused) {
			long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - lastUpdateTime >= updateInterval) {
				Message decodeYUV420SPMessage = converterThread.handler.obtainMessage(ConverterThread.MSG_PREVIEW);
				// The frame array is passed to the converter thread as is, without copying.
				decodeYUV420SPMessage.obj = data;
				converterThread.handler.sendMessage(decodeYUV420SPMessage);
				lastUpdateTime = currentTime;
			}
		}
	}

	private void toggleMenu() {
		// The menu is shown when currently GONE and hidden otherwise, with the trigger label
		// updated to match.
		if (menuContainer.getVisibility() == View.GONE) {
			menuContainer.setVisibility(View.VISIBLE);
			menuTrigger.setText(R.string.btn_hide_menu);
		} else {
			menuContainer.setVisibility(View.GONE);
			menuTrigger.setText(R.string.btn_show_menu);
		}
	}

	public void OnTakePicture(View v) {
		paused = true;
		takePictureButton.setEnabled(false);
		FlurryAgent.onEvent("take_picture");

		if (saveImageDialog == null) {
			saveImageDialog = ProgressDialog.show(this, getString(R.string.save_title), getString(R.string.save_text), true);
		} else {
			saveImageDialog.show();
		}

		// Saving needs mounted external storage; otherwise the user is asked to unmount it from
		// the computer and the UI is restored at once.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (highQualityScreenshots) {
				camera.setErrorCallback(new Camera.ErrorCallback() {

					@Override
					public void onError(int error, Camera camera) {
						err("Camera.onError", "Error Id: " + error);
					}
				});

				// The high-quality path resets the dialog, the paused flag and the button in the
				// picture callback, and restarts the preview there.
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						saveImageDialog.dismiss();
						paused = false;
						takePictureButton.setEnabled(true);
						try {
							File imageFile = CameraHelper.saveImageHighQuality(NightVisionActivity.this,
																				new File(
																						imageDirectoryPath,
																						SDF.format(new Date()) + ".jpg"),
																				data,
																				pictureRGBBuffer,
																				pictureSize.width,
																				pictureSize.height,
																				brightnessBoost,
																				greenFilter);
							Toast.makeText(NightVisionActivity.this, "Image saved to: " + imageFile.getPath(), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							err("saveFile", e.getMessage(), e);
						}
						camera.startPreview();
					}
				});
			} else {
				try {
					// The low-quality path saves the last converted preview frame, with brightness
					// and filter already applied, and finishes synchronously.
					File imageFile = CameraHelper.saveBitmap(this,
																new File(
																		imageDirectoryPath,
																		SDF.format(new Date()) + ".jpg"),
																previewBitmap);
					Toast.makeText(NightVisionActivity.this, "Image saved to: " + imageFile.getPath(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					err("saveFile", e.getMessage(), e);
				}
				paused = false;
				takePictureButton.setEnabled(true);
				saveImageDialog.dismiss();
			}
		} else {
			Toast.makeText(this, "Please unmount the SDCard from your computer", Toast.LENGTH_LONG).show();
			paused = false;
			takePictureButton.setEnabled(true);
			saveImageDialog.dismiss();
		}
	}

	/***
	 * Buttons to hide and show the settings menu
	 */
	public void OnToggleMenu(View v) {
		toggleMenu();

		// Hiding or showing the menu also closes the brightness popup if it is open.
		if (brightnessPopup.isShowing()) {
			brightnessPopup.dismiss();
		}

		FlurryHelper.OnEventWithParam("menu_toggle_menu", "toggleMenu", "" + (menuContainer.getVisibility() == View.VISIBLE));
	}

	/***
	 * Button to toggle the greenFilter
	 */
	public void OnToggleGreenFilter(View v) {
		greenFilter = !greenFilter;
		FlurryHelper.OnEventWithParam("menu_toggle_filter", "greenFilter", greenFilter + "");
	}

	/***
	 * Button to open the brightnessPopup with the slider
	 */
	public void OnAdjustBrightness(View v) {
		if (brightnessPopup.isShowing()) {
			brightnessPopup.dismiss();
		} else {
			FlurryAgent.onEvent("menu_adjust_brightness");
			// Popup width equals the button width, and its height is the space available below the
			// button offset upward by the button's height.
			brightnessPopup.setWidth(brightnessMenuButton.getMeasuredWidth());
			brightnessPopup.setHeight(brightnessPopup.getMaxAvailableHeight(brightnessMenuButton, -brightnessMenuButton.getMeasuredHeight()));
			// The offsets move the popup one popup-width to the left and one button-height up, so
			// it sits beside the button with its top aligned to the button's top.
			brightnessPopup.showAsDropDown(brightnessMenuButton, -brightnessPopup.getWidth(), -brightnessMenuButton.getMeasuredHeight());
		}
	}

	/***
	 * Button to show all previously taken pictures
	 */
	public void OnShowImages(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(this.imageDirectory), "image/*");
		startActivity(intent);
	}

	/***
	 * Button to hide the ad
	 */
	public void OnHideAd(View v) {
		FlurryAgent.onEvent("menu_hide_ad");
		// INVISIBLE keeps the ad's layout space, and onResume makes it visible again.
		getAdContainer().setVisibility(View.INVISIBLE);
	}

	/***
	 * Button to open the moreapps url
	 */
	public void OnMoreApps(View v) {
		FlurryAgent.onEvent("menu_more_apps");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(metaDataHelper.property("moreapps.url")));
		startActivity(intent);
	}

	/***
	 * Button to show the help dialog
	 */
	public void OnShowHelp(View v) {
		FlurryAgent.onEvent("menu_show_help");
		showDialog(DIALOG_HELP);
	}

	/***
	 * Button to show the about dialog
	 */
	public void OnShowAbout(View v) {
		showDialog(DIALOG_ABOUT);
	}

	/**
	 * Runs its own looper so frame decoding happens off the UI thread, one message at a time, in
	 * arrival order.
	 */
	private class ConverterThread extends Thread {

		public static final int MSG_PREVIEW = 0;
		public Handler handler;

		@Override
		public void run() {
			// The looper must be prepared before the Handler below can bind to it.
			Looper.prepare();

			handler = new Handler(Looper.myLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {

					switch (msg.what) {
						case MSG_PREVIEW:
							try {
								// Writes decoded pixels into rgbBuffer with the current brightness
								// and filter; after an OutOfMemoryError it retries once following
								// a gc.
								CameraHelper.decodeYUV420SPNative((byte[]) msg.obj, rgbBuffer, previewSize.width, previewSize.height, brightnessBoost,
																	greenFilter);
							} catch (OutOfMemoryError e) {
								System.gc();
								CameraHelper.decodeYUV420SPNative((byte[]) msg.obj, rgbBuffer, previewSize.width, previewSize.height, brightnessBoost,
																	greenFilter);
							}
							// The bitmap is updated on the UI thread from the freshly filled
							// buffer.
							mainHandler.post(updatePreview);
							break;
					}

					return true;
				}
			});

			Looper.loop();
		}

		public void signalStop() {
			// Quitting the looper makes Looper.loop in run return, so the thread ends and join in
			// onPause returns.
			handler.getLooper().quit();
		}
	}

	/***
	 * TimerTask which requests the next preview frame at every interval
	 */
	private class PreviewTask extends TimerTask {
		@Override
		public void run() {
			// A one-shot callback delivers a single frame per timer tick rather than every frame
			// the camera produces.
			camera.setOneShotPreviewCallback(NightVisionActivity.this);
		}
	}

	/***
	 * Native library used to decode the preview frames.
	 */
	static {
		// Loads the native library named "fast" once, when the class is initialised.
		System.loadLibrary("fast");
	}

	private Runnable updatePreview = new Runnable() {

		@Override
		public void run() {
			// copyPixelsFromBuffer reads from the buffer's current position and advances it, so
			// the buffer is rewound before each copy.
			rgbBuffer.rewind();
			previewBitmap.copyPixelsFromBuffer(rgbBuffer);

			if (cameraSurfaceHolder != null) {
				// Drawing happens only while a surface exists; surfaceDestroyed clears the holder.
				Canvas c = cameraSurfaceHolder.lockCanvas();
				c.drawBitmap(previewBitmap, previewRect, screenRect, previewPaint);
				// drawPaint fills the whole canvas with the tiled scanline shader on top of the
				// scaled frame.
				c.drawPaint(scanlinePaint);
				cameraSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	};

	/***
	 * Constant to identify the about dialog
	 */
	private static final int DIALOG_ABOUT = 1;

	/***
	 * Constant to identify the changes dialog
	 */
	private static final int DIALOG_CHANGES = 2;

	/***
	 * Constant to identify the help dialog
	 */
	private static final int DIALOG_HELP = 3;

	/***
	 * Constant to identify the Camera error dialog.
	 */
	private static final int DIALOG_CAMERA_ERROR = 4;

}
