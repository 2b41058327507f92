package uk.co.calreno.letyano;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import uk.co.calreno.letyano.models.User;

/**
 * What the tests share: the backend replacement on a free port of 127.0.0.1 (one per JVM, the app pointed at it by
 * the letyano.base_url property), the device's granted location permission and location, a logged-out start, and
 * ways to wait for the backend's replies and to read what is on screen.
 */
@Config(sdk = 35)
public abstract class AppTestBase {

    /** A point near the backend replacement's seed venues (central London). */
    public static final double LAT = 51.5074, LNG = -0.1278;

    protected Application app;

    @Before
    public void setUpDevice() {
        if (System.getProperty("letyano.base_url") == null) {
            System.setProperty("letyano.base_url", BackendServer.start(0).baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a device always holds the battery's sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        setDeviceLocation(LAT, LNG);
        User.logout(app);
    }

    /** The device reports this location, as its last known one and to every listener (11 s after the last: the app asks for fixes 10 s apart). */
    protected void setDeviceLocation(double lat, double lng) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the backend's replies in flight arrive, for a short while. */
    protected static void settle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs up a new email user at the backend and stores it in the app, as a finished sign-up does. */
    protected String signUpAndLogIn() throws Exception {
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        JSONObject reply = post("signup", "email", email, "password", "secret1", "name", "Tester", "sex", "F",
                "dob", "5/3/1990", "country_code", "GB", "postcode", "SW1A 1AA", "registration_method", "letyano");
        User.storeUserData(app, reply.getInt("id"), email, "secret1", reply.getString("token"), "email");
        return email;
    }

    /** A form POST straight to the backend replacement (test set-up only; the app's own calls go through RestClient). */
    protected static JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("letyano.base_url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A call to the backend as the logged-in user, with a JSON body or none (set-up and read-back only). */
    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("letyano.base_url") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Auth-Id", String.valueOf(User.getUserId(app)));
        c.setRequestProperty("Auth-Token", User.getApiKey(app));
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream is = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Taps the list row that holds this view, as a user does; returns the row. */
    protected static View tapRow(View inRow) {
        while (!(inRow.getParent() instanceof ListView)) inRow = (View) inRow.getParent();
        ListView list = (ListView) inRow.getParent();
        list.performItemClick(inRow, list.getPositionForView(inRow), 0);
        return inRow;
    }

    /** Taps the first row of the list's adapter that shows this text, laid out or not. */
    protected static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (viewWithText(row, text) != null) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Starts the activity that the given one started last, as Android would, and returns it resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Every visible text under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first visible view under root showing exactly this text. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
