/*
 * List row from the row_subtitle layout that shows a drawable icon beside a title; buildView
 * copies both fields into the view each time it is bound.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SubTitleRow extends ListModel {

    public int leftDrawable;
    public String title;

    public SubTitleRow(int drawableIn, String titleIn) {
        this.leftDrawable = drawableIn;
        this.title = titleIn;

        viewId = R.layout.row_subtitle;
    }

    @Override
    public void buildView(Context c, View convertView) {
        ImageView image_icon = convertView.findViewById(R.id.image_icon);
        TextView text_title = convertView.findViewById(R.id.text_title);

        // leftDrawable must be a valid drawable resource id, since it is resolved through the
        // context's resources.
        image_icon.setImageDrawable(c.getResources().getDrawable(leftDrawable));
        text_title.setText(title);
    }


}
