/*
 * A survey with an id and a title, set directly or filled from JSON by BaseModel.hydrate, whose
 * exceptions pass to the caller.
 */
package uk.co.calreno.letyano.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Survey extends BaseModel {
    public int id;
    public String title;

    public Survey(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public Survey(JSONObject data) throws JSONException, IllegalAccessException {
        hydrate(data);
    }
}
