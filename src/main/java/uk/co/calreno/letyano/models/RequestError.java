/*
 * Turns a failed request's status code and JSON body into an error that can be shown as toasts.
 * Status 0 means no connection and a null body means an unknown error, both using messages from
 * User. Otherwise the success flag, code, error, offline_message and data_errors fields are read,
 * and each field's messages are joined by newlines.
 */
package uk.co.calreno.letyano.models;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestError {
    public boolean success;
    public String offline_message;
    public int code;
    public String error;
    public HashMap<String, String> dataErrors;

    public RequestError(Context c, int statusCode, JSONObject data) throws JSONException {
        // Checked before the body, so a body is ignored when there is no connection.
        if(statusCode == 0) {
            dataErrors = new HashMap<String, String>();
            this.error = User.getErrorMessage(c, User.ERROR_NO_CONNECTION);
            return;
        }

        if(data == null) {
            dataErrors = new HashMap<String, String>();
            this.error = User.getErrorMessage(c, User.ERROR_UNKNOWN);
            return;
        }

        // dataErrors is non-null after every constructor path, which showToasts relies on when it
        // iterates.
        dataErrors = new HashMap<String, String>();
        this.success = data.optBoolean("success");
        this.code = data.optInt("code");
        // optString yields "" for an absent error; an absent offline_message stays null.
        this.error = data.optString("error");
        this.offline_message = data.optString("offline_message", null);

        JSONObject jsonErrors = data.optJSONObject("data_errors");
        if(jsonErrors != null) {
            Iterator<?> keys = jsonErrors.keys();

            while( keys.hasNext() ) {
                String key = (String)keys.next();
                // Values other than strings and arrays are skipped. Example:
                // {"email":["Taken","Too long"]} stores "Taken\nToo long" under email.
                if (jsonErrors.get(key) instanceof String) {
                    this.dataErrors.put(key, jsonErrors.getString(key));
                } else if (jsonErrors.get(key) instanceof JSONArray) {
                    ArrayList<String> allErrorsList = new ArrayList<String>();
                    JSONArray allErrors = jsonErrors.getJSONArray(key);
                    int j = allErrors.length();

                    for(int i = 0; i < j; i++) {
                        String parsedError = allErrors.getString(i);
                        allErrorsList.add(parsedError);
                    }

                    this.dataErrors.put(key, TextUtils.join("\n", allErrorsList));
                }
            }
        }
    }

    /**
     * One "key : value" line per field, in HashMap order, which is not fixed.
     */
    public String getErrorList() {
        ArrayList<String> output = new ArrayList<String>();

        Iterator it = dataErrors.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            output.add(pair.getKey() + " : " + pair.getValue());
        }

        return TextUtils.join("\n", output);
    }

    public void showToasts(Context c) {
        // Codes 9998 and 9999 take precedence over offline_message; at most one of these three
        // toasts is shown.
        if(code == 9998) {
            Toast.makeText(c, "Parameters invalid", Toast.LENGTH_SHORT).show();
        } else if(code == 9999) {
            Toast.makeText(c, "Required parameter missing", Toast.LENGTH_SHORT).show();
        } else if (offline_message != null) {
            Toast.makeText(c, offline_message, Toast.LENGTH_SHORT).show();
        }

        // The general error is shown only when there are no field errors and it is non-empty; the
        // "" that optString gives for a missing field shows nothing.
        if((dataErrors == null || dataErrors.size() == 0) && (error != null && error.length() > 0)) {
            Toast.makeText(c, error, Toast.LENGTH_SHORT).show();
        }

        Iterator it = dataErrors.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Toast.makeText(c, pair.getValue().toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
