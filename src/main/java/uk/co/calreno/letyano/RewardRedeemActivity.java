/*
 * Runs the redemption flow for a SurveyCompleteModel as a series of fragments placed in
 * R.id.fragment_content. onCreate starts with EndSurveyRewardVenuesListFragment. The fragments
 * then call back through OnSurveyRewardListener to show a thank-you message, show an extra reward
 * list, or record which tab to return to. That tab is kept across recreation and handed back with
 * RESULT_OK once the thank-you is acknowledged. Location updates only move the lastLocation
 * baseline.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import uk.co.calreno.letyano.fragments.rewards.EndSurveyRewardVenuesListFragment;
import uk.co.calreno.letyano.fragments.rewards.EndSurveyThankYouFragment;
import uk.co.calreno.letyano.models.SurveyModels.SurveyCompleteModel;

public class RewardRedeemActivity extends LocationActivity implements EndSurveyRewardVenuesListFragment.OnSurveyRewardListener {

    /* ARGS */
    public static final String ARG_REWARD = "reward";
    /**
     * Passed unchanged to every venues-list fragment this activity creates; it defaults to false
     * when absent.
     */
    public static final String ARG_OFFLINE = "from_offline";
    ////////////////

    private Location lastLocation;

    private SurveyCompleteModel reward;

    /**
     * Set by showMessage, showExtraReward and onSetTabToJumpBackTo. It is saved across recreation
     * under DoSurveyActivity.ARG_TAB_TO_SHOW and returned under the same key in the result intent.
     */
    private int tabToJumpTo;

    private boolean fromOffline;

    /**
     * Both the model and the offline flag travel as extras, and onCreate reads them back.
     */
    public static Intent getIntent(Context c, SurveyCompleteModel reward, boolean fromOffline) {
        Intent i = new Intent(c, RewardRedeemActivity.class);
        i.putExtra(ARG_REWARD, reward);
        i.putExtra(ARG_OFFLINE, fromOffline);
        return i;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_reward);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText("Redeem Reward");

        reward = (SurveyCompleteModel)getIntent().getSerializableExtra(ARG_REWARD);

        fromOffline = getIntent().getBooleanExtra(ARG_OFFLINE, false);

        // A recreated activity gets its fragments back, so it only takes back its tab.
        if (savedInstanceState != null) {
            tabToJumpTo = savedInstanceState.getInt(DoSurveyActivity.ARG_TAB_TO_SHOW);
            return;
        }

        // add start fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.fragment_content,
                        EndSurveyRewardVenuesListFragment.newInstance(reward, true, false, fromOffline)
                )
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DoSurveyActivity.ARG_TAB_TO_SHOW, tabToJumpTo);
    }

    @Override
    public void locationUpdate(Location newLocation) {
        // Keeps the last fix as a baseline and moves it only after a move of more than 10 metres;
        // no request is made here.
        if(lastLocation == null ||
                lastLocation.distanceTo(newLocation) > 10) {
            lastLocation = newLocation;
        }
    }

    /* ACTION BAR */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;
        }
        return true;
    }

    @Override
    public void showMessage(SurveyCompleteModel surveyCompleteModel, String message, int tabToJumpTo, String imageToShow) {

        // save the tab to jump to here
        this.tabToJumpTo = tabToJumpTo;

        // The thank-you fragment goes through replaceFragment, so it slides in and is pushed on
        // the back stack above the current list.
        replaceFragment(EndSurveyThankYouFragment.newInstance(
                message,
                imageToShow
        ));
    }

    @Override
    public void onThankYouClickedNext() {
        // thank you acknowledged, return the tab to show and finish
        Intent i = new Intent();
        // The caller receives the tab under the same key that onSaveInstanceState uses.
        i.putExtra(DoSurveyActivity.ARG_TAB_TO_SHOW, tabToJumpTo);
        setResult(RESULT_OK, i);

        finish();
    }

    private void replaceFragment(Fragment newFragment) {
        replaceFragment(newFragment, false);
    }

    /**
     * The tag is the back stack count before this push, so the first pushed fragment is tagged "0"
     * and the next "1". A true firstFragment skips the slide-in animation; the one-argument
     * overload always passes false.
     */
    private void replaceFragment(Fragment newFragment, boolean firstFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // add this fragment to backstack, using the count as a unique tag
        String tag = String.valueOf(getSupportFragmentManager().getBackStackEntryCount());
        Log.d("LetYaNo", "Adding fragment with tag: "+tag);
        transaction.addToBackStack(tag);

        // set animations
        if(firstFragment == false)
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, 0, 0);

        transaction.replace(
                R.id.fragment_content,
                newFragment,
                tag);
        // A redeem reply may arrive while the screen is stopped, after its state was saved.
        transaction
                .commitAllowingStateLoss();
        // Runs the replace straight away, so the new fragment is attached by the time this method
        // returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void showExtraReward(SurveyCompleteModel surveyCompleteModel, int tabToJumpTo) {
        this.tabToJumpTo = tabToJumpTo;

        // Opens the extra reward list with its two flags set the other way round from the starting
        // fragment, keeping the same offline flag.
        replaceFragment(EndSurveyRewardVenuesListFragment.newInstance(
                surveyCompleteModel,
                false,
                true,
                fromOffline
        ));
    }

    @Override
    public void onSetTabToJumpBackTo(int tabToJumpTo) {
        this.tabToJumpTo = tabToJumpTo;
    }
}
