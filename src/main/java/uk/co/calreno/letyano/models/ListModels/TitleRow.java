/*
 * List row built from the row_title layout that only shows the title string it was given in the
 * text_title view.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class TitleRow extends ListModel {

    public String title;

    public TitleRow(String titleIn) {
        this.title = titleIn;

        viewId = R.layout.row_title;
    }

    @Override
    public void buildView(Context c, View convertView) {
        TextView titleText = convertView.findViewById(R.id.text_title);
        titleText.setText(title);
    }


}
