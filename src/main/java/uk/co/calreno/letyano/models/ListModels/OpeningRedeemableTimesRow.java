/*
 * Builds a collapsible list row with an icon, a title and a three-column table of weekday, opening
 * time range and redemption time range. The constructor stores the data and picks the
 * row_opening_times layout. buildView fills the table and leaves it hidden. A click goes through
 * onItemClick to expandContractText, which toggles the table, swaps the arrow and reports the new
 * state to the optional listener. buildView must run before any toggle, because it is what looks
 * up table_layout and image_expand.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.OpeningTime;

public class OpeningRedeemableTimesRow extends ListModel {

    public int leftDrawable;
    public String title;
    public ArrayList<OpeningTime> openingTimes;
    /**
     * Must hold at least as many entries as openingTimes, because buildView reads one redemption
     * entry per opening entry by index.
     */
    public ArrayList<OpeningTime> redemptionTimes;

    /**
     * True while the table is shown. Only expandContractText sets it; buildView clears it.
     */
    public boolean expanded;

    public TableLayout table_layout;
    public ImageView image_expand;

    /**
     * Null when the four-argument constructor is used; toggling then notifies no one.
     */
    private OnRedeemedTimesExpanded onRedeemedTimesExpanded;

    public OpeningRedeemableTimesRow(int drawableIn, String titleIn, ArrayList<OpeningTime> openingTimesIn,
                                     ArrayList<OpeningTime> redeemableTimesIn) {
        this(drawableIn, titleIn, openingTimesIn, redeemableTimesIn, null);
    }

    public OpeningRedeemableTimesRow(int drawableIn, String titleIn,
                                     ArrayList<OpeningTime> openingTimesIn,
                                     ArrayList<OpeningTime> redeemableTimesIn,
                                     OnRedeemedTimesExpanded onRedeemedTimesExpandedIn) {
        this.leftDrawable = drawableIn;
        this.title = titleIn;
        this.openingTimes = openingTimesIn;
        this.redemptionTimes = redeemableTimesIn;
        this.onRedeemedTimesExpanded = onRedeemedTimesExpandedIn;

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

        TableRow.LayoutParams tlpFullWidth = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams tlpWeight = new TableRow.LayoutParams(0,
                TableRow.LayoutParams.WRAP_CONTENT);
        tlpWeight.weight = 1;

        // Header row: an empty cell over the weekday column, then Opening and Redemption, added in
        // the same order as each data row's cells.
        TableRow tr = new TableRow(c);
        tr.setLayoutParams(tlpFullWidth);

        TextView textSpacer = makeTextView(c, "");
        textSpacer.setLayoutParams(tlp);
        TextView textRedemption = makeTextView(c, "Redemption", true);
        textSpacer.setLayoutParams(tlpWeight);
        textRedemption.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView textOpening = makeTextView(c, "Opening", true);
        textSpacer.setLayoutParams(tlpWeight);
        textOpening.setGravity(Gravity.CENTER_HORIZONTAL);

        tr.addView(textSpacer);
        tr.addView(textOpening);
        tr.addView(textRedemption);
        table_layout.addView(tr);

        // Both lists go through OpeningTime.sortTimes before the loop, so the positional pairing
        // below uses the sorted order, not the order the lists were supplied in.
        OpeningTime.sortTimes(openingTimes);
        OpeningTime.sortTimes(redemptionTimes);
        // Redemption times are paired with opening times by position
        int i = 0;
        for (OpeningTime openingTime : openingTimes) {
            // With three opening entries and two redemption entries, the third pass calls get(2)
            // and ArrayList throws IndexOutOfBoundsException; redemption entries beyond the
            // opening count are never shown.
            OpeningTime redemptionTime = redemptionTimes.get(i++);
            TableRow timesRow = new TableRow(c);
            timesRow.setLayoutParams(tlpFullWidth);

            TextView time = makeTextView(c, openingTime.getTimeRangeShort());
            time.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView redemption = makeTextView(c, redemptionTime.getTimeRangeShort());
            redemption.setGravity(Gravity.CENTER_HORIZONTAL);

            timesRow.addView(makeTextView(c, openingTime.getWeekdayShort()));
            timesRow.addView(time);
            timesRow.addView(redemption);
            table_layout.addView(timesRow);
        }

        // Every rebuild leaves the table hidden, so the row is collapsed again whenever its view
        // is bound.
        table_layout.setVisibility(View.GONE);
        expanded = false;
    }

    /**
     * Each cell gets zero width and weight 1, so in a three-cell row each takes a third of the
     * width; only the header titles ask for bold.
     */
    private TextView makeTextView(Context c, String text) { return makeTextView(c, text, false); }
    private TextView makeTextView(Context c, String text, boolean bold) {
        TextView textView = new TextView(c);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        if (bold)
            textView.setTypeface(null, Typeface.BOLD);
        
        textView.setText(text);

        return textView;
    }

    @Override
    public void onItemClick(Context c) {
        expandContractText(c);
    }

    /**
     * Changes the views before flipping expanded, so the listener receives the new state: from
     * collapsed, the table becomes visible, the arrow points down and the listener gets true.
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

        if (onRedeemedTimesExpanded != null)
            onRedeemedTimesExpanded.onRedemmedTimesExpanded(expanded);
    }


    /**
     * Callback for the row's owner; the boolean is true just after the table is shown and false
     * just after it is hidden.
     */
    public interface OnRedeemedTimesExpanded {
        void onRedemmedTimesExpanded(boolean expanded);
    }


}
