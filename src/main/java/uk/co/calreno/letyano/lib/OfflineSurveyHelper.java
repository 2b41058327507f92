/*
 * Queues JSON request bodies as files in the app's private files directory and replays them as
 * POSTs to an endpoint path. There is one instance per path, kept in a static map keyed by the
 * path with '/' turned into '|'; that key is also the file name prefix. addOfflineItem writes a
 * file named with the prefix plus the current time in milliseconds. tryToSendOfflineItems reads
 * every matching file and posts each one, deleting it on success or on error code 2001. For the
 * completed-survey queue, a successful send also opens the reward screen.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.RewardRedeemActivity;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.SurveyModels.SurveyCompleteModel;
import uk.co.calreno.letyano.models.User;

/*
 * Adds and attempts to send offline items to the server.
 * There's an instances concept - add a response to /response and pass in /response.
 * When we try to send offline items for this instance, it will post to /response.
 */

public class OfflineSurveyHelper {

	/**
	 * Filled only by getInstance, so sendAllOfflineItems reaches only paths requested since the
	 * process started; files for other paths stay on disk.
	 */
	private static HashMap<String, OfflineSurveyHelper> instances = new HashMap<String, OfflineSurveyHelper>();

	private String filePrefix;
	private String queuedOfflineMessage;

	private class OfflineItem {
		public OfflineItem(File file, JSONObject jsonObject) {
			this.file = file;
			this.jsonObject = jsonObject;
		}
		public File file;
		public JSONObject jsonObject;
	}
	
	/**
	 * The same path always returns the same instance.
	 */
	public static OfflineSurveyHelper getInstance(String urlExtension) {

		String filePrefix = convertToFilePrefix(urlExtension);
		OfflineSurveyHelper instance;
		if (instances.containsKey(filePrefix)) {
			instance = instances.get(filePrefix);
		} else {
			instance = new OfflineSurveyHelper(filePrefix);
			instances.put(filePrefix, instance);
		}
		
		return instance;
	}

	private OfflineSurveyHelper(String filePrefix) {
		this.filePrefix = filePrefix;
	}
	
	public void addOfflineItem(Context context, JSONObject jsonObject) {

		// Only writes the file; sending waits for a later tryToSendOfflineItems or
		// sendAllOfflineItems call.
		writeToFile(context, jsonObject.toString());

	}

	public void tryToSendOfflineItems(Context context) {

		ArrayList<OfflineItem> offlineItems = getAllOfflineFiles(context);

		for(OfflineItem offlineItem : offlineItems) {

			// Each file is posted separately, and its own callback decides whether it is deleted.
			sendOfflineItem(context, offlineItem);

		}

	}

	public static void sendAllOfflineItems(Context context) {

		for(String urlExtension : instances.keySet()) {
			// The keys are already file prefixes with no '/', so converting them again changes
			// nothing and finds the same instance.
			OfflineSurveyHelper.getInstance(urlExtension).tryToSendOfflineItems(context);
		}
		

	}

	public void setQueuedOfflineMessage(String queuedOfflineMessage) {
		this.queuedOfflineMessage = queuedOfflineMessage;
	}

	public String getQueuedOfflineMessage() {
		return queuedOfflineMessage;
	}

	private ArrayList<OfflineItem> getAllOfflineFiles(Context context) {

		ArrayList<OfflineItem> outFiles = new ArrayList<OfflineSurveyHelper.OfflineItem>();

		File[] files = context.getFilesDir().listFiles();
		for(File file : files) {

			// Only add relevant files
			if (file.getName().startsWith(filePrefix)) {

				try {
					
					Log.d("LetYaNo", "Adding survey file: " + file.getName());
					outFiles.add(new OfflineItem(file, new JSONObject(getStringFromFile(file.getPath()))));

				} catch (Exception e) {
					// A file that cannot be read or parsed as JSON is skipped and left in place,
					// so it is tried again on every later send.
					e.printStackTrace();
				}

			}

		}
		
		return outFiles;

	}

	private void deleteOfflineItem(Context context, OfflineItem offlineItem) {

		offlineItem.file.delete();

	}

	private String writeToFile(Context context, String body) {

		// With prefix "survey|response" at time 1000, the file is named "survey|response1000".
		String filename = filePrefix + new Date().getTime();
		FileOutputStream outputStream;
		
		try {
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(body.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filename;
	}

	private void sendOfflineItem(final Context context, final OfflineItem offlineItem) {
		
		Log.d("LetYaNo", "Sending offline item to URL: " + filePrefix);

		RestClient.postJSON(context, convertToUrl(filePrefix), offlineItem.jsonObject, new CreateaResponseHandler(context) {
			@Override
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				
				Log.d("LetYaNo", "Sent to server");

				// Removing the file after success stops it from being sent again.
				deleteOfflineItem(context, offlineItem);

				// Show message for completed surveys
				if ("completed-survey".equals(filePrefix)) {

					try {
						SurveyCompleteModel completeModel = new SurveyCompleteModel(result);


						// Replaces the first reward's message with the queued-received text.
						completeModel.person_rewards.get(0).msg_redeemability = User.getErrorMessage(context, User.ERROR_QUEUED_RECEIVED);


						Intent intent = RewardRedeemActivity.getIntent(context, completeModel, true);
						// context may not be an Activity, and starting an activity from a
						// non-Activity context needs this flag.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);


					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFail(RequestError error) {

				// Only error code 2001 discards the queued item
				if (error != null && error.code == 2001) {
					// Any other failure, or a null error, keeps the file for the next attempt.
					deleteOfflineItem(context, offlineItem);
				}

			}
		}, false);
		
	}
	
	private String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Each line gets a trailing newline, which the JSON parser ignores.
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	private String getStringFromFile (String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();        
		return ret;
	}

	private static String convertToUrl(String filePrefix) {
		// Turns a stored prefix back into the request path, so "survey|complete" becomes
		// "survey/complete".
		return filePrefix.replace('|', '/');
	}

	private static String convertToFilePrefix(String urlExtension) {
		
		// '/' cannot appear in a file name, so path separators become '|'.
		return urlExtension.replace('/', '|');
	}
}
