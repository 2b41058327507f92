/*
 * Holds the server's reply after a survey is finished: a success flag, messages and the rewards
 * earned. With requestOnly false, the rewards come from a "person_rewards" array. With requestOnly
 * true, a single "person_reward" object is read and wrapped in a one-item list.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class SurveyCompleteModel extends BaseModel {
    public Boolean success;
    public ArrayList<Reward> person_rewards;
    public String msg_survey_complete;
    public String msg_reward_saved;
    public String msg_reward_extra;
    public String msg_reward_redeemed;
    public Integer person_survey_complete_id;

    public SurveyCompleteModel(JSONObject someJSON) throws JSONException, IllegalAccessException {
        this(someJSON, false);
    }

    public SurveyCompleteModel(JSONObject someJSON, boolean requestOnly) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
        if(requestOnly) {
            // getJSONObject throws JSONException if "person_reward" is missing, so requestOnly
            // needs that key to be present.
            JSONObject rawRewardJSON = someJSON.getJSONObject("person_reward");
            Reward fetchedReward = new Reward(rawRewardJSON);
            person_rewards = new ArrayList<>();
            person_rewards.add(fetchedReward);
        } else {
            person_rewards = new ModelManager<Reward>().hydrateArray(someJSON, "person_rewards", Reward.class);
        }
    }
}
