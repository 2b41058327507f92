/*
 * Sign-up step: onCreateView sets the explanation text and button label in code, and the button
 * passes the permission request to the host activity. The listener it calls is captured in
 * onAttach and cleared in onDetach.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

/**
 * Sign-up step that explains the use of the location; its button asks the host for the permission.
 */
public class SignUp4Fragment extends Fragment {

    /**
     * The host activity, cast in onAttach; null while the fragment is detached.
     */
    private SignUpFragment.OnSignUpListener mListener;

    public static SignUp4Fragment newInstance() {
        return new SignUp4Fragment();
    }

    public SignUp4Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup4, container, false);
        Button button_signup = v.findViewById(R.id.button_signup);
        TextView text_signup = v.findViewById(R.id.text_signup);
        text_signup.setText("Letyano uses your location to show you the surveys and rewards at venues near you");
        button_signup.setText("Allow location");
        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment never asks for the permission itself; the host's
                // clickShowPermission does, and AccountTest reads the resulting request code from
                // LoginActivity.
                mListener.clickShowPermission();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host that doesn't implement OnSignUpListener makes the attach fail at once rather than
        // at the first click.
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
        // Cleared so the detached fragment keeps no reference to the old activity.
        mListener = null;
    }
}
