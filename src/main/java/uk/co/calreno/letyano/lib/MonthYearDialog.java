/*
 * Lets the user pick a month and a year from two lists and passes them to the subclass's
 * onSaveClicked as numbers. The selection is held as list indices in selectedMonth and
 * selectedYear, with -1 meaning none. Tapping a row or calling a FromValue setter updates both the
 * index and the rows' selected flags, then redraws. Save shows a toast and goes no further until
 * both a month and a year are chosen.
 */
package uk.co.calreno.letyano.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.SelectRow;

public abstract class MonthYearDialog extends MGDialog {

	public ListView listMonth;
	public ListView listYear;
	public ListAdapter adapterMonth;
	public ListAdapter adapterYear;
	private String[] years;
	private String[] months;
	private ArrayList<ListModel> listModelsMonth;
	private ArrayList<ListModel> listModelsYear;

	public int selectedMonth = -1;
	public int selectedYear = -1;

	public MonthYearDialog(Activity activity) {
		super(activity, R.layout.dialog_month_year);
	}

	@Override
	protected void initView(Dialog dialog, View view) {

		this.months = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
		// Index 0 is the current year and index 99 is 99 years earlier, so a year index maps
		// straight back through this array.
		this.years = new String[100];

		// The last 100 years, newest first
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int index = 0;
		for (int y = year; y > year - 100; y--) {
			this.years[index++] = String.valueOf(y);
		}

		this.listMonth = view.findViewById(R.id.list_month);
		this.listYear = view.findViewById(R.id.list_year);

		// initView runs in MGDialog's constructor, before the initialisers above give -1.
		selectedMonth = selectedYear = -1;
		listModelsMonth = new ArrayList<ListModel>();
		for (int i = 0, l = this.months.length; i < l; i++) {
			// selectedMonth and selectedYear are -1 here, so every month and year row starts
			// unticked.
			listModelsMonth.add(new SelectRow(this.months[i], (i == selectedMonth)));
		}
		adapterMonth = new ListAdapter(this.activity, R.layout.row_item, listModelsMonth);
		listMonth.setAdapter(adapterMonth);

		listModelsYear = new ArrayList<ListModel>();
		for (int i = 0, l = this.years.length; i < l; i++) {
			listModelsYear.add(new SelectRow(this.years[i], (i == selectedYear)));
		}

		adapterYear = new ListAdapter(this.activity, R.layout.row_item, listModelsYear);
		listYear.setAdapter(adapterYear);

		listMonth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				setSelectedMonth(index);
			}
		});

		listYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				setSelectedYear(index);
			}
		});

		Button button_save = view.findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (selectedMonth == -1) {
					Toast.makeText(activity, "Please select month", Toast.LENGTH_SHORT).show();
				} else if (selectedYear == -1) {
					Toast.makeText(activity, "Please select year", Toast.LENGTH_SHORT).show();
				} else {
					// Converts the 0-based month index to 1-12 and parses the year text; month
					// index 2 with year index 0 gives month 3 and the current year.
					onSaveClicked(selectedMonth + 1, Integer.parseInt(getSelectedYear()));
				}
			}
		});
	}

	/**
	 * index must be a valid row position; every other row is unticked, so at most one month is
	 * ticked.
	 */
	public void setSelectedMonth(int index) {
		this.selectedMonth = index;
		for (ListModel model : listModelsMonth) {
			((SelectRow) model).selected = false;
		}
		((SelectRow) listModelsMonth.get(index)).selected = true;
		adapterMonth.notifyDataSetChanged();
	}

	public void setSelectedYear(int index) {
		this.selectedYear = index;
		for (ListModel model : listModelsYear) {
			((SelectRow) model).selected = false;
		}
		((SelectRow) listModelsYear.get(index)).selected = true;
		adapterYear.notifyDataSetChanged();
	}

	/**
	 * value is 1-based, so 3 ticks March at index 2; a value outside 1-12 ticks nothing and leaves
	 * selectedMonth at -1.
	 */
	public void setSelectedMonthFromValue(int value) {
		this.selectedMonth = -1;
		int index = 0;
		for (ListModel model : listModelsMonth) {
			((SelectRow) model).selected = (value - 1 == index);
			if (((SelectRow) model).selected) {
				this.selectedMonth = index;
			}
			index++;
		}
		adapterMonth.notifyDataSetChanged();
	}

	/**
	 * Matches the year by its text, so a year outside the 100 listed ticks nothing and leaves
	 * selectedYear at -1.
	 */
	public void setSelectedYearFromValue(int value) {
		this.selectedYear = -1;
		int index = 0;
		for (ListModel model : listModelsYear) {
			((SelectRow) model).selected = (String.valueOf(value).equals(((SelectRow) model).title));
			if (((SelectRow) model).selected) {
				this.selectedYear = index;
			}
			index++;
		}
		adapterYear.notifyDataSetChanged();
	}

	public String getSelectedMonth() {
		// Gives the 1-based month as text, or null when none is chosen.
		return this.selectedMonth == -1 ? null : String.valueOf(this.selectedMonth + 1);
	}

	public String getSelectedYear() {
		// Gives the chosen year's text, or null when none is chosen.
		return this.selectedYear == -1 ? null : this.years[this.selectedYear];
	}

	/**
	 * Called only once both are chosen, with month in 1-12 and year as a full year number.
	 */
	public abstract void onSaveClicked(int month, int year);

}
