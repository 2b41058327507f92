/*
 * A list fragment of favourite venues. Each row shows the venue's first photo, logo and name, and
 * tapping a row opens the venue detail screen. The row's favourite button sends an unfavourite
 * request to the server. After a successful request, onFavouriteMGListListener is notified. A
 * refresh trigger is ended at once and then passed on to onRefreshTriggered.
 */
package uk.co.calreno.letyano.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.VenueDetailActivity;
import uk.co.calreno.letyano.fragments.mainfragments.MGListFragment;
import uk.co.calreno.letyano.models.SurveyModels.Venue;

public class FavouriteMGListFragment extends MGListFragment<Venue> {
	
	public interface OnRefreshTriggered{
		public void onRefreshTriggered();
	}
	public OnRefreshTriggered onRefreshTriggered;
	
	public interface OnFavouriteMGListListener{
		public void onFavouritedVenue();
	}
	public OnFavouriteMGListListener onFavouriteMGListListener;

	public FavouriteMGListFragment() {
	}
	
	/**
	 * The list is stored in the arguments bundle under arg_data as a raw ArrayList, so its items
	 * must be Serializable for the bundle to be saved.
	 */
	public static FavouriteMGListFragment createInstance(ArrayList dataIn){
		
		Bundle b = new Bundle();
		b.putSerializable("arg_data", dataIn);
		
		FavouriteMGListFragment fragment = new FavouriteMGListFragment();
		fragment.setArguments(b);
		return fragment;
	}
	
	/**
	 * Returns this so the call can be chained after createInstance.
	 */
	public FavouriteMGListFragment setFavouriteMGListFragmentListener(OnFavouriteMGListListener onFavouriteMGListListenerIn){
		onFavouriteMGListListener = onFavouriteMGListListenerIn;
		
		return this;
	}
	
	@Override
	public void onItemChosen(Venue chosenItem) {
		// Open the venue details
		startActivity(VenueDetailActivity.getIntent(getActivity(), chosenItem));
	}
	
	@Override
	public void buildListRow(Context context, View convertView,
			final Venue currentItem) {
		ImageView image = convertView.findViewById(R.id.image);
		final ImageView venue_logo = convertView.findViewById(R.id.venue_logo);
		final TextView text_title = convertView.findViewById(R.id.text_title);
		final TextView text_venue = convertView.findViewById(R.id.text_venue);
		// The venue subtitle is always hidden in this list; the venue name goes in text_title
		// instead.
		text_venue.setVisibility(View.GONE);
		
		// Only the first photo is loaded; with null or empty photos, nothing is loaded into image.
		if(currentItem.photos != null && currentItem.photos.size() > 0){
			ImageLoader.getInstance().displayImage(currentItem.photos.get(0).url, image);
		}
		final ImageButton button_favourite = convertView.findViewById(R.id.button_favourite);
		// The listener is set again on every bind so that it captures this row's currentItem.
		button_favourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unfavouriteVenue(button_favourite, currentItem);
			}
		});
		
		ImageLoader.getInstance().displayImage(currentItem.venue_logo, venue_logo);
		text_title.setText(currentItem.venue_name);
	}

	@Override
	public void onRefreshTriggered() {
		// refreshFinished runs before the listener is told, so the refresh indicator stops without
		// waiting for any reload.
		refreshFinished();
		
		if(onRefreshTriggered != null){
			onRefreshTriggered.onRefreshTriggered();
		}
	}
	
	/**
	 * Sends a PUT to unfavourite-venue/<id> with empty params. The row is not removed here, and
	 * the listener hears only on success; errors use CreateaResponseHandler's default handling.
	 */
	private void unfavouriteVenue(final ImageButton button_favourite, final Venue venue){
		CreateaResponseHandler responseHandler = new CreateaResponseHandler(getActivity()){
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				
				if(onFavouriteMGListListener != null){
					onFavouriteMGListListener.onFavouritedVenue();
				}
			}
		};
		
		RequestParams params = new RequestParams();
		
		RestClient.put(getActivity(), "unfavourite-venue/" + venue.id, params, responseHandler);
	}

}
