/*
 * Builds popup menu rows from parallel arrays of icon ids and labels, drawing the selected row in
 * bold yellow and the others in plain white. The row count comes from the icon array, so the
 * labels array needs at least as many entries. The row background depends on the shared
 * MainActivity.privateMode flag, which is read each time a row is bound.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.izoompro.MainActivity;
import com.meldatia.app.izoompro.R;

public class PopupMenuAdapter extends BaseAdapter
{
	private Context context;
	private int[] iconResIds;
	private String[] labels;
	private int selectedIndex;
	
	public PopupMenuAdapter(Context context, int[] iconResIds, String[] labels, int selectedIndex)
	{
		this.context = context;
		this.iconResIds = iconResIds;
		this.labels = labels;
		this.selectedIndex = selectedIndex;
	}
	@Override
	public int getCount()
	{
		return iconResIds.length;
	}
	@Override
	public Object getItem(int position)
	{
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
		if (convertView==null)
			convertView = View.inflate(context, R.layout.popup_menu_cell, null);
		TextView txt = convertView.findViewById(R.id.text);
		txt.setText(labels[position]);
		int icon = iconResIds[position];
		// The selected entry is identified by its icon resource id
		boolean selected = icon==selectedIndex;
		ImageView iv = convertView.findViewById(R.id.icon); 
		// Color, typeface and background are all set on every bind, because a recycled row may
		// still carry the previous row's highlight.
		iv.setColorFilter(selected ? Color.YELLOW : Color.WHITE);
		iv.setImageResource(icon);
		txt.setTextColor(selected ? Color.YELLOW : Color.WHITE);
		txt.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		// Private mode picks the first of two fixed fills. Because the flag is read per bind, a
		// change only shows once rows are redrawn.
		convertView.setBackgroundColor(MainActivity.privateMode ? 0xff222222 : 0xff5d9429);
		return convertView;
	}
}
