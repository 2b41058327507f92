/*
 * Describes a list row with an icon, a title and a description that can switch between a clipped
 * and a full view when tapped. buildView binds the data and keeps references to the description
 * and read-more views. onItemClick then calls expandContractText, which changes those views, flips
 * expanded and informs an optional listener.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class DescriptionRow extends ListModel {

    public String title;

    public int leftDrawable;

    public String description;

    /**
     * When false, the text is always shown in full and the read-more label is hidden, and taps do
     * nothing.
     */
    public boolean expandText;

    public boolean expanded;

    /**
     * These are kept from the last buildView call so that expandContractText can change them
     * later; they are null before the first bind.
     */
    public TextView text_description;

    public TextView btn_read_more;

    public interface OnDescriptionExpandedListener {
        public void onDescriptionExpanded(boolean expanded);
    }

    public OnDescriptionExpandedListener onDescriptionExpandedListener;

    public DescriptionRow(int drawableIn, String titleIn, String descriptionIn, boolean expandTextIn) {
        this(drawableIn, titleIn, descriptionIn, expandTextIn, null);
    }

    public DescriptionRow(int drawableIn, String titleIn, String descriptionIn, boolean expandTextIn, OnDescriptionExpandedListener onDescriptionExpandedListenerIn) {
        this(drawableIn, titleIn, descriptionIn);

        expandText = expandTextIn;
        onDescriptionExpandedListener = onDescriptionExpandedListenerIn;
    }

    public DescriptionRow(int drawableIn, String titleIn, String descriptionIn) {
        leftDrawable = drawableIn;
        title = titleIn;
        description = descriptionIn;

        viewId = R.layout.row_detail;

    }

    public void buildView(Context c, View convertView) {

        ImageView image_icon = convertView.findViewById(R.id.image_icon);
        TextView text_title = convertView.findViewById(R.id.text_title);
        text_description = convertView.findViewById(R.id.text_description);
        btn_read_more = convertView.findViewById(R.id.btn_read_more);

        image_icon.setImageDrawable(c.getResources().getDrawable(leftDrawable));
        text_title.setText(title);

        text_description.setText(description);

        // When expandText is true, the starting line limit and read-more visibility come from the
        // layout itself.
        if (!expandText){
            btn_read_more.setVisibility(View.GONE);
            text_description.setMaxLines(Integer.MAX_VALUE);
        }
    }

    public void onItemClick(Context c){
        if (expandText){
            expandContractText();
        }
    }

    /**
     * Must run after buildView has bound the views. Collapsed means a 3-line limit with read-more
     * shown; expanded means no line limit with read-more hidden. The check reads the old state,
     * and the listener gets the new one, so it receives true right after the text expands.
     */
    public void expandContractText() {
        if (expanded) {
            text_description.setMaxLines(3);
            btn_read_more.setVisibility(View.VISIBLE);

        } else {
            text_description.setMaxLines(Integer.MAX_VALUE);
            btn_read_more.setVisibility(View.GONE);
        }

        expanded = !expanded;

        if (onDescriptionExpandedListener != null)
            onDescriptionExpandedListener.onDescriptionExpanded(expanded);
    }

}
