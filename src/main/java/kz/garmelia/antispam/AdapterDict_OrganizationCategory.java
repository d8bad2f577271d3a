package kz.garmelia.antispam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.List;

/**
 * One row per organization category: its name and a tick. The row's TextView and CheckBox are kept
 * as the row's tags, which MainActivity.onItemClick reads back.
 */
public class AdapterDict_OrganizationCategory extends ArrayAdapter<Dict_OrganizationCategoryItem>
{
	private final Activity context;

	public AdapterDict_OrganizationCategory(Activity context, List<Dict_OrganizationCategoryItem> list)
	{
		super(context, R.layout.dict_organizationcategory_item, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// Inflated only for a new row; the listener and tags set here stay with the view when
			// the list reuses it.
			view = context.getLayoutInflater().inflate(R.layout.dict_organizationcategory_item, parent, false);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox_OrgName);
			// The tick is kept in the item, so a reused row shows the right state.
			checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					((Dict_OrganizationCategoryItem) buttonView.getTag()).setSelected(isChecked);
				}
			});
			// View.setTag with a key needs a resource id, so the view ids serve as keys.
			view.setTag(R.id.textView_OrgName, view.findViewById(R.id.textView_OrgName));
			view.setTag(R.id.checkBox_OrgName, checkbox);
		}

		Dict_OrganizationCategoryItem item = getItem(position);
		CheckBox checkbox = (CheckBox) view.getTag(R.id.checkBox_OrgName);
		// The tag must be set before setChecked. On a reused row setChecked fires the listener,
		// which writes to whatever item the tag then holds, so the old item would get the new
		// item's tick.
		checkbox.setTag(item);
		checkbox.setChecked(item.isSelected());
		((TextView) view.getTag(R.id.textView_OrgName)).setText(item.getName());
		return view;
	}
}
