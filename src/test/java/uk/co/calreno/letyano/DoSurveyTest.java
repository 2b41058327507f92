/*
 * Drives the survey-taking screen end to end against the backend replacement, each test first
 * signing up a fresh user. startSurvey fetches a survey by id through RestClient, opens its detail
 * screen with the Intent the app builds for it, taps start and returns the DoSurveyActivity that
 * was started; the tests then answer through the screen's own widgets. The answers the screen sent
 * are read back from the backend by lastSent. Looper time and the backend's replies move on only
 * when waitFor, settle or idleFor idle the main looper.
 */
package uk.co.calreno.letyano;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;

@RunWith(RobolectricTestRunner.class)
public class DoSurveyTest extends AppTestBase {

    /**
     * Survey 11 asks six questions in this order: a single-choice list, a star rating, a
     * multi-choice list, buttons in option_container, a 6 to 10 slider and free text, each reached
     * by Next.
     */
    @Test
    public void everyQuestionTypeIsAnsweredWithBackAndSent() throws Exception {
        signUpAndLogIn();
        DoSurveyActivity survey = startSurvey(11);
        Button next = survey.findViewById(R.id.button_next);

        // On the single-choice question Next stays disabled until a row is chosen, and is disabled
        // again on arrival at the next question.
        assertFalse(next.isEnabled());
        clickRow(survey.findViewById(R.id.list_view), "Walking past");
        assertTrue(next.isEnabled());
        next.performClick();
        assertFalse(next.isEnabled());
        // Back returns to the first question with its answer kept, so Next is already enabled;
        // another row is then chosen, and that later choice is the one sent.
        survey.onBackPressed();
        assertTrue("Back shows the first question with its answer", next.isEnabled());
        clickRow(survey.findViewById(R.id.list_view), "A friend");
        next.performClick();

        next.performClick(); // even tapped, Next refuses no stars
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast());
        ((RatingBar) survey.findViewById(R.id.rating_bar)).setRating(2);
        // Setting the stars directly on the RatingBar is enough to enable Next.
        assertTrue(next.isEnabled());
        next.performClick();

        assertFalse(next.isEnabled());
        clickRow(survey.findViewById(R.id.list_view), "Service");
        clickRow(survey.findViewById(R.id.list_view), "Prices");
        next.performClick();
        assertNotNull(survey.findViewById(R.id.option_container));
        survey.onBackPressed();
        // Tapping a chosen row again unchooses it: the sent answers hold only one entry for
        // question 103, so just the first row stays chosen.
        clickRow(survey.findViewById(R.id.list_view), "Prices");
        next.performClick();

        assertFalse(next.isEnabled());
        ((ViewGroup) survey.findViewById(R.id.option_container)).getChildAt(0).performClick();
        next.performClick();

        assertFalse(next.isEnabled());
        TextView value = survey.findViewById(R.id.text_value);
        SeekBar slider = survey.findViewById(R.id.seek_bar);
        assertEquals("8", value.getText().toString()); // the middle of 6 to 10, as it is sent
        assertEquals(String.valueOf(6 + slider.getProgress()), value.getText().toString());
        // The shown value is 6 plus the progress, so progress 3 gives 9, the number sent as
        // answer_literal_number for question 105.
        slider.setProgress(3);
        assertEquals("9", value.getText().toString());
        next.performClick();

        // On the last question the button reads Send, and tapping it sends every answer.
        assertEquals("Send", next.getText().toString());
        ((EditText) survey.findViewById(R.id.text_input)).setText("Łukasz was lovely");
        next.performClick();
        View root = survey.getWindow().getDecorView();
        // Sending is asynchronous; the reward's name on screen marks a successful reply.
        waitFor("the reward screen", () -> viewWithText(root, "Free coffee") != null);

        // Each answer becomes question, answer id, number and text joined by colons, with -1 for
        // an id or number a question type leaves unused and empty text; sorting keeps the check
        // independent of the order the app sends them in.
        List<String> answers = new ArrayList<>();
        JSONArray sent = lastSent().getJSONArray("answers");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject a = sent.getJSONObject(i);
            answers.add(a.get("question_id") + ":" + a.get("answer_id") + ":" + a.get("answer_literal_number") + ":" + a.get("answer_literal_text"));
        }
        Collections.sort(answers);
        assertEquals(Arrays.asList("101:1002:-1:", "102:1012:-1:", "103:1021:-1:", "104:1031:-1:", "105:-1:9:", "106:-1:-1:Łukasz was lovely"), answers);
    }

    @Test
    public void referralInitialsAreAskedBeforeSending() throws Exception {
        signUpAndLogIn();
        DoSurveyActivity survey = startSurvey(12);
        Button next = survey.findViewById(R.id.button_next);
        // Survey 12 is answered with Yes and the first option button; the Next after that brings
        // up the referral-initials dialog before anything is sent.
        clickRow(survey.findViewById(R.id.list_view), "Yes");
        next.performClick();
        ((ViewGroup) survey.findViewById(R.id.option_container)).getChildAt(0).performClick();
        next.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_yes).performClick();
        // Yes with empty initials only toasts, and the survey is sent only after initials are
        // typed, arriving as referral_initials.
        assertEquals("Please enter the initials", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_initials)).setText("JS");
        dialog.findViewById(R.id.button_yes).performClick();
        View root = survey.getWindow().getDecorView();
        waitFor("the reward screen", () -> viewWithText(root, "Free pastry") != null);
        assertEquals("JS", lastSent().getString("referral_initials"));
    }

    @Test
    public void surveyClosesWithToastPastItsTimeout() throws Exception {
        signUpAndLogIn();
        DoSurveyActivity survey = startSurvey(11);
        // Looper time is advanced without real waiting: at 299 s the screen is still open and by
        // 301 s it is finishing with the expiry toast, which places the timeout between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(survey.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(survey.isFinishing());
        assertEquals("Oh no! Your survey has expired", ShadowToast.getTextOfLatestToast());
    }

    /** The survey's detail screen, built with the Intent the app makes for the survey fetched as the app fetches it, then its start button. */
    private DoSurveyActivity startSurvey(int id) throws Exception {
        // A one-element array lets the anonymous handler pass the reply out; the handler runs on
        // the main looper, which waitFor idles.
        JSONObject[] reply = new JSONObject[1];
        RestClient.postJSON(app, "survey", new JSONObject().put("id", id).put("lat", LAT).put("lng", LNG), new CreateaResponseHandler(app) {
            @Override
            public void onSuccess(JSONObject o) {
                reply[0] = o;
            }
        }, false);
        waitFor("the survey", () -> reply[0] != null);
        MainActivity.initImageLoader(app); // as the app's launch does before any survey screen
        // The detail screen gets the same Intent the app makes, from a SurveyMaster parsed out of
        // the fetched reply.
        SurveyDetailActivity detail = Robolectric.buildActivity(SurveyDetailActivity.class,
                SurveyDetailActivity.getIntent(app, new SurveyMaster(reply[0]))).setup().get();
        // A fresh fix is reported once the detail screen is set up, and the start button is tapped
        // only after it has become visible.
        setDeviceLocation(LAT, LNG);
        Button start = detail.findViewById(R.id.button_start_survey);
        waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        return next(detail, DoSurveyActivity.class);
    }

    /** The last completed survey the backend holds for the user, read back through the backend. */
    private JSONObject lastSent() throws Exception {
        JSONObject[] reply = new JSONObject[1];
        RestClient.get(app, "completed-surveys", new RequestParams(), new CreateaResponseHandler(app) {
            @Override
            public void onSuccess(JSONObject o) {
                reply[0] = o;
            }
        }, false);
        waitFor("the completed surveys", () -> reply[0] != null);
        // The last entry of completed_surveys is taken; an empty array makes getJSONObject(-1)
        // throw JSONException.
        JSONArray all = reply[0].getJSONArray("completed_surveys");
        return all.getJSONObject(all.length() - 1);
    }
}
