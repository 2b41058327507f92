/*
 * Collects an email and password and hands them to the host through OnSignInListener once both are
 * non-empty; the host does the sign-in itself. A "forgotten password" dialog instead talks to the
 * server directly, posting the typed email to the "password-reset" endpoint through RestClient and
 * reporting the outcome with toasts. A checkbox switches the password field between masked and
 * plain text. The host must implement OnSignInListener, which onAttach checks, and must also be a
 * LoginActivity, because onResume casts to it to set the toolbar title.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import uk.co.calreno.letyano.LoginActivity;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.MGDialog;
import uk.co.calreno.letyano.lib.RestClient;

public class SignInFragment extends Fragment {

    private EditText text_email;
    private EditText text_password;
    private CheckBox check_showpassword;
    private Button button_signin;
    private Button button_forgot;
    /**
     * Set in onAttach and cleared in onDetach; the sign-in button is the only caller.
     */
    private OnSignInListener mListener;

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();

        return fragment;
    }

    public SignInFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // This cast needs the host to be a LoginActivity as well as an OnSignInListener; any other
        // host fails here with a ClassCastException.
        super.onResume();
        ((LoginActivity) getActivity()).setToolbarTitle("Login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fields below are rebound every time a new view is inflated, so the click handlers
        // always act on the current view's widgets.
        View v = inflater.inflate(R.layout.fragment_signin, container, false);
        text_email = v.findViewById(R.id.text_email);
        text_password = v.findViewById(R.id.text_password);
        check_showpassword = v.findViewById(R.id.check_showpassword);
        button_signin = v.findViewById(R.id.button_signin);
        button_forgot = v.findViewById(R.id.button_forgot);


        /**
         * Set up Password toggle
         */
        text_password.setTypeface(Typeface.DEFAULT);
        // The underline runs from the prefix length, 25, to the full length, 34, which covers only
        // "Tap here.".
        String buttonText = "Forgotten your password? Tap here.";
        Spannable spannable = new SpannableString(buttonText);
        spannable.setSpan(new UnderlineSpan(), "Forgotten your password? ".length(),
                buttonText.length(), 0);
        button_forgot.setText(spannable);

        // Checked selects HideReturnsTransformationMethod, which shows plain text, and unchecked
        // restores PasswordTransformationMethod, which masks it. The DEFAULT typeface set above
        // keeps the field's font fixed while the method changes.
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

        button_forgot.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                // The analytics hit is logged as soon as the dialog opens, so it counts taps even
                // when no reset request is ever sent.
                Constants.addAnalyticsHit(getActivity(), "Actions",
                        "Button Press",
                        "Forgotten Password");
                // The anonymous MGDialog subclass wires up the dialog_forgot layout's views in
                // initView.
                new MGDialog(getActivity(), R.layout.dialog_forgot) {
                    @Override
                    protected void initView(Dialog d, View v) {
                        // This local text_email hides the fragment field of the same name, so the
                        // reset request reads the dialog's own email box, not the login form's.
                        final EditText text_email = v.findViewById(R.id.text_email);
                        Button button_send = v.findViewById(R.id.button_send);

                        button_send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Only an empty string is rejected; a value made of spaces passes
                                // and is sent as typed.
                                if (text_email.getText().toString().isEmpty()) {

                                    text_email.setError("Please enter your email");
                                    text_email.requestFocus();
                                } else {

                                    RequestParams params = new RequestParams();
                                    params.put("email", text_email.getText().toString());
                                    // CreateaResponseHandler is built with the activity; onSuccess
                                    // calls super first, so the base handling runs before the
                                    // toast and the dismiss.
                                    RestClient.post(getActivity(), "password-reset", params, new CreateaResponseHandler(getActivity()) {
                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            super.onSuccess(jsonObject);

                                            Constants.addAnalyticsHit(getActivity(), "Account",
                                                    "Forgot Password");
                                            Toast.makeText(getActivity(), "You got mail! Please follow the steps in the email to reset your password", Toast.LENGTH_SHORT).show();
                                            // The dialog closes only on success, so after a
                                            // failure the user can correct the address and send
                                            // again.
                                            dialog.dismiss();

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                                            // Every failure, whatever its statusCode, shows the
                                            // same "Email address not found" message.
                                            Toast.makeText(getActivity(), "Email address not found", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }.show();
            }
        });


        button_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Email is checked before password, so each tap shows at most one error.
                String email = text_email.getText().toString();
                String password = text_password.getText().toString();
                if (email.isEmpty()) {

                    text_email.setError("Please enter your email");
                } else if (password.isEmpty()) {

                    text_password.setError("Please enter your password");
                } else {
                    // Only the credentials leave the fragment; there is no network call here, the
                    // host does the sign-in.
                    mListener.clickSignIn(email, password);

                }
            }
        });
        return v;
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The instanceof check means a host without the interface fails as soon as it attaches,
        // not on the first tap.
        if (context instanceof OnSignInListener) {
            mListener = (OnSignInListener) context;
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
     * The single callback gets the email and password exactly as typed, both already known to be
     * non-empty.
     */
    public interface OnSignInListener {
        public void clickSignIn(String email, String password);

    }
}
