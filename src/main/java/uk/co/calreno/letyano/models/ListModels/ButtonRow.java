/*
 * Describes a list row that shows an icon and a title, using the row_button layout. buildView
 * fills in the title text and the icon drawable on a view that the caller has already inflated
 * from that layout.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class ButtonRow extends ListModel {

    public int imageId;

    public String title;

    public Intent intent;

    public ButtonRow(int imageIdIn, String titleIn){
        title = titleIn;
        imageId = imageIdIn;

        viewId = R.layout.row_button;
    }

    @Override
    public void buildView(Context c, View convertView) {
        TextView titleText = convertView.findViewById(R.id.text_title);
        titleText.setText(title);

        ImageView imageIcon = convertView.findViewById(R.id.image_icon);
        imageIcon.setImageDrawable(c.getResources().getDrawable(imageId));
    }
}
