/*
 * Carries an id, a venue id, a weekday and start and end times, all filled from JSON by the
 * inherited hydrate call; unlike OpeningTime, it has no formatting helpers.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class OpeningTimeException extends BaseModel {
    public Integer id;
    public Integer venueId;
    public Integer weekday;
    public String startTime;
    public String endTime;

    public OpeningTimeException(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }
}
