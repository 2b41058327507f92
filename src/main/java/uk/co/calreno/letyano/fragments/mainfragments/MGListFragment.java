/*
 * Provides an abstract list screen whose adapter reads a shared data field instead of holding its
 * own items. A null list shows one loading row, an empty list shows one no-results row with a
 * configurable message, and otherwise each item gets a row that the subclass fills in
 * buildListRow. Callers push new lists through updateData, which refreshes the adapter once the
 * view exists. Taps go to onItemChosen, and swipe-to-refresh goes to onRefreshTriggered until
 * refreshFinished stops the spinner.
 */
package uk.co.calreno.letyano.fragments.mainfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;

public abstract class MGListFragment<T> extends Fragment {

    public static final String ARG_DATA = "arg_data";

    /**
     * These resource defaults are changed through withLayoutId and withRowId, which take effect
     * only if called before onCreateView inflates the view.
     */
    private int layoutId = R.layout.fragment_list;
    private int listViewId = R.id.list_view;
    private int rowId = R.layout.row_item;
    private ListAdapter adapter;
    private ListView listView;
    private String noResultsMessage;
    private SwipeRefreshLayout swipe_layout;
    /**
     * Null means still loading and an empty list means no results; getCount and getView read this
     * field directly.
     */
    protected ArrayList<T> data;

    public MGListFragment() {
    }

    public MGListFragment withLayoutId(int layoutIdIn) {
        layoutId = layoutIdIn;
        return this;
    }

    public MGListFragment withRowId(int rowIdIn) {
        rowId = rowIdIn;
        return this;
    }

    public void updateData(ArrayList<T> newData) {
        updateData(newData, null);
    }

    public void updateData(ArrayList<T> newData, String noResultsMessageIn) {
        data = newData;
        // Example: updateData(list, null) with an empty list shows "No Results" in the single
        // placeholder row.
        noResultsMessage = (noResultsMessageIn == null) ? "No Results" : noResultsMessageIn;

        reloadData();
    }

    public void reloadData() {
        // The adapter exists only after onCreateView, so data set earlier is simply read when the
        // list is first drawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(layoutId, container, false);

        listView = v.findViewById(listViewId);

        // The adapter holds no items of its own; rows are built in getView from data instead.
        adapter = new MGListFragment.ListAdapter(getActivity(), R.layout.row_item);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The single placeholder row shown for null or empty data fails this check, so
                // tapping it chooses nothing.
                if (data != null && position < data.size()) {
                    T item = data.get(position);
                    onItemChosen(item);
                }
            }
        });

        swipe_layout = v.findViewById(R.id.swipe_layout);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                onRefreshTriggered();
            }
        });

        return v;
    }

    public void refreshFinished() {
        swipe_layout.setRefreshing(false);
    }

    public abstract void buildListRow(Context context, View view, T item);

    public abstract void onRefreshTriggered();

    public abstract void onItemChosen(T item);

    public class ListAdapter extends ArrayAdapter<ArrayList<T>> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {

            // One placeholder row is counted when there is nothing to show: null data gives 1
            // (loading row), an empty list gives 1 (no-results row), and three items give 3.
            if (data == null || data.size() == 0) {
                return 1;
            }

            return data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;
            // Checked before the size test, because data.size() would throw on null.
            if (data == null) {
                rowView = View.inflate(getContext(), R.layout.row_loading, null);

            } else if (position >= data.size()) {
                rowView = View.inflate(getContext(), R.layout.row_no_results, null);

                TextView text_no_results = rowView.findViewById(R.id.text_no_results);
                text_no_results.setText(noResultsMessage == null ? "No Results" : noResultsMessage);

            } else {

                T option = data.get(position);

                rowView = View.inflate(getContext(), rowId, null);

                buildListRow(getActivity(), rowView, option);

            }

            return rowView;
        }
    }
}
