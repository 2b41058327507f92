/*
 * Builds a collapsible list row with an icon, a title and a two-column table of weekdays and
 * opening time ranges. buildView fills the table and hides it. A click goes through onItemClick to
 * expandContractText, which toggles visibility, swaps the arrow and passes the new state to the
 * optional listener. buildView must run before the first toggle, because it looks up table_layout
 * and image_expand.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.OpeningTime;

public class OpeningTimesRow extends ListModel {

    public int leftDrawable;
    public String title;
    public ArrayList<OpeningTime> openingTimes;

    public boolean expanded;

    public TableLayout table_layout;
    public ImageView image_expand;

    /**
     * Null when the three-argument constructor is used; toggling then notifies no one.
     */
    private OnExpandOpeningTimes onExpandOpeningTimes;

    public OpeningTimesRow(int drawableIn, String titleIn, ArrayList<OpeningTime> openingTimesIn) {
        this(drawableIn, titleIn, openingTimesIn, null);
    }

    public OpeningTimesRow(int drawableIn, String titleIn,
                           ArrayList<OpeningTime> openingTimesIn,
                           OnExpandOpeningTimes onExpandOpeningTimesIn) {
        this.leftDrawable = drawableIn;
        this.title = titleIn;
        this.openingTimes = openingTimesIn;
        this.onExpandOpeningTimes = onExpandOpeningTimesIn;

        viewId = R.layout.row_opening_times;
    }

    @Override
    public void buildView(Context c, View convertView) {
        ImageView image_icon = convertView.findViewById(R.id.image_icon);
        TextView text_title = convertView.findViewById(R.id.text_title);
        table_layout = convertView.findViewById(R.id.table_layout);
        image_expand = convertView.findViewById(R.id.image_expand);

        image_icon.setImageDrawable(c.getResources().getDrawable(leftDrawable));
        text_title.setText(title);

        // Rows follow the order left by OpeningTime.sortTimes, not the order the list was supplied
        // in; an empty list gives an empty table.
        OpeningTime.sortTimes(openingTimes);

        for (OpeningTime openingTime: openingTimes) {
            TableRow tr = new TableRow(c);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            TextView time = makeTextView(c, openingTime.getTimeRangeShort());
            // The weekday cell sits on the left and the time range is right-aligned within its
            // half of the row.
            time.setGravity(Gravity.RIGHT);
            tr.addView(makeTextView(c, openingTime.getWeekdayShort()));
            tr.addView(time);
            table_layout.addView(tr);
        }

        // A rebuild always leaves the row collapsed, with expanded false.
        table_layout.setVisibility(View.GONE);
        expanded = false;
    }

    /**
     * Zero width plus weight 1 splits the row evenly, so each of the two cells takes half.
     */
    private TextView makeTextView(Context c, String text) {
        TextView textView = new TextView(c);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        textView.setText(text);

        return textView;
    }

    @Override
    public void onItemClick(Context c) {
        expandContractText(c);
    }

    /**
     * Changes the views before flipping expanded, so the listener receives the new state, for
     * example true right after the table is shown.
     */
    public void expandContractText(Context c) {
        if (expanded) {
            table_layout.setVisibility(View.GONE);
            image_expand.setImageDrawable(c.getResources().getDrawable(R.drawable.arrowright));
        }
        else {
            table_layout.setVisibility(View.VISIBLE);
            image_expand.setImageDrawable(c.getResources().getDrawable(R.drawable.arrowdown));
        }

        expanded = !expanded;

        if (onExpandOpeningTimes != null)
            onExpandOpeningTimes.onExpandOpeningTimes(expanded);
    }


    public interface OnExpandOpeningTimes {
        void onExpandOpeningTimes(boolean expanded);
    }


}
