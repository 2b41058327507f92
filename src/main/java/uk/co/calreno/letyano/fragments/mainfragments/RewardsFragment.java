/*
 * Shows rewards in three tabs, Available, Redeemed and Expired, which are switched by a radio
 * group. Each tab is a RewardListItemsFragment that is created on first use and swapped into
 * fragment_content. One "rewards-grouped" request fills all three lists and their empty-list
 * messages, then pushes them into whichever tab fragments already exist. Tabs created later take
 * the stored lists. Data is fetched when the page becomes visible, on any pull-to-refresh, and in
 * setTab. Only the Available tab reports a tapped reward to the host through
 * OnSurveyListener.onRewardChosen.
 */
package uk.co.calreno.letyano.fragments.mainfragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.lib.RewardListItemsFragment;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.SurveyModels.ModelManager;
import uk.co.calreno.letyano.models.SurveyModels.Reward;

public class RewardsFragment extends Fragment {

    private SurveysFragment.OnSurveyListener mListener;
    private RadioGroup group_pagetype;
    private RewardListItemsFragment fragmentAvailable;
    private RewardListItemsFragment fragmentRedeemed;
    private RewardListItemsFragment fragmentExpired;
    /**
     * Holds the checked radio button id. It starts at 0, which matches no button, so the first
     * check in onCreateView counts as a change.
     */
    private int currentFragment;
    /**
     * Per-tab empty-list messages from the server. Each is replaced only when its key appears in a
     * response, and stays null until then.
     */
    private String no_results_redeemed;
    private String no_results_available;
    private String no_results_expired;

    /**
     * Null until the first successful response, so a tab created before then is given null.
     */
    private ArrayList<Reward> redeemedRewards;
    private ArrayList<Reward> availableRewards;
    private ArrayList<Reward> expiredRewards;


    public static RewardsFragment newInstance() {
        RewardsFragment fragment = new RewardsFragment();

        return fragment;
    }

    public RewardsFragment() {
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

        View v = inflater.inflate(R.layout.fragment_rewards, container, false);

        group_pagetype = v.findViewById(R.id.group_pagetype);

        group_pagetype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Skips the rebuild when the listener reports the tab that is already shown.
                if (currentFragment != checkedId) {
                    currentFragment = checkedId;
                    fragmentChanged(checkedId);
                }
            }
        });

        // RadioGroup.check fires the change listener. On first creation currentFragment is 0,
        // which differs from option_available, so fragmentChanged shows the Available tab.
        group_pagetype.check(R.id.option_available);

        return v;
    }

    private void fragmentChanged(int newId) {

        // Set here as well because setTab calls this method directly, bypassing the radio
        // listener.
        currentFragment = newId;

        // One shared callback: refreshing any tab reloads all three lists with a single request.
        RewardListItemsFragment.OnRefreshTriggered onRefreshTriggered = new RewardListItemsFragment.OnRefreshTriggered() {
            @Override
            public void onRefreshTriggered() {
                getData();
            }
        };

        if (newId == R.id.option_available) {

            // Each tab fragment is created once and reused; later switches only push the latest
            // stored list and message into it.
            if (fragmentAvailable == null) {

                fragmentAvailable = RewardListItemsFragment.createRewardListItemInstance(availableRewards, R.id.option_available);

                // Only the Available tab forwards a tapped reward to the host.
                fragmentAvailable.onItemChosenListener = new RewardListItemsFragment.OnItemChosen() {

                    @Override
                    public void onRowChosen(Reward chosenItem) {
                        mListener.onRewardChosen(chosenItem);
                    }
                };

                fragmentAvailable.onRefreshTriggered = onRefreshTriggered;
            }

            fragmentAvailable.updateData(availableRewards, no_results_available);
            changeFragment(fragmentAvailable);

        } else if (newId == R.id.option_expired) {

            if (fragmentExpired == null) {
                fragmentExpired = RewardListItemsFragment.createRewardListItemInstance(expiredRewards, R.id.option_expired);
            }

            fragmentExpired.updateData(expiredRewards, no_results_expired);

            fragmentExpired.onRefreshTriggered = onRefreshTriggered;

            changeFragment(fragmentExpired);

        } else {

            if (fragmentRedeemed == null) {
                fragmentRedeemed = RewardListItemsFragment.createRewardListItemInstance(redeemedRewards, R.id.option_redeemed);
            }

            fragmentRedeemed.updateData(redeemedRewards, no_results_redeemed);

            fragmentRedeemed.onRefreshTriggered = onRefreshTriggered;

            changeFragment(fragmentRedeemed);
        }
    }

    private void changeFragment(Fragment f) {

        // commitAllowingStateLoss lets the switch go through even after the activity state is
        // saved, but such a switch can be lost if that saved state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, f)
                .commitAllowingStateLoss();
    }

    private void getData() {

        // null these first (if they are loaded)
        if (fragmentAvailable != null) {
            fragmentAvailable.updateData(null, no_results_available);
        }

        if (fragmentRedeemed != null) {
            fragmentRedeemed.updateData(null, no_results_redeemed);
        }

        if (fragmentExpired != null) {
            fragmentExpired.updateData(null, no_results_expired);
        }


        CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {

            @Override
            public void onSuccess(JSONObject jsonObject) {

                super.onSuccess(jsonObject);

                // Fresh lists are made before parsing. If a JSONException is thrown, lists parsed
                // before it keep their data and the rest stay empty. For example, a bad
                // expired_rewards leaves redeemed and available filled and expired empty.
                redeemedRewards = new ArrayList<Reward>();
                availableRewards = new ArrayList<Reward>();
                expiredRewards = new ArrayList<Reward>();

                try {
                    // optString with a null fallback tests for the key, so getString reads only
                    // messages that exist.
                    if (jsonObject.optString("no_available_rewards_msg", null) != null) {
                        no_results_available = jsonObject.getString("no_available_rewards_msg");
                    }
                    if (jsonObject.optString("no_redeemed_rewards_msg", null) != null) {
                        no_results_redeemed = jsonObject.getString("no_redeemed_rewards_msg");
                    }
                    if (jsonObject.optString("no_expired_rewards_msg", null) != null) {
                        no_results_expired = jsonObject.getString("no_expired_rewards_msg");
                    }

                    redeemedRewards = new ModelManager<Reward>().hydrateArray(jsonObject, "redeemed_rewards", Reward.class);
                    availableRewards = new ModelManager<Reward>().hydrateArray(jsonObject, "available_rewards", Reward.class);
                    expiredRewards = new ModelManager<Reward>().hydrateArray(jsonObject, "expired_rewards", Reward.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Tabs not yet created are skipped; they pick up these stored lists when
                // fragmentChanged creates them.
                if (fragmentAvailable != null) {
                    fragmentAvailable.updateData(availableRewards, no_results_available);
                }

                if (fragmentRedeemed != null) {
                    fragmentRedeemed.updateData(redeemedRewards, no_results_redeemed);
                }

                if (fragmentExpired != null) {
                    fragmentExpired.updateData(expiredRewards, no_results_expired);
                }
            }

            @Override
            public void onFail(RequestError error) {
                Log.d("MS", "Request failed");

                // On failure every created tab shows an empty list with the server error as its
                // message, while the stored lists keep their previous contents.
                if (fragmentAvailable != null) {
                    fragmentAvailable.updateData(new ArrayList<Reward>(), error.error);
                }

                if (fragmentRedeemed != null) {
                    fragmentRedeemed.updateData(new ArrayList<Reward>(), error.error);
                }

                if (fragmentExpired != null) {
                    fragmentExpired.updateData(new ArrayList<Reward>(), error.error);
                }
            }
        };

        RequestParams params = new RequestParams();

        RestClient.get(getActivity(), "rewards-grouped", params, handler, false);
    }

    /*
     triggered when the user swipes on to the page
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible, all three lists are fetched again.
        if (isVisibleToUser) {
            getData();
        }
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

    /**
     * Takes a radio button id such as R.id.option_available. It uses group_pagetype, which is set
     * in onCreateView.
     */
    public void setTab(int currentTab) {

        // check does not fire the listener when the id is already checked, and the listener skips
        // ids equal to currentFragment, so fragmentChanged is also called directly.
        group_pagetype.check(currentTab);
        // fragmentChanged is needed to initialise the fragment
        fragmentChanged(currentTab);

        // Reloads all three lists so the chosen tab shows current data.
        getData();

    }

}
