/*
 * Acts as the row view for call log lists. It caches its child views once inflation ends, and
 * CallLogAdapter writes text, the icon level and the raw number into these public fields.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class CallLogView extends RelativeLayout {

    public ImageView icon;
    public TextView numberText;
    public TextView durationText;
    public TextView timeText;
    public TextView dateText;
    public String number;

    /**
     * The layout inflater calls this two-argument constructor when the view is declared in XML.
     */
    public CallLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView) findViewById(R.id.icon);
        numberText = (TextView) findViewById(R.id.textNumber);
        durationText = (TextView) findViewById(R.id.textDuration);
        dateText = (TextView) findViewById(R.id.textDate);
        timeText = (TextView) findViewById(R.id.textTime);
    }
}
