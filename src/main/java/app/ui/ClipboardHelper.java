/*
 * Puts text on the system clipboard as a plain-text clip under the given label, and returns false
 * instead of throwing when anything fails.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper
{
	public boolean copyToClipboard(Context context, String title, String text)
	{
		try
		{
			((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(title, text));
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
