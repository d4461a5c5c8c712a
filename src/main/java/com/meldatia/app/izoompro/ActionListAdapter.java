/*
 * Backs a list of text rows that all share one tinted icon, marks the single row chosen at
 * construction with its own background, and reports taps on a row's icon, not on the row itself,
 * to the listener by position.
 */
package com.meldatia.app.izoompro;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionListAdapter extends BaseAdapter {

	public interface OnActionSelectedListener {
		void onActionSelected(int index);
	}

	private Context context;
	private OnActionSelectedListener listener;
	private int iconRes;
	private int selectedIndex;
	private String[] items;

	public ActionListAdapter(Context context, String[] items, int iconRes, final int selectedIndex, OnActionSelectedListener listener) {
		this.context = context;
		this.items = items;
		this.iconRes = iconRes;
		this.selectedIndex = selectedIndex;
		this.listener = listener;
	}

	@Override
	public int getCount(){
		return items.length;
	}

	@Override
	public Object getItem(int i){
		return null;
	}

	@Override
	public long getItemId(int i){
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup){
		// A recycled view is reused as is, so every visible property is set again below to clear
		// what the view showed for its previous row.
		if (view == null) view = View.inflate(context, R.layout.action_list_cell, null);
		((TextView) view.findViewById(R.id.text)).setText(items[position]);
		final ImageView iconView = view.findViewById(R.id.icon);
		// The background is set on every call, so a recycled view that was the selected row goes
		// back to white when reused for another position.
		final int bgColor = (position == selectedIndex ? 0xFFFFFFE0 : Color.WHITE);
		iconView.setColorFilter(0xFF660000);
		iconView.setImageResource(iconRes);
		view.setBackgroundColor(bgColor);
		// A new listener is attached on each call, so a recycled icon reports this call's position
		// and not the position of the row it showed before.
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) listener.onActionSelected(position);
			}
		});
		return view;
	}

}
