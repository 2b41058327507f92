package uk.co.calreno.letyano.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.AnalyticsApplication;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.UpdateActivity;
import uk.co.calreno.letyano.models.Country;
import uk.co.calreno.letyano.models.User;

/**
 * Constants class used as an alternative method to static 
 * class variables within the class
 */
public class Constants {
	
	// This tag is used for general logging throught the app
	public static final String TAG_APP="LetYaNo";
	
	// Preference name/key
	public static final String PREFS_NAME = "LetYaNo";
	
	// Rate the app url (play store)
	public static final String APP_STORE_URL="https://play.google.com/store/apps/details?id=com.letyano";
	
	// Other api urls
	public static final String URL_REDEEM_REWARD="reward-redeem";
	public static final String URL_SUBMIT_SURVEY="completed-survey";
	
	/**
	 * Static, so it lasts for the whole process: the optional update dialog is offered at most
	 * once until the app process restarts.
	 */
	static boolean hasSeenUpdateDialog=false;
	
	/**
	 * Helper date method to return a formated date (general display)
	 * @param timestamp - Data timestamp to be converted
	 * @return Formatted date HH:mm dd/MM/yyyy
	 */
	public static String timestampToFormattedDate(long timestamp){
		// HH is the 24-hour clock, so 2 pm prints as 14:00. Locale.ENGLISH fixes the calendar
		// locale, but the time zone is still the device default.
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
	    cal.setTimeInMillis(timestamp);
		return DateFormat.format("HH:mm dd/MM/yyyy", cal).toString();
	}
	
	/**
	 * Helper date method to return a formated date (with short date),
	 * used for expiry dates
	 * @param timestamp - Data timestamp to be converted
	 * @return Formatted date dd/MM/yyyy
	 */
	public static String timestampToFormattedDateShort(long timestamp){
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
	    cal.setTimeInMillis(timestamp);
		return DateFormat.format("dd/MM/yyyy", cal).toString();
	}
	
	/**
	 * Load the contents of an asset file as a UTF-8 string
	 * @param _context
	 * @param _fileName
	 * @return File contents, or null if it could not be read
	 */
	public static String loadJSONFromAsset(Context _context, String _fileName) {
	    String json = null;
	    try {

	        // Returns null rather than throwing when the asset cannot be opened or read, so
	        // callers must handle null.
	        InputStream is = _context.getAssets().open(_fileName);

	        int size = is.available();

	        byte[] buffer = new byte[size];

	        is.read(buffer);

	        is.close();

	        json = new String(buffer, "UTF-8");


	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    return json;
	}
	
	/**
	 * Get a list of Country objects, from countries.json file in assets
	 * @param context
	 * @return ArrayList<Country>
	 */
	public static ArrayList<Country> getCountries(Context context){
		String loadJSONFromAsset = loadJSONFromAsset(context, "countries.json");
		ArrayList<Country> out = new ArrayList<Country>();
		// A malformed entry or a missing "displayName" or "code" stops the loop there. Countries
		// parsed before it are still returned. If none are parsed, the list is empty.
		try {
			JSONArray countriesJsons = new JSONArray(loadJSONFromAsset);
			int j = countriesJsons.length();
			for(int i=0;i<j;i++){
				JSONObject countryJson = countriesJsons.getJSONObject(i);
				Country country = new Country(countryJson.getString("displayName"), countryJson.getString("code"));
				out.add(country);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * Create bitmap of map image with border
	 * @param urlIn
	 * @return
	 */
	private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/**
	 * Downloads over the network on the calling thread, so this must run off the Android main
	 * thread. The result is 4 px wider and taller than the source, with a 2 px black frame: 100x50
	 * becomes 104x54. Returns null on an IOException or data that is not an image, and that null is
	 * not cached, so a later call retries.
	 */
	public static Bitmap getMapBitmap(String urlIn)
	{
		Bitmap bmpOut = null;
		
		if(bitmapCache.containsKey(urlIn)){
			bmpOut = bitmapCache.get(urlIn);
		}else{
			try {  
			    URL url = new URL(urlIn);  
			    InputStream in = url.openConnection().getInputStream();
			    Bitmap bmp = BitmapFactory.decodeStream(in);
			    in.close();
			    if(bmp == null) return null;
			    Bitmap.Config conf = Bitmap.Config.ARGB_8888;  
			    bmpOut = Bitmap.createBitmap(bmp.getWidth()+4, bmp.getHeight()+4, conf);  
			    Canvas canvas = new Canvas(bmpOut);
			    
			    // Add black background
			    canvas.drawRGB(0, 0, 0);
			    
			    // Inset 2 px (leaving black border)
			    canvas.drawBitmap(bmp, 2, 2, new Paint());
			    
			    bitmapCache.put(urlIn, bmpOut);
			} catch (IOException e) {  
			    e.printStackTrace(); 
			}  
		}
		
		return bmpOut;
	}
	
	/**
	 * Helper to log out to analytics
	 * @param activity
	 * @param category
	 * @param action
	 */
	public static void addAnalyticsHit(Activity activity, String category, String action){
		Constants.addAnalyticsHit(activity, category, action, null);
	}
	
	/**
	 * Helper to log out to analytics, logging the label in addition
	 * @param activity
	 * @param category
	 * @param action
	 * @param label
	 */
	public static void addAnalyticsHit(Activity activity, String category, String action, String label){
		
		Log.d(Constants.TAG_APP, "Analytics Call\n\t" +
				"Cat: " + category + "\n\t" +
				"Action: " + action + "\n\t" +
				"Label: " + label
		);
		
    	// The activity's Application must be an AnalyticsApplication, or this cast throws
    	// ClassCastException.
    	AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
		Tracker mTracker = application.getDefaultTracker();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action);
		// With a null label, the event is sent with category and action only.
		if(label != null){
			builder = builder.setLabel(label);
		}
        mTracker.send(builder.build());
	}
	
	/**
	 * Get formatted analytics tag
	 * @param type - A predefined type from the app
	 * @return
	 */
	public static String getGoogleAnalytics(String type){
		// "Email" is used for a null type and for any type not listed below.
		String analyticsType = "Email";
		if(type != null){
			if(type.equals("google_id")){
				analyticsType = "Google";
			}else if(type.equals("twitter_id")){
				analyticsType = "Twitter";
			}else if(type.equals("facebook_id")){
				analyticsType = "Facebook";
			}
		}
		return analyticsType;
	}
	
	/**
	 * Init request made on each app startup
	 * @param context
	 * @param onAppInitListener
	 */
	public static void appInit(final Context context, final OnAppInitListener onAppInitListener){
		RequestParams params = new RequestParams();
		
    	RestClient.get(context, "app/android", params, new CreateaResponseHandler(context){
    		@Override
    		public void onSuccess(JSONObject jsonObject) {
    			super.onSuccess(jsonObject);
    			boolean force_update;
				try {
					// Only exactly 1 forces an update; any other number leaves it optional.
					if(jsonObject.getInt("force_update") == 1){
						force_update = true;
					}else{
						force_update = false;
					}
					final String url = jsonObject.getString("url");
					
					String survey_order = jsonObject.getString("survey_order");
					
					final double version = jsonObject.getDouble("version");
					// Turns the two-character sequence backslash-n into real line breaks in both
					// messages.
					final String msg_update_available = jsonObject.getString("msg_update_available").replace("\\n", "\n");
					final String msg_update_mandatory = jsonObject.getString("msg_update_mandatory").replace("\\n", "\n");
					
					// Settings are saved before the version check, so they apply even when an
					// update screen follows.
					User.setDefaultOrder(context, survey_order);
					User.setSurveyTimeout(context, jsonObject.getInt("survey_timeout"));
					User.setErrorMessages(context, jsonObject.getString("msg_unknown_error"), 
							jsonObject.getString("msg_timeout_error"), jsonObject.getString("msg_no_internet"),
							jsonObject.getString("msg_no_location"), jsonObject.getString("msg_queued_received"));
					User.setRedeemedImageUrls(context, jsonObject.getString("img_reward_redeemed"), 
							jsonObject.getString("img_reward_saved"), jsonObject.getString("img_survey_queued"),
							jsonObject.getString("img_signed_up"));
					
					OfflineSurveyHelper.getInstance(URL_SUBMIT_SURVEY).setQueuedOfflineMessage(jsonObject.getString("msg_survey_queued"));
					OfflineSurveyHelper.getInstance(URL_REDEEM_REWARD); // init the survey handler to send reward redeem requests
					
					// Venue data is delivered before the version check, even when a forced update
					// then takes over.
					onAppInitListener.onVenueData(jsonObject);
						
					// Stays 0 if the package lookup fails, so any positive server version counts
					// as newer. versionName is read as a decimal, so "1.10" becomes 1.1 and
					// compares below "1.2".
					double versionNo = 0;
					try {
						PackageInfo pInfo;
						pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
						versionNo = Double.parseDouble(pInfo.versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					if(versionNo < version){
						
						// There is a newer version
						if(force_update){
							
							// This is mandatory, override screen
							
							Intent i = UpdateActivity.getIntent(context, msg_update_mandatory, Constants.APP_STORE_URL, url);
							// NO_HISTORY keeps the update screen out of the back stack. SINGLE_TOP
							// and CLEAR_TOP reuse an instance that is already running.
							i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(i);
							
							// Finish the activity that asked for this check
							Intent intent = new Intent ("kill_activity");
				    		// Only receivers in this process registered for "kill_activity" see
				    		// this local broadcast.
				    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							
						}else{
							
							// Show optional dialog
							if(!hasSeenUpdateDialog){
								
								// Set before showing, so repeated init calls in the same process
								// cannot stack dialogs.
								hasSeenUpdateDialog = true;
								
								MGDialog optionDialog = new MGDialog(context, R.layout.dialog_update) {
									
									@Override
									protected void initView(final Dialog d, View v) {
										TextView text_message = v.findViewById(R.id.text_message);
										Button button_yes = v.findViewById(R.id.button_yes);
										Button button_no = v.findViewById(R.id.button_no);
										
										text_message.setText(msg_update_available);
										button_yes.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse(url));
												context.startActivity(i);
												
												d.dismiss();
											}
										});
										
										button_no.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Nothing to do here
												d.dismiss();
											}
										});
									}
								};
								optionDialog.show();
								// Back cannot dismiss the dialog; only the two buttons close it.
								optionDialog.dialog.setCancelable(false);
								
							}
							
							// Runs straight away and does not wait for the user's choice in the
							// dialog.
							onAppInitListener.onComplete();
						}
					}else{
						onAppInitListener.onComplete();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					onAppInitListener.onFail();
				}
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers,
    				Throwable throwable, JSONObject errorResponse) {
    			super.onFailure(statusCode, headers, throwable, errorResponse);
    			// Of the failure overloads, only this JSON-object one reports onFail to the listener.
    			onAppInitListener.onFail();
    		}
    	}, false);
	}
	
	/**
	 * OnAppInitListener to be extended by whatever wants to listen for the app init result
	 */
	public interface OnAppInitListener{
		public void onComplete();
		public void onFail();
		public void onVenueData(JSONObject initData);
	}
	
	/**
	 * LocationListener to be extended by whatever wants to listen for the location to be
	 * updated from google services
	 */
	public interface LocationListener{
		public void onLocationUpdated();
	}
	
}
