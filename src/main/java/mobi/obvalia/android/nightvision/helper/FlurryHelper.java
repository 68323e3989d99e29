/*
 * Reports an analytics event through FlurryAgent with one parameter, wrapped into a map holding
 * just that name and value.
 */
package mobi.obvalia.android.nightvision.helper;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

	/**
	 * Reports the event with a single parameter
	 */
	public static void OnEventWithParam(String event, String param, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(param, value);
		FlurryAgent.onEvent(event, params);
	}
}
