/*
 * Lays out one image button per answer in an equal-width row and treats them as a single-choice
 * group. A tap marks the listener as answered, highlights only that button and records the
 * matching answer as the chosen answer. The selected answer id is saved across recreation and
 * reapplied while the buttons are rebuilt. Validation passes only once a button has been chosen;
 * otherwise it shows a short message.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.CustomImageButton;
import uk.co.calreno.letyano.models.SurveyModels.Answer;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class HorizontalChoiceQuestionFragment extends SurveryQuestionFragment {

    private TextView text_question;
    private LinearLayout option_container;

    /**
     * Every button added in onCreateView, kept so that selecting one can clear all the others.
     */
    private ArrayList<ImageButton> buttons = new ArrayList<>();


    /**
     * Answer id of the highlighted button; -1 until one is chosen or restored.
     */
    private int selectedAnswerId = -1;


    public static HorizontalChoiceQuestionFragment newInstance(Question question) {
        HorizontalChoiceQuestionFragment fragment = new HorizontalChoiceQuestionFragment();
        setupFragment(fragment, question);
        return fragment;
    }

    public HorizontalChoiceQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question_horizonal_choice, container, false);

        option_container = v.findViewById(R.id.option_container);
        text_question = v.findViewById(R.id.text_question);

        text_question.setText(question.label);

        // Restores the id stored by onSaveInstanceState; if none was stored, getInt gives 0, which
        // only matches an answer whose id is 0.
        if (savedInstanceState != null) {

            selectedAnswerId = savedInstanceState.getInt("ARG_ANSWER");

        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mListener.onChosenAnswer(true);
                setSelectedButton((CustomImageButton)view);

            }
        };

        // Zero width with weight 1 shares the row equally, so with four answers each button gets a
        // quarter of the width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1f;

        for (Answer answer : question.answers)
        {
            CustomImageButton button = new CustomImageButton(getActivity());
            // The tag carries the answer id so setSelectedButton can look the answer up again.
            button.setTag(answer.id);
            button.setOnClickListener(clickListener);
            button.setImages(answer.getImageDrawable(getActivity(), false), answer.getImageDrawable(getActivity(), true));
            button.setLayoutParams(params);
            button.setBackgroundDrawable(null);

            option_container.addView(button);
            buttons.add(button);

            // Reapplies a restored selection, which also rebuilds userChosenAnswer from that
            // answer.
            if (selectedAnswerId == answer.id)
            {
                setSelectedButton(button);
            }

        }


        return v;
    }

    private void setSelectedButton(CustomImageButton view)
    {

        // Clears every button before marking the tapped one, so only one shows as selected.
        for (ImageButton button : buttons)
        {
            button.setSelected(false);
        }

        view.setSelected(true);

        Answer answer = question.getAnswerWithId((Integer)view.getTag());

        userChosenAnswer = new ChosenAnswer(question, answer);

        selectedAnswerId = answer.id;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the answer id is written here; the base class then saves the whole chosen answer as
        // well.
        if (userChosenAnswer != null) {
            outState.putInt("ARG_ANSWER", userChosenAnswer.answer_id);
        }

        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean validate() {

        boolean valid = false;

        if (userChosenAnswer == null)
        {
            Toast.makeText(getActivity(), "Please choose an answer", Toast.LENGTH_SHORT).show();
        }
        else
        {
            valid = true;
        }


        return valid;
    }

}
