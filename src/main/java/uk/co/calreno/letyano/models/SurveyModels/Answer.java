/*
 * Holds one answer option of a survey question, filled from JSON by the inherited hydrate call,
 * and maps its label to an image. Survey.getNextQuestion reads next_question_id to decide which
 * question follows this answer, and ChosenAnswer copies its id into the answer that is sent.
 * getImageDrawable returns a plain or a highlighted drawable, so the same answer can be drawn both
 * unselected and selected.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.BaseModel;

public class Answer extends BaseModel {

    public Integer id;
    public String label;
    /**
     * Id of the question that follows when this answer is picked; Survey.getNextQuestion looks it
     * up in the survey's question map.
     */
    public Integer next_question_id;
    public Integer question_id;
    public Integer score;

    public Answer(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }

    /**
     * Matches label exactly and case-sensitively against twelve known names, and selected picks
     * the _on variant. For example, label "cat" with selected true gives R.drawable.cat_on, and
     * with false gives R.drawable.cat. Any other label, such as "Cat", is logged and returns null.
     */
    public Drawable getImageDrawable(Context c, boolean selected) {
        // -1 marks no match: generated Android resource ids are positive, so the check before
        // returning tells a found image from none.
        int imageResId = -1;

        Log.d("LetYaNo", "Looking for image found for: " + label);

        if (label.equals("butterfly")) {
            if (selected == false) {
                imageResId = R.drawable.butterfly;
            } else {
                imageResId = R.drawable.butterfly_on;
            }
        } else if (label.equals("cat")) {
            if (selected == false) {
                imageResId = R.drawable.cat;
            } else {
                imageResId = R.drawable.cat_on;
            }
        } else if (label.equals("dog")) {
            if (selected == false) {
                imageResId = R.drawable.dog;
            } else {
                imageResId = R.drawable.dog_on;
            }
        } else if (label.equals("dragon")) {
            if (selected == false) {
                imageResId = R.drawable.dragon;
            } else {
                imageResId = R.drawable.dragon_on;
            }
        } else if (label.equals("fox")) {
            if (selected == false) {
                imageResId = R.drawable.fox;
            } else {
                imageResId = R.drawable.fox_on;
            }
        } else if (label.equals("horse")) {
            if (selected == false) {
                imageResId = R.drawable.horse;
            } else {
                imageResId = R.drawable.horse_on;
            }
        } else if (label.equals("wolf")) {
            if (selected == false) {
                imageResId = R.drawable.wolf;
            } else {
                imageResId = R.drawable.wolf_on;
            }
        } else if (label.equals("happy")) {
            if (selected == false) {
                imageResId = R.drawable.happy;
            } else {
                imageResId = R.drawable.happy_on;
            }
        } else if (label.equals("negative")) {
            if (selected == false) {
                imageResId = R.drawable.negative;
            } else {
                imageResId = R.drawable.negative_on;
            }
        } else if (label.equals("neutral")) {
            if (selected == false) {
                imageResId = R.drawable.neutral;
            } else {
                imageResId = R.drawable.neutral_on;
            }
        } else if (label.equals("positive")) {
            if (selected == false) {
                imageResId = R.drawable.positive;
            } else {
                imageResId = R.drawable.positive_on;
            }
        } else if (label.equals("unhappy")) {
            if (selected == false) {
                imageResId = R.drawable.unhappy;
            } else {
                imageResId = R.drawable.unhappy_on;
            }
        }

        if (imageResId > 0)
            return c.getResources().getDrawable(imageResId);
        else {
            Log.d("LetYaNo", "No image found for: " + label);
            return null;
        }
    }
}
