/*
 * Records the answer a user gave to one question and turns it into JSON entries for the request
 * that submits survey answers. There is one constructor for a picked answer, one for typed text
 * and one for a number. The two literal forms set answer_id to -1, so no picked answer is sent.
 * addToRequstParams appends one entry per id in selectedAnswerIds, or a single entry when that
 * list is empty.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class ChosenAnswer extends BaseModel {
    public Integer question_id;
    public Integer answer_id;
    public Integer answer_literal_number;
    public String answer_literal_text;
    public Long time_taken_ms;
    /**
     * For questions that allow several choices; when this list is non-empty, it takes the place of
     * answer_id in addToRequstParams.
     */
    public ArrayList<Integer> selectedAnswerIds = new ArrayList<>();

    public Answer answer;

    /**
     * The defaults mark the literal fields as unused: number -1, text empty and time 0 ms.
     * selectedAnswer must not be null, because its id is read here.
     */
    public ChosenAnswer(Question question, Answer selectedAnswer) {
        answer = selectedAnswer;
        question_id = question.id;
        answer_id = answer.id;
        answer_literal_number = -1;
        answer_literal_text = "";
        time_taken_ms = 0L;
    }

    public ChosenAnswer(Question question, Answer selectedAnswer, String written) {
        this(question, selectedAnswer);
        answer_literal_text = written;
        answer_id = -1;
    }

    public ChosenAnswer(Question question, Answer selectedAnswer, int number) {
        this(question, selectedAnswer);
        answer_literal_number = number;
        answer_id = -1;
    }

    public void addToRequstParams(JSONArray requestParams) throws JSONException {
        if(selectedAnswerIds != null && selectedAnswerIds.size() > 0) {
            // Each id gives a separate entry that repeats the question id, the literals and the
            // time taken; ids [4, 7] append two objects, with answer_id "4" and "7".
            for(int answerId : selectedAnswerIds) {
                JSONObject requestParam = new JSONObject();
                requestParam.put("question_id", String.valueOf(question_id));
                requestParam.put("answer_id", String.valueOf(answerId));
                requestParam.put("answer_literal_number", answer_literal_number);
                requestParam.put("answer_literal_text", answer_literal_text);
                requestParam.put("time_taken_ms", String.valueOf(time_taken_ms));
                requestParams.put(requestParam);
            }
        } else {
            JSONObject requestParam = new JSONObject();
            requestParam.put("question_id", String.valueOf(question_id));
            requestParam.put("answer_id", String.valueOf(answer_id));
            requestParam.put("answer_literal_number", String.valueOf(answer_literal_number));
            requestParam.put("answer_literal_text", answer_literal_text);
            requestParam.put("time_taken_ms", String.valueOf(time_taken_ms));
            requestParams.put(requestParam);
        }


    }
}
