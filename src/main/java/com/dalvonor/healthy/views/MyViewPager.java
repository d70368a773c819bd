/*
 * Overrides ViewPager's two touch entry points with the same guard. When canSlide is false, both
 * return false before ViewPager sees the event. An IllegalArgumentException thrown by ViewPager is
 * swallowed and treated as an event not handled.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off. With setCanSlide(false) touches neither start
 * nor continue a drag, so pages change only through setCurrentItem (the bottom tab bar).
 */
public class MyViewPager extends ViewPager {

    private boolean canSlide = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param canSlide false: swiping does nothing; true: the usual ViewPager drag.
     */
    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public boolean isCanSlide() {
        return canSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches to the page's own views, so its buttons and lists keep
        // working.
        if (!canSlide) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Multi-touch can hand ViewPager a pointer index it no longer tracks.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false reports the event as not handled.
        if (!canSlide) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The same pointer-index case as in onInterceptTouchEvent.
            return false;
        }
    }
}
