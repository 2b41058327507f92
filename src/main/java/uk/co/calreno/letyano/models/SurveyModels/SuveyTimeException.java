/*
 * Holds one survey time exception: id, weekday, survey id and start and end time strings, all
 * filled from JSON by the inherited hydrate.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class SuveyTimeException extends BaseModel {
	
	public Integer id;
    public Integer weekday;
    public Integer appSurveyId;
    public String startTime;
    public String endTime;

	public SuveyTimeException(JSONObject in) throws JSONException, IllegalAccessException {
		hydrate(in);
	}

}
