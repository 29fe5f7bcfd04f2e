package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page change animation (setCurrentItem with smoothScroll, and the settle after a
 * swipe) takes setScrollDurationFactor times as long as usual.
 */
public class ViewPagerAdjustableScrollDuration extends ViewPager {

    private ScrollerCustomDuration scroller;

    public ViewPagerAdjustableScrollDuration(Context context) {
        super(context);
        initScroller();
    }

    public ViewPagerAdjustableScrollDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * ViewPager keeps its Scroller in a private field, so it is replaced by reflection. If that
     * fails the pager keeps its normal duration.
     */
    private void initScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    static class ScrollerCustomDuration extends Scroller {

        double factor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
