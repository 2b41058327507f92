/*
 * Describes a list row whose description stays hidden until the row is tapped, with an arrow image
 * that shows the state. buildView binds the views and resets the row to collapsed. onItemClick
 * toggles the text's visibility and swaps the arrow between pointing right and pointing down.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class ExpandableDescriptionRow extends ListModel {

    public String title;

    public int leftDrawable;

    public String description;

    public boolean expanded;

    public ImageView image_expand;

    public TextView text_description;

    public ExpandableDescriptionRow(int drawableIn, String titleIn, String descriptionIn) {
        leftDrawable = drawableIn;
        title = titleIn;
        description = descriptionIn;

        viewId = R.layout.row_expand_description;

    }

    /**
     * Every bind resets expanded to false and hides the text, so a recycled or rebound row always
     * starts collapsed. The arrow's first image comes from the layout, since it is not set here.
     */
    public void buildView(Context c, View convertView) {

        ImageView image_icon = convertView.findViewById(R.id.image_icon);
        TextView text_title = convertView.findViewById(R.id.text_title);
        image_expand = convertView.findViewById(R.id.image_expand);
        text_description = convertView.findViewById(R.id.text_description);

        image_icon.setImageDrawable(c.getResources().getDrawable(leftDrawable));
        text_title.setText(title);

        text_description.setText(description);
        text_description.setVisibility(View.GONE);
        expanded = false;
    }

    public void onItemClick(Context c){
        expandContractText(c);
    }

    /**
     * Needs the image_expand and text_description views captured by buildView. The branch reads
     * the state before it is flipped at the end, so the first tap after a bind shows the text with
     * the down arrow.
     */
    public void expandContractText(Context c) {
        if (expanded) {
            text_description.setVisibility(View.GONE);
            image_expand.setImageDrawable(c.getResources().getDrawable(R.drawable.arrowright));
        } else {
            text_description.setVisibility(View.VISIBLE);
            image_expand.setImageDrawable(c.getResources().getDrawable(R.drawable.arrowdown));
        }

        expanded = !expanded;
    }

}
