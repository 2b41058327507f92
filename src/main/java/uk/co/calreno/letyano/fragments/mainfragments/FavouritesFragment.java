/*
 * Shows the user's favourite venues in a child list fragment and loads them from the
 * "favourite-venues" endpoint. When the view is created, the list fragment is created once, placed
 * in fragment_content and given the current venue list, and then a request is sent. The response
 * handler stores the venues and the no-results message in fields and pushes them into the list
 * fragment. A pull-to-refresh, or the list's favourite callback, sends the request again.
 * Attaching requires the host activity to implement SurveysFragment.OnSurveyListener.
 */
package uk.co.calreno.letyano.fragments.mainfragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.FavouriteMGListFragment;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.SurveyModels.ModelManager;
import uk.co.calreno.letyano.models.SurveyModels.Venue;

public class FavouritesFragment extends Fragment {

    private SurveysFragment.OnSurveyListener mListener;
    private FavouriteMGListFragment fragmentVenues;
    /**
     * Server-supplied text for an empty list. It is replaced only when a response contains
     * no_results_msg or a request fails, so a later response without the key keeps the earlier
     * text.
     */
    private String noResultsMessage;
    /**
     * Stays null until the first response arrives, so the list fragment is first given null.
     */
    private ArrayList<Venue> favouriteVenues;


    public static FavouritesFragment newInstance() {
        FavouritesFragment fragment = new FavouritesFragment();

        return fragment;
    }

    public FavouritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_favourites, container, false);

        // make sure the first fragment is loaded
        fragmentChanged();
        // Sent after the child list is set up, so the response handler finds fragmentVenues to
        // update.
        getData();

        return v;
    }

    /*
     triggered when the user swipes on to the page
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before the fragment is attached, when getActivity returns
        // null, so the analytics hit is skipped then.
        if (isVisibleToUser && getActivity() != null) {
            Constants.addAnalyticsHit(getActivity(), "Venue", "Favourite");
        }
    }

    private void getData() {
        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {

            @Override
            public void onSuccess(JSONObject jsonObject) {

                super.onSuccess(jsonObject);

                // Reset before parsing, so if a JSONException is thrown the list shown is empty
                // rather than the previous response's venues.
                favouriteVenues = new ArrayList<Venue>();

                try {
                    // optString with a null fallback tests whether the key exists before the
                    // stricter getString reads it.
                    if (jsonObject.optString("no_results_msg", null) != null) {
                        noResultsMessage = jsonObject.getString("no_results_msg");
                    }

                    favouriteVenues = new ModelManager<Venue>().hydrateArray(jsonObject, "venues", Venue.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (fragmentVenues != null) {
                    fragmentVenues.updateData(favouriteVenues, noResultsMessage);
                }
            }

            @Override
            public void onFail(RequestError error) {
                Log.d("MS", "Request failed");

                noResultsMessage = error.error;
                // A failed request shows an empty list, with the error text as its no-results
                // message.
                fragmentVenues.updateData(new ArrayList<Venue>(), noResultsMessage);
            }
        };

        RequestParams params = new RequestParams();

        RestClient.get(getActivity(), "favourite-venues", params, handler, false);
    }

    private void fragmentChanged() {

        // Created only once and reused when the view is recreated, so it keeps its listener and
        // its data.
        if (fragmentVenues == null) {
            fragmentVenues = FavouriteMGListFragment.createInstance(favouriteVenues);
            fragmentVenues.setFavouriteMGListFragmentListener(new FavouriteMGListFragment.OnFavouriteMGListListener() {
                @Override
                public void onFavouritedVenue() {
                    // Clears the list before the favourites are fetched again after a favourite
                    // changes.
                    fragmentVenues.updateData(null);
                    getData();
                }
            }).withRowId(R.layout.row_favourite);
        }

        fragmentVenues.updateData(favouriteVenues);

        // Set on every call, so a pull-to-refresh always sends a new favourites request.
        fragmentVenues.onRefreshTriggered = new FavouriteMGListFragment.OnRefreshTriggered() {
            @Override
            public void onRefreshTriggered() {
                getData();
            }
        };

        changeFragment(fragmentVenues);
    }

    private void changeFragment(Fragment f) {

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, f)
                .commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SurveysFragment.OnSurveyListener) {
            mListener = (SurveysFragment.OnSurveyListener) activity;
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

}
