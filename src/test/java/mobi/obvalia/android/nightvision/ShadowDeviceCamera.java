package mobi.obvalia.android.nightvision;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device: Robolectric's shadow camera, or, with noCamera set, a device
 * without a camera, where Camera.open() gives null.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	public static boolean noCamera;

	@Implementation
	protected static Camera open() {
		return noCamera ? null : ShadowCamera.open();
	}
}
