/*
 * Shows the first reward from a finished survey and lets the user redeem it now, save it for
 * later, or move on. onCreate reads the arguments that newInstance stored. onCreateView then picks
 * which of four buttons appear, using the reward's flags and the single, extra and offline
 * switches. Redeeming checks the staff code and posts the reward with the device location. On
 * either outcome it reaches showExtraReward, which asks the host activity for a final message, or
 * drops the head reward and asks for a new screen. The shared model is changed in place, so the
 * next screen sees the trimmed list.
 */
package uk.co.calreno.letyano.fragments.rewards;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.LocationActivity;
import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.OfflineSurveyHelper;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.User;
import uk.co.calreno.letyano.models.SurveyModels.Reward;
import uk.co.calreno.letyano.models.SurveyModels.SurveyCompleteModel;

public class EndSurveyRewardVenuesListFragment extends Fragment {
	private static final String ARG_REWARD = "reward";
	private static final String ARG_SINGLE = "single";
	private static final String ARG_EXTRA = "extra";
	
	/**
	 * Passed to showMessage in the slot where other calls pass a tab id, when the last reward is
	 * saved for later.
	 */
	public static final int ARG_SHOW_SURVEYS = 4422;
	private static final String ARG_OFFLINE = "offline";

	private OnSurveyRewardListener mListener;

	private SurveyCompleteModel surveyCompleteModel;
	private Reward currentReward;
	private boolean isSingle;
	private boolean isExtra;
	private TextView text_title;
	private TextView text_description;
	private boolean fromOffline;

	/**
	 * The model goes in as Serializable and the flags as booleans, so they come back if the
	 * fragment is recreated. isSingle goes in through putSerializable as a boxed Boolean, which
	 * getBoolean in onCreate still reads.
	 */
	public static EndSurveyRewardVenuesListFragment newInstance(SurveyCompleteModel cSurveyRewardModel, boolean isSingle, boolean isExtra, boolean fromOffline) {
		EndSurveyRewardVenuesListFragment fragment = new EndSurveyRewardVenuesListFragment();
		Bundle b = new Bundle();
		b.putSerializable(ARG_REWARD, cSurveyRewardModel);
		b.putSerializable(ARG_SINGLE, isSingle);
		b.putBoolean(ARG_EXTRA, isExtra);
		b.putBoolean(ARG_OFFLINE, fromOffline);
		fragment.setArguments(b);
		return fragment;
	}

	public EndSurveyRewardVenuesListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		surveyCompleteModel = (SurveyCompleteModel) b.getSerializable(ARG_REWARD);
		isSingle = b.getBoolean(ARG_SINGLE);
		isExtra = b.getBoolean(ARG_EXTRA);
		fromOffline = b.getBoolean(ARG_OFFLINE);
		
		// Offline results mark the head reward as not redeemable, so onCreateView skips the redeem
		// branch and hides the staff row.
		if (fromOffline) {
			surveyCompleteModel.person_rewards.get(0).allow_redemption = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_end_survey_rewards, container, false);
		text_title = v.findViewById(R.id.text_title);
		text_description = v.findViewById(R.id.text_description);
		text_title.setText(surveyCompleteModel.msg_survey_complete);
		
		final Button next_button = v.findViewById(R.id.button_next);
		final Button button_redeem_now = v.findViewById(R.id.button_redeem_now);
		final Button button_save_later = v.findViewById(R.id.button_save_later);
		final Button button_close = v.findViewById(R.id.button_close);
		final View row_staff = v.findViewById(R.id.row_staff);
		final EditText edit_initials = v.findViewById(R.id.edit_initials);

		// Only the head of person_rewards is shown, and the list must not be empty. Later rewards
		// are reached by removing the head and showing a new screen.
		currentReward = surveyCompleteModel.person_rewards.get(0);
		
		text_description.setText(currentReward.msg_redeemability);
		
		if(isSingle) {
			button_close.setVisibility(View.GONE);
			
			text_title.setVisibility(View.GONE);
			text_description.setVisibility(View.GONE);
		}
		
		// Offline mode shows the description even when isSingle has hidden it just above.
		if(fromOffline) {
			text_title.setVisibility(View.GONE);
			text_description.setVisibility(View.VISIBLE);
		}
		
		// The staff code row stays only when redemption is allowed and the reward asks for a code
		// (flag equal to 1).
		if(!currentReward.allow_redemption || currentReward.request_reward_redeem_code != 1) {
			row_staff.setVisibility(View.GONE);
		}
		
		ImageView image = v.findViewById(R.id.image);
		ImageView venue_logo = v.findViewById(R.id.venue_logo);
		TextView text_reward_title = v.findViewById(R.id.text_reward_title);
		TextView text_venue = v.findViewById(R.id.text_venue);

		ImageLoader.getInstance().displayImage(currentReward.getListingImage(), image);
		ImageLoader.getInstance().displayImage(currentReward.logo, venue_logo);
		text_reward_title.setText(currentReward.name);
		text_venue.setText(currentReward.description);

		// Button choice: auto-redeemed rewards get Next when more rewards follow, else Close.
		// Redeemable rewards keep Redeem now and Save for later, with Save hidden when single.
		// Anything else is a thank-you screen, where Next, Close or a relabelled Save button moves
		// on.
		if (currentReward.isAutoRedeemed()) {
			//Switch to redeemed tab.
			mListener.onSetTabToJumpBackTo(R.id.option_redeemed);
			
			//This is a redeemed code. If it was the last one then button is thank you.
			if (surveyCompleteModel.person_rewards.size() > 1) {
				next_button.setVisibility(View.VISIBLE);
				button_redeem_now.setVisibility(View.GONE);
				button_save_later.setVisibility(View.GONE);
				button_close.setVisibility(View.GONE);
			} else {
				button_close.setVisibility(View.VISIBLE);
				next_button.setVisibility(View.GONE);
				button_redeem_now.setVisibility(View.GONE);
				button_save_later.setVisibility(View.GONE);
			}
			
		} else if(currentReward.allow_redemption) {
			button_close.setVisibility(View.GONE);
			next_button.setVisibility(View.GONE);
			
			if (isSingle) {
				button_save_later.setVisibility(View.GONE);
			}
		} else {
			//This is an offline voucher thank you.
			button_redeem_now.setVisibility(View.GONE);
			button_save_later.setVisibility(View.GONE);
			
			if(isExtra) {
				button_close.setVisibility(View.VISIBLE);
				next_button.setVisibility(View.GONE);
			} else {
				
				if(surveyCompleteModel.person_rewards.size() > 1) {
					button_close.setVisibility(View.GONE);
					next_button.setVisibility(View.VISIBLE);
					next_button.setText("Next");
				} else {

					//Switch to redeemed tab.
					mListener.onSetTabToJumpBackTo(R.id.option_redeemed);
					if (fromOffline) {
						next_button.setVisibility(View.GONE);
						button_close.setVisibility(View.VISIBLE);
						button_close.setText("Done");
					} else {
						// Here the Save button, relabelled Next, is the only way on. Its click
						// still records a save-for-later hit and, with one reward left, calls
						// showMessage with ARG_SHOW_SURVEYS.
						next_button.setVisibility(View.GONE);
						button_close.setVisibility(View.GONE);
						button_save_later.setVisibility(View.VISIBLE);
						button_save_later.setText("Next");
					}
					
				}
			}
		}
		
		button_redeem_now.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				goToNext(edit_initials.getText().toString());
			}
		});
		
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Next treats the head reward as done and returns to the available tab.
				showExtraReward(surveyCompleteModel.msg_reward_saved, R.id.option_available);
			}
		});

		button_close.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				mListener.onThankYouClickedNext();
			}
		});
		
		button_save_later.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				
				Constants.addAnalyticsHit(EndSurveyRewardVenuesListFragment.this.getActivity(), "Reward", "Saved For Later", String.valueOf(currentReward.id));
				Constants.addAnalyticsHit(EndSurveyRewardVenuesListFragment.this.getActivity(), "Survey", "Survey " + surveyCompleteModel.person_rewards.get(0).current_venue_id, "Reward Saved For Later");
				
				// This follows the same shape as showExtraReward but uses the saved message and
				// image. With more rewards left, the next one opens as a non-redeemable extra with
				// the saved message as its title.
				if(surveyCompleteModel.person_rewards.size() == 1) {
					 mListener.showMessage(surveyCompleteModel, surveyCompleteModel.msg_reward_saved, ARG_SHOW_SURVEYS, User.IMAGE_SAVED);
				} else {
					surveyCompleteModel.person_rewards.remove(0);
					surveyCompleteModel.msg_survey_complete = surveyCompleteModel.msg_reward_saved;
					surveyCompleteModel.person_rewards.get(0).msg_redeemability = surveyCompleteModel.msg_reward_extra;
					surveyCompleteModel.person_rewards.get(0).allow_redemption = false;
					mListener.showExtraReward(surveyCompleteModel, R.id.option_available);
				}
			}
		});

		return v;
	}
	
	private void goToNext(String initials) {
		
		// When the reward asks for a code (flag 1), the input must be non-empty. When validation
		// is also asked for, validateStaffCode must accept it. Without a request, whatever the
		// field holds, even empty text, is still sent as redeem_code.
		if(currentReward.request_reward_redeem_code == 1) {
			
			//Staff passcode required
			if(initials == null || initials.length() == 0) {
				Toast.makeText(getActivity(),"Please enter the staff code", Toast.LENGTH_SHORT).show();
				return;
			}
			
			//Validate if needed.
			if(currentReward.validate_reward_redeem_code == 1) {
				if(!currentReward.validateStaffCode(initials)) {
					Toast.makeText(getActivity(),"Please enter a valid staff code", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		redeemReward(currentReward, initials);
	}
	
	private void redeemReward(final Reward reward, String staffInitials) {
		
		Constants.addAnalyticsHit(getActivity(), "Reward", "Redeemed From Survey", String.valueOf(reward.id));
		Constants.addAnalyticsHit(getActivity(), "Survey", "Survey " + surveyCompleteModel.person_rewards.get(0).current_venue_id, "Reward Redeemed From Survey");
		
		// The host activity must be a LocationActivity, or this cast throws. Without a location
		// fix nothing is posted, and the user stays here to tap again.
		Location location = ((LocationActivity)getActivity()).getLastLocation();
		if(location == null) {
			Toast.makeText(getActivity(),"Waiting for your location...", Toast.LENGTH_SHORT).show();
		} else {
			
			final JSONObject data = new JSONObject();
			try {
				data.put("id", reward.id);
				data.put("redeemed_type", "NOW");
				// The timestamp is in milliseconds since the epoch, from Date.getTime.
				data.put("timestamp_redeemed", new Date().getTime());
				data.put("redeem_code", staffInitials);
				data.put("redeemed_at_venue_id", reward.current_venue_id);
				data.put("latitude", location.getLatitude());
				data.put("longitude", location.getLongitude());
			
				// Both success and failure continue to the same redeemed screen, so the user
				// always moves on, unless the user has left it (this fragment is detached) meanwhile.
				CreateaResponseHandler handler = new CreateaResponseHandler(getActivity()) {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						super.onSuccess(jsonObject);
						Constants.addAnalyticsHit((Activity) context, "Reward", "Redeemed", String.valueOf(reward.id));
						
						Toast.makeText(context,"Reward has been redeemed!", Toast.LENGTH_SHORT).show();
						
						if (mListener != null)
							showExtraReward(surveyCompleteModel.msg_reward_redeemed, R.id.option_redeemed);
					}
					
					@Override
					public void onFail(RequestError error) {
						/**
						 * There is a problem posting the reward. Add the reward to the offline posts then complete.
						 */
						OfflineSurveyHelper.getInstance(Constants.URL_REDEEM_REWARD).addOfflineItem(context.getApplicationContext(), data);
						
						if (mListener != null)
							showExtraReward(surveyCompleteModel.msg_reward_redeemed, R.id.option_redeemed);
					}
				};
				
				RestClient.postJSON(getActivity(), Constants.URL_REDEEM_REWARD, data, handler, true);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With one reward left, this asks the host for a final message with the redeemed image.
	 * Otherwise it removes the head and sets msg_reward_redeemed as the new title, whatever
	 * message was passed. It then puts msg_reward_extra on the new head, marks that reward
	 * non-redeemable and asks the host to show it. Example: with 3 rewards the list drops to 2,
	 * and the new head opens as a thank-you screen.
	 */
	private void showExtraReward(String message, int tabToShow) {
		if(surveyCompleteModel.person_rewards.size() == 1) {
			mListener.showMessage(surveyCompleteModel, message, tabToShow, User.IMAGE_REDEEMED);
		} else {
			surveyCompleteModel.person_rewards.remove(0);
			surveyCompleteModel.msg_survey_complete = surveyCompleteModel.msg_reward_redeemed;
			surveyCompleteModel.person_rewards.get(0).msg_redeemability = surveyCompleteModel.msg_reward_extra;
			surveyCompleteModel.person_rewards.get(0).allow_redemption = false;
			mListener.showExtraReward(surveyCompleteModel, tabToShow);
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		if (context instanceof OnSurveyRewardListener) {
			mListener = (OnSurveyRewardListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnSurveyRewardListener {
		void onThankYouClickedNext();

		void onSetTabToJumpBackTo(int tabId);
		
		void showMessage(SurveyCompleteModel rewardModel, String message, int tabToShow, String imageId);
		
		void showExtraReward(SurveyCompleteModel rewardModel, int tabToShowOnBack);
	}
}
