package uk.co.calreno.letyano.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.LoginActivity;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.User;

/**
 * JSON response handler that shows a loading dialog while a request runs and can write object
 * responses to disk. A 403 logs the user out to the login screen.
 */
public class CreateaResponseHandler extends JsonHttpResponseHandler {

	private Dialog pDialog;
	public String url;
	public String defaultError = "This action cannot be completed, please try again";
	public boolean shouldCache;
	public Context context;
	
	public CreateaResponseHandler(Context contextIn){
		context = contextIn;
	}
	
	public void preStart(RestClient restClient){
	}
	
	public void start(){
		// By default show dialog
		this.start(true);
	}
	
	/**
	 * One dialog is reused per handler. If it is already showing, it is hidden and shown again. It
	 * is shown only when context is non-null.
	 */
	public void start(boolean shouldShowDialog){
		if(shouldShowDialog){
			if (pDialog == null) {
				pDialog = new ProgressDialog(context);
				pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
			}else{
				if(pDialog.isShowing()){
					pDialog.hide();
				}
			}

			if(context != null){
				pDialog.show();
				// The layout is set after show(), because ProgressDialog builds its own content
				// when first shown.
				pDialog.setContentView(R.layout.dialog_loading);
			}
		}
	}
	
	/**
	 * Called from the success, failure and finish paths. Repeat calls do nothing once the dialog
	 * is gone.
	 */
	public void end(){
		// Just do what we need to in order to stop the request progress
		// i.e stop loading box
		try{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}catch(IllegalArgumentException e){
			
			// -until some investigation into why this happens, no need to pollute the rest of the log here
			Log.d(Constants.TAG_APP, "Invalid window - closing dialog");
		}
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONObject response) {

		Log.d(Constants.TAG_APP, "Success response object");
		
		// Needs both shouldCache and url set by the caller. Array responses are never cached.
		if(shouldCache){
			RestClient.writeObjectsToDisk(context, response, url);
		}
		
		onSuccess(response);
		
		end();
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

		Log.d(Constants.TAG_APP, "Success response array");
		
		onSuccess(response);
		
		end();
	}
	
	public void onSuccess(JSONArray response){} // Override this for success handling
	
	public void onSuccess(JSONObject response){} // Override this for success handling
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject jsonObject) {
		super.onFailure(statusCode, headers, throwable, jsonObject);
		end();
		
		String message = defaultError;
		
		// The context must be an Activity for the cast below. The toast still shows after the
		// redirect to login.
		if(statusCode == 403){
			if(context != null){
				message = "Invalid token, please login";
				// For now to handle 403 errors (invalid or expired) just logout
				// the user and take them to the authentication page but we can
				// do more complex tokenless-requests and the like to handle this.
				User.logout(context);
				((Activity) context).finish();
				Intent i = new Intent(context, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
		}else{
			// When the error body parses, onFail handles it and no generic toast appears. The
			// default toast shows only if parsing throws.
			try {
				
				RequestError requestError = new RequestError(context, statusCode, jsonObject);
				
				onFail(requestError);
				
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Show message
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		
	}
	
	public void onFail(RequestError requestError){
		
		// Easily override this method to return more information about errors
		Log.d(Constants.TAG_APP, "*** Request Failed ***\n" +
				"Error: " + requestError.error + "(" + requestError.code + ")");
		Log.d(Constants.TAG_APP, requestError.getErrorList());
		requestError.showToasts(context);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			String responseBody) {
		try {
			// A body that is a JSON array or not JSON at all becomes a failure, through
			// ClassCastException or JSONException.
			onSuccess(statusCode, headers, (JSONObject) parseResponse(responseBody.getBytes()));
		} catch (JSONException e) {
			onFailure(statusCode, headers, responseBody, null);
		} catch (ClassCastException ex){
			onFailure(statusCode, headers, responseBody, null);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseBody, Throwable error) {
		end();
		super.onFailure(statusCode, headers, responseBody, error);
	}
	
	@Override
	public void onFinish() {
		end();
	}

}
