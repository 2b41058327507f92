/*
 * Holds a venue type's id and name, filled by passing the JSON object to the inherited hydrate.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class VenueType extends BaseModel {
	
	public Integer id;
	public String name;

	public VenueType(JSONObject in) throws JSONException, IllegalAccessException {
		hydrate(in);
	}

}
