/*
 * Base for each survey question screen: it carries the question in the fragment arguments, keeps
 * the user's chosen answer and reports the answered state to the hosting activity through the
 * listener. Subclasses are built through setupFragment, fill userChosenAnswer and override
 * validate. The chosen answer is saved and restored across recreation.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class SurveryQuestionFragment extends Fragment{

    private static final String ARG_QUESTION = "arg_question";
    private static final String ARG_CHOSEN_ANSWER = "arg_chosen_answer";

    protected ChosenAnswer userChosenAnswer;

    protected Question question;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so calls through it are only
     * valid while attached.
     */
    protected OnSurveyQuestionListener mListener;

    public interface OnSurveyQuestionListener
    {
        void onChosenAnswer(boolean answered);
    }

    public SurveryQuestionFragment() {
        // Required empty public constructor
    }

    public static void setupFragment(SurveryQuestionFragment fragment, Question question) {

        Bundle b = new Bundle();
        b.putSerializable(ARG_QUESTION, question);
        fragment.setArguments(b);

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Each question starts unanswered; onAttach has already set the listener by the time
        // onCreate runs.
        mListener.onChosenAnswer(false);

        question = (Question)getArguments().getSerializable(ARG_QUESTION);

        if (savedInstanceState != null)
        {
            userChosenAnswer = (ChosenAnswer)savedInstanceState.getSerializable(ARG_CHOSEN_ANSWER);
        }

    }

    public boolean validate()
    {
        // Default for subclasses without their own check: it logs and accepts.
        Log.d("LetYaNo", "Fragment has not overidden validation");

        return true;
    }

    public ChosenAnswer getChosenAnswer()
    {
        return userChosenAnswer;
    }

    public void hasSelectedValidAnswer(boolean valid)
    {
        mListener.onChosenAnswer(valid);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // The host activity must implement the listener, or attaching fails with an exception.
        if (context instanceof OnSurveyQuestionListener) {
            mListener = (OnSurveyQuestionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable(ARG_CHOSEN_ANSWER, userChosenAnswer);

        super.onSaveInstanceState(outState);
    }

}
