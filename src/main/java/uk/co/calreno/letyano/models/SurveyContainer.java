/*
 * Parses one page of surveys from JSON: hydrate runs first, then the "data" array is turned into
 * SurveyMaster objects in array order. A missing "data" array or an element that is not an object
 * throws JSONException, so no partial page is returned.
 */
package uk.co.calreno.letyano.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;

public class SurveyContainer extends BaseModel {
    public int current_page;
    public ArrayList<SurveyMaster> data;
    public int from;
    public int to;
    public int per_page;
    public String next_page_url;
    public String prev_page_url;

    public SurveyContainer () {}

    public SurveyContainer(JSONObject data) throws JSONException, IllegalAccessException {
        hydrate(data);

        JSONArray surveysJson = data.getJSONArray("data");

        // Built after hydrate, so whatever hydrate may have set in data is replaced by this list.
        this.data = new ArrayList<SurveyMaster>();

        int j = surveysJson.length();
        for(int i = 0; i < j; i++) {
            this.data.add(new SurveyMaster(surveysJson.getJSONObject(i)));
        }
        Log.d("LetYaNo", "Done");
    }
}
