/*
 * Reports whether a list can scroll further, with a positive direction meaning down and any other
 * value meaning up. KitKat and later use the platform check.
 */
package app.util;

import android.os.Build;
import android.widget.ListView;

public abstract class ListScrollUtil
{
	public static boolean canScroll(ListView listView, int direction)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return listView.canScrollList(direction);
		else
		{
			int childCount = listView.getChildCount();
			if (childCount == 0)
				return false;
			
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			if (direction > 0)
			{
				// Down is possible when items lie beyond the last visible child, or when that
				// child extends below the padded bottom. For example, first position 3 with 5
				// children out of 10 items gives 8 < 10.
				int lastChildBottom = listView.getChildAt(childCount-1).getBottom();
				return firstVisiblePosition+childCount < listView.getCount() 
						|| lastChildBottom > listView.getHeight() - listView.getListPaddingBottom();
			}
			else
			{
				// Up is possible when items lie above the first visible one, or when the first
				// child is cut off by the top padding.
				int firstChildTop = listView.getChildAt(0).getTop();
				return firstVisiblePosition > 0 || firstChildTop < listView.getListPaddingTop();
			}
		}
	}
}
