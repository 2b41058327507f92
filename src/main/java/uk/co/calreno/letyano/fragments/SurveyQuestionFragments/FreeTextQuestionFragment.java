/*
 * Shows a question label above a text box and, on validation, wraps whatever was typed into a
 * chosen answer tied to the question's first answer entry; any text, including empty text, is
 * accepted.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class FreeTextQuestionFragment extends SurveryQuestionFragment {

    private TextView text_question;
    private EditText text_input;


    public static FreeTextQuestionFragment newInstance(Question question) {
        FreeTextQuestionFragment fragment = new FreeTextQuestionFragment();
        setupFragment(fragment, question);
        return fragment;
    }

    public FreeTextQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question_free_text, container, false);


        // Reports the question as answered as soon as the view is built, because validate accepts
        // any input and needs nothing entered.
        mListener.onChosenAnswer(true);
        text_question = v.findViewById(R.id.text_question);
        text_input = v.findViewById(R.id.text_input);

        text_question.setText(question.label);

        return v;
    }

    @Override
    public boolean validate() {

        // The first answer entry is the one the typed text is attached to, so the question needs
        // at least one answer or get(0) throws.
        userChosenAnswer = new ChosenAnswer(question, question.answers.get(0), text_input.getText().toString());

        return true;
    }

}
