/*
 * List row showing an icon and a survey's reward text, taken from the SurveyMaster held by the
 * row.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;

public class SurveyListRow extends ListModel {

    public int leftDrawable;
    public SurveyMaster surveyMaster;

    public SurveyListRow(int drawableIn, SurveyMaster surveyMasterIn) {
        this.leftDrawable = drawableIn;
        this.surveyMaster = surveyMasterIn;

        viewId = R.layout.row_survey_list;
    }

    @Override
    public void buildView(Context c, View convertView) {
        ImageView image_icon = convertView.findViewById(R.id.image_icon);
        TextView text_title = convertView.findViewById(R.id.text_title);

        image_icon.setImageDrawable(c.getResources().getDrawable(leftDrawable));
        // Reads concat_reward_name when the view is bound, not at construction, so surveyMaster
        // must be non-null by then, and later changes to it show on the next rebind.
        text_title.setText(surveyMaster.concat_reward_name);
    }


}
