/*
 * Gives the input style of a question; Survey.getQuestionFragment switches on its id to choose
 * which fragment shows the question.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class QuestionInterfaceType extends BaseModel {
    public Integer id;
    public String name;

    public QuestionInterfaceType(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }
}
