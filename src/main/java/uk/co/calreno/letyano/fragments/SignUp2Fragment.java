/*
 * Second registration step: collects username, gender, date of birth, country and postcode, checks
 * that each is given and that the user is at least 13, then calls clickSignUp2 on the host's
 * SignUpFragment.OnSignUpListener. A PickerDialog over Constants.getCountries fills
 * selectedCountry, and a DatePickerDialog, created on first use, fills selectedDob. The sign-up
 * handler later reads both fields. The date is kept as a "d/M/yyyy" string, which the handler
 * parses back to work out the age with getDiffYears.
 */
package uk.co.calreno.letyano.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.WebViewActivity;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.PickerDialog;
import uk.co.calreno.letyano.models.BaseModel;
import uk.co.calreno.letyano.models.Country;

public class SignUp2Fragment extends Fragment {

    private EditText text_username;
    private RadioButton option_male;
    private RadioButton option_female;
    private Button button_dob;
    private Button button_country;
    private EditText text_postcode;
    private Button button_signup;
    private Button button_terms;

    /**
     * Loaded in onCreateView and used as the picker's item list, so each item the picker returns
     * can be cast to Country.
     */
    private ArrayList<Country> countries;
    /**
     * Stays null until a country is picked; the sign-up handler treats null as not yet chosen.
     */
    private Country selectedCountry;
    /**
     * Built by onDateSet as day/month/year with no zero padding, for example "5/3/2010". Null
     * until a date is chosen.
     */
    private String selectedDob;
    private SignUpFragment.OnSignUpListener mListener;
    /**
     * Created on the first tap and then reused, so reopening it shows the last picked date, not
     * today.
     */
    private DatePickerDialog datePickerDialog;

    public static SignUp2Fragment newInstance() {
        SignUp2Fragment fragment = new SignUp2Fragment();

        return fragment;
    }

    public SignUp2Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup2, container, false);
        text_username = v.findViewById(R.id.text_username);
        option_male = v.findViewById(R.id.option_male);
        option_female = v.findViewById(R.id.option_female);
        button_dob = v.findViewById(R.id.button_dob);
        button_country = v.findViewById(R.id.button_country);
        text_postcode = v.findViewById(R.id.text_postcode);
        button_signup = v.findViewById(R.id.button_signup);
        button_terms = v.findViewById(R.id.button_terms);

        String buttonText = "By registering an account, you agree to our Terms of Use and Privacy Policy";
        Spannable spannable = new SpannableString(buttonText);
        // The underline runs from the prefix length, 44, to the full length, 75, which covers
        // "Terms of Use and Privacy Policy".
        spannable.setSpan(new UnderlineSpan(), "By registering an account, you agree to our ".length(),
                buttonText.length(), 0);
        button_terms.setText(spannable);
        button_terms.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // Opens the terms page inside the app's WebViewActivity, not an external browser.
                startActivity(WebViewActivity.createIntent(getActivity(), "http://www.app.example/user-ts-cs/"));
            }
        });

        // The list is reloaded each time the view is created.
        countries = Constants.getCountries(getActivity());

        button_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports its choice through onItemSelected, which stores the item and
                // then updates the button label.
                new PickerDialog(getActivity(), countries, false, "Choose a country") {
                    @Override
                    public void onItemSelected(BaseModel item) {
                        selectedCountry = (Country) item;
                        onCountrySelected();
                    }
                }.show();
            }
        });


        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = text_username.getText().toString();
                boolean male = option_male.isChecked();
                String postcode = text_postcode.getText().toString();

                // The checks run in a fixed order and stop at the first failure, which gets the
                // error and focus; setError on a Button shows the error icon on it.
                if (username.isEmpty()) {

                    text_username.setError("Please enter your username");
                    text_username.requestFocus();
                } else if (postcode.isEmpty()) {

                    text_postcode.setError("Please enter your postcode");
                    text_postcode.requestFocus();
                } else if (selectedCountry == null) {

                    button_country.setError("Please select your country");
                    button_country.requestFocus();
                } else if (selectedDob == null) {

                    button_dob.setError("Please select your date of birth");
                    button_dob.requestFocus();
                } else if (!option_male.isChecked() && !option_female.isChecked()) {

                    Toast.makeText(getActivity(), "Please select your gender", Toast.LENGTH_SHORT).show();
                } else {

                    // This pattern matches the string onDateSet builds; for example, 5 March 2010
                    // is stored as "5/3/2010" and parsed back here.
                    SimpleDateFormat dobFormat = new SimpleDateFormat("d/M/yyyy");
                    Date date = null;
                    try {
                        date = dobFormat.parse(selectedDob);
                        // The age is taken against the current date; below 13 the handler shows a
                        // toast and an error, then returns before clickSignUp2 is called.
                        int years = getDiffYears(date, new Date());
                        Log.d("LetYaNo", "Years old: " + years);

                        if (years < 13) {

                            Toast.makeText(getActivity(), "You must be 13 years of age to use Letyano", Toast.LENGTH_SHORT).show();
                            button_dob.setError("You must be 13 years of age to use Letyano");
                            button_dob.requestFocus();
                            return;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The initials and referral code go out as empty strings at this step. The
                    // country is sent as its code, not its display name.
                    mListener.clickSignUp2(username, "", male, selectedDob, selectedCountry.code, postcode, "");
                }
            }
        });

        button_dob = v.findViewById(R.id.button_dob);
        button_dob.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                if (datePickerDialog == null) {
                    // When the dialog is first created it opens at today's date.
                    Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                            // DatePicker months count from zero, so 1 is added: March arrives as m
                            // = 2 and is stored as "d/3/yyyy".
                            selectedDob = d + "/" + (m + 1) + "/" + y;
                            button_dob.setText(selectedDob);
                        }
                    }, mYear, mMonth, mDay);
                }
                datePickerDialog.show();
            }

        });

        return v;
    }

    /**
     * Returns the number of whole years from first to last: it takes the difference of the
     * calendar years and subtracts one if last falls before first's month and day. For example,
     * 20/6/2010 to 10/6/2023 gives 13, minus one because 20 > 10, so 12.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public static Calendar getCalendar(Date date) {
        // Uses the default locale and time zone, so both dates are split into fields the same way.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        return cal;
    }

    private void onCountrySelected() {

        // Only the label changes; the value sent on sign-up is the country's code field, not this
        // text.
        if (selectedCountry != null) {

            button_country.setText(selectedCountry.toString());
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host must implement SignUpFragment.OnSignUpListener, shared by all sign-up steps;
        // any other host fails when it attaches.
        if (context instanceof SignUpFragment.OnSignUpListener) {
            mListener = (SignUpFragment.OnSignUpListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding a detached activity.
        mListener = null;
    }
}
