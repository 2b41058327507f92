/*
 * First registration step, in one of two modes chosen by the newInstance flag. With showPassword
 * it asks for email and password and calls clickSignUp1; without it, it hides the password
 * controls and sends only the email through clickSignupSocialEmail. The flag travels in the
 * arguments bundle, so it survives re-creation, and onCreate reads it before onCreateView uses it.
 * The file also declares OnSignUpListener, which SignUp2Fragment and SignUp3Fragment use as well,
 * so a single host activity receives every sign-up step.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import uk.co.calreno.letyano.LoginActivity;
import uk.co.calreno.letyano.R;

public class SignUpFragment extends Fragment {


    /**
     * The arguments key under which newInstance stores the mode flag and onCreate reads it back.
     */
    private static final String ARG_PASSWORD = "arg_password";
    /**
     * False by default, which means email-only mode unless the arguments say otherwise.
     */
    private boolean showPassword;

    private EditText text_email;
    private EditText text_password;
    private CheckBox check_showpassword;
    private Button button_signup;
    private OnSignUpListener mListener;

    public static SignUpFragment newInstance(boolean showPassword) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle b = new Bundle();
        b.putBoolean(ARG_PASSWORD, showPassword);
        fragment.setArguments(b);
        return fragment;
    }

    public SignUpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // With no arguments bundle the flag stays false, so the fragment falls back to email-only
        // mode.
        if (b != null)
            showPassword = b.getBoolean(ARG_PASSWORD);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginActivity) getActivity()).setToolbarTitle("Register");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup, container, false);
        text_email = v.findViewById(R.id.text_email);
        text_password = v.findViewById(R.id.text_password);
        check_showpassword = v.findViewById(R.id.check_showpassword);
        button_signup = v.findViewById(R.id.button_signup);

        /**
         * Unless showPassword, hide Password and Show Password fields
         */
        if (!showPassword) {
            // GONE, unlike INVISIBLE, also frees the space these views would take.
            text_password.setVisibility(View.GONE);
            check_showpassword.setVisibility(View.GONE);
        }

        /**
         * Set up Password toggle
         */
        text_password.setTypeface(Typeface.DEFAULT);
        // Checked shows plain text and unchecked masks it again; the DEFAULT typeface set above
        // keeps the font the same in both states.
        check_showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {

                    text_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {

                    text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String email = text_email.getText().toString();
                String password = text_password.getText().toString();
                // Email is required in both modes; the password is checked only when it is shown,
                // so the hidden empty field never blocks the email-only path.
                if (email.isEmpty()) {

                    text_email.setError("Please enter your email");
                } else if (showPassword) {

                    if (password.isEmpty()) {
                        text_password.setError("Please enter your password");
                    } else {
                        mListener.clickSignUp1(email, password);
                    }
                } else {
                    mListener.clickSignupSocialEmail(email);
                }
            }
        });
        return v;
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnSignUpListener) {
            // A host without the interface fails when it attaches, before any tap can reach
            // mListener.
            mListener = (OnSignUpListener) context;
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


    /**
     * Shared by every sign-up step fragment, so the host receives each step's data through this
     * one interface.
     */
    public interface OnSignUpListener {

        public void clickShowPermission();

        public void clickGrantPermission();

        public void clickSignUp1(String email, String password);

        /**
         * SignUp2Fragment passes empty strings for initials and referralCode, and passes the dob
         * as a "d/M/yyyy" string.
         */
        public void clickSignUp2(String username, String initials, boolean male, String dob, String countryCode, String postcode, String referralCode);

        public void clickSignUp3();

        public void clickCompleteSignup();

        public void clickSignupSocialEmail(String email);

    }
}
