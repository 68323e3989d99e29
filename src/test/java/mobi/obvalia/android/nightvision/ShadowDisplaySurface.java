package mobi.obvalia.android.nightvision;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface, the host's part: the holder's canvas draws into a bitmap of
 * the surface's size.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder extends FakeSurfaceHolder {
		/** what the surface shows */
		public Bitmap picture;
		/** how many pictures were posted */
		public int posts;

		/** creates the surface, then changes it to width x height, as the display does */
		public void show(int width, int height) {
			picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
				callback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGB_565, width, height);
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, picture.getWidth(), picture.getHeight());
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(picture);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posts++;
		}
	}
}
