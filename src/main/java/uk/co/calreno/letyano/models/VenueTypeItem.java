package uk.co.calreno.letyano.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueTypeItem extends BaseModel {

    public Integer id;
    public String name;

    /**
     * Initialize a new VenueTypeItem model based on the JSONObject supplied.
     *
     * @param modelData The formatted JSONObject we're hydrating this model from.
     * @throws org.json.JSONException
     * @throws IllegalAccessException
     */
    public VenueTypeItem(JSONObject modelData) throws JSONException, IllegalAccessException {
        hydrate(modelData);
    }

}
