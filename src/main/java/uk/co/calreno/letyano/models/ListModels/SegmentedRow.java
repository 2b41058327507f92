/*
 * List row holding a radio group. The id of the checked button is kept in selectedOption, which
 * starts from the id passed to the constructor and follows the user's later choices.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.calreno.letyano.R;

public class SegmentedRow extends ListModel {

    public RadioGroup group_order;

    public SegmentedRow(int selectedOptionIn) {
        this.selectedOption = selectedOptionIn;

        viewId = R.layout.row_segmented;
    }

    @Override
    public void buildView(Context c, View convertView) {
        group_order = convertView.findViewById(R.id.group_order);

        // selectedOption is used as a view id, so it must be the id of a radio button in
        // row_segmented, or findViewById returns null here.
        RadioButton selectedButton = convertView.findViewById(selectedOption);
        selectedButton.setChecked(true);

        group_order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                selectedOption = i;
            }
        });
    }


    public int selectedOption;
    public int getSelectedOption() {
        return selectedOption;
    }
}
