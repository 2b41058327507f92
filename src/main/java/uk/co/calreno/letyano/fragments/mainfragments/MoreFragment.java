/*
 * Builds a fixed "More" menu and shows it as a list with heading rows and tappable item rows.
 * onCreate fills the options list in display order, pairing each item with an icon and an Intent.
 * The adapter and the click listener both index that list by position. A tap starts the option's
 * Intent, except "Recommend a Venue", which asks the host activity to show a place picker through
 * OnMoreOptionListener. "Website" also records an analytics hit. Attaching requires the host to
 * implement that interface.
 */
package uk.co.calreno.letyano.fragments.mainfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.AboutAppActivity;
import uk.co.calreno.letyano.ContactActivity;
import uk.co.calreno.letyano.MainActivity;
import uk.co.calreno.letyano.ProfileActivity;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.models.MoreOption;
import uk.co.calreno.letyano.models.User;

public class MoreFragment extends Fragment {

    private OnMoreOptionListener mListener;
    /**
     * Built once in onCreate and read by position in both the adapter and the click listener, so
     * its order is the order shown on screen.
     */
    private ArrayList<MoreOption> options;
    private ListView listView;

    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();

        return fragment;
    }

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "http://www.venueapp.example";
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));

        // onCreate runs after onAttach, so getActivity is available for the username and the
        // intents. Each group starts with a one-argument entry followed by its items.
        options = new ArrayList<MoreOption>();

        options.add(new MoreOption("ACCOUNT"));
        options.add(new MoreOption(User.getUsername(getActivity()), R.drawable.gender, new Intent(getActivity(), ProfileActivity.class)));

        options.add(new MoreOption("RECOMMEND"));
        // The intent here is not started, because clicks on this title are routed to the host's
        // place picker instead.
        options.add(new MoreOption("Recommend a Venue", R.drawable.recommend, new Intent(getActivity(), MainActivity.class)));

        options.add(new MoreOption("CONTACT"));
        options.add(new MoreOption("Contact Us", R.drawable.contact, new Intent(getActivity(), ContactActivity.class)));

        options.add(new MoreOption("ABOUT"));
        options.add(new MoreOption("App", R.drawable.applogo, new Intent(getActivity(), AboutAppActivity.class)));
        options.add(new MoreOption("Website", R.drawable.website, webIntent));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        listView = v.findViewById(R.id.list_view);

        listView.setAdapter(new MoreFragment.ListAdapter(getActivity(), R.layout.row_item));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions map one-to-one to options because getCount returns options.size().
                MoreOption option = options.get(position);

                // The analytics hit is recorded before the website intent is started below.
                if ("Website".equals(option.title)) {
                    Constants.addAnalyticsHit(getActivity(), "Actions", "Button Press", "Viewed Website");
                }

                // Checked before isTitle, so this entry goes to the host; mListener is set in
                // onAttach and cleared in onDetach.
                if (option.title != null && option.title.equals("Recommend a Venue")) {
                    mListener.onShowPlacePicker();
                } else {

                    // Entries for which isTitle is true start nothing when tapped.
                    if (option.isTitle() == false) {
                        getActivity().startActivity(option.intent);
                    }
                }
            }

        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnMoreOptionListener, otherwise attaching throws.
        if (activity instanceof OnMoreOptionListener) {
            mListener = (OnMoreOptionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity to open a place picker when "Recommend a Venue" is tapped.
     */
    public interface OnMoreOptionListener {
        public void onShowPlacePicker();
    }

    public class ListAdapter extends ArrayAdapter<ArrayList<MoreOption>> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getViewTypeCount() {
            // The two view types match the two row layouts: title rows and item rows.
            return 2;
        }

        @Override
        public int getItemViewType(int pos) {

            // Returns 0 for title rows and 1 for item rows, matching the layout chosen in getView.
            if (options.get(pos).isTitle()) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MoreOption option = options.get(position);

            View rowView = View.inflate(getContext(), (option.isTitle()) ? R.layout.row_title : R.layout.row_item, null);

            TextView text_view = rowView.findViewById(R.id.text_title);

            text_view.setText(option.title);

            // Only item rows get the option's icon, drawn to the left of the text.
            if (option.isTitle() == false) {

                Log.d("LetYaNo", "Setting icon");

                text_view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(option.icon), null, null, null);
            }

            return rowView;
        }

    }
}
