/*
 * Carries the ids, redeem type and availability timestamp that link a survey to one Reward, all
 * filled from JSON by the inherited hydrate call.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class AppSurveyReward extends BaseModel {
    public Integer id;
    public Integer rewardId;
    public String redeemType;
    public Integer timestampAvailableFrom;
    public Reward reward;


    public AppSurveyReward(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }
}
