/*
 * Represents a reward that can be earned and redeemed, built from JSON with nested lists of
 * photos, venues and opening times. The constructor fills the plain fields through hydrate, then
 * rebuilds those lists with ModelManager. When an app survey is attached, the constructor also
 * takes the redeeming venue from it. The other methods format the timestamps through Constants,
 * pick a listing image and check a code typed in by staff against the stored codes.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.models.BaseModel;

public class Reward extends BaseModel {
    public Integer id;
    public String name;
    public String description;
    public String terms_conditions;
    public Long timestamp_expires;
    public Long timestamp_available_from;
    public ArrayList<Photos> photos;
    public Integer current_venue_id;
    public ArrayList<OpeningTime> redeemable_times = new ArrayList<>();
    public ArrayList<Venue> redeemable_venues;
    public Boolean allow_redemption;
    public Integer validate_reward_redeem_code;
    public String redeem_codes;
    public Integer request_reward_redeem_code;
    public String msg_redeemability;
    public Venue redeemed_at_venue;
    public Long timestamp_redeemed;
    public String logo;
    public String reward_type;
    public Integer app_survey_reward_id;


    public Reward(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
        // These assignments replace whatever hydrate put in the list fields; a missing key gives
        // an empty list.
        photos = new ModelManager<Photos>().hydrateArray(someJSON, "photos", Photos.class);
        redeemable_venues = new ModelManager<Venue>().hydrateArray(someJSON, "redeemable_venues", Venue.class);
        redeemable_times = new ModelManager<OpeningTime>().hydrateArray(someJSON, "redeemable_times", OpeningTime.class);

        // isNull is true both for a missing key and for a JSON null. When app_survey is present
        // and hydrate left redeemed_at_venue empty, the venue inside app_survey is used instead. A
        // missing venue key inside app_survey throws JSONException.
        if (!someJSON.isNull("app_survey")) {
            if (redeemed_at_venue == null) {
                JSONObject app_survey = someJSON.getJSONObject("app_survey");
                JSONObject venue = app_survey.getJSONObject("venue");

                redeemed_at_venue = new Venue(venue);
            }
        }
    }

    /**
     * The first photo is the listing image; with no photos, the result is null.
     */
    public String getListingImage() {
        if (photos != null && photos.size() > 0) {
            Photos listingImage = photos.get(0);
            return listingImage.url;
        }

        return null;
    }

    public String getExpiryDateFormatted() {
        return Constants.timestampToFormattedDate(timestamp_expires);
    }

    public String getRedeemedDateFormatted() {
        return Constants.timestampToFormattedDate(timestamp_redeemed);
    }
    public String getExpiryDateFormattedShort() {
        return Constants.timestampToFormattedDateShort(timestamp_expires);
    }

    public String getAvailableFromDateFormattedShort() {
        return Constants.timestampToFormattedDateShort(timestamp_available_from);
    }

    public String getRedeemedDateFormattedShort() {
        return Constants.timestampToFormattedDateShort(timestamp_redeemed);
    }

    public boolean validateStaffCode(String enteredCode) {
        Log.d("LetYaNo", "Redeem Codes: " + redeem_codes);
        //Check entered code against codes stored here.
        String[] redeemCodes = TextUtils.split(redeem_codes, ";");
        for (String redeemCode : redeemCodes) {
            if (redeemCode.equalsIgnoreCase(enteredCode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAutoRedeemed() {
        // Only the exact upper-case type "AUTO" counts; a null type returns false.
        return (reward_type != null && reward_type.equals("AUTO"));
    }


}
