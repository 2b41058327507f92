/*
 * Feeds a list of mixed row models to a ListView, letting each model inflate its own layout
 * (viewId) and fill it through buildView. The ArrayAdapter superclass is given no items; the
 * count, view types and views all come from listModels. A null list shows a single loading row,
 * and a position past the end of the list shows a no-results row.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.Survey;

public class ListAdapter extends ArrayAdapter<ArrayList<Survey>> {

	private ArrayList<ListModel> listModels;
	private Context context;
	/**
	 * Distinct model classes in first-seen order, where a class's index is its view type;
	 * TitleRow, SegmentedRow, TitleRow, SliderRow gives TitleRow=0, SegmentedRow=1, SliderRow=2.
	 */
	private ArrayList<Class> types;

	public ListAdapter(Context context, int textViewResourceId, ArrayList<ListModel> listModels) {
		super(context, textViewResourceId);

		this.listModels = listModels;
		this.context = context;

		this.types = new ArrayList<Class>();
		if (this.listModels != null) {
			for (ListModel model : this.listModels) {
				if (!this.types.contains(model.getClass())) {
					this.types.add(model.getClass());
				}
			}
		}
	}

	/**
	 * Only the model list is swapped; types keeps the classes from the constructor's list and is
	 * not recomputed here.
	 */
	public void updateData(ArrayList<ListModel> data) {
		this.listModels = data;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as one row so that the loading row can be drawn.
		return this.listModels == null ? 1 : this.listModels.size();
	}

	public int getViewTypeCount() {
		// A null list has one view type, for the loading row.
		return this.listModels == null ? 1 : this.types.size();
	}

	public int getItemViewType(int position) {
		return this.listModels == null || this.listModels.size() == 0 ? 0 : this.types.indexOf(this.listModels.get(position).getClass());
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v;

		if (this.listModels == null) {
			v = View.inflate(getContext(), R.layout.row_loading, null);
		} else if (position >= this.listModels.size()) {
			v = View.inflate(getContext(), R.layout.row_no_results, null);
		} else {
			final ListModel m = this.listModels.get(position);
			// convertView is ignored and a fresh view is inflated on every call, which the model
			// then fills.
			v = View.inflate(getContext(), m.viewId, null);
			m.buildView(this.context, v);
		}
		return v;
	}

}
