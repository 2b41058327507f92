/*
 * Sends HTTP requests to paths under BASE_URL through the loopj AsyncHttpClient. Each static
 * helper builds a new RestClient, sets its user agent, logging level and headers, and then sends
 * the request. A GET that asks for caching can be answered from a per-URL JSON file in app
 * storage. It is only answered that way while the time stored in shared preferences under
 * "updated_" plus that URL is within cacheTime seconds, and then the handler gets onSuccess(200,
 * null, file) with no network call. writeObjectsToDisk stores that time and file, and getFile
 * reads the file back. On every network path the handler's start runs first, then preStart with
 * the new RestClient, and headers are added after that.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.User;

public class RestClient {
    /**
     * Read from a system property with a fallback; getAbsoluteUrl appends relative paths by plain
     * concatenation, so this value supplies the joining "/".
     */
    public static final String BASE_URL = System.getProperty("letyano.base_url", "https://app.rewards.example/v1/");

    /**
     * Headers and timeout set by addHeader stay on this client; the static helpers make a fresh
     * instance for every request.
     */
    public AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Sets a 30000 ms timeout and fixed key and device-size headers. Auth id, token and a
     * millisecond timestamp are added only when the stored user id is above 0, so with an id of 0
     * the request goes out with no auth headers.
     */
    public void addHeader(Context c) {
        client.setTimeout(30 * 1000);
        client.addHeader("Api-Key", "YOUR_API_KEY");
        client.addHeader("X-Device-Size", "W828");
        if(User.getUserId(c) > 0) {
            client.addHeader("Auth-Id", String.valueOf(User.getUserId(c)));
            client.addHeader("Auth-Token", User.getApiKey(c));
            client.addHeader("Auth-Timestamp", String.valueOf(new Date().getTime()));
        }

        Log.d("LetYaNo", "Added headers");
    }

    /**
     * Shows loading by default.
     */
    public static void get(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler) {
        get(c, url, params, responseHandler, true);
    }

    /**
     * No caching, with a cache time of 0.
     */
    public static void get(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler, boolean showLoading) {
        get(c, url, params, responseHandler, showLoading, false, 0);
    }

    /**
     * The cache key is the absolute URL without the query params. Requests that differ only in
     * params therefore share one cached file and one timestamp.
     */
    public static void get(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler, boolean showLoading, boolean shouldCache, int cacheTime) {
        String fullUrl = getAbsoluteUrl(url);
        get(c, url, params, responseHandler, showLoading, shouldCache, cacheTime, fullUrl);
    }

    /**
     * completeUrl is used only as the cache key and as the handler's url; the request itself goes
     * to the URL rebuilt from url.
     */
    public static void get(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler, boolean showLoading, boolean shouldCache, int cacheTime, String completeUrl) {
        String fullUrl = getAbsoluteUrl(url);
        logRequest(fullUrl, "GET", params);

        // The file is used only when caching is asked for and fresh; if getFile returns null for a
        // missing or bad file, the request falls through to the network.
        if(shouldCache && !getIsOutdated(c, completeUrl, cacheTime)) {
            JSONObject file = getFile(c, completeUrl);
            if(file != null) {
                responseHandler.onSuccess(200, null, file);
                return;
            }
        }

        // start is reached only on the network path, so a cache hit gets onSuccess with no start
        // call.
        responseHandler.start(showLoading);

        RestClient me = new RestClient();
        me.client.setUserAgent("Createadroid");
        me.client.setLoggingLevel(Log.ERROR);
        responseHandler.preStart(me);
        // The handler receives the caching flag and cache key before the request is sent.
        responseHandler.shouldCache = shouldCache;
        responseHandler.url = completeUrl;
        me.addHeader(c);
        me.client.get(fullUrl, params, responseHandler);
    }

    public static void post(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler) {
        post(c, url, params, responseHandler, true);
    }

    /**
     * Unlike get and put, the handler may be null here: start and preStart are then skipped.
     */
    public static void post(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler, boolean showLoading) {
        if(responseHandler != null) {
            responseHandler.start(showLoading);
        }

        String fullUrl = getAbsoluteUrl(url);
        logRequest(fullUrl, "POST", params);

        RestClient me = new RestClient();
        me.client.setUserAgent("Createadroid");
        me.client.setLoggingLevel(Log.ERROR);
        if(responseHandler != null) {
            responseHandler.preStart(me);
        }
        me.addHeader(c);
        me.client.post(fullUrl, params, responseHandler);
    }

    /**
     * The body is the JSON text encoded as UTF-8 with content type application/json; logRequest is
     * not called for JSON bodies.
     */
    public static void postJSON(Context c, String url, JSONObject data, CreateaResponseHandler responseHandler, boolean showLoading) {
        if(responseHandler != null) {
            responseHandler.start(showLoading);
        }

        String fullUrl = getAbsoluteUrl(url);

        RestClient me = new RestClient();
        me.client.setUserAgent("Createadroid");
        me.client.setLoggingLevel(Log.ERROR);
        if(responseHandler != null) {
            responseHandler.preStart(me);
        }
        me.addHeader(c);

        try {
            me.client.post(c, fullUrl, new StringEntity(data.toString(), "application/json", "UTF-8"), "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as postJSON, but sends a PUT.
     */
    public static void putJSON(Context c, String url, JSONObject data, CreateaResponseHandler responseHandler, boolean showLoading) {
        if(responseHandler != null) {
            responseHandler.start(showLoading);
        }

        String fullUrl = getAbsoluteUrl(url);

        RestClient me = new RestClient();
        me.client.setUserAgent("Createadroid");
        me.client.setLoggingLevel(Log.ERROR);
        if(responseHandler != null) {
            responseHandler.preStart(me);
        }
        me.addHeader(c);

        try {
            me.client.put(c, fullUrl, new StringEntity(data.toString(), "application/json", "UTF-8"), "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends form params as a PUT; start is called without the loading flag.
     */
    public static void put(Context c, String url, RequestParams params, CreateaResponseHandler responseHandler) {
        responseHandler.start();
        String fullUrl = getAbsoluteUrl(url);
        logRequest(fullUrl, "PUT", params);

        RestClient me = new RestClient();
        me.client.setUserAgent("Createadroid");
        me.client.setLoggingLevel(Log.ERROR);
        if(responseHandler != null) {
            responseHandler.preStart(me);
        }
        me.addHeader(c);
        me.client.put(fullUrl, params, responseHandler);
    }

    /**
     * An instance method: it uses this client as the caller set it up, without the user agent and
     * logging level the static helpers apply.
     */
    public void delete(Context c, String url, CreateaResponseHandler responseHandler) {
        responseHandler.start();
        addHeader(c);
        client.delete(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Example: "rewards?page=2" becomes BASE_URL followed by "rewards?page=2"; the full URL is
     * also logged.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.d("RestClient", "Requesting URL: " + BASE_URL + relativeUrl);
        return BASE_URL + relativeUrl;
    }

    /**
     * Returns null when the cached file is missing, unreadable or not valid JSON. The file is read
     * as UTF-8, as writeToFile writes it.
     */
    public static JSONObject getFile(Context c, String url) {
        try {
            InputStreamReader reader = new InputStreamReader(c.openFileInput(cleanFile(url)), "UTF-8");
            StringBuilder builder = new StringBuilder();
            int ch;
            // Reads one char at a time until read returns -1 at end of stream.
            while((ch = reader.read()) != -1){
                builder.append((char)ch);
            }
            reader.close();

            // The file must hold a single JSON object; a top-level array or truncated text throws
            // JSONException and the method returns null.
            return new JSONObject(builder.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The timestamp is stored before the file is written. If the write then fails, the key still
     * looks fresh, but get falls back to the network because getFile returns null.
     */
    public static void writeObjectsToDisk(Context c, JSONObject data, String url) {
        storeDateUpdated(c, url);
        writeToFile(c, url, data.toString());
    }

    private static void writeToFile(Context c, String filename, String data) {
        try {
            // MODE_PRIVATE replaces any earlier file for the same URL.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput(cleanFile(filename), Context.MODE_PRIVATE), "UTF-8");
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * The whole URL, percent-encoded so that it holds no "/": each URL has a file of its own, as it
     * has its own freshness key.
     */
    private static String cleanFile(String url) {
        return Uri.encode(url);
    }

    /**
     * The freshness key uses the raw URL, not the encoded file name.
     */
    private static void storeDateUpdated(Context c, String url) {
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so getIsOutdated sees the new time at once.
        editor.putLong("updated_" + url, new Date().getTime());
        editor.commit();
    }

    /**
     * Example: cacheTime 300 gives 300000 ms, so an entry saved 200000 ms ago is fresh. A missing
     * key reads as 0, making the elapsed time huge and the entry outdated. With cacheTime 0, any
     * positive elapsed time counts as outdated.
     */
    private static boolean getIsOutdated(Context c, String url, int outdatedSeconds) {
        SharedPreferences settings = c.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        long timeUpdated = settings.getLong("updated_" + url, 0);
        long currentTime = new Date().getTime();


        return (currentTime - timeUpdated) > (outdatedSeconds * 1000);
    }

    /**
     * Logs method, URL and params at debug level under one tag.
     */
    private static void logRequest(String url, String method, RequestParams params) {
        Log.d("LetYaNo", "*** Making Request ***");
        Log.d("LetYaNo", "URL: " + url);
        Log.d("LetYaNo", "Method: " + method);
        Log.d("LetYaNo", "URL Params:");
        Log.d("LetYaNo", params.toString());
    }
}
