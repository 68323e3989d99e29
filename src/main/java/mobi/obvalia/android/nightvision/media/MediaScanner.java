package mobi.obvalia.android.nightvision.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScanner {

	/**
	 * Has the media scanner scan the file, so that it shows up in the gallery
	 */
	public static void scan(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
