/*
 * Overlay that reports a finished purchase: it inflates its content once, then show switches
 * between a success message and an already-active message, makes itself visible and starts a
 * three-second timer that hides it again. dismiss cancels that timer and hides the view, while the
 * button only hides it. The isSuccess flag and the timer are shared between show, setup and
 * dismiss.
 */
package com.iap.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.localhookupdating.android.R;

public class IapSuccessView extends FrameLayout {

    /**
     * Timer length in milliseconds, used both as the total time and as the tick interval.
     */
    public static final int LIFETIME_DURATION = 3000;
    View button;
    TextView title;
    TextView subtitle;
    /**
     * Defaults to true, so the first setup call from init shows the success text.
     */
    boolean isSuccess = true;
    CountDownTimer countDownTimer;

    public IapSuccessView(Context context) {
        super(context);
        init();
    }

    private void setup() {
        // Html.fromHtml with a mode flag exists from API 24 (N); older versions use the
        // one-argument form, so both branches render the same markup.
        int sdkVersion = Build.VERSION.SDK_INT;
        if(isSuccess){
            // The success title uses the smaller dimension and the active title the larger;
            // getDimension returns pixels, hence COMPLEX_UNIT_PX.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.iap_success_title_small));
            title.setText(R.string.iap_success);
            if (sdkVersion >= Build.VERSION_CODES.N) {
                subtitle.setText(Html.fromHtml(getContext().getString(R.string.iap_you_are_now_vip), Html.FROM_HTML_MODE_LEGACY));
            } else {
                subtitle.setText(Html.fromHtml(getContext().getString(R.string.iap_you_are_now_vip)));
            }
        }else{
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.iap_success_title_large));
            title.setText(R.string.iap_active);
            if (sdkVersion >= Build.VERSION_CODES.N) {
                subtitle.setText(Html.fromHtml(getContext().getString(R.string.iap_activated), Html.FROM_HTML_MODE_LEGACY));
            } else {
                subtitle.setText(Html.fromHtml(getContext().getString(R.string.iap_activated)));
            }
        }

    }

    public void dismiss() {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        setVisibility(GONE);
    }

    public void init() {

        View view = inflate(getContext(), R.layout.iap_success_view_layout, null);
        button = view.findViewById(R.id.button_success_iap);
        title = view.findViewById(R.id.success_text);
        subtitle = view.findViewById(R.id.iap_success_small_text);
        // setup must run after the views are found, since it writes into title and subtitle.
        setup();
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides without cancelling the timer; its later onFinish sets GONE again, which
                // changes nothing further.
                setVisibility(GONE);
            }
        });
        addView(view);
    }

    public void show(boolean isSuccess) {
        this.isSuccess = isSuccess;
        setup();
        setVisibility(VISIBLE);
        // A timer left from an earlier show would hide this one early.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(LIFETIME_DURATION, LIFETIME_DURATION) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                setVisibility(GONE);
            }
        };
        countDownTimer.start();
    }

    public IapSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IapSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IapSuccessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
