package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * Row view for one logged SMS. The adapter fills the public fields directly.
 */
public class SmsLogView extends RelativeLayout {

    public TextView numberView;
    public TextView messageView;
    public TextView timeView;

    /**
     * This two-argument constructor is the one used when the view is inflated from XML.
     */
    public SmsLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The child views exist only after inflation ends, so these fields stay null until then.
        super.onFinishInflate();
        numberView = (TextView) findViewById(R.id.smsNumber);
        messageView = (TextView) findViewById(R.id.smsMessage);
        timeView = (TextView) findViewById(R.id.smsTime);
    }
}
