/*
 * Builds a filter sheet inside a full-screen dialog: a sort-order segment, a distance slider,
 * venue-type checkboxes and a Filter button. rebuildView creates fresh row models and a new
 * ListAdapter each time. One item-click listener turns taps into the shared selectedOptions list
 * and the rows' selected flags. The dialog does not read the row values itself; on Filter or Reset
 * it only calls SaveListener.onOptionsSaved, so the owner reads the public row fields and
 * selectedOptions. setVenueTypeItems must be called before the first show for the type rows to
 * appear, because the constructor's build runs with no venue types.
 */
package uk.co.calreno.letyano.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.SegmentedRow;
import uk.co.calreno.letyano.models.ListModels.SelectRowFilter;
import uk.co.calreno.letyano.models.ListModels.SimpleButtonRow;
import uk.co.calreno.letyano.models.ListModels.SliderRow;
import uk.co.calreno.letyano.models.ListModels.TitleRow;
import uk.co.calreno.letyano.models.User;
import uk.co.calreno.letyano.models.VenueTypeItem;

public class FilterDialog extends MGDialog {

	public SimpleButtonRow doneButton;
	/**
	 * Set by the first show or by any rebuild that had venue types; once true, show no longer
	 * rebuilds, so a later setVenueTypeItems call only takes effect on Reset.
	 */
	public boolean hasInited;
	public ListAdapter adapter;
	public ListView listView;

	public SelectRowFilter selectRowAll;
	public Button btn_reset;
	public SegmentedRow orderByRow;
	public SliderRow distanceSliderRow;

	public boolean allOption = true;
	/**
	 * Ids of the ticked venue types in tap order, where empty means All; each rebuild replaces it
	 * with a new list, so a reference to the old list stops seeing changes.
	 */
	public ArrayList<Integer> selectedOptions;

	public int filterType = R.id.option_distance;
	private Activity ownerActivity;
	private ArrayList<VenueTypeItem> venueTypeItems;
	private FilterDialog.SaveListener saveListener;

	public interface SaveListener {
		public void onOptionsSaved();
	}

	public FilterDialog(Activity activity, SaveListener listener) {
		super(activity, R.layout.dialog_filter);
		this.ownerActivity = activity;
		saveListener = listener;

		// initView has already run inside the super constructor, so listView exists here;
		// venueTypeItems is still null, so this first build has only the All type row.
		rebuildView();
	}

	@Override
	protected void initView(Dialog dialog, View view) {
		this.listView = view.findViewById(R.id.list_view);
		btn_reset = view.findViewById(R.id.btn_reset);

		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Constants.addAnalyticsHit(ownerActivity, "Actions", "Button Press", "Reset Filter");

				// Reset discards every selection by rebuilding from the stored default sort, then
				// notifies the listener just as a save would.
				rebuildView();
				if (saveListener != null) {
					saveListener.onOptionsSaved();
				}

			}
		});
	}

	public void show() {
		super.show();

		// Rebuilds once on first show so venue types set after construction are picked up.
		if (!hasInited) {
			hasInited = true;
			rebuildView();
		}
	}

	private void rebuildView() {
		selectedOptions = new ArrayList<Integer>();

		// Maps the stored default order to a segment: "popularity" to option_popular, "value" to
		// option_reward, and null or any other text to option_distance.
		String defaultSort = User.getDefaultOrder(ownerActivity);
		this.filterType = R.id.option_distance;
		if (defaultSort != null) {
			if (defaultSort.equals("popularity")) {
				this.filterType = R.id.option_popular;
			} else if (defaultSort.equals("value")) {
				this.filterType = R.id.option_reward;
			}
		}

		orderByRow = new SegmentedRow(filterType);
		distanceSliderRow = new SliderRow(0, 10);

		doneButton = new SimpleButtonRow("Filter");

		final ArrayList<ListModel> listModels = new ArrayList<ListModel>();
		listModels.add(new TitleRow("SORT BY"));
		listModels.add(orderByRow);
		listModels.add(new TitleRow("DISTANCE"));
		listModels.add(distanceSliderRow);
		listModels.add(new TitleRow("TYPE"));
		// The All row carries id 0 and starts ticked, which matches the empty selectedOptions.
		selectRowAll = new SelectRowFilter(R.drawable.venue, "All", true, 0, true);
		listModels.add(selectRowAll);

		// Fill the rest of the list with the venue types
		if (venueTypeItems != null) {
			hasInited = true;
			Resources r = ownerActivity.getResources();
			for (VenueTypeItem item : venueTypeItems) {
				// The icon is the drawable whose resource name equals the type name; getIdentifier
				// gives 0 when none exists.
				final int icon = r.getIdentifier(item.name, "drawable", ownerActivity.getPackageName());
				// Title-cases the name, so "COFFEE" becomes "Coffee".
				final String title = item.name.substring(0, 1).toUpperCase() + item.name.substring(1).toLowerCase();
				listModels.add(new SelectRowFilter(icon, title, false, item.id, true));
			}
		}

		listModels.add(doneButton);

		// A new adapter per rebuild keeps its view types in line with the classes in this list.
		adapter = new ListAdapter(this.activity, R.layout.row_item, listModels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// A venue type row (or "All") was tapped
				if (listModels.get(position) instanceof SelectRowFilter) {

					SelectRowFilter sr = (SelectRowFilter) listModels.get(position);
					// Identity comparison against the All row built in this same rebuild.
					if (sr == selectRowAll) {

						// Choosing All clears every type id and unticks all rows, All included,
						// and then ticks All again.
						selectedOptions.clear();
						for (ListModel m : listModels) {
							if (m instanceof SelectRowFilter) {
								((SelectRowFilter) m).selected = false;
							}
						}

						selectRowAll.selected = true;

					} else {

						// Any other row toggles its tick and keeps selectedOptions in step with
						// it.
						sr.selected = !sr.selected;

						if (sr.selected == true) {
							selectedOptions.add(new Integer(sr.id));
						} else {
							// The id is boxed on purpose: remove(Integer) removes by value, while
							// remove(int) would remove by index; unticking id 7 removes 7, not the
							// element at index 7.
							selectedOptions.remove(new Integer(sr.id));
						}

						// All is ticked exactly when no type remains, so unticking the last type
						// turns All back on.
						selectRowAll.selected = (selectedOptions.size() != 0 ? false : true);
					}
					// Redraws the rows so that buildView shows the new selected flags.
					adapter.notifyDataSetChanged();

					// When Filter button is pressed.
				} else if (listModels.get(position) == doneButton) {
					if (saveListener != null) {
						saveListener.onOptionsSaved();
					}
					// The listener runs before the dialog inherited from MGDialog is dismissed.
					dialog.dismiss();
				}
			}
		});
	}

	public void setVenueTypeItems(ArrayList<VenueTypeItem> venueTypeItems) {
		this.venueTypeItems = venueTypeItems;
	}

}
