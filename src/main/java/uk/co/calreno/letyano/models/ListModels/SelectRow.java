/*
 * List row showing a title and a check icon. The icon's image reflects whether the option is
 * selected and whether it belongs to a multiple-choice list.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SelectRow extends ListModel {

    public String title;
    public boolean selected;
    public int id;
    public boolean multiple;

    /**
     * Used alone, this constructor leaves id at 0 and multiple false, so the row gets the
     * single-choice on or off image.
     */
    public SelectRow(String titleIn, boolean selectedIn) {
        this.title = titleIn;
        this.selected = selectedIn;

        viewId = R.layout.row_selected;
    }

    public SelectRow(String titleIn, boolean selectedIn, int idIn,  boolean multipleIn) {
        this(titleIn, selectedIn);

        id = idIn;
        multiple = multipleIn;
    }

    @Override
    public void buildView(Context c, View convertView) {
        TextView titleText = convertView.findViewById(R.id.text_title);
        titleText.setText(title);

        ImageView image_check = convertView.findViewById(R.id.image_check);
        // Multiple-choice rows use tick or tick_off, and single-choice rows use on or off; for
        // example, selected true with multiple false shows on.
        image_check.setImageResource(selected ? multiple ? R.drawable.tick : R.drawable.on
                : multiple ? R.drawable.tick_off : R.drawable.off);
    }


}
