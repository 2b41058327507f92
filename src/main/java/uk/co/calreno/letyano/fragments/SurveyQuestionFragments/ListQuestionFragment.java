/*
 * Presents each answer as a selectable row in a list, in single-choice mode or, when the
 * question's interface type id is 8, in multi-select mode. onCreate builds the row models and
 * adapter once from the question, and onCreateView binds them to the list. A tap updates the rows'
 * selected flags, tells the listener whether anything is now chosen and refreshes the list.
 * validate turns the current selection into the chosen answer and shows a message when nothing is
 * chosen.
 */
package uk.co.calreno.letyano.fragments.SurveyQuestionFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.calreno.letyano.R;
import uk.co.calreno.letyano.lib.ListAdapter;
import uk.co.calreno.letyano.models.ListModels.ListModel;
import uk.co.calreno.letyano.models.ListModels.SelectRow;
import uk.co.calreno.letyano.models.SurveyModels.Answer;
import uk.co.calreno.letyano.models.SurveyModels.ChosenAnswer;
import uk.co.calreno.letyano.models.SurveyModels.Question;

public class ListQuestionFragment extends SurveryQuestionFragment {

    private ArrayList<ListModel> listModels;
    private ListAdapter adapter;

    private ListView list_view;
    private TextView text_question;

    public static ListQuestionFragment newInstance(Question question) {
        ListQuestionFragment fragment = new ListQuestionFragment();
        setupFragment(fragment, question);

        return fragment;
    }

    private boolean multiple;

    public ListQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Interface type 8 switches to multi-select; every other id gives single choice.
        this.multiple = question.question_interface_type.id == 8;

        listModels = new ArrayList<>();

        for (Answer answer:question.answers)
        {
            // Each row starts unselected and carries the answer id, so a tapped position can be
            // mapped back to its answer.
            listModels.add(new SelectRow(answer.label, false, answer.id, multiple));
        }

        adapter = new ListAdapter(getActivity(), R.layout.row_item, listModels);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_question_list, container, false);

        list_view = v.findViewById(R.id.list_view);
        text_question = v.findViewById(R.id.text_question);

        text_question.setText(question.label);

        list_view.setAdapter(adapter);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Answer answer = question.getAnswerWithId (((SelectRow)listModels.get(i)).id);

                // In multi-select mode the chosen answer is created once, from the first row
                // tapped, and then kept; its list of selected ids is filled in validate.
                if (!multiple || userChosenAnswer == null)
                {
                    userChosenAnswer = new ChosenAnswer(question, answer);
                }

                ListModel selectedItem = listModels.get(i);

                // Multi-select toggles the tapped row; single choice selects it and clears every
                // other row by comparing references.
                if (multiple)
                {
                    ((SelectRow)selectedItem).selected = !((SelectRow)selectedItem).selected;
                }
                else
                {
                    for (ListModel m : listModels)
                    {
                        ((SelectRow)m).selected = (m == selectedItem);
                    }
                }

                // In multi-select mode the listener hears false once the last selected row is
                // toggled off, so deselecting everything counts as unanswered.
                if (multiple)
                {
                    boolean selected = false;

                    for (ListModel m : listModels)
                    {
                        if (((SelectRow)m).selected)
                        {
                            selected = true;
                        }
                    }

                    mListener.onChosenAnswer(selected);
                }
                else
                {
                    mListener.onChosenAnswer(true);
                }

                // Redraws the rows so the new selected flags show.
                adapter.notifyDataSetChanged();

            }
        });



        return v;
    }

    @Override
    public boolean validate() {

        boolean valid = false;

        boolean chooseOption = false;

        // Decided before the selected ids are added, so it reflects whether any row has ever been
        // tapped. In multi-select mode it is then decided again by whether any row is selected now.
        if (userChosenAnswer == null)
            chooseOption = true;

        if (multiple)
        {
            // selectedAnswerIds is rebuilt from the rows selected now.
            userChosenAnswer.selectedAnswerIds.clear();
            for (ListModel m : listModels)
            {
                SelectRow select = (SelectRow)m;
                if (select.selected)
                    userChosenAnswer.selectedAnswerIds.add(select.id);
            }
            // For example, rows with ids 3 and 5 selected give the list [3, 5] and pass; toggling
            // both off gives an empty list and the message.
            chooseOption = userChosenAnswer.selectedAnswerIds.isEmpty();
        }

        if (chooseOption) {
            Toast.makeText(getActivity(), "Please choose an option", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }
}
