package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text of the dialer screen (operator, status, info, website) whose content changes
 * while it is shown; a text too long for the line scrolls.
 */
public class DynamicTextView extends TextView {

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
