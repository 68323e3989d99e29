/*
 * Stand-in for the ad library's activity (an ad service is not rebuilt here): it keeps the view
 * that initAdControl names as the ad container and shows no ads in it.
 */
package mobi.obvalia.android.adsupport.impl;

import android.app.Activity;
import android.view.View;

import java.io.IOException;

public class AdActivity extends Activity {

	private View adContainer;

	protected void initAdControl(int containerId) throws IOException {
		adContainer = findViewById(containerId);
	}

	public View getAdContainer() {
		return adContainer;
	}
}
