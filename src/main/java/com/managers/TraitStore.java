package com.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.zenmenia.QuizTrait;
import com.zentera.Trait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The swipe quiz: the user's traits that are not answered yet (value neither 0 nor 1) become quiz
 * questions, shown every QUIZ_INTERVAL swipes. Question index 0 is the intro card, 1..N the
 * questions and N+1 the end card. Answers go to the backend (PUT api/v2/me/traits).
 */
public class TraitStore {

    private static final int QUIZ_INTERVAL = 10;
    private static final TraitStore ourInstance = new TraitStore();
    private ArrayList<QuizTrait> traits = new ArrayList<>();
    private boolean quizActive = false;
    private int questionIndex = 0;

    private TraitStore() {
    }

    public static TraitStore getInstance() {
        return ourInstance;
    }

    /**
     * The question text is the string resource "quiz_question_<trait name>", or the name itself.
     */
    public void setTraits(Context context, ArrayList<Trait> profileTraits) {
        traits = new ArrayList<>();
        quizActive = false;
        questionIndex = 0;
        if (profileTraits == null) return;
        for (Trait trait : profileTraits) {
            if (trait.getValue() == 0 || trait.getValue() == 1) continue;
            int textId = context.getResources().getIdentifier("quiz_question_" + trait.getName(), "string", context.getPackageName());
            String text = textId != 0 ? context.getString(textId) : trait.getName();
            traits.add(new QuizTrait(trait.getName(), trait.getName(), text, 0, 0, trait.getValue()));
        }
    }

    public ArrayList<QuizTrait> getTraits() {
        return traits;
    }

    public boolean isQuizActive() {
        return quizActive;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public int getQuizInterval() {
        return QUIZ_INTERVAL;
    }

    /** Starts the quiz at its intro card when there are questions and no quiz is running. */
    public void onQuizIntervalReached(Context context) {
        if (!quizActive && !traits.isEmpty()) {
            quizActive = true;
            questionIndex = 0;
        }
    }

    public void nextQuestion(Context context) {
        questionIndex++;
    }

    /** Saves the answer (1 yes, 0 no, -2 skipped) to the question shown now. */
    public void saveAnswer(Context context, int answer) {
        if (questionIndex < 1 || questionIndex > traits.size()) return;
        QuizTrait trait = traits.get(questionIndex - 1);
        trait.setState(answer);
        Map<String, Object> params = new HashMap<>();
        params.put("name", trait.getTraitName());
        params.put("value", answer);
        new APIRequest(Request.Method.PUT, "api/v2/me/traits", params, true).run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    /** Ends the quiz; answered questions are not asked again. */
    public void skipQuiz(Context context) {
        quizActive = false;
        questionIndex = 0;
        for (Iterator<QuizTrait> it = traits.iterator(); it.hasNext(); ) {
            int state = it.next().getState();
            if (state == 0 || state == 1) it.remove();
        }
    }
}
