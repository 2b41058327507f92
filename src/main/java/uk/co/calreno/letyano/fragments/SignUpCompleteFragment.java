/*
 * Final sign-up step: onCreateView loads the signed-up image from the URL stored for the user and
 * wires the button to the host through the listener captured in onAttach and cleared in onDetach.
 */
package uk.co.calreno.letyano.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.User;

/**
 * Last sign-up step: shows the signed-up image and its button asks the host to open the main screen.
 */
public class SignUpCompleteFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private SignUpFragment.OnSignUpListener mListener;

    public static SignUpCompleteFragment newInstance() {
        return new SignUpCompleteFragment();
    }

    public SignUpCompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup_complete, container, false);
        ImageView image_signed_up = v.findViewById(R.id.image_signed_up);
        // The image URL is saved by Constants.appInit.
        ImageLoader.getInstance().displayImage(User.getRedeemedImage(getActivity(), User.IMAGE_SIGNEDUP), image_signed_up);

        Button button_signup = v.findViewById(R.id.button_signup);
        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host's hook for leaving sign-up; in AccountTest this click finishes
                // LoginActivity and starts MainActivity.
                mListener.clickCompleteSignup();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host without OnSignUpListener makes the attach throw, so no click can reach a missing
        // listener.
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
        // Dropped so the fragment keeps no reference to the detached activity.
        mListener = null;
    }
}
