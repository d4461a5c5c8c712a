/*
 * Holds one browsing-history record and converts it to and from a tab-separated line of timestamp,
 * url and title. The favicon is loaded lazily from app storage and kept in memory after it is
 * first found.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.URL;

public class HistoryEntry
{
	public HistoryEntry(String entry)
	{
		String[] params = entry.split("\\t", -1);
		update(params[1], params[2]);
		// This is parsed after update because update stamps the current time, and the stored time
		// has to replace it.
		timestamp = Long.parseLong(params[0]);
	}
	public HistoryEntry(String url, String title)
	{
		update(url, title);
	}
	public String url, title;
	public long timestamp;
	public Bitmap favicon;
	
	// Favicons are cached as files named after the host, dots replaced by underscores
	public Bitmap loadFavicon(Context context)
	{
		if (favicon != null) return favicon;
		try
		{
			File faviconFile = new File(context.getFilesDir(), "favicons");
			faviconFile = new File(faviconFile, new URL(url).getHost().replace('.', '_')+".png");
			if (faviconFile.exists())
				return favicon = BitmapFactory.decodeFile(faviconFile.getAbsolutePath());
		}
		catch (Exception e) {}
		// A malformed url or a missing file leads here. Since nothing is cached, the next call
		// looks on disk again.
		return null;
	}
	public void update(String url, String title)
	{
		// Every update refreshes the timestamp, so revisiting an entry marks it as recent.
		this.timestamp = System.currentTimeMillis();
		this.url = url;
		this.title = title;
	}
	@Override
	public String toString()
	{
		return timestamp + "\t" + url + "\t" + title;
	}
}
