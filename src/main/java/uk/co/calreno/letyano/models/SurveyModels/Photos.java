/*
 * Wraps one photo URL from JSON; Reward and SurveyMaster use the first photo in their list as the
 * listing image.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class Photos extends BaseModel {
    public String url;

    public Photos(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }
}
