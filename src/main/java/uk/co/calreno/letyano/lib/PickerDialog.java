/*
 * Shows a titled list of models in a dialog and reports the tapped one to the subclass's
 * onItemSelected. A long-press hook, onItemLongPress, does nothing by default. Views are found in
 * initView, which runs inside the MGDialog constructor, so the constructor body can use listView
 * and text_title straight away. Each row shows its model through ArrayAdapter's default text,
 * which is the model's toString.
 */
package uk.co.calreno.letyano.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.BaseModel;

public abstract class PickerDialog extends MGDialog {

	private boolean showSearch;
	private ListView listView;
	private ArrayAdapter mAdapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private TextView text_title;

	public PickerDialog(Activity activity, ArrayList<? extends BaseModel> models, final boolean showSearch, final String title) {
		// Delegates with no extra message text.
		this(activity, models, showSearch, title, null);
	}

	public PickerDialog(Activity activity, final ArrayList<? extends BaseModel> models, final boolean showSearch, final String title, final String textMsg) {
		super(activity, R.layout.dialog_list);

		this.showSearch = showSearch;

		mAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, models);

		itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses before the callback, then looks the model up by row position in the
				// list passed to the constructor.
				dialog.dismiss();
				PickerDialog.this.onItemSelected(models.get(position));
			}
		};

		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(mAdapter);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				PickerDialog.this.onItemLongPress(models.get(position));
				// Returning true consumes the long press, so no click is delivered as well.
				return true;
			}
		});

		text_title.setText(title);
	}

	public void onItemLongPress(BaseModel model) {

	}

	/**
	 * Hook for filtering by search text; by default it returns the list unchanged.
	 */
	public ArrayList<? extends BaseModel> onTextChange(ArrayList<? extends BaseModel> models, String text) {
		return models;
	}

	public abstract void onItemSelected(BaseModel baseModel);

	@Override
	protected void initView(Dialog dialog, View view) {

		text_title = view.findViewById(R.id.text_title);
		listView = view.findViewById(R.id.list_view);

	}

}
