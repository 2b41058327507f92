/*
 * Holds a survey's questions keyed by id and walks them as a chain. With no previous answer, it
 * starts at first_question_id; each later step follows the next_question_id of the chosen answer.
 * getQuestionFragment maps a question's interface type id to the fragment that shows it. A caller
 * therefore alternates between getNextQuestion and getQuestionFragment as the user answers.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.FreeTextQuestionFragment;
import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.HorizontalChoiceQuestionFragment;
import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.ListQuestionFragment;
import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.SliderQuestionFragment;
import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.StarRatingQuestionFragment;
import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.SurveryQuestionFragment;
import uk.co.calreno.letyano.models.BaseModel;

public class Survey extends BaseModel {
    public Integer id;
    public String name;
    public Integer first_question_id;
    public HashMap<Integer, Question> questions = new HashMap<>();

    public Survey(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);//throws IllegalAccessException, JSONException
        // questions is a JSON object whose keys are question ids written as strings. Values that
        // are not objects are skipped, and a key that is not a whole number makes parseInt throw
        // NumberFormatException.
        JSONObject json_questions = someJSON.getJSONObject("questions");
        Iterator x = json_questions.keys();
        while (x.hasNext()) {
            String key = (String) x.next();
            if (json_questions.get(key) instanceof JSONObject) {
                questions.put(Integer.parseInt(key), new Question(json_questions.getJSONObject(key)));
            }
        }
    }


    public Question getNextQuestion(Answer previousAnswer) {
        if (previousAnswer == null) {
            return getQuestionWithId(first_question_id);
        }

        // For example, an answer with next_question_id 42 leads to questions.get(42); an id that
        // is not in the map gives null.
        return getQuestionWithId(previousAnswer.next_question_id);
    }

    public Question getQuestionWithId(int questionId) {
        return questions.get(questionId) != null ? questions.get(questionId) : null;
    }

    public SurveryQuestionFragment getQuestionFragment(Question question) {
        SurveryQuestionFragment theFragment;
        // Ids 5, 12, 31 and 33 each get their own fragment. Ids 3, 8 and 9 and any unknown id fall
        // back to ListQuestionFragment, and unknown ids are logged with their type name.
        switch (question.question_interface_type.id) {
            case 5:
                theFragment = StarRatingQuestionFragment.newInstance(question);
                break;
            case 12:
                theFragment = HorizontalChoiceQuestionFragment.newInstance(question);
                break;
            case 31:
                theFragment = SliderQuestionFragment.newInstance(question);
                break;
            case 33:
                theFragment = FreeTextQuestionFragment.newInstance(question);

                break;
            case 9:
            case 8:
            case 3:
                theFragment = ListQuestionFragment.newInstance(question);
                break;
            default:
                Log.d("LetYaNo", "Question interface for " + question.question_interface_type.name + " (" + question.question_interface_type.id + ") not implemented");
                theFragment = ListQuestionFragment.newInstance(question);
                break;
        }
        return theFragment;
    }

}
