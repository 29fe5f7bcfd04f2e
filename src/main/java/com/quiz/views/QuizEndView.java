package com.quiz.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.localhookupdating.android.R;

/**
 * Closing quiz card; it is swiped away like a profile.
 */
public class QuizEndView extends FrameLayout {

    public QuizEndView(Context context) {
        super(context);
        inflate(context, R.layout.view_quiz_end, this);
    }
}
