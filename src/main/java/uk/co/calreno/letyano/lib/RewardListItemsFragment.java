/*
 * Shows a list of rewards in an MGListFragment using the row_reward layout, and picks each row's
 * status banner from rowType. The rewards and rowType travel in the argument bundle from
 * createRewardListItemInstance to onCreate. A tapped row goes to onItemChosenListener when one is
 * set, and otherwise opens RewardRedeemedActivity with the reward and rowType. A pull to refresh
 * is ended at once and passed on to the onRefreshTriggered listener.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.RewardRedeemedActivity;
import uk.co.calreno.letyano.fragments.mainfragments.MGListFragment;
import uk.co.calreno.letyano.models.SurveyModels.Reward;

public class RewardListItemsFragment extends MGListFragment<Reward> {
    public OnItemChosen onItemChosenListener;
    public OnRefreshTriggered onRefreshTriggered;

    private static final String ARG_REWARDS = "arg_rewards";
    private static final String ARG_ROW_TYPE = "arg_row_type";
    private int rowType;

    /**
     * rowType is compared in buildView with the ids option_available, option_expired and
     * option_redeemed.
     */
    public static RewardListItemsFragment createRewardListItemInstance(ArrayList<Reward> rewards, int rowType) {
        RewardListItemsFragment fragment = new RewardListItemsFragment();

        Bundle b = new Bundle();
        b.putSerializable(ARG_REWARDS, rewards);
        b.putInt(ARG_ROW_TYPE, rowType);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The passed list is only the first data: when the fragment is added again, the newer data
        // already held by the base class is kept.
        ArrayList<Reward> newData = (ArrayList<Reward>)getArguments().getSerializable(ARG_REWARDS);
        if(newData != null && data == null) {
            data = newData;
        }

        // rowType is read from the arguments on every onCreate, unlike the data above.
        rowType = getArguments().getInt(ARG_ROW_TYPE);
        withRowId(R.layout.row_reward);
    }

    @Override
    public void onItemChosen(Reward chosenItem) {
        // A set listener takes precedence, so the default activity is not opened.
        if(onItemChosenListener != null) {
            onItemChosenListener.onRowChosen(chosenItem);
        } else {
            startActivity(RewardRedeemedActivity.getIntent(getActivity(), chosenItem, rowType));
        }
    }

    @Override
    public void buildListRow(Context context, View row, Reward reward) {
        buildView(context, row, reward, rowType);
    }

    @Override
    public void onRefreshTriggered() {
        // The refresh is marked finished before the listener runs; this class loads nothing on its
        // own.
        refreshFinished();
        if(onRefreshTriggered != null) {
            onRefreshTriggered.onRefreshTriggered();
        }
    }

    /**
     * Views are looked up on each call because rows may be reused.
     */
    private void buildView (Context c, View view, Reward reward, int redeemType) {
        ImageView image = view.findViewById(R.id.image);
        ImageView venue_logo = view.findViewById(R.id.venue_logo);
        TextView text_title = view.findViewById(R.id.text_title);
        TextView text_venue = view.findViewById(R.id.text_venue);

        if (reward != null) {
            ImageLoader.getInstance().displayImage(reward.getListingImage(), image);
            ImageLoader.getInstance().displayImage(reward.logo, venue_logo);
            text_title.setText(reward.name);
        }

        // Compares available-from with the current time in milliseconds. Example: a reward
        // available from one hour ahead shows "Unavailable until" with the available-from
        // gradient; one already available shows "Available until" with its expiry date.
        if (redeemType == R.id.option_available) {
            long currentTimestamp = new Date().getTime();

            if (reward.timestamp_available_from > currentTimestamp) {
                text_venue.setBackgroundDrawable(getResources().getDrawable(R.drawable.available_from_gradient));
                text_venue.setText("Unavailable until " + reward.getAvailableFromDateFormattedShort());
            } else {
                text_venue.setBackgroundDrawable(getResources().getDrawable(R.drawable.available_gradient));
                text_venue.setText("Available until " + reward.getExpiryDateFormattedShort());
            }
        } else if (redeemType == R.id.option_expired) {
            text_venue.setBackgroundDrawable(getResources().getDrawable(R.drawable.expired_gradient));
            text_venue.setText("Expired " + reward.getExpiryDateFormattedShort());
        }else if (redeemType == R.id.option_redeemed) {
            text_venue.setBackgroundDrawable(getResources().getDrawable(R.drawable.redeemed_gradient));
            text_venue.setText("Redeemed " + reward.getRedeemedDateFormattedShort());
        }
    }

    /**
     * Implemented by the host to reload the list when the user refreshes.
     */
    public interface OnRefreshTriggered {
        public void onRefreshTriggered();
    }

    /**
     * Implemented by the host to handle a tapped reward itself.
     */
    public interface OnItemChosen {
        public void onRowChosen(Reward chosenItem);
    }
}
