/*
 * Builds the app's alert dialogs, each showing a padded text view whose web links, email addresses
 * and similar text Linkify makes clickable, with an app icon and an OK button. The about dialog
 * shows the about text and then a version line. The generic dialog loads its title and text from
 * resource ids and wraps the text in a scroll view. It can also attach a cancel listener.
 */
package mobi.obvalia.android.nightvision.view.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import mobi.obvalia.android.nightvision.R;

public class DialogHelper {
	public static Dialog createAboutDialog(final Context ctx, String version) {
		String versionStr = version;
		// A null version is shown as the version_unknown string instead.
		if(version == null){
			versionStr = ctx.getString(R.string.version_unknown);
		}

		String aboutText = ctx.getString(R.string.about_text);
		SpannableString aboutTextContent = new SpannableString(aboutText);
	 
		TextView aboutTextView = new TextView(ctx);
		aboutTextView.setPadding(4, 4, 4, 4);
		
		StringBuilder builder = new StringBuilder();
		builder.append(aboutTextContent).append("\n\n").append(ctx.getString(R.string.about_version, versionStr));
		
		aboutTextView.setText(builder);
		// Linkify runs after setText, so links anywhere in the combined text, including the
		// version line, become clickable.
		Linkify.addLinks(aboutTextView, Linkify.ALL);
		
		return new AlertDialog.Builder(ctx)
			.setTitle(ctx.getString(R.string.about_title))
			.setCancelable(true)
			.setIcon(R.drawable.icon)
			.setView(aboutTextView)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
	}
	
	public static Dialog createDefaultDialog(final Context ctx, int titleId, int contentId){
		// Passing null means no cancel listener is attached.
		return createDefaultDialog(ctx, titleId, contentId, null);
	}
	
	public static Dialog createDefaultDialog(final Context ctx, int titleId, int contentId, DialogInterface.OnCancelListener onCancelListener){
		String contentText = ctx.getString(contentId);
		SpannableString contentTextContent = new SpannableString(contentText);
	 
		TextView contentTextView = new TextView(ctx);
		contentTextView.setPadding(4, 4, 4, 4);
		contentTextView.setText(contentTextContent);
		Linkify.addLinks(contentTextView, Linkify.ALL);
		
		// Unlike the about dialog, the text sits in a ScrollView, so long content can scroll.
		ScrollView scrollView = new ScrollView(ctx);
		scrollView.addView(contentTextView);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
			.setTitle(ctx.getString(titleId))
			.setCancelable(true)
			.setIcon(R.drawable.icon)
			.setView(scrollView)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				// Calling cancel rather than dismiss means a cancel listener set on the builder
				// also runs when OK is pressed.
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}
		
		return builder.create();
	}	
}
