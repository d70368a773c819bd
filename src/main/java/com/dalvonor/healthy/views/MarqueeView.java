/*
 * Sets a TextView up once, in init, for an endless single-line marquee, and setData rebuilds its
 * one text from a list. Scrolling depends on the view staying selected, which both init and
 * setData ensure.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

/**
 * A one-line text that scrolls sideways without end (the notice bar of a device page).
 * setData joins the messages with a gap and scrolls them when they are wider than the view.
 */
public class MarqueeView extends AppCompatTextView {

    /**
     * Eight spaces are put between two messages.
     */
    private static final String GAP = "        ";

    public MarqueeView(Context context) {
        super(context);
        init();
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee indefinitely.
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
        // A marquee runs only in a selected (or focused) TextView.
        setSelected(true);
    }

    /**
     * Shows the messages one after another on the line; null or empty clears it.
     */
    public void setData(List<String> data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (String item : data) {
                // Null and empty entries are dropped before any gap is added, so ["A", "", "B"]
                // gives "A", one gap, then "B".
                if (item == null || item.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(GAP);
                }
                builder.append(item);
            }
        }
        setText(builder.toString());
        // Selected again after the text changes, so the marquee keeps running for the new text.
        setSelected(true);
    }
}
