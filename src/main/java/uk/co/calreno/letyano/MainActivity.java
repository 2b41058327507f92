package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.fragments.mainfragments.FavouritesFragment;
import uk.co.calreno.letyano.fragments.mainfragments.MoreFragment;
import uk.co.calreno.letyano.fragments.mainfragments.RewardsFragment;
import uk.co.calreno.letyano.fragments.mainfragments.SurveysFragment;
import uk.co.calreno.letyano.fragments.rewards.EndSurveyRewardVenuesListFragment;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.OfflineSurveyHelper;
import uk.co.calreno.letyano.models.SurveyModels.ModelManager;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;
import uk.co.calreno.letyano.models.User;
import uk.co.calreno.letyano.models.VenueTypeItem;

/**
 * Hosts the four tabbed sections, passes location updates to any section fragment that implements
 * Constants.LocationListener, and routes results back from the detail screens and the place
 * picker.
 */
public class MainActivity extends LocationActivity implements SurveysFragment.OnSurveyListener, MoreFragment.OnMoreOptionListener {

    /**
     * Bundle key for hasInited, so a recreated activity does not run appInit again.
     */
    private static final String KEY_INIT = "has_inited";

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Live fragments keyed by tab position 0 to 3. getItem fills this lazily and instantiateItem
     * records the fragment each page shows, also after recreation, so locationUpdate and
     * onActivityResult reach the fragments that are actually shown. A position not yet created has
     * no entry.
     */
    private HashMap<Integer,Fragment> currentFrags = new HashMap<Integer,Fragment>();

    /**
     * Set true whether appInit succeeds or fails, so onResume does not retry it. Saved in
     * onSaveInstanceState.
     */
    public boolean hasInited = false;

    /**
     * Must differ from 8888, the request code shared by the survey and reward detail screens.
     */
    private static final int PLACE_PICKER_REQUEST = 22222;

    private ArrayList<VenueTypeItem> venueTypeItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Constants.addAnalyticsHit(this, "Actions", "App Launched");

        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_KEY", "YOUR_TWITTER_SECRET");
        // Twitter core and Crashlytics are initialised before the layout is inflated, on every
        // onCreate.
        Fabric.with(this, new TwitterCore(authConfig), new Crashlytics());

        setContentView(R.layout.activity_main);

        // Restores the init flag after recreation, for example after rotation.
        if (savedInstanceState != null) {
            hasInited = savedInstanceState.getBoolean(KEY_INIT, false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Runs on every selection, including a return to tab 0, so the surveys fragment always
            // drops back to its list view. The cast expects key 0 to hold a SurveysFragment.
            @Override
            public void onPageSelected(int i) {
                // reset stuff in fragments when leaving them

                if (currentFrags.get(0) != null) {
                    ((SurveysFragment) currentFrags.get(0)).goBackToSurveysView();
                }

                String section = null;

                // These indices must match getCount and getPageTitle. Any other index sends no
                // analytics hit.
                switch (i) {
                    case 0: section = "Surveys Tab";
                        break;
                    case 1: section = "Rewards Tab";
                        break;
                    case 2: section = "Favourites Tab";
                        break;
                    case 3: section = "More Tab";
                        break;
                }

                if (section != null) {
                    Constants.addAnalyticsHit(MainActivity.this, "Actions", "Button Press", section);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // getTabAt only returns the four tabs after setupWithViewPager has built them from the
        // adapter. Before that it returns null.
        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab_survey));
        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab_rewards));
        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tab_favourites));
        tabLayout.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.tab_more));

        initImageLoader(this);

        // Also called from onResume, so location is requested both on creation and on every
        // resume.
        startGettingLocation();

    }

    @Override
    public void locationUpdate(Location newLocation) {
        // pass to fragments

        if (newLocation != null) {
            Iterator<Map.Entry<Integer,Fragment>> it = currentFrags.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Integer,Fragment> pair = it.next();

                Fragment frag = pair.getValue();

                if (frag instanceof Constants.LocationListener) {
                    ((Constants.LocationListener) frag).onLocationUpdated();
                }
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        Constants.addAnalyticsHit(this, "Actions", "App Became Active");

        // A user id of 0 means no one is logged in. In that case this screen is replaced by the
        // login screen and none of the steps below run.
        if (User.getUserId(this) == 0) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Show the new activity
            startActivity(intent);
            // Destroy this instance of MainActivity
            finish();
        } else {

            // handle location requests

            startGettingLocation();

            // Queued offline surveys are retried on every resume.
            OfflineSurveyHelper.sendAllOfflineItems(this); // send any waiting surveys

            if (hasInited == false) {
                appInit();
            }

        }
    }

    @Override
    public void onSurveyChosen(SurveyMaster survey) {
        // Shares request code 8888 with rewards. onActivityResult tells the outcomes apart by the
        // ARG_TAB_TO_SHOW extra, not by the code.
        startActivityForResult(SurveyDetailActivity.getIntent(this, survey), 8888);
    }

    @Override
    public void onShowMap() {
        // Replaces the cached fragment for position 0 with a new surveys fragment, the type the
        // tab and result handlers cast it to. Because getItemPosition returns POSITION_NONE,
        // notifyDataSetChanged makes the pager instantiate the page again; instantiateItem then
        // records the fragment the pager actually shows.
        currentFrags.put(0, SurveysFragment.newInstance(SurveysFragment.TYPE_SURVEYS));
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRewardChosen(Reward reward) {
        startActivityForResult(RewardDetailActivity.getIntent(this, reward), 8888);
    }

    @Override
    public void onShowPlacePicker() {

        // If Play Services is missing or needs repair, the exception is only logged, no picker
        // opens and no result comes back.
        try {

            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build(this);
            startActivityForResult(intent, PLACE_PICKER_REQUEST);

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

    }
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0 && ! currentFrags.containsKey(position)) {
                currentFrags.put(position, SurveysFragment.newInstance(SurveysFragment.TYPE_SURVEYS)); // generate the list of fragments
            }else if (position == 1 && ! currentFrags.containsKey(position)) {
                currentFrags.put(position, RewardsFragment.newInstance());
            }else if (position == 2 && ! currentFrags.containsKey(position)) {
                currentFrags.put(position, FavouritesFragment.newInstance());
            }else if (position == 3 && ! currentFrags.containsKey(position)) {
                currentFrags.put(position, MoreFragment.newInstance());
            }

            return currentFrags.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored or re-attached is not built by getItem, so the
            // shown fragment is recorded here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            currentFrags.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Surveys";
                    break;
                case 1:
                    title = "Rewards";
                    break;
                case 2:
                    title = "Favourites";
                    break;
                case 3:
                    title = "More";
                    break;
            }

            return title;
        }

        @Override
        public int getItemPosition (Object object){
            // Forces every page to be rebuilt on notifyDataSetChanged. Pages keep their content
            // because getItem returns the cached instance unless the map entry was replaced.
            return POSITION_NONE;
        }
    }

    /**
     * Uses the application context so the ImageLoader singleton does not hold this Activity.
     * ARGB_8888 costs 4 bytes per pixel, so a 200x200 logo takes 160,000 bytes in the memory
     * cache.
     */
    public static void initImageLoader(Context context) {
        // Cache images in memory and on disc by default.

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * onComplete and onFail both mark init as done and push the last known location, so fragments
     * refresh even when init fails.
     */
    private void appInit() {

        Constants.appInit(this, new Constants.OnAppInitListener() {
            @Override
            public void onVenueData(JSONObject data) {
                try {
                    // If "venue_types" is missing, the JSONException is only logged and
                    // venueTypeItems keeps its previous value.
                    venueTypeItems = new ModelManager<VenueTypeItem>().hydrateArray(data.getJSONArray("venue_types"), VenueTypeItem.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                MainActivity.this.hasInited = true;
                MainActivity.this.locationUpdate(getLastLocation());
            }

            @Override
            public void onFail() {
                MainActivity.this.hasInited = true;
                MainActivity.this.locationUpdate(getLastLocation());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(data, this);

                startActivity(RecommendVenueActivity.buildIntent(this, place.getName().toString(), place.getAddress().toString(), place.getLatLng().latitude, place.getLatLng().longitude));
            }
        }else if (requestCode == 8888) {
            if (resultCode == RESULT_OK) {

                // On RESULT_OK the result intent must be non-null. If the extra is missing, the
                // value defaults to R.id.option_available.
                int tabToJumpTo = data.getIntExtra(DoSurveyActivity.ARG_TAB_TO_SHOW, R.id.option_available);

                // ARG_SHOW_SURVEYS switches to the surveys tab and reloads the list. Any other value switches
                // to the rewards tab and is passed to RewardsFragment.setTab. Both paths expect
                // that tab's fragment to be in currentFrags already.
                if (tabToJumpTo == EndSurveyRewardVenuesListFragment.ARG_SHOW_SURVEYS) {
                    // reset the surveys list
                    mViewPager.setCurrentItem(0);
                    ((SurveysFragment) currentFrags.get(0)).resetGetSurveys();

                }else{
                    mViewPager.setCurrentItem(1);
                    ((RewardsFragment) currentFrags.get(1)).setTab(tabToJumpTo);
                }

            }
        }
    }

    /**
     * Null until appInit has parsed the venue data, and stays null if parsing failed.
     */
    public ArrayList<VenueTypeItem> getVenueTypeItems() {
        return venueTypeItems;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super so the value goes into the bundle being saved.
        outState.putBoolean(KEY_INIT, hasInited);
        super.onSaveInstanceState(outState);
    }
}
