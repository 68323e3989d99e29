/*
 * Robolectric tests of the menu, the ad area and the dialogs. Each test starts the activity with
 * NightVisionLauncher.launch and presses visible buttons by their text with press, which idles the
 * main looper after the click. The tests then read back what Robolectric's shadows recorded: view
 * visibility, button labels, started intents, the latest AlertDialog and the captured log.
 */
package mobi.obvalia.android.nightvision;

import static android.os.Looper.getMainLooper;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.gradient;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.launch;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.press;
import static mobi.obvalia.android.nightvision.NightVisionLauncher.showFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import mobi.obvalia.android.nightvision.view.helper.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void launchShowsTheScreenWithAdAreaAndHiddenMenu() {
		NightVisionActivity app = launch().get();

		assertNotNull(app.findViewById(R.id.main));
		assertEquals(View.GONE, app.findViewById(R.id.menu_container).getVisibility());
		assertEquals(app.findViewById(R.id.adLayout), app.getAdContainer());
		assertEquals(View.VISIBLE, app.getAdContainer().getVisibility());
		// Starting the activity creates the picture folder under the external storage that launch
		// mounts; PicturesTest saves into the same folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/NightVisionCamera").isDirectory());
		// FlurryAgent logs each call under its tag, and the map prints as {name=value}, so the
		// start event and its one parameter are found in Robolectric's captured log.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("onEvent onStart {variation=default}")));
	}

	@Test
	public void menuButtonShowsAndHidesTheMenuAndClosesThePopup() {
		NightVisionActivity app = launch().get();
		ViewGroup menu = app.findViewById(R.id.menu_container);
		Button trigger = app.findViewById(R.id.btn_menu_trigger);

		press(app, "Menu");
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertNotNull(menu.getLayoutAnimation());
		assertEquals("Hide menu", trigger.getText().toString());

		// The brightness popup is opened first, so that hiding the menu can be seen to close it
		// too.
		press(app, "Brightness");
		press(app, "Hide menu");
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals("Menu", trigger.getText().toString());
		// brightnessPopup is a private field of the activity, so it is read by reflection.
		assertFalse(ReflectionHelpers.<PopupWindow> getField(app, "brightnessPopup").isShowing());
	}

	@Test
	public void hiddenAdShowsAgainAfterPauseAndResume() throws Exception {
		ActivityController<NightVisionActivity> app = launch();
		showFrame(app.get(), gradient(640, 480));
		press(app.get(), "Menu");
		press(app.get(), "Hide ad");
		assertEquals(View.INVISIBLE, app.get().getAdContainer().getVisibility());

		// After pause and resume the ad container is VISIBLE again, even though the button had
		// made it INVISIBLE.
		app.pause().resume();
		assertEquals(View.VISIBLE, app.get().getAdContainer().getVisibility());
	}

	@Test
	public void moreAppsOpensTheManifestsAddress() {
		NightVisionActivity app = launch().get();
		press(app, "Menu");
		press(app, "More apps");

		// Robolectric records started activities instead of running them; getNextStartedActivity
		// hands back the intent the button sent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/apps", intent.getDataString());
	}

	/**
	 * Follows the first child down through nested ViewGroups until it reaches a TextView. An empty
	 * ViewGroup leads to a NullPointerException on the next call, and a leaf that is no TextView
	 * leads to a ClassCastException.
	 */
	private static String text(View view) {
		return view instanceof TextView ? ((TextView) view).getText().toString() : text(((ViewGroup) view).getChildAt(0));
	}

	@Test
	public void helpAboutAndChangesDialogs() {
		NightVisionActivity app = launch().get();
		press(app, "Menu");
		press(app, "Help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(help).getTitle());
		assertEquals(app.getString(R.string.help_text), text(shadowOf(help).getView()));
		assertEquals(R.drawable.icon, shadowOf(help).getIconId());
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button click dismisses the dialog through the main looper, so the looper is idled
		// before isShowing is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(help.isShowing());

		press(app, "About");
		// The About text ends with the version the activity reports.
		assertTrue(text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).endsWith("Version: 1.0"));

		// Dialog id 2 gives the Changes dialog.
		app.showDialog(2);
		assertEquals("Changes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// a version that can't be read
		AlertDialog about = (AlertDialog) DialogHelper.createAboutDialog(app, null);
		about.show();
		// A null version, which ApplicationMetaDataHelper.versionName returns when the package
		// can't be found, is printed as unknown.
		assertTrue(text(shadowOf(about).getView()).endsWith("Version: unknown"));
	}
}
