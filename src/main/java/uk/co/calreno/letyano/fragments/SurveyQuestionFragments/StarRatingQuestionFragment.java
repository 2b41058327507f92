/*
 * Shows a rating bar with one star per answer after the first and maps the number of whole stars
 * to the answer at that index, so answer 0 stands for no rating. The listener is told the question
 * is answered whenever the rating is above zero, and validation refuses a zero rating with a short
 * message.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.models.SurveyModels.Answer;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class StarRatingQuestionFragment extends SurveryQuestionFragment {

    private TextView text_question;
    private RatingBar rating_bar;

    public static StarRatingQuestionFragment newInstance(Question question) {
        StarRatingQuestionFragment fragment = new StarRatingQuestionFragment();
        setupFragment(fragment, question);
        return fragment;
    }

    public StarRatingQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question_star_rating, container, false);

        text_question = v.findViewById(R.id.text_question);
        rating_bar = v.findViewById(R.id.rating_bar);

        text_question.setText(question.label);

        // Six answers give five stars; stepping by 1 keeps the progress a whole star count.
        rating_bar.setNumStars(question.answers.size()-1);
        rating_bar.setStepSize(1f);
        rating_bar.setProgress(0);

        rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                // Clearing the rating back to zero tells the listener the question is unanswered
                // again.
                mListener.onChosenAnswer(v > 0);

            }
        });


        return v;
    }

    @Override
    public boolean validate() {

        boolean valid = false;

        // No stars set yet.
        if (rating_bar.getProgress() == 0)
        {
            Toast.makeText(getActivity(), "Please select a rating", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Progress is the star count, so three stars pick answers.get(3), the fourth answer.
            Answer answer = question.answers.get(rating_bar.getProgress());

            userChosenAnswer = new ChosenAnswer(question, answer);
            valid = true;
        }

        return valid;
    }



}
