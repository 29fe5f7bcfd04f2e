package com.quiz.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.localhookupdating.android.R;
import com.zenmenia.QuizTrait;

/**
 * One quiz question with no, yes and skip buttons. Touches arrive only through onTouchEvent
 * (see QuizStartView), so taps on the buttons are clicked from here.
 */
public class QuizQuestionView extends FrameLayout {

    private View noView;
    private View yesView;
    private View skipView;
    private float downX;
    private float downY;

    public QuizQuestionView(Context context) {
        super(context);
        inflate(context, R.layout.view_quiz_question, this);
        noView = findViewById(R.id.quiz_no);
        yesView = findViewById(R.id.quiz_yes);
        skipView = findViewById(R.id.quiz_skip_question);
    }

    /**
     * number is 1-based; total is the number of questions.
     */
    public void bindTrait(QuizTrait trait, int number, int total) {
        ((TextView) findViewById(R.id.quiz_question)).setText(trait.getQuestionText());
        ((TextView) findViewById(R.id.quiz_counter)).setText(number + "/" + total);
        if (trait.getQuestionImageResId() != 0) {
            ((ImageView) findViewById(R.id.quiz_image)).setImageResource(trait.getQuestionImageResId());
        }
        if (trait.getQuestionIconResId() != 0) {
            ((ImageView) findViewById(R.id.quiz_icon)).setImageResource(trait.getQuestionIconResId());
        }
    }

    public View getNoView() {
        return noView;
    }

    public View getYesView() {
        return yesView;
    }

    public View getSkipView() {
        return skipView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return clickIfTapped(event, downX, downY, noView, yesView, skipView);
        }
        return true;
    }

    /**
     * A release within 20 px of the press, inside one of the buttons' screen rectangles, clicks
     * that button. A drag released over a button clicks nothing.
     */
    static boolean clickIfTapped(MotionEvent up, float downX, float downY, View... buttons) {
        if (Math.abs(up.getRawX() - downX) >= 20 || Math.abs(up.getRawY() - downY) >= 20) {
            return false;
        }
        int[] location = new int[2];
        for (View button : buttons) {
            button.getLocationOnScreen(location);
            if (up.getRawX() >= location[0] && up.getRawX() < location[0] + button.getWidth()
                    && up.getRawY() >= location[1] && up.getRawY() < location[1] + button.getHeight()) {
                button.performClick();
                return true;
            }
        }
        return false;
    }
}
