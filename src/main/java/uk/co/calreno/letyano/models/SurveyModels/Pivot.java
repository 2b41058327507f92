/*
 * Carries a survey id, a question id and a question order, filled from JSON by the inherited
 * hydrate call; each Question keeps one in its pivot field.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class Pivot extends BaseModel {
    public Integer survey_id;
    public Integer question_id;
    public Integer question_order;

    public Pivot(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }

}
