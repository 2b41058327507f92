/*
 * Runs the account screen: it loads the user's profile from the "profile" endpoint, fills the
 * form, and lets the user edit and save it, log out, or ask for the account to be deleted.
 * onCreate finds the views and sets listeners, then calls getProfile, whose success handler fills
 * the fields and only afterwards attaches the change listeners. Any edit, date pick, country pick
 * or sex change calls setSubmitButtonEnabled(true), which shows the save menu item that
 * onCreateOptionsMenu hides. Saving runs updateProfile, which checks the fields and PUTs a JSON
 * body. selectedCountry is shared by setCountry, the country picker and updateProfile.
 */
package uk.co.calreno.letyano;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.PickerDialog;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.lib.ToolbarNamedActivity;
import uk.co.calreno.letyano.models.BaseModel;
import uk.co.calreno.letyano.models.Country;
import uk.co.calreno.letyano.models.User;

public class ProfileActivity extends ToolbarNamedActivity {

    private EditText text_email;
    private EditText text_password;
    private EditText text_username;
    private EditText text_postcode;
    private RadioButton option_male;
    private RadioButton option_female;
    private RadioGroup male_female_choice;
    private Button button_logout;
    private Button button_leave;
    private Button button_dob;
    private Button button_country;
    private TextView text_no_surveys_completed;
    private TextView text_no_rewards_redeemed;
    private ImageView social_icon;
    private TextView social_text;

    private View row_email;
    private View row_password;
    private View row_social;

    /**
     * Built once in onCreate; setDOB moves it to the stored date, and its listener writes the
     * picked date into button_dob.
     */
    private DatePickerDialog datePickerDialog;
    private ArrayList<Country> countries;
    /**
     * Stays null until setCountry finds a matching code or the picker returns a choice;
     * updateProfile sends a country code only when it is set.
     */
    private Country selectedCountry;
    private TextWatcher textWatcher;

    /**
     * Null until onCreateOptionsMenu runs, which is after onCreate, so setSubmitButtonEnabled
     * checks it before use.
     */
    private MenuItem action_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Constants.addAnalyticsHit(this, "Account", "Viewed");

        // The picker opens on today's date until setDOB replaces it with the date from the
        // profile.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                setSubmitButtonEnabled(true);
                // DatePicker months are zero-based, so 5 March 1990 arrives as month 2 and is
                // shown as "5/3/1990"; updateProfile sends this text as dob, and setDOB parses the
                // same day/month/year form.
                button_dob.setText("" + day + "/" + (month + 1) + "/" + year);
            }
        }, mYear, mMonth, mDay);

        // One watcher is shared by four fields in getProfile; only onTextChanged acts, and it only
        // reveals the save item.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setSubmitButtonEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // Set up country options
        countries = Constants.getCountries(this);

        text_no_surveys_completed = findViewById(R.id.text_no_surveys_completed);
        text_no_rewards_redeemed = findViewById(R.id.text_no_rewards_redeemed);
        text_email = findViewById(R.id.text_email);
        text_password = findViewById(R.id.text_password);
        text_username = findViewById(R.id.text_username);
        option_male = findViewById(R.id.option_male);
        option_female = findViewById(R.id.option_female);
        button_dob = findViewById(R.id.button_dob);
        button_country = findViewById(R.id.button_country);
        text_postcode = findViewById(R.id.text_postcode);
        button_logout = findViewById(R.id.button_logout);
        button_leave = findViewById(R.id.button_leave);

        male_female_choice = findViewById(R.id.male_female_choice);

        text_password.setTypeface(Typeface.DEFAULT);

        String buttonText = "Want to leave Letyano? Tap here.";
        // The span runs from index 23, the length of the prefix, to 32, the full text length, so
        // both ends follow the literal strings.
        Spannable spannable = new SpannableString(buttonText);

        // Underline only the "Tap here." part
        spannable.setSpan(
                new UnderlineSpan(), "Want to leave Letyano? ".length(),
                buttonText.length(),
                0);

        button_leave.setText(spannable);

        button_leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                // Only "Yes" calls deleteProfile; both buttons dismiss the dialog.
                builder.setMessage("Are you sure you would like to leave Letyano?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteProfile();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Social login elements
        row_email = findViewById(R.id.row_email);
        row_password = findViewById(R.id.row_password);
        row_social = findViewById(R.id.row_social);

        social_icon = findViewById(R.id.social_icon);
        social_text = findViewById(R.id.social_text);

        // Set listeners
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.addAnalyticsHit(ProfileActivity.this, "Actions", "Button Press", "Logout");

                // The stored login is ended before LoginActivity starts.
                User.logout(ProfileActivity.this);

                Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
                // activities above it are removed and it is brought to the front.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                finish();

                // This hit still runs because finish() only schedules the activity's teardown and
                // does not stop the current method.
                Constants.addAnalyticsHit(ProfileActivity.this, "Account", "Logged Out");
            }
        });
        button_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        button_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is given the countries list, so the item passed to onItemSelected is
                // cast to Country.
                new PickerDialog(ProfileActivity.this, countries, false, "Choose a country") {
                    @Override
                    public void onItemSelected(BaseModel item) {
                        setSubmitButtonEnabled(true);
                        selectedCountry = (Country) item;
                        onCountrySelected();
                    }
                }.show();
            }
        });

        // Disable submit button
        setSubmitButtonEnabled(false);

        // The request is asynchronous, so the form stays unfilled until the response arrives.
        getProfile();

    }


    /**
     * Before the menu exists this does nothing; the menu then starts with the item hidden anyway.
     */
    private void setSubmitButtonEnabled(boolean enabled) {
        if (action_save != null) {
            action_save.setVisible(enabled);
        }
    }

    private void getProfile() {
        CreateaResponseHandler handler = new CreateaResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                try {
                    // Check type of user
                    String loginType = User.getSocialType(ProfileActivity.this);

                    // A null type or "email" shows the email and password rows; any other type
                    // hides them and shows the social row instead.
                    if (loginType != null && !loginType.equals("email")) {

                        row_email.setVisibility(View.GONE);
                        row_password.setVisibility(View.GONE);
                        row_social.setVisibility(View.VISIBLE);

                        // Facebook is the fallback for any type other than "google_id" or
                        // "twitter_id".
                        String socialType = "Facebook";
                        int socialImageId = R.drawable.facebookicon;

                        if (loginType.equals("google_id")) {
                            socialType = "Google";
                            socialImageId = R.drawable.googleicon;
                        } else if (loginType.equals("twitter_id")) {
                            socialType = "Twitter";
                            socialImageId = R.drawable.twittericon;
                        }

                        social_text.setText("Logged in with " + socialType);
                        social_icon.setImageResource(socialImageId);

                    } else {
                        row_email.setVisibility(View.VISIBLE);
                        row_password.setVisibility(View.VISIBLE);
                        row_social.setVisibility(View.GONE);
                    }

                    // Set text
                    text_no_rewards_redeemed.setText(jsonObject.getString("num_rewards_redeemed"));
                    text_no_surveys_completed.setText(jsonObject.getString("num_surveys_complete"));

                    text_email.setText(jsonObject.getString("email"));

                    // The password comes from local storage; updateProfile compares against the
                    // same stored value to decide whether to send one.
                    text_password.setText(User.getPassword(ProfileActivity.this));

                    // optString returns an empty string for a missing name instead of throwing.
                    text_username.setText(jsonObject.optString("name"));
                    String sex = jsonObject.getString("sex");

                    // Any value other than "M" checks the female option.
                    if (sex == null || sex.equals("M")) {
                        option_male.setChecked(true);
                    } else {
                        option_female.setChecked(true);
                    }

                    // If the code matches no country, the button text and selectedCountry are left
                    // unchanged.
                    setCountry(jsonObject.getString("country_code"));
                    text_postcode.setText(jsonObject.getString("postcode"));

                    setDOB(jsonObject.getString("dob"));

                    // The watcher is attached only after the setText calls above, so filling the
                    // form from the response does not reveal the save item.
                    EditText[] editTexts = new EditText[]{text_email, text_password, text_username, text_postcode};

                    // Loop through fields and add watcher
                    for (EditText editText : editTexts) {
                        editText.addTextChangedListener(textWatcher);
                    }

                    // Added after setChecked above for the same reason: loading the stored sex
                    // does not count as an edit.
                    male_female_choice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            setSubmitButtonEnabled(true);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        RequestParams params = new RequestParams();

        RestClient.get(this, "profile", params, handler);
    }

    /**
     * Sends a GET to "delete-account"; on success the only effect is a toast, and the screen stays
     * open.
     */
    private void deleteProfile() {
        Constants.addAnalyticsHit(this, "Actions", "Button Press", "Leave");

        CreateaResponseHandler handler = new CreateaResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                Toast.makeText(ProfileActivity.this, "You will receive an email with steps to delete your account, please follow the steps", Toast.LENGTH_SHORT).show();
            }
        };

        RequestParams params = new RequestParams();

        RestClient.get(this, "delete-account", params, handler);
    }

    private void updateProfile() {
        Constants.addAnalyticsHit(this, "Account", "Update Details");

        // Fields are checked in this order and only the first empty one gets an error and focus;
        // no request is sent until all four hold text.
        if (text_email.getText().length() == 0) {
            text_email.setError("Please enter your email");
            text_email.requestFocus();
        } else if (text_password.getText().length() == 0) {
            text_password.setError("Please enter your password");
            text_password.requestFocus();
        } else if (text_username.getText().length() == 0) {
            text_username.setError("Please enter your username");
            text_username.requestFocus();
        } else if (text_postcode.getText().length() == 0) {
            text_postcode.setError("Please enter your postcode");
            text_postcode.requestFocus();
        } else {

            JSONObject data = new JSONObject();

            try {
                data.put("email", text_email.getText().toString());

                // Only send the password when it has been changed
                if (!text_password.getText().toString().equals(User.getPassword(this))) {
                    data.put("password", text_password.getText().toString());
                }

                data.put("name", text_username.getText().toString());
                // The date is sent as the button's text, in the day/month/year form written by
                // onDateSet or setDOB.
                data.put("dob", button_dob.getText().toString());
                // selectedCountry is set only by setCountry on a matching code or by the picker;
                // without either, the stored country code is left as it is.
                if (selectedCountry != null) {
                    data.put("country_code", selectedCountry.code);
                }
                data.put("postcode", text_postcode.getText().toString());
                // The radio buttons map to "M" or "F", the same values getProfile reads.
                data.put("sex", option_male.isChecked() ? "M" : "F");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CreateaResponseHandler handler = new CreateaResponseHandler(this) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    super.onSuccess(jsonObject);

                    Toast.makeText(ProfileActivity.this, "Your account details have been updated", Toast.LENGTH_SHORT).show();

                    if (jsonObject.optString("token") != null) {
                        try {
                            // The returned token replaces the stored API key through
                            // User.setApiKey; a response without a token makes getString throw,
                            // which is caught and only logged.
                            String token = jsonObject.getString("token");
                            User.setApiKey(ProfileActivity.this, token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            RestClient.putJSON(this, "profile", data, handler, true);
        }
    }


    /**
     * For example, "14/07/1985" splits into three parts, giving the picker year 1985, month 6
     * (zero-based) and day 14, and the button shows the same three parts. Any other part count
     * leaves the picker and button unchanged.
     */
    private void setDOB(String dob) {
        if (dob != null) {

            // Expected format: day/month/year
            String[] dobParts = dob.split("/");

            if (dobParts.length == 3) {
                datePickerDialog.updateDate(Integer.parseInt(dobParts[2]), Integer.parseInt(dobParts[1]) - 1, Integer.parseInt(dobParts[0]));
                button_dob.setText(dobParts[0] + "/" + dobParts[1] + "/" + dobParts[2]);
            }
        }
    }

    /**
     * This path shows country.name, while the picker path in onCountrySelected shows the country's
     * toString().
     */
    private void setCountry(String countryCode) {
        Country country = getCountry(countryCode);

        if (country != null) {
            selectedCountry = country;
            button_country.setText(country.name);
        }
    }

    /**
     * Returns the first country whose code equals countryCode, or null when none matches. The
     * comparison is exact and case-sensitive.
     */
    private Country getCountry(String countryCode) {

        for (Country country : countries) {
            if (country.code.equals(countryCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Only updates the button text; selectedCountry has already been set by the picker callback.
     */
    private void onCountrySelected() {
        if (selectedCountry != null) {
            button_country.setText(selectedCountry.toString());
        }
    }

    @Override
    public String getToolbarTitle() {
        return "Account";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        // Stored so setSubmitButtonEnabled can show it after the first edit.
        action_save = menu.findItem(R.id.action_save);

        action_save.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and still passes the item to super, while save is handled
        // here and returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                updateProfile();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
