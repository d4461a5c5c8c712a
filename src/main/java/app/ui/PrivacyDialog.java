/*
 * Shows the bundled privacy page in a dialog and stores acceptance in shared preferences under
 * PRIVACY_ACCEPTED. Once accepted, the dialog is just a closable viewer. Before that, the user has
 * to answer it: ACCEPT saves the flag and EXIT ends the whole process.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.meldatia.app.izoompro.R;

public abstract class PrivacyDialog
{
	public static boolean isPrivacyAccepted(SharedPreferences settings)
	{
		return settings.getBoolean("PRIVACY_ACCEPTED", false);
	}
	public static void show(Context context, final SharedPreferences settings)
	{
		WebView webView = new WebView(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Privacy Terms");
		builder.setView(webView);
		if (isPrivacyAccepted(settings))
		{
			builder.setNegativeButton("CLOSE", null);
			builder.setCancelable(true);
		}
		else
		{
			builder.setPositiveButton("ACCEPT", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// apply writes in the background, and later checks read the flag back through
					// isPrivacyAccepted.
					settings.edit().putBoolean("PRIVACY_ACCEPTED", true).apply();
				}
			});
			builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					System.exit(0);
				}
			});
			// Because the dialog is not cancelable, back presses and taps outside it cannot skip
			// the choice.
			builder.setCancelable(false);
		}
		builder.show();
		webView.loadUrl("file:///android_asset/privacy.html");
	}
}
