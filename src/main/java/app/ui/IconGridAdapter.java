/*
 * Supplies a grid with image views, one for each drawable id in the given array, all tinted white.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconGridAdapter extends BaseAdapter
{
	private Context context;
	private int[] iconResIds;
	
	public IconGridAdapter(Context context, int[] iconResIds)
	{
		this.context = context;
		this.iconResIds = iconResIds;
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
		// A reused view is cast straight to ImageView because this adapter only ever creates
		// ImageViews.
		if(convertView == null)
			convertView = new ImageView(context);
		ImageView iv = (ImageView)convertView;
		iv.setImageResource(iconResIds[position]);
		// The tint is reapplied on every bind, so each icon shows as a white shape whatever its
		// own colors are.
		iv.setColorFilter(Color.WHITE);
		return convertView;
	}
}
