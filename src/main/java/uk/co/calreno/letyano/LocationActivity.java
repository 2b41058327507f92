package uk.co.calreno.letyano;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Base of the screens that need the device's location. Updates come from the framework
 * LocationManager while the screen is in front and reach locationUpdate on the UI thread. It also
 * signs in with Google for LoginActivity, and finishes the screen when a forced update is
 * broadcast as "kill_activity".
 */
public abstract class LocationActivity extends AppCompatActivity {

    // LoginActivity uses 100 for its own permission request
    private static final int REQUEST_LOCATION_PERMISSION = 101;
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    /**
     * Told the result of googleSignIn.
     */
    public interface DidSocialLogin {
        void onGoogleSignedIn(boolean signedIn, GoogleSignInAccount acct);
    }

    protected DidSocialLogin didSocialLogin;

    private LocationManager locationManager;
    private Location newestLocation;
    private ArrayList<LocationListener> locationListeners = new ArrayList<>();
    private boolean askedForPermission;

    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("kill_activity"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    /**
     * Called on the UI thread with each new fix, never with null.
     */
    public abstract void locationUpdate(Location newLocation);

    /**
     * The newest fix, else the newest location the providers last knew, else null.
     */
    public Location getLastLocation() {
        if (newestLocation != null || !hasLocationPermission()) {
            return newestLocation;
        }

        Location lastKnown = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        return lastKnown;
    }

    /**
     * Asks for the location permission once if it isn't granted, otherwise (re)starts updates
     * from every enabled provider. Updates stop in onPause.
     */
    public void startGettingLocation() {
        if (!hasLocationPermission()) {
            if (!askedForPermission) {
                askedForPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }

        stopGettingLocation();
        for (String provider : locationManager.getProviders(true)) {
            // One listener per provider
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    newestLocation = location;
                    locationUpdate(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            locationListeners.add(listener);
            locationManager.requestLocationUpdates(provider, 10000, 10, listener);
        }
    }

    private void stopGettingLocation() {
        for (LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }
        locationListeners.clear();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopGettingLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION && hasLocationPermission()) {
            startGettingLocation();
        }
    }

    /**
     * Signs in with Google; the account (or false, null) goes to didSocialLogin.
     */
    protected void googleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        startActivityForResult(client.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                didSocialLogin.onGoogleSignedIn(true, task.getResult());
            } else {
                didSocialLogin.onGoogleSignedIn(false, null);
            }
        }
    }
}
