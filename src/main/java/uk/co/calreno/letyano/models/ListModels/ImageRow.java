/*
 * Describes a list row with a swipeable photo pager, an optional title, a venue name and a venue
 * logo. buildView attaches a new fragment adapter, built from the stored FragmentManager, to the
 * pager; each page is an ImagePagerFragment made from one photo's URL. It also links a circle
 * indicator to the pager and fetches the logo through the shared ImageLoader.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.fragments.ImagePagerFragment;
import uk.co.calreno.letyano.models.SurveyModels.Photos;

public class ImageRow extends ListModel {

    public ArrayList<Photos> photos;

    public String title;

    public String venueName;

    public String venueImage;

    private ScreenSlidePagerAdapter mPagerAdapter;

    private FragmentManager fragmentManager;

    public ImageRow(FragmentManager fragmentManagerIn, ArrayList<Photos> photosIn, String titleIn, String venueNameIn, String venueImageIn) {
        photos = photosIn;
        title = titleIn;
        venueName = venueNameIn;
        venueImage = venueImageIn;

        fragmentManager = fragmentManagerIn;

        viewId = R.layout.row_surveyimage;
    }

    public void buildView(Context c, View convertView) {

        final ViewPager photoPager = convertView.findViewById(R.id.photo_pager);
        ImageView venue_logo = convertView.findViewById(R.id.venue_logo);
        TextView text_title = convertView.findViewById(R.id.text_title);
        TextView text_venue = convertView.findViewById(R.id.text_venue);
        final CirclePageIndicator titleIndicator = convertView.findViewById(R.id.titles);

        // Asking the parent not to intercept keeps horizontal swipes inside the pager even though
        // the list around it scrolls. Returning false lets the pager still handle the touch
        // itself.
        photoPager.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Repeats the same request on every scroll step, so the parent cannot take over the
        // gesture partway through a swipe.
        photoPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                photoPager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        text_venue.setText(venueName);

        // Only a null title hides the title view; an empty string still leaves it visible.
        if (title == null)
            text_title.setVisibility(View.GONE);
        else
            text_title.setText(title);

        // A fresh adapter is created on every bind, so the pages always reflect the current photos
        // list.
        mPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
        photoPager.setAdapter(mPagerAdapter);
        photoPager.setId(R.id.photo_pager);

        // With zero or one photo there is nothing to page between, so the indicator is hidden.
        if (photos.size() < 2)
            titleIndicator.setVisibility(View.GONE);

        titleIndicator.setViewPager(photoPager);

        ImageLoader.getInstance().displayImage(venueImage, venue_logo);

    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position indexes photos directly; getCount keeps it inside the list size, and a null
         * list gives 0 pages.
         */
        @Override
        public Fragment getItem(int position) {
            return ImagePagerFragment.newInstance(photos.get(position).url);
        }

        @Override
        public int getCount() {
            return photos == null ? 0 : photos.size();
        }
    }

}
