/*
 * Shows the closing message and a result image once the rewards are handled, and hands control
 * back to the host activity when Next is tapped. onCreate reads the message and image id that
 * newInstance stored. onCreateView resolves the image through User.getRedeemedImage, falling back
 * to a bundled drawable when that returns null. The listener comes from the same host activity
 * that drives EndSurveyRewardVenuesListFragment.
 */
package uk.co.calreno.letyano.fragments.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.User;

public class EndSurveyThankYouFragment extends Fragment {

	private static final String ARG_MESSAGE = "arg_message";
	private static final String ARG_IMAGE = "arg_image";

	private EndSurveyRewardVenuesListFragment.OnSurveyRewardListener mListener;

	private String messageToShow;
	private String imageId;
	private ImageView image_result;

	/**
	 * imageId is one of the User image constants, such as IMAGE_SAVED or IMAGE_REDEEMED, as passed
	 * to showMessage.
	 */
	public static EndSurveyThankYouFragment newInstance(String messageToShow, String imageId) {
		EndSurveyThankYouFragment fragment = new EndSurveyThankYouFragment();
		Bundle b = new Bundle();
		b.putString(ARG_MESSAGE, messageToShow);
		b.putString(ARG_IMAGE, imageId);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageToShow = getArguments().getString(ARG_MESSAGE);
		imageId = getArguments().getString(ARG_IMAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_survey_thank_you, container, false);
		image_result = v.findViewById(R.id.image_result);

		String imageToShow = User.getRedeemedImage(getActivity(), imageId);
		// A null image URL falls back to the bundled reward_redeemed drawable, so the screen
		// always shows some image.
		if (imageToShow == null) {
			Log.d("LetYaNo", "Can't find image for redeem type");
			image_result.setImageDrawable(getResources().getDrawable(R.drawable.reward_redeemed));
		} else {
			ImageLoader.getInstance().displayImage(imageToShow, image_result);
		}

		Button next_button = v.findViewById(R.id.button_next);
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// This relies on mListener being set, which holds only between onAttach and
				// onDetach.
				mListener.onThankYouClickedNext();
			}
		});
		
		TextView text_message = v.findViewById(R.id.text_message);
		text_message.setText(messageToShow);
		
		return v;
	}


	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		if (context instanceof EndSurveyRewardVenuesListFragment.OnSurveyRewardListener) {
			mListener = (EndSurveyRewardVenuesListFragment.OnSurveyRewardListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
