/*
 * Pairs a text with a timestamp and round-trips both through one string, joined by a fixed
 * separator.
 */
package app.ui;

public class StampedText
{
	private long timestamp;
	private String text;
	private final String SEPARATOR = "<_`_>";
	
	public StampedText(long timestamp, String text)
	{
		this.timestamp = timestamp;
		this.text = text;
	}
	public String getText()
	{
		return text;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	@Override
	public String toString()
	{
		return timestamp + SEPARATOR + text;
	}
	public StampedText(String encodedText)
	{
		// The -1 limit keeps empty text, so "5<_`_>" decodes to timestamp 5 and text "".
		String[] params = encodedText.split(SEPARATOR, -1);
		timestamp = Long.parseLong(params[0]);
		text = params[1];
	}
}
