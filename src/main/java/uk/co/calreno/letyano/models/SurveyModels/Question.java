/*
 * Holds one survey question together with its answer options and the user's response. Survey
 * stores these by id and picks the next one from the next_question_id of the chosen answer.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class Question extends BaseModel {
    public Integer id;
    public String label;
    public QuestionInterfaceType question_interface_type;
    public int question_interface_type_id;
    public Pivot pivot;
    public List<Answer> answers = new ArrayList<>();
    public ChosenAnswer chosenAnswer;
    public Long milisTaken;

    public Question(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
        // answers is rebuilt after hydrate so that it is a typed list; a missing "answers" key
        // leaves it empty.
        answers = new ModelManager<Answer>().hydrateArray(someJSON, "answers", Answer.class);
    }

    public Answer getAnswerWithId(int answerId) {
        // Searches the answers in order by id and returns null when none matches.
        for(Answer answer : answers) {
            if(answer.id == answerId) {
                return answer;
            }
        }
        return null;
    }
}
