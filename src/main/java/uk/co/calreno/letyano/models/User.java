/*
 * Holds the signed-in user's account data and app settings in static fields backed by a single
 * private SharedPreferences file, so all callers share one copy per process. Setters update the
 * field and commit the matching key right away. Most getters return the field and read preferences
 * only when it is null or zero, caching what they load. getUserDetails reloads the credential
 * group (username, password, api key, user id, userdatas id) together; storeUserData and the
 * credential getters rely on it. logout removes the account keys and clears the matching fields.
 */
package uk.co.calreno.letyano.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;

import uk.co.calreno.letyano.lib.Constants;

public class User {

    /**
     * The public fields email, countryCode, postcode, dob and male are never written to
     * preferences by this class, so they exist only in memory.
     */
    public static String username;
    public static String password;
    private static String apiKey;
    private static int userId;
    private static int userdatasId;
    private static String userDisplayName;
    private static String argSocialType;
    public static String email;
    public static String countryCode;
    public static String postcode;
    public static Date dob;
    public static boolean male;
    private static String imageUrl;
    private static String supportingTeam;
    private static int supportingTeamId;
    private static String userLocation;
    private static String defaultOrder;
    private static boolean hasSeenTutorial;

    /**
     * These values double as preference keys for the cached result images; pass one of them to
     * getRedeemedImage.
     */
    public static final String IMAGE_REDEEMED = "img_reward_redeemed";
    public static final String IMAGE_SAVED = "img_reward_saved";
    public static final String IMAGE_QUEUED = "img_survey_queued";
    public static final String IMAGE_SIGNEDUP = "img_signed_up";

    /**
     * Preference keys for server-supplied error texts; callers pass one of these to
     * getErrorMessage.
     */
    public static final String ERROR_UNKNOWN = "msg_unknown_error";
    public static final String ERROR_TIMEOUT = "msg_timeout_error";
    public static final String ERROR_NO_CONNECTION = "msg_no_internet";
    public static final String ERROR_NO_LOCATION = "msg_no_location";
    public static final String ERROR_QUEUED_RECEIVED = "msg_queued_received";

    /**
     * Saves the credentials to the fields and to preferences in a single commit, then calls
     * getUserDetails. That reload also refreshes userdatasId from whatever is already stored.
     */
    public static void storeUserData(Context c, int userIdIn, String usernameIn, String passwordIn, String apiKeyIn, String argSocialTypeIn) {
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        username = usernameIn;
        password = passwordIn;
        userId = userIdIn;
        apiKey = apiKeyIn;
        argSocialType = argSocialTypeIn;

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("username", usernameIn);
        editor.putString("password", passwordIn);
        editor.putString("api_key", apiKeyIn);
        editor.putInt("user_id", userIdIn);
        editor.putString("arg_social_type", argSocialType);
        editor.commit();

        User.getUserDetails(c);
    }

    public static void setApiKey(Context c, String apiKeyIn){
        apiKey = apiKeyIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("api_key", apiKey);
        editor.commit();
    }

    public static void setUserDisplayName(Context c, String userDisplayNameIn){
        userDisplayName = userDisplayNameIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_display_name", userDisplayName);
        editor.commit();
    }

    /**
     * Lazy load: a null field causes a read. If the key is also missing, the field stays null and
     * every later call reads preferences again.
     */
    public static String getUserDisplayName(Context c){
        if (userDisplayName == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            userDisplayName = settings.getString("user_display_name", null);
        }
        return userDisplayName;
    }

    /**
     * Falls back to "email" when no social type has been stored, and caches that default in the
     * field.
     */
    public static String getSocialType(Context c){
        if (argSocialType == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            argSocialType = settings.getString("arg_social_type", "email");
        }
        return argSocialType;
    }

    public static void setImageUrl(Context c, String imageUrlIn){
        imageUrl = imageUrlIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("image_url", imageUrl);
        editor.commit();
    }

    public static String getImageUrl(Context c){
        if (imageUrl == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            imageUrl = settings.getString("image_url", null);
        }
        return imageUrl;
    }

    public static void setUserLocation(Context c, String userLocationIn){
        userLocation = userLocationIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_location", userLocation);
        editor.commit();
    }

    public static String getUserLocation(Context c){
        if (userLocation == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            userLocation = settings.getString("user_location", null);
        }
        return userLocation;
    }

    public static void setDefaultOrder(Context c, String defaultOrderIn){
        defaultOrder = defaultOrderIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("default_order", defaultOrder);
        editor.commit();
    }

    public static void setSurveyTimeout(Context c, int timeout){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("survey_timeout", timeout);
        editor.commit();
    }

    /**
     * Returns the stored value multiplied by 1000, so the default of 300 gives 300000. Stored
     * values above 2147483 overflow int.
     */
    public static int getSurveyTimeout(Context c){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        return  settings.getInt("survey_timeout", 300) * 1000;
    }

    /**
     * Each message is stored under its ERROR_ key. The parameter order differs from the order of
     * the puts, so match arguments by parameter name.
     */
    public static void setErrorMessages(Context c, String unknown, String timeout, String noConnection, String noLocation, String queuedReceived) {
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ERROR_NO_CONNECTION, noConnection);
        editor.putString(ERROR_NO_LOCATION, noLocation);
        editor.putString(ERROR_TIMEOUT, timeout);
        editor.putString(ERROR_UNKNOWN, unknown);
        editor.putString(ERROR_QUEUED_RECEIVED, queuedReceived);
        editor.commit();
    }

    /**
     * Looks up the message for the given key and falls back to the stored unknown-error text. That
     * fallback is computed on every call, even when the key exists. Literal backslash-n pairs
     * become real newlines, so "No signal\nRetry" is shown on two lines.
     */
    public static String getErrorMessage(Context c, String errorType){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(errorType, getDefaultError(c)).replace("\\n", "\n");
    }

    /**
     * Uses the stored ERROR_UNKNOWN text, or the built-in sentence when none is stored, with the
     * same backslash-n conversion.
     */
    public static String getDefaultError(Context c){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(ERROR_UNKNOWN, "Please check your connection and try again").replace("\\n", "\n");
    }

    public static String getDefaultOrder(Context c){
        if (defaultOrder == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            defaultOrder = settings.getString("default_order", null);
        }
        return defaultOrder;
    }

    /**
     * Starts loads of the four images through the shared ImageLoader with a listener that ignores
     * every callback, then stores their URLs under the IMAGE_ keys. The URLs are saved whether or
     * not any load succeeds.
     */
    public static void setRedeemedImageUrls(Context c, String img_reward_redeemed, String img_reward_saved, String img_survey_queued, String img_signed_up){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
        //Lets pre-load these images
        ImageLoader.getInstance().loadImage(img_survey_queued, imageLoadingListener);
        ImageLoader.getInstance().loadImage(img_reward_redeemed, imageLoadingListener);
        ImageLoader.getInstance().loadImage(img_reward_saved, imageLoadingListener);
        ImageLoader.getInstance().loadImage(img_signed_up, imageLoadingListener);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(IMAGE_QUEUED, img_survey_queued);
        editor.putString(IMAGE_REDEEMED, img_reward_redeemed);
        editor.putString(IMAGE_SAVED, img_reward_saved);
        editor.putString(IMAGE_SIGNEDUP, img_signed_up);
        editor.commit();
    }

    /**
     * Returns the URL stored under one of the IMAGE_ keys, or null if setRedeemedImageUrls has not
     * run.
     */
    public static String getRedeemedImage(Context c, String imageKey) {
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(imageKey, null);
    }

    /**
     * Caches and stores the team id and name together, so the two getters below agree after this
     * call.
     */
    public static void setSupportingTeam(Context c, int teamId, String team){
        supportingTeam = team;
        supportingTeamId = teamId;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("supporting_team", team);
        editor.putInt("supporting_team_id", teamId);
        editor.commit();
    }

    public static String getSupportingTeam(Context c){
        if (supportingTeam == null) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            supportingTeam = settings.getString("supporting_team", null);
        }
        return supportingTeam;
    }

    /**
     * Zero counts as unset, so a stored id of 0 is never cached and each call reads preferences
     * again.
     */
    public static int getSupportingTeamId(Context c){
        if (supportingTeamId == 0) {
            SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            supportingTeamId = settings.getInt("supporting_team_id", 0);
        }
        return supportingTeamId;
    }

    /**
     * A null username or apiKey triggers a full getUserDetails reload, which overwrites every
     * credential field from preferences, not only the one asked for.
     */
    public static String getUsername(Context c) {
        if (username == null) {
            User.getUserDetails(c);
        }
        return username;
    }

    public static String getApiKey(Context c) {
        if (apiKey == null) {
            User.getUserDetails(c);
        }
        return apiKey;
    }

    /**
     * Both this and getUserdatasId reload only when username is null. Once a username is loaded,
     * ids of zero are returned as they are, without another read.
     */
    public static int getUserId(Context c) {
        if (username == null) {
            User.getUserDetails(c);
        }
        return userId;
    }

    public static int getUserdatasId(Context c) {
        if (username == null) {
            User.getUserDetails(c);
        }
        return userdatasId;
    }

    /**
     * Writes through to both the field and preferences, so a later getUserDetails reload keeps
     * this value.
     */
    public static void setUserdatasId(Context c, int userdatasIdIn) {

        userdatasId = userdatasIdIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("userdatas_id", userdatasIdIn);
        editor.commit();

    }

    public static String getPassword(Context c) {
        if (password == null) {
            User.getUserDetails(c);
        }
        return password;
    }

    /**
     * Overwrites all five credential fields from preferences, using null and 0 for missing keys.
     * Returns true only when both a username and a password are stored.
     */
    public static boolean getUserDetails(Context c) {

		/* work out of internally stored username and password */
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        username = settings.getString("username", null);
        password = settings.getString("password", null);
        apiKey = settings.getString("api_key", null);
        userId = settings.getInt("user_id", 0);
        userdatasId = settings.getInt("userdatas_id", 0);

        if (username == null || password == null) return false;

        return true;
    }

    /**
     * Removes the account, profile and tutorial keys, but leaves default_order, arg_social_type,
     * survey_timeout, the error messages and the image URLs in preferences. The in-memory
     * argSocialType and defaultOrder fields are also left unchanged.
     */
    public static void logout(Context c) {

        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.remove("username");
        editor.remove("password");
        editor.remove("api_key");
        editor.remove("user_id");
        editor.remove("userdatas_id");
        editor.remove("has_seen_tutorial");
        editor.remove("user_display_name");
        editor.remove("supporting_team");
        editor.remove("supporting_team_id");
        editor.remove("user_location");
        editor.remove("image_url");

        editor.commit();

        // Fields are reset after the commit, so the lazy getters fall back to the now-empty
        // preferences and return null or 0.
        username = null;
        password = null;
        userId = 0;
        apiKey = null;
        userdatasId = 0;
        userDisplayName = null;
        supportingTeam = null;
        supportingTeamId = 0;
        userLocation = null;
        imageUrl = null;

    }

    public static void setHasSeenTutorial(Context c, boolean hasSeenTutorialIn){
        hasSeenTutorial = hasSeenTutorialIn;
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("has_seen_tutorial", hasSeenTutorial);
        editor.commit();
    }

    /**
     * Unlike most getters here, this always reads preferences, so the field is only a copy; the
     * default is false.
     */
    public static boolean getHasSeenTutorial(Context c){
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        hasSeenTutorial = settings.getBoolean("has_seen_tutorial", false);
        return hasSeenTutorial;
    }

}
