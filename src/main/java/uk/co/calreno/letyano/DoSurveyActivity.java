/*
 * Runs one survey as a sequence of question fragments, then sends the answers and shows reward or
 * thank-you screens. The Next button validates the current fragment, stores its timed answer, and
 * then either pushes the next question or sends everything; back pops the fragment back stack to
 * the previous question. Each fragment is pushed under a tag equal to the back-stack count before
 * it, so tags match zero-based pager positions and the indicator follows them. A timeout closes
 * the screen unless the survey has finished or the activity stops first. A failed upload is queued
 * for later, and the tab chosen by the end screens is returned to the caller as the result.
 */
package uk.co.calreno.letyano;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.fragments.SurveyQuestionFragments.SurveryQuestionFragment;
import uk.co.calreno.letyano.fragments.rewards.EndSurveyRewardVenuesListFragment;
import uk.co.calreno.letyano.fragments.rewards.EndSurveyThankYouFragment;
import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.CreateaResponseHandler;
import uk.co.calreno.letyano.lib.MGDialog;
import uk.co.calreno.letyano.lib.OfflineSurveyHelper;
import uk.co.calreno.letyano.lib.RestClient;
import uk.co.calreno.letyano.models.RequestError;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;
import uk.co.calreno.letyano.models.SurveyModels.SurveyCompleteModel;
import uk.co.calreno.letyano.models.SurveyModels.SurveyMaster;
import uk.co.calreno.letyano.models.User;

public class DoSurveyActivity extends LocationActivity implements EndSurveyRewardVenuesListFragment.OnSurveyRewardListener, SurveryQuestionFragment.OnSurveyQuestionListener {

    /**
     * Result extra carrying the tab id the caller should show after this screen closes; filled in
     * onThankYouClickedNext.
     */
    public static final String ARG_TAB_TO_SHOW = "arg_tab_to_show";
    public static final int ARG_RESULT = 8888;


    /**
     * The survey travels as the "survey" extra and is read back with getSerializableExtra in
     * onCreate, which dereferences it at once, so the screen needs this intent to start.
     */
    public static Intent createIntent(Context context, SurveyMaster survey) {
        Intent intent = new Intent(context, DoSurveyActivity.class);
        intent.putExtra("survey", survey);
        return intent;
    }

    // left to right.. pager questions...
    private ViewPager pager;

    //indicator
    private CirclePageIndicator page_indicator;

    /**
     * Question fragment currently on top; Next validates it and reads its answer, and goBack
     * replaces it with the fragment found by tag.
     */
    private SurveryQuestionFragment currentFragment;

    private Button button_next;

    private SurveyMaster survey;
    private Question currentQuestion;

    private Handler handler;
    private Runnable runnable;

    /**
     * Epoch milliseconds of the last answer, or of opening before any answer; each answer's time
     * taken is measured from it.
     */
    private Long currentTime;
    /**
     * Epoch milliseconds when the survey opened; used for the overall time_taken sent to the
     * server.
     */
    private Long startTime;

    /**
     * Tab chosen by the end screens, returned to the caller in onThankYouClickedNext.
     */
    private int tabToJumpTo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_survey);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text_toolbar_title = findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText("Survey");

        // Runs before any fragment is pushed, so the count is zero and the close icon is shown.
        sortOutNavBarButtons();

        survey = (SurveyMaster) getIntent().getSerializableExtra("survey");

        Constants.addAnalyticsHit(this, "Survey", "Begun", String.valueOf(survey.id));

        button_next = findViewById(R.id.button_next);
        page_indicator = findViewById(R.id.page_indicator);


        // The pager only drives the page indicator: its adapter reports the question count, and
        // the current item is moved by hand on Next and on back.
        pager = new ViewPager(this);
        final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return survey.survey.questions.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return false;
            }
        };
        pager.setAdapter(pagerAdapter);

        page_indicator.setViewPager(pager);

        // A null previous answer asks the survey for its first question.
        currentQuestion = survey.survey.getNextQuestion(null);
        currentFragment = survey.survey.getQuestionFragment(currentQuestion);

        // firstFragment true skips the slide-in animation for the opening question.
        replaceFragment(currentFragment, true);

        // Answers are keyed by question. When a question is answered again after going back and
        // maps to an equal key, the new answer replaces the old one instead of adding a second.
        final HashMap<Question, ChosenAnswer> answersMap = new HashMap<Question, ChosenAnswer>();

        // Both clocks start at the same moment: currentTime advances with each answer, while
        // startTime stays fixed for the total.
        currentTime = new Date().getTime();

        startTime = currentTime;

        // Keeps the toolbar icon in step with every push and pop, including the pops queued by
        // surveyComplete.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                sortOutNavBarButtons();
            }
        });

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid answer leaves everything unchanged; onChosenAnswer is the listener
                // callback through which fragments report validity.
                if (currentFragment.validate()) {
                    long newTime = new Date().getTime();

                    Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Question Answered", String.valueOf(survey.id));
                    // The pager index is zero-based and the label is one-based: index 0 is
                    // reported as "Answered Question 1".
                    Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Survey " + survey.id, "Answered Question " + (pager.getCurrentItem() + 1));

                    ChosenAnswer answer = currentFragment.getChosenAnswer();
                    // Example: a question shown at 10000 ms and answered at 13500 ms gets 3500 ms.
                    // currentTime then moves to 13500, so the next question is timed from there.
                    answer.time_taken_ms = newTime - currentTime;
                    currentTime = newTime;
                    answersMap.put(survey.survey.getQuestionWithId(answer.question_id), answer);

                    // The next question depends on the answer just given; null means the survey
                    // has ended.
                    currentQuestion = survey.survey.getNextQuestion(answer.answer);
                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                    // Example with 5 questions: after the fourth answer the index becomes 4, which
                    // equals 5 - 1, so the button reads Send for the last question.
                    if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        button_next.setText("Send");
                    } else {
                        button_next.setText("Next");
                    }

                    if (currentQuestion == null) {
                        // The survey is finished, so the timeout must no longer close the screen
                        // while the dialog or the upload is running.
                        handler.removeCallbacks(runnable);
                        // When the survey asks for staff initials, a dialog makes the user either
                        // give them or decline before anything is sent.
                        if (survey.request_referral_initials) {
                            MGDialog recommendDialog = new MGDialog(DoSurveyActivity.this, R.layout.dialog_staff_initials) {
                                @Override
                                protected void initView(final Dialog theDialog, View v) {

                                    final Button button_no = v.findViewById(R.id.button_no);
                                    final Button button_yes = v.findViewById(R.id.button_yes);
                                    final EditText edit_initials = v.findViewById(R.id.edit_initials);

                                    // Yes starts greyed and turns pink once the field has text;
                                    // its click handler still rejects empty input with a toast.
                                    button_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.greyed_button));

                                    button_no.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();

                                            // Declining sends the survey without a
                                            // referral_initials field.
                                            sendSurveyToServer(answersMap, null);
                                        }
                                    });
                                    button_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String inputText = edit_initials.getText().toString();
                                            if (inputText.length() == 0) {
                                                Toast.makeText(DoSurveyActivity.this, "Please enter the initials", Toast.LENGTH_SHORT).show();
                                            } else {
                                                dialog.dismiss();

                                                sendSurveyToServer(answersMap, inputText);
                                            }
                                        }
                                    });

                                    edit_initials.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                            button_yes.setBackgroundDrawable(getResources().getDrawable(edit_initials.getText().length() > 0 ? R.drawable.pink_button : R.drawable.greyed_button));

                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {

                                        }
                                    });

                                }
                            };
                            // Not cancelable, so back or an outside tap cannot leave the survey
                            // unsent.
                            recommendDialog.dialog.setCancelable(false);
                            recommendDialog.show();

                        } else {
                            sendSurveyToServer(answersMap, null);
                        }
                    } else {
                        // Pushes the next question with the slide animation; the back-stack
                        // listener then updates the nav icon.
                        currentFragment = survey.survey.getQuestionFragment(currentQuestion);
                        replaceFragment(currentFragment);
                    }


                }
            }
        });

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Timed Out", String.valueOf(survey.id));
                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Survey " + survey.id, "Timed Out");

                Toast.makeText(DoSurveyActivity.this, "Oh no! Your survey has expired", Toast.LENGTH_SHORT).show();
                finish();
            }
        };
        // The timeout length comes from the user settings; it is removed when the survey finishes
        // and in onStop.
        handler.postDelayed(runnable, User.getSurveyTimeout(this));
    }

    @Override
    public void locationUpdate(Location newLocation) {

    }

    /**
     * Builds the JSON body with every scalar as a string and posts it. On success it parses the
     * reward model and shows the rewards list; on failure it queues the same payload for later. A
     * null referalInitials omits that field. If a put throws, the trace is printed and the request
     * still goes out with the fields added so far.
     */
    private void sendSurveyToServer(HashMap<Question, ChosenAnswer> answersMap, String referalInitials) {

        JSONObject params = new JSONObject();

        try {
            params.put("app_survey_id", String.valueOf(survey.id));
            // currentTime here is the moment the last question was answered, not the moment of
            // sending.
            params.put("timestamp_completed", String.valueOf(currentTime));
            params.put("battery_level", String.valueOf(getBatteryLevel()));
            // Total time from opening the survey to sending, in milliseconds.
            params.put("time_taken", String.valueOf(new Date().getTime() - startTime));
            params.put("latitude", String.valueOf(getLastLocation().getLatitude()));
            params.put("longitude", String.valueOf(getLastLocation().getLongitude()));

            if (referalInitials != null) {
                params.put("referral_initials", referalInitials);
            }

            JSONArray answers = new JSONArray();

            // HashMap order is unspecified, so answers reach the array in no fixed order; each
            // ChosenAnswer appends its own entries.
            Iterator it = answersMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Question, ChosenAnswer> pair = (Map.Entry<Question, ChosenAnswer>) it.next();
                ChosenAnswer answer = pair.getValue();
                answer.addToRequstParams(answers);
            }

            params.put("answers", answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestClient.postJSON(this, Constants.URL_SUBMIT_SURVEY, params, new CreateaResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);

                Log.d("LetYaNo", "Sent to server");

                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Completed", String.valueOf(survey.id));
                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Survey " + survey.id, "Completed");


                try {
                    // Parse failures are only printed, and then handleRewards is not reached, so
                    // the last question stays on screen.
                    SurveyCompleteModel surveyCompleteModel = new SurveyCompleteModel(jsonObject);

                    handleRewards(surveyCompleteModel);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFail(RequestError error) {
                // on failure, queue the survey to be sent later
                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Completed Offline", String.valueOf(survey.id));
                Constants.addAnalyticsHit(DoSurveyActivity.this, "Survey", "Survey " + survey.id, "Completed Offline");

                // The same payload is queued under the same key for a later retry.
                OfflineSurveyHelper.getInstance(Constants.URL_SUBMIT_SURVEY).addOfflineItem(getApplicationContext(), params);

                surveyComplete();
                // Shows the thank-you screen with the queued message and asks the caller to open
                // the option_available tab.
                showMessage(null, OfflineSurveyHelper.getInstance(Constants.URL_SUBMIT_SURVEY).getQueuedOfflineMessage(), R.id.option_available, User.IMAGE_QUEUED);
            }
        }, true);
    }

    /**
     * Switches to end-screen mode. goBack checks for the hidden Next button and then closes
     * instead of popping. A pop is queued for each back-stack entry, and those pops run before the
     * next replaceFragment executes pending transactions.
     */
    private void surveyComplete() {
        button_next.setVisibility(View.GONE);
        page_indicator.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    private void handleRewards(SurveyCompleteModel surveyCompleteModel) {
        surveyComplete();

        // firstFragment true shows the rewards list without animation.
        replaceFragment(EndSurveyRewardVenuesListFragment.newInstance(surveyCompleteModel, false, false, false), true);
    }

    private float getBatteryLevel() {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level is unknown
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // Example: level 45 on scale 100 gives 45.0; level 3 on scale 4 gives 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Pushes made through this overload always use the slide animation.
     */
    private void replaceFragment(Fragment newFragment) {
        replaceFragment(newFragment, false);
    }

    /**
     * Uses the entry count before the push as both the back-stack name and the fragment tag: the
     * first fragment gets "0", the second "1", and so on. executePendingTransactions applies the
     * commit at once, so the next call sees the new count and builds a fresh tag.
     */
    private void replaceFragment(Fragment newFragment, boolean firstFragment) {
        // Begin the transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace the contents of the container with the new fragment
        String tag = String.valueOf(getSupportFragmentManager().getBackStackEntryCount());

        Log.d("LetYaNo", "Adding fragment with tag: " + tag);

        transaction.addToBackStack(tag);


        if (!firstFragment) {
            // Only enter and exit animations are set; the pop animations are zero, so going back
            // switches without animation.
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, 0, 0);
        }
        transaction.replace(R.id.fragment_content, newFragment, tag).commit();

        getSupportFragmentManager().executePendingTransactions();

    }


    @Override
    public void showMessage(SurveyCompleteModel surveyCompleteModel, String message, int tabToJumpToIn, String imageToShow) {

        // Stored for onThankYouClickedNext, which returns it to the caller.
        tabToJumpTo = tabToJumpToIn;

        replaceFragment(EndSurveyThankYouFragment.newInstance(message, imageToShow));

    }

    @Override
    public void onThankYouClickedNext() {
        // Returns the chosen tab under ARG_TAB_TO_SHOW with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(ARG_TAB_TO_SHOW, tabToJumpTo);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onSetTabToJumpBackTo(int tabToJumpToIn) {
        tabToJumpTo = tabToJumpToIn;
    }

    @Override
    public void showExtraReward(SurveyCompleteModel surveyCompleteModel, int tabToJumpToIn) {

        // Shows a further rewards list, this time with the slide animation, and records the tab to
        // return.
        tabToJumpTo = tabToJumpToIn;

        replaceFragment(EndSurveyRewardVenuesListFragment.newInstance(surveyCompleteModel, false, true, false));

    }

    /**
     * With fewer than two entries only the first screen is showing, so the icon is a close cross;
     * with two or more it becomes a back arrow.
     */
    private void sortOutNavBarButtons() {

        Log.d("LetYaNo", "Backstack count: " + getSupportFragmentManager().getBackStackEntryCount());

        if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Location updates restart on each resume; sendSurveyToServer reads the last location for
        // latitude and longitude.
        startGettingLocation();
    }

    @Override
    public void onStop() {
        // Removes the timeout so it cannot fire while the screen is stopped.
        handler.removeCallbacks(runnable);

        super.onStop();
    }

    @Override
    public void onBackPressed() {

        sortOutNavBarButtons();
        goBack();
    }

    private void goBack() {

        // hide keyboard!
        View view = this.getCurrentFocus();
        // The soft keyboard is hidden first so it does not stay open over the previous question or
        // after closing.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        // More than one entry means a previous question exists, until surveyComplete hides Next:
        // from then on the entries are end screens and back closes the survey screen. The pop runs
        // synchronously so the count below is already updated. The pager index is zero-based,
        // hence count minus one.
        if (button_next.getVisibility() != View.GONE && getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().executePendingTransactions();

            // Example: three questions on the stack and one pop leaves two entries, so the pager
            // shows index 1.
            pager.setCurrentItem(getSupportFragmentManager().getBackStackEntryCount() - 1);

            // The top entry's name equals the tag given in replaceFragment, which locates the
            // fragment now showing.
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            String tag = backEntry.getName();

            Constants.addAnalyticsHit(this, "Survey", "Back Pressed", String.valueOf(getSupportFragmentManager().getBackStackEntryCount()));
            Constants.addAnalyticsHit(this, "Survey", "Survey " + survey.id, "Back Pressed " + String.valueOf(getSupportFragmentManager().getBackStackEntryCount()));


            // The cast relies on Next still being visible, which means only question fragments are
            // on the stack.
            currentFragment = (SurveryQuestionFragment) getSupportFragmentManager().findFragmentByTag(tag);

            // Re-enables or disables Next from the restored fragment's current answer.
            onChosenAnswer(currentFragment.validate());
            Log.d("LetYaNo", "Looking for fragment with tag: " + tag);

        } else {
            // Reached on the first question or on the end screens; finishing here sets no result.
            Constants.addAnalyticsHit(this, "Survey", "Cancelled", String.valueOf(survey.id));
            Constants.addAnalyticsHit(this, "Survey", "Survey " + survey.id, "Cancelled");

            finish();
        }

        sortOutNavBarButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button follows the same path as the hardware back button.
                goBack();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onChosenAnswer(boolean valid) {
        // Enabled state and background are swapped together, so a disabled Next also looks
        // disabled.
        button_next.setEnabled(valid);
        button_next.setBackgroundDrawable(getResources().getDrawable(valid ? R.drawable.pink_button : R.drawable.disabled_button));
    }
}
