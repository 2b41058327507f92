/*
 * Shows a sign-up step with a fixed message and a "Next" button, and forwards the tap to the host
 * as clickGrantPermission. The host must implement SignUpFragment.OnSignUpListener, which onAttach
 * checks before any click can reach it.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SignUp3Fragment extends Fragment {


    /**
     * Set in onAttach and cleared in onDetach; the Next button is its only caller.
     */
    private SignUpFragment.OnSignUpListener mListener;

    public static SignUp3Fragment newInstance() {
        SignUp3Fragment fragment = new SignUp3Fragment();

        return fragment;
    }

    public SignUp3Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup3, container, false);
        Button button_signup = v.findViewById(R.id.button_signup);
        TextView text_signup = v.findViewById(R.id.text_signup);
        // Both texts are set here in code, so they replace whatever the layout gives these views.
        text_signup.setText("You're just a few steps away from setting up your account");
        button_signup.setText("Next");
        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mListener.clickGrantPermission();
            }
        });
        return v;
    }

    /**
     * Reports whether ACCESS_FINE_LOCATION is granted, checked with checkCallingOrSelfPermission
     * on the fragment's context.
     */
    private boolean checkLocationPermission() {
        int res;

        String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        res = getContext().checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The instanceof check makes a host without the interface fail at attach time with a
        // RuntimeException.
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
