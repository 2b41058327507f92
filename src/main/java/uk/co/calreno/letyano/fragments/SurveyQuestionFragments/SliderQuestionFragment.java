/*
 * Maps the question's answer scores onto a seek bar: the first and last answers label the ends,
 * and bar progress is an offset from the first answer's score. The bar starts near the middle, the
 * value text shows the score the current position stands for, and any move or touch tells the
 * listener the question is answered. validate always stores that score, attached to the first
 * answer.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.Answer;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class SliderQuestionFragment extends SurveryQuestionFragment {

    private TextView text_question;
    private TextView text_value;
    private SeekBar seek_bar;
    private TextView text_left;
    private TextView text_right;


    public static SliderQuestionFragment newInstance(Question question) {
        SliderQuestionFragment fragment = new SliderQuestionFragment();
        setupFragment(fragment, question);
        return fragment;
    }

    public SliderQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question_slider, container, false);

        text_question = v.findViewById(R.id.text_question);
        seek_bar = v.findViewById(R.id.seek_bar);
        text_left = v.findViewById(R.id.text_left);
        text_right = v.findViewById(R.id.text_right);
        text_value = v.findViewById(R.id.text_value);

        text_question.setText(question.label);

        text_left.setText(question.answers.get(0).label);
        text_right.setText(question.answers.get(question.answers.size()-1).label);

        // The bar runs from 0 to the score gap between the last and first answers; scores 1 to 10
        // give a maximum of 9, so progress 0 stands for 1 and progress 9 for 10.
        seek_bar.setMax(question.answers.get(question.answers.size()-1).score - question.answers.get(0).score);

        // Half the bar's range, rounded up: scores 1 to 10 give 5, which stands for 6. It is set
        // as progress and shown as the score it stands for.
        int midValue = (int)Math.ceil(seek_bar.getMax() / 2f);
        seek_bar.setProgress(midValue);
        text_value.setText(String.valueOf(question.answers.get(0).score + midValue));

        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


                // Converts progress back to a score by adding the first answer's score.
                text_value.setText(String.valueOf(question.answers.get(0).score + seek_bar.getProgress()));

                mListener.onChosenAnswer(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Touching the bar counts as answering even if the thumb is not moved, so the
                // middle default can be kept.
                mListener.onChosenAnswer(true);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return v;
    }

    @Override
    public boolean validate() {


        Answer answer = question.answers.get(0);

        // The chosen score travels as the value; with scores 1 to 10 and progress 4, it stores 5.
        userChosenAnswer = new ChosenAnswer(question, answer, question.answers.get(0).score + seek_bar.getProgress());

        return true;
    }

}
