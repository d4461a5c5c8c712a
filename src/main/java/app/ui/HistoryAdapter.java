/*
 * Fills a list with one row per HistoryEntry, showing its title and cached favicon. Rows are
 * inflated from history_cell only when the list offers no old view to reuse.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.izoompro.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList entries;
	
	public HistoryAdapter(Context context, ArrayList entries)
	{
		this.context = context;
		this.entries = entries;
	}
	@Override
	public int getCount()
	{
		return entries.size();
	}
	@Override
	public Object getItem(int position)
	{
		// There is no item lookup or stable id here, so any lookup by position goes to the backing
		// list rather than to this adapter.
		return null;
	}
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView==null)
			convertView = View.inflate(context, R.layout.history_cell, null);
		// The list is untyped, so each element is cast here and must be a HistoryEntry.
		HistoryEntry e = (HistoryEntry)entries.get(position);
		((TextView)convertView.findViewById(R.id.text)).setText(e.title);
		ImageView iv = convertView.findViewById(R.id.icon);
		// A null bitmap is passed when no favicon exists, which clears any icon left over from a
		// reused row.
		iv.setImageBitmap(e.loadFavicon(context));
		return convertView;
	}
}
