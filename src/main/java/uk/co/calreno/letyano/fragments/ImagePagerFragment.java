/*
 * Single pager page: newInstance stores the photo URL in the fragment arguments, and onCreateView
 * reads it back and loads the photo into the inflated ImageView through the shared ImageLoader.
 */
package uk.co.calreno.letyano.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.calreno.letyano.R;

/**
 * One page of a photo pager: shows the photo at the URL kept in its arguments.
 */
public class ImagePagerFragment extends Fragment {

    private static final String ARG_URL = "arg_url";

    public static ImagePagerFragment newInstance(String url) {
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle b = new Bundle();
        b.putString(ARG_URL, url);
        // The fragment manager keeps the arguments when it recreates the fragment, so the URL
        // survives recreation where a constructor field would not.
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_image_pager, container, false);
        ImageView image_photo = v.findViewById(R.id.image_photo);
        // displayImage returns at once and the photo arrives later, so the view is returned before
        // it is filled.
        ImageLoader.getInstance().displayImage(getArguments().getString(ARG_URL), image_photo);
        return v;
    }
}
