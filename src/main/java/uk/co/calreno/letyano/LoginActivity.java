/*
 * Runs sign-in and registration in one activity whose single fragment slot is swapped as the user
 * moves from a choice of Facebook, Twitter, Google or email, through the sign-up steps, to
 * MainActivity. Each social provider yields an email and provider id that go to checkSocialLogin,
 * which asks the server whether the account exists. Known users are stored and sent on, and new
 * ones continue into the sign-up fragments. A shared UserLogin gathers answers across these steps,
 * and clickSignUp2 posts it to the signup endpoint. The back-stack depth and the postRegistration
 * flag decide whether the toolbar and up arrow show.
 */
package uk.co.calreno.letyano;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.loopj.android.http.RequestParams;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.fragments.LoginActivityFragment;
import uk.co.calreno.letyano.fragments.SignInFragment;
import uk.co.calreno.letyano.fragments.SignUp2Fragment;
import uk.co.calreno.letyano.fragments.SignUp3Fragment;
import uk.co.calreno.letyano.fragments.SignUp4Fragment;
import uk.co.calreno.letyano.fragments.SignUpCompleteFragment;
import uk.co.calreno.letyano.fragments.SignUpFragment;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.User;
import uk.co.calreno.letyano.models.UserLogin;

/**
 * Listens for the login, sign-up and sign-in fragments, so each of their buttons ends in one of
 * the methods below; the location sent at signup is read through the inherited getLastLocation.
 */
public class LoginActivity extends LocationActivity
        implements LoginActivityFragment.OnLoginListener, SignUpFragment.OnSignUpListener, SignInFragment.OnSignInListener
{
    /**
     * checkSocialLogin uses these values as the request key for the provider id, and
     * getRegistrationType maps them to a method name, so changing one changes what the server
     * receives.
     */
    public static final String ARG_EMAIL = "email";
    public static final String ARG_FACEBOOK = "facebook_id";
    public static final String ARG_TWITTER = "twitter_id";
    public static final String ARG_GOOGLE = "google_id";

    private TextView text_toolbar_title;

    /**
     * Created fresh in each onCreate and never saved to the bundle, so a recreated activity starts
     * with no collected answers.
     */
    private UserLogin userLogin;

    private Toolbar toolbar;

    // Permission
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;
    /**
     * Set only after a successful signup; it keeps the toolbar visible while the back stack is
     * empty, where it is otherwise hidden.
     */
    private boolean postRegistration;

    /**
     * Only receives Facebook results because onActivityResult forwards them to it.
     */
    private CallbackManager callbackManager;
    private TwitterAuthClient mTwitterAuthClient;

    // Code to run when this activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is turned off and the custom text_toolbar_title view is
        // written by setToolbarTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        text_toolbar_title = findViewById(R.id.text_toolbar_title);

        // UserLogin instance
        userLogin = new UserLogin();

        mTwitterAuthClient = new TwitterAuthClient();

        // First Fragment
        replaceFragment(LoginActivityFragment.newInstance(), true);

        // The inherited didSocialLogin field is assigned here; a signed-in Google account goes
        // straight to checkSocialLogin with its email and Google id, and a signed-out report only
        // shows a toast.
        didSocialLogin = new DidSocialLogin() {
            @Override
            public void onGoogleSignedIn(boolean signedIn, GoogleSignInAccount acct)
            {
                if (signedIn)
                {
                    checkSocialLogin(acct.getEmail(), LoginActivity.ARG_GOOGLE, acct.getId());
                }
                else
                {
                    Toast.makeText(LoginActivity.this, "Logged out", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The SDK is initialised before the callback manager is created and registered with
        // LoginManager below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // Login success only gives an access token, so a Graph "me" request
                        // fetches the id and email. optString returns an empty string for a
                        // missing field, so a user without an email reaches checkSocialLogin with
                        // "" and, if new, is sent to SignUpFragment.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
                                userLogin.socialType = ARG_FACEBOOK;
                                userLogin.socialId = object.optString("id");

                                checkSocialLogin(object.optString("email"), LoginActivity.ARG_FACEBOOK, object.optString("id"));
                            }

                        });

                        // Limits the Graph reply to these fields; only id and email are read in
                        // the callback.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,link,email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    // Cancelling leaves the user on the current fragment with no message.
                    @Override
                    public void onCancel()
                    {
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        // Errors are only logged, with no message to the user.
                        Log.d("LetYaNo", "Facebook error: " + exception.toString());
                    }
                });

        // add back stack listener
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    // Runs after each push or pop, so the toolbar and up arrow follow the
                    // back-stack depth.
                    public void onBackStackChanged() {
                        // update the toolbar buttons
                        sortOutNavBarButtons();
                    }
                });


        // Needed once here because the listener only fires on later changes; the first fragment
        // adds no back-stack entry and postRegistration is false, so the toolbar starts hidden.
        sortOutNavBarButtons();

        appInit();
    }

    /**
     * Starts the shared app initialisation; all three outcomes are ignored, so nothing on this
     * screen waits for it.
     */
    private void appInit()
    {
        Constants.appInit(this, new Constants.OnAppInitListener()
        {
            @Override
            public void onComplete()
            {

            }

            @Override
            public void onFail()
            {

            }

            @Override
            public void onVenueData(JSONObject jsonObject)
            {

            }
        });

    }

    public void setToolbarTitle(String title)
    {
        text_toolbar_title.setText(title);
    }

    /**
     * Shared end point of the three social flows and of clickSignupSocialEmail. It posts the
     * email, the provider id under the key given by type (for example twitter_id=12345) and the
     * registration method. A "true" user_must_register starts registration; anything else stores
     * the returned id and token and leaves for MainActivity. A missing key throws JSONException,
     * which shows the connection toast.
     */
    private void checkSocialLogin(final String email, final String type, final String id) {
        // Okay | Ready to check if this user is new

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put(type, id);
        params.put("registration_method", getRegistrationType(type));

        RestClient.post(LoginActivity.this, "signin-social-media", params, new CreateaResponseHandler(this)
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {

                    // The flag is read as a string and compared ignoring case, so both a JSON
                    // boolean true and the text "true" count, since getString turns a boolean into
                    // its text.
                    boolean user_must_register = jsonObject.getString("user_must_register").equalsIgnoreCase("true");
                    String analyticsType = Constants.getGoogleAnalytics(type);

                    if (user_must_register) {
                        // There's one more thing we have to do. Create the user!
                        userLogin.email = email;
                        // Kept so clickSignUp2 sends the provider id and its registration method
                        // along with the signup.
                        userLogin.socialType = type;
                        userLogin.socialId = id;
                        // A random password: the social id is public, and social logins sign in by it
                        userLogin.password = UUID.randomUUID().toString();

                        // The toolbar is hidden while the back stack is empty; the fragment pushed
                        // next adds an entry, so the back-stack listener shows the toolbar and
                        // this title.
                        setToolbarTitle("Complete Registration");
                        // May not have the email

                        if (userLogin.email == null || userLogin.email.length() == 0)
                        {
                            replaceFragment(SignUpFragment.newInstance(false));
                        }
                        else
                        {
                            // Signup fragment 2 if we have the email
                            replaceFragment(SignUp2Fragment.newInstance());
                        }
                    }
                    else
                    {
                        boolean user_logged_in = jsonObject.getString("user_logged_in").equalsIgnoreCase("true");
                        int user_id = jsonObject.getInt("id");
                        String token = jsonObject.getString("token");
                        // Here the provider id takes the place that email sign-in fills with the
                        // password, and type records which provider.
                        User.storeUserData(LoginActivity.this, user_id, email, id, token, type);
                        Constants.addAnalyticsHit(LoginActivity.this, "Account", "Logged In", analyticsType);
                        // Leads to loginDone, which opens MainActivity and finishes this activity.
                        clickCompleteSignup();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Please make sure you have a working connection and try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Maps a provider key to the registration_method value. Null or any other key, including
     * "email", gives "letyano"; for example ARG_GOOGLE gives "google".
     */
    private String getRegistrationType(String type)
    {
        if (type != null)
        {
            if (type.equals(ARG_FACEBOOK))
                return "facebook";

            if (type.equals(ARG_GOOGLE))
                return "google";

            if (type.equals(ARG_TWITTER))
                return "twitter";
        }

        return "letyano";
    }

    /**
     * Location updates are ignored; clickSignUp2 reads the last location on demand instead.
     */
    @Override
    public void locationUpdate(Location newLocation)
    {

    }

    @Override
    public void signInWithFacebook()
    {
        // The hit is sent on the button press, before any login result, so it counts attempts
        // rather than completed logins.
        Constants.addAnalyticsHit(LoginActivity.this, "Actions", "Button Press", "Facebook Register/Login");

        // Log in with Facebook
        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void signInWithTwitter()
    {

        Constants.addAnalyticsHit(LoginActivity.this, "Actions", "Button Press", "Twitter Register/Login");

        //Twitter login

        mTwitterAuthClient.authorize(LoginActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>()
        {
            @Override
            public void success(final Result<TwitterSession> twitterSessionResult)
            {
                Log.d("LetYaNo", "Logged in with Twitter");

                userLogin.socialType = ARG_TWITTER;
                // The Twitter id is stored before the email request, so it is set even when that
                // request fails.
                userLogin.socialId = String.valueOf(twitterSessionResult.data.getId());

                // Email comes from a second request. On failure checkSocialLogin still runs with a
                // null email, which for a new user takes the no-email branch to SignUpFragment.
                mTwitterAuthClient.requestEmail(twitterSessionResult.data, new com.twitter.sdk.android.core.Callback<String>() {
                    @Override
                    public void success(Result<String> emailResult) {

                        Log.d("LetYaNo", "Got Twitter Email");

                        checkSocialLogin(emailResult.data, ARG_TWITTER, String.valueOf(twitterSessionResult.data.getId()));
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.d("LetYaNo", "Unable to get Twitter Email");

                        checkSocialLogin(null, ARG_TWITTER, String.valueOf(twitterSessionResult.data.getId()));
                    }
                });

            }

            @Override
            public void failure(TwitterException e)
            {
                // A failed authorisation is only logged; the user stays on the current screen.
                Log.d("LetYaNo", "Failed to login in with Twitter");

                e.printStackTrace();
            }
        });

    }

    @Override
    public void signInWithGoogle()
    {
        Constants.addAnalyticsHit(LoginActivity.this, "Actions", "Button Press", "Google Register/Login");

        googleSignIn();
    }

    @Override
    public void signUpWithEmail()
    {
        Constants.addAnalyticsHit(LoginActivity.this, "Actions", "Button Press", "Email Register");

        // true marks plain email sign-up, against the false passed from the social branch of
        // checkSocialLogin.
        replaceFragment(SignUpFragment.newInstance(true));
    }

    @Override
    public void signInWithEmail()
    {
        Constants.addAnalyticsHit(LoginActivity.this, "Actions", "Button Press", "Email Login");

        replaceFragment(SignInFragment.newInstance());
    }

    private void replaceFragment(Fragment newFragment)
    {
        replaceFragment(newFragment, false);
    }

    /**
     * Every screen but a root one is pushed onto the back stack with a slide-in animation, so up
     * and back return to it. firstFragment=true adds no entry; it is used for the opening screen
     * and for the screens after signup that must not be backed out of. Pop animations are 0, so
     * going back is not animated.
     */
    private void replaceFragment(Fragment newFragment, boolean firstFragment)
    {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (!firstFragment)
        {
            ft.addToBackStack(null).setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, 0, 0);
        }

        // commitAllowingStateLoss lets this run from network callbacks that can arrive after the
        // activity state is saved, without throwing.
        ft.replace(R.id.fragment, newFragment).commitAllowingStateLoss();


    }

    /**
     * Posts the typed email and password to email-available. If the server reports user_logged_in,
     * the user is stored and sent to MainActivity; else a free email moves on to the second
     * sign-up step; otherwise a taken-email toast shows. The details are kept in userLogin first
     * because clickSignUp2 sends them.
     */
    @Override
    public void clickSignUp1(final String email, final String password)
    {
        // 1st Fragment, already have account or continue with this email address

        userLogin.email = email;
        userLogin.password = password;


        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        RestClient.post(LoginActivity.this, "email-available", params, new CreateaResponseHandler(this)
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {

                    boolean available = jsonObject.getString("email_available").equalsIgnoreCase("true");
                    // optBoolean defaults to false, so a reply without this key counts as not
                    // logged in, while a missing email_available throws and shows the connection
                    // toast.
                    boolean user_logged_in = jsonObject.optBoolean("user_logged_in", false);

                    if (user_logged_in) {

                        int user_id = jsonObject.getInt("id");
                        String token = jsonObject.getString("token");

                        User.storeUserData(LoginActivity.this, user_id, email, password, token, "email");

                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TOP reuses a MainActivity already in the task and removes the
                        // activities above it; finish then removes this one as well.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        finish();

                    } else if (available) {

                        replaceFragment(SignUp2Fragment.newInstance());
                    } else {
                        Toast.makeText(LoginActivity.this, "This email address is already taken", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Please make sure you have a working connection and try again", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Merges the second-step answers into userLogin and posts the full registration with device
     * details and location. The email and password come from clickSignUp1 or from
     * checkSocialLogin's random password. On success the user is stored, the back stack is cleared
     * and SignUp3Fragment becomes the root, so back cannot return to the forms.
     */
    @Override
    public void clickSignUp2(String username, String initials, boolean male, String dob, String countryCode, String postcode, String referralCode)
    {
        // Complete signing then!

        userLogin.username = username;
        userLogin.male = male;
        userLogin.dob = dob;
        userLogin.countryCode = countryCode;
        userLogin.postcode = postcode;
        userLogin.initials = initials;

        RequestParams params = new RequestParams();
        // The boolean is sent as "M" when true and "F" when false.
        params.put("sex", userLogin.male ? "M" : "F");
        params.put("name", userLogin.username);
        params.put("password", userLogin.password);
        params.put("email", userLogin.email);
        params.put("initial", userLogin.initials);
        params.put("dob", userLogin.dob);
        params.put("country_code", userLogin.countryCode);
        params.put("postcode", userLogin.postcode);
        params.put("referral_code", referralCode);
        params.put("registration_method", "letyano");

        params.put("device_type", "Android");
        params.put("device_brand", Build.MANUFACTURER);
        params.put("device_model", Build.MODEL);
        params.put("device_sdk", Build.VERSION.SDK_INT);
        // Without a known location, 0 is sent for both latitude and longitude.
        params.put("latitude", getLastLocation() != null ? getLastLocation().getLatitude() : 0);
        params.put("longitude", getLastLocation() != null ? getLastLocation().getLongitude() : 0);

        // For an email sign-up socialType is null, so getRegistrationType gives "letyano", the
        // same value put above.
        params.put("registration_method", getRegistrationType(userLogin.socialType));

        // For social users the id goes under the provider key, for example facebook_id=123,
        // linking the new account to that login.
        if (userLogin.socialType != null && userLogin.socialId != null)
            params.put(userLogin.socialType, userLogin.socialId);

        RestClient.post(LoginActivity.this, "signup", params, new CreateaResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {

                    int user_id = jsonObject.getInt("id");
                    String token = jsonObject.getString("token");

                    String analyticsType = Constants.getGoogleAnalytics(userLogin.socialType);

                    Constants.addAnalyticsHit(LoginActivity.this, "Registered", analyticsType);

                    // Social users are stored with their provider key as type and email users with
                    // "email".
                    User.storeUserData(LoginActivity.this, user_id, userLogin.email, userLogin.password, token, userLogin.socialType == null ? "email" : userLogin.socialType);

                    // Set before the stack is emptied so sortOutNavBarButtons keeps the toolbar
                    // visible on the post-signup screens.
                    postRegistration = true;

                    clearBackStack();

                    replaceFragment(SignUp3Fragment.newInstance(), true);
                    // Refreshes the toolbar now that postRegistration is true.
                    sortOutNavBarButtons();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Please make sure you have a working connection and try again", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * popBackStack is asynchronous, so the count in the loop condition does not change while
     * looping and one pop is queued per entry; with three entries, three pops are queued and the
     * stack ends empty.
     */
    private void clearBackStack()
    {
        FragmentManager fm = getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }

    }

    /**
     * Shows the completion screen as the new root; also reached from both location-permission
     * paths.
     */
    @Override
    public void clickSignUp3()
    {

        clearBackStack();
        replaceFragment(SignUpCompleteFragment.newInstance(), true);
    }

    /**
     * Makes the permission step the root, so back from it finds an empty stack and finishes the
     * activity.
     */
    @Override
    public void clickGrantPermission()
    {
        clearBackStack();
        replaceFragment(SignUp4Fragment.newInstance(), true);
    }

    /**
     * If fine location is not yet granted it is requested, and onRequestPermissionsResult
     * continues the flow; if already granted the flow continues at once.
     */
    @Override
    public void clickShowPermission()
    {


        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation is shown, also after an earlier denial: the permission is requested.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        else
        {
            clickSignUp3();
        }
    }

    private void loginDone()
    {
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
        finish();
    }

    /**
     * Depends on socialType and socialId having been set by the social flow that led to
     * SignUpFragment(false).
     */
    @Override
    public void clickSignupSocialEmail(String email)
    {
        // Social email
        checkSocialLogin(email, userLogin.socialType, userLogin.socialId);

    }

    @Override
    public void clickCompleteSignup()
    {
        loginDone();

    }

    /**
     * Email sign-in: a successful reply stores id, token and the typed password, then opens
     * MainActivity with the same flags as loginDone.
     */
    @Override
    public void clickSignIn(final String email, final String password)
    {

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        RestClient.post(this, "signin", params, new CreateaResponseHandler(this) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                // Shown before the reply is parsed, so it also appears when id or token are
                // missing and the connection toast follows.
                Toast.makeText(LoginActivity.this, "You're now logged in", Toast.LENGTH_SHORT).show();

                Constants.addAnalyticsHit(LoginActivity.this, "Account", "Logged In", "Email");

                try {

                    int user_id = jsonObject.getInt("id");
                    String token = jsonObject.getString("token");

                    User.storeUserData(LoginActivity.this, user_id, email, password, token, "email");

                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Please make sure you have a working connection and try again", Toast.LENGTH_SHORT).show();
                }

            }

            // A 403 skips the base failure handling; end() runs in every case. Any 4xx then shows
            // the no-user toast: a 401 gets both base handling and the toast, a 403 only the
            // toast, a 500 only base handling.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject jsonObject) {
                if (statusCode != 403) {
                    super.onFailure(statusCode, headers, ex, jsonObject);
                }
                end();

                if (statusCode >= 400 && statusCode < 500)
                    Toast.makeText(LoginActivity.this, "No user found. Please check your email and password", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Every result is passed to both SDKs; the Facebook and Twitter callbacks set up above only
     * run through these calls.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pops the top screen; the back-stack listener then updates the toolbar. The up arrow is
     * hidden on an empty stack.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * With an empty stack the up arrow is hidden and the toolbar shows only after registration;
     * with any entry both show. For example, after signInWithEmail the count is 1, so the toolbar
     * appears with an arrow.
     */
    private void sortOutNavBarButtons() {
        Log.d("LetYaNo", "Backstack count: " + getSupportFragmentManager().getBackStackEntryCount());

        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            if (!postRegistration)
                toolbar.setVisibility(View.GONE);
            else
                toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        } else {
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    public void onBackPressed() {
        // This call sees the count before popping; goBack calls it again once the count has
        // changed.
        sortOutNavBarButtons();
        goBack();
    }

    /**
     * popBackStackImmediate pops at once, so the count read afterwards is already updated; with
     * nothing to pop the activity finishes. super.onBackPressed is never called, so back is
     * handled only here.
     */
    private void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            finish();
        }

        // update the toolbar buttons
        sortOutNavBarButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the location request code is handled; other codes do nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {

                // Continue whether or not the permission was granted
                clickSignUp3();

            break;
            }
        }
    }
}
