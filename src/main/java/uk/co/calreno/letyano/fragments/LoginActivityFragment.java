/*
 * Shows the entry screen of the login flow, with one button per way to sign in or register, and
 * sends each tap to the hosting activity through OnLoginListener. onAttach takes the host as the
 * listener and onDetach lets it go, so the handlers wired in onCreateView reach the host only
 * while the fragment is attached. onResume keeps the soft keyboard hidden whenever this screen
 * comes back to the front.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import uk.co.calreno.letyano.R;

public class LoginActivityFragment extends Fragment {

    private Button button_facebook;
    private Button button_twitter;
    private Button button_google;
    private Button button_email;
    private Button button_signin;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every click handler below calls
     * through it.
     */
    private OnLoginListener mListener;

    /**
     * Takes no arguments, so no arguments bundle is set and the fragment has nothing to read back
     * after it is re-created.
     */
    public static LoginActivityFragment newInstance() {
        LoginActivityFragment fragment = new LoginActivityFragment();
        return fragment;
    }


    /**
     * The framework needs a public no-argument constructor to re-create the fragment, for example
     * after a configuration change.
     */
    public LoginActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Passing false keeps the view unattached: the container only supplies layout params, and
        // the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        button_facebook = v.findViewById(R.id.button_facebook);
        button_twitter = v.findViewById(R.id.button_twitter);
        button_google = v.findViewById(R.id.button_google);
        button_email = v.findViewById(R.id.button_email);
        button_signin = v.findViewById(R.id.button_signin);

        /**
         * Underline the "Login here." part of the already registered button.
         */
        String buttonText = "Already have an account? Login here.";
        Spannable spannable = new SpannableString(buttonText);
        // The span starts at the prefix length, 25, and ends at the full length, 36, so only
        // "Login here." is underlined.
        spannable.setSpan(new UnderlineSpan(), "Already have an account? ".length(),
                buttonText.length(), 0);
        button_signin.setText(spannable);

        // The three social buttons each map to exactly one listener method, and the fragment does
        // no work of its own before handing off.
        button_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.signInWithFacebook();
            }
        });
        button_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.signInWithTwitter();
            }
        });
        button_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.signInWithGoogle();
            }
        });
        // The email button starts registration (signUpWithEmail), while the underlined text button
        // below leads to email login (signInWithEmail).
        button_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.signUpWithEmail();
            }
        });
        button_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.signInWithEmail();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This sets the mode on the activity's shared window, so the keyboard is hidden each time
        // this screen resumes, for example when coming back from a form.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host does not implement the interface; it is rethrown with the
        // host's name so the failure shows which activity is wrong.
        try {
            mListener = (OnLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to an activity it is no longer
        // attached to.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLoginListener {
        public void signInWithFacebook();

        public void signInWithTwitter();

        public void signInWithGoogle();

        public void signInWithEmail();

        public void signUpWithEmail();
    }
}
