package com.quiz.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.localhookupdating.android.R;

/**
 * Quiz intro card with a start and a skip button. SwipeView takes every touch and only forwards
 * them to onTouchEvent, so a tap (release near the press) on a button clicks it from here.
 */
public class QuizStartView extends FrameLayout {

    private View startButton;
    private View skipButton;
    private float downX;
    private float downY;

    public QuizStartView(Context context) {
        super(context);
        inflate(context, R.layout.view_quiz_start, this);
        startButton = findViewById(R.id.quiz_start);
        skipButton = findViewById(R.id.quiz_skip);
    }

    public View getStartButton() {
        return startButton;
    }

    public View getSkipButton() {
        return skipButton;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return QuizQuestionView.clickIfTapped(event, downX, downY, startButton, skipButton);
        }
        return true;
    }
}
