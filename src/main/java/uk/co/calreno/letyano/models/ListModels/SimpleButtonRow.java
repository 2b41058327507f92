/*
 * List row built from the row_simple_button layout that only shows its title text; it keeps no
 * state beyond the title it was constructed with.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SimpleButtonRow extends ListModel {

    public String title;

    public SimpleButtonRow(String titleIn) {
        this.title = titleIn;

        viewId = R.layout.row_simple_button;
    }

    @Override
    public void buildView(Context c, View convertView) {
        TextView titleText = convertView.findViewById(R.id.text_title);
        titleText.setText(title);
    }


}
