/*
 * Describes one survey offer at a venue: availability flags, venue and logo details, rewards,
 * survey times and distance. The constructor fills the plain fields through hydrate, then rebuilds
 * the list fields with ModelManager and reads request_referral_initials as an integer flag. The
 * helper methods build display text from these fields, such as the distance label and the joined
 * reward names. CanDoSurvey pairs a CanDo value with a message and an icon.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.BaseModel;

public class SurveyMaster extends BaseModel {
    public Integer id;
    public Integer venue_id;
    public String venue_name;
    public String visibility;

    public Boolean priority;


    public Boolean allow_survey;
    public Boolean survey_available_now;

    public String disallow_survey_reason_type;
    public String message;




    public Integer timestamp_reactivates;
    public Integer cfg_reactivation_time_ms;

    public Integer survey_id;
    public Survey survey;


    public String venue_type_id;
    public String venue_logo;
    public String venue_logo_50;
    public String venue_logo_100;
    public ArrayList<Photos> photos;


    public List<AppSurveyReward> app_survey_rewards = new ArrayList<>();
    public List<OpeningTime> survey_times = new ArrayList<>();
    public List<SuveyTimeException> survey_time_exceptions = new ArrayList<>();

    public Boolean venue_open_now;
    public Integer timestamp_now;
    public String today_venue_open_time;
    public String today_venue_close_time;
    public String today_survey_start_time;
    public String today_survey_end_time;

    public Double distance;

    public Integer cfg_times_allowed_per_user;
    public Integer cfg_times_allowed_global;
    public Integer cfg_timestamp_expires;
    public Integer cfg_timestampCommences;
    public String cfg_date_expires;
    public String cfg_date_commences;

    public String concat_reward_name;

    public String terms_conditions;
    public Integer timestamp_last_completed;
    public Integer reward_rank;
    public Boolean favourite_venue;
    public Boolean favourite_app_survey;
    public Integer num_completions;
    public Integer numCompletions_global;
    public Boolean cfg_show_survey_unavailable;
    public Boolean cfg_show_survey_user_limit;
    public Boolean cfg_hide_reward_unredeemable;
    public Boolean cfg_hide_survey_reactivating;
    public Boolean cfg_show_outside_geofence_visible;

    public Boolean request_referral_initials;

    public Venue venue;


    public SurveyMaster(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
        // Each list is rebuilt from its key after hydrate; a missing key gives an empty list, so
        // these lists are never null after construction.
        photos = new ModelManager<Photos>().hydrateArray(someJSON, "photos", Photos.class);
        app_survey_rewards = new ModelManager<AppSurveyReward>().hydrateArray(someJSON, "app_survey_rewards", AppSurveyReward.class);
        survey_times = new ModelManager<OpeningTime>().hydrateArray(someJSON, "survey_times", OpeningTime.class);
        survey_time_exceptions = new ModelManager<SuveyTimeException>().hydrateArray(someJSON, "survey_time_exceptions", SuveyTimeException.class);

        // getInt throws JSONException when the key is absent or is not a number; 1 gives true and
        // any other number gives false.
        request_referral_initials = (someJSON.getInt("request_referral_initials") == 1);
    }

    public String getListingImage() {
        if (photos != null && photos.size() > 0) {
            Photos listingImage = photos.get(0);
            return listingImage.url;
        }

        return null;
    }

    public String getLogoForMap() {
        return venue_logo_50;
    }

    public String getLargeLogoForMap() {
        return venue_logo_100;
    }

    public int getIconForDeny() {
        if (disallow_survey_reason_type.equals("limit")) {

        } else if (disallow_survey_reason_type.equals("location")) {

        } else if (disallow_survey_reason_type.equals("time")) {

        }

        return R.drawable.applogo;
    }

    /**
     * distance is in kilometres. Below 0.1 it is shown in metres, so 0.05 gives "50.0m"; otherwise
     * it is shown in km, so 2.34 gives "2.3km". Both forms have one decimal place.
     */
    public String getDistanceAwayDisplay() {
        DecimalFormat one_d_p = new DecimalFormat("0.0");

        if (distance < 0.1) {
            return one_d_p.format(distance * 1000) + "m";
        } else {
            return one_d_p.format(distance) + "km";
        }
    }

    public String getRewardTitle() {
        ArrayList<String> rewardNames = new ArrayList<>();
        // Every AppSurveyReward must have its reward set, since the reward's name is read here.
        // The names are joined with " & ", so "Coffee" and "Cake" give "Coffee & Cake", and no
        // rewards give an empty string.
        for(AppSurveyReward app_survey_reward : app_survey_rewards) {
            rewardNames.add(app_survey_reward.reward.name);
        }
        return TextUtils.join(" & ", rewardNames);
    }

    public boolean hasMultipleRewards() {
        return app_survey_rewards != null && app_survey_rewards.size() > 1;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing SurveyMaster.
     */
    public class CanDoSurvey {
        public CanDo reason;

        public CanDoSurvey(CanDo theReason) {
            reason = theReason;
        }

        @Override
        public String toString() {
            // Only NO_INTERNET has a message; every other reason returns null, so callers must
            // handle null.
            switch (reason) {
                case NO_INTERNET:
                    return "No internet";
            }
            return null;
        }

        public int getDrawableResource() {
            return R.drawable.applogo;
        }
    }

    public enum CanDo {
        NO_INTERNET,
        GLOBAL_SURVEY_LIMIT,
        PERSONAL_SURVEY_LIMIT,
        SURVEY_WAITING_REACTIVATE,
        LOCATION_SERVICES_DISABLED,
        OUTSIDE_TIMES,
        OUTSIDE_GEOFENCE
    }

}
