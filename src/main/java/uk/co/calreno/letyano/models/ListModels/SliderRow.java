/*
 * List row wrapping a seek bar that sets a maximum distance. selectedMaxValue follows the bar, and
 * a value of 10 means no limit, shown as All with noFilter true.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

public class SliderRow extends ListModel {

    public int minValue;
    public int maxValue;

    public boolean noFilter = true;

    public int selectedMinValue = 0;
    public int selectedMaxValue = 10;


    public SliderRow(int minValueIn, int maxValueIn) {
        this.minValue = minValueIn;
        this.maxValue = maxValueIn;

        viewId = R.layout.row_slider;
    }

    @Override
    public void buildView(Context c, View convertView) {
        final SeekBar rangeSeekBar = convertView.findViewById(R.id.distance_seek_bar);
        final TextView text_max = convertView.findViewById(R.id.text_max);

        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is kept at 1 or more: dragging to 0 resets the bar to 1, which labels
                // it 1km and clears noFilter.
                if (progress < 1) {
                    progress = 1;
                    rangeSeekBar.setProgress(progress);
                }

                selectedMaxValue = progress;

                if (selectedMaxValue == 10) {
                    noFilter = true;
                    text_max.setText("All");
                }
                else {
                    noFilter = false;
                    text_max.setText(selectedMaxValue + "km");
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Set after the listener is attached, so a change here runs through it and refreshes the
        // label and noFilter; the default of 10 shows All.
        rangeSeekBar.setProgress(selectedMaxValue);
    }
}
