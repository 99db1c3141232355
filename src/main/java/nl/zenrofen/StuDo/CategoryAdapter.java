/*
 * Adapts a list of FilterRow values for a ListView. refreshData swaps in a whole new list and asks
 * the view to redraw. getView reuses or inflates a checked text row, then sets its indent, text
 * and check mark from that row's own fields.
 */
package nl.zenrofen.StuDo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.List;

/**
 * Rows of the category filter: a category, or one of the subcategories of the open category set
 * in under it, checked when it is on.
 */
public class CategoryAdapter extends BaseAdapter
{
	private final Activity activity;
	private List<FilterRow> rows;
	
	public CategoryAdapter(Activity activity, List<FilterRow> rows, Context context, ListView listview)
	{
		this.activity = activity;
		this.rows = rows;
	}
	
	public void refreshData(List<FilterRow> rows)
	{
		this.rows = rows;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return rows.size();
	}
	
	@Override
	public FilterRow getItem(int position)
	{
		return rows.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, parent, false));
		FilterRow f = rows.get(position);
		// A row counts as a subcategory only when subid is above zero. Zero or less shows the
		// category name and uses caton for the check mark instead.
		boolean sub = f.subid > 0;
		// The indent is 40 or 16 dp, scaled by screen density. On a density of 2, a subcategory
		// gets 80 px and a category 32 px.
		int indent = (int) (activity.getResources().getDisplayMetrics().density * (sub ? 40 : 16));
		row.setPadding(indent, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
		row.setText(sub ? f.subname : f.name);
		row.setChecked(sub ? f.subon > 0 : f.caton > 0);
		return row;
	}
}
