/*
 * Turns a shared list of HsCode items into list rows. Each row shows the description with line
 * breaks flattened and "..." appended, plus a checkbox that is ticked when the item's id appears
 * in the activity's cached favourites. Tapping the checkbox hands the toggle to the activity, and
 * tapping the row opens the detail dialog. The list is the same object the activity fills, so the
 * activity must call notifyDataSetChanged after changing it.
 */
package doug.nasc.dspt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import setget.hscodes.R;

public class HsCodeAdapter extends BaseAdapter {
	Context context;
	ArrayList<HsCode> items;
	MainActivity activity;

	public HsCodeAdapter(MainActivity activity, Context context,
			ArrayList<HsCode> items) {
		this.context = context;
		this.items = items;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh row on every call.
		View view = inflater.inflate(R.layout.items, null);
		TextView name = (TextView) view.findViewById(R.id.name);

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.rm_btn);

		final HsCode item = items.get(position);

		// Replaces each "<br>" with a space so the description fits on one line.
		name.setText(item.getDescription().replaceAll("<br>", " ") + "...");

		checkBox.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {			
				activity.refreshFavCheckBox(item.id, checkBox);

			}
		});
		
		// Linear scan of the favourites for each row. Without a match the checkbox keeps the
		// layout's default state.
		ArrayList<HsCode> favList = activity.database.favorites;
		if (favList != null && favList.size() > 0) {

			for (int i = 0; i < favList.size(); i++) {
				if (item.id.equals(favList.get(i).id)) {
					checkBox.setChecked(true);
					break;
				}
			}

		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.showDetail(item.id);
			}
		});

		return view;
	}
}
