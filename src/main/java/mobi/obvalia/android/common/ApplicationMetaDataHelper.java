package mobi.obvalia.android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

/**
 * Reads the application's own manifest: its meta-data entries and its versionName.
 */
public class ApplicationMetaDataHelper {

	private final Context context;

	public ApplicationMetaDataHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return the value of the manifest meta-data entry with this name, or null if there is none
	 */
	public String property(String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the manifest's versionName, or null if it can't be read
	 */
	public String versionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
