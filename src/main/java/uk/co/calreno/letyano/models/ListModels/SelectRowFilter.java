/*
 * Filter-list row showing an optional icon, a title and a check icon, which is chosen from
 * selected and multiple in the same way as in SelectRow.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SelectRowFilter extends ListModel {

    public String title;
    public int drawableId;
    public boolean selected;
    public int id;
    public boolean multiple;

    public SelectRowFilter(int drawableIdIn, String titleIn, boolean selectedIn, int idIn,  boolean multipleIn) {
        this(titleIn, selectedIn);

        this.id = idIn;
        this.multiple = multipleIn;
        this.drawableId = drawableIdIn;
    }

    /**
     * Used alone, this constructor leaves drawableId, id and multiple at their defaults of 0, 0
     * and false.
     */
    public SelectRowFilter(String titleIn, boolean selectedIn) {
        this.title = titleIn;
        this.selected = selectedIn;

        viewId = R.layout.row_selected_filter;
    }

    @Override
    public void buildView(Context c, View convertView) {
        TextView titleText = convertView.findViewById(R.id.text_title);
        titleText.setText(title);

        ImageView drawable = convertView.findViewById(R.id.drawable);
        // A drawableId of 0, the default, skips setting the icon.
        if (this.drawableId > 0)
            drawable.setImageDrawable(c.getResources().getDrawable(drawableId));

        ImageView image_check = convertView.findViewById(R.id.image_check);
        // Multiple-choice rows use tick or tick_off, and single-choice rows use on or off; for
        // example, unselected with multiple true gives tick_off.
        image_check.setImageResource(selected ? multiple ? R.drawable.tick : R.drawable.on
                : multiple ? R.drawable.tick_off : R.drawable.off);
    }


}
