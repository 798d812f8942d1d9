/*
 * Swaps the activity's keypad button icon to the close image when the keypad reports that it has
 * opened.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.KeypadListener;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class KeypadCloseListener implements KeypadListener {
    final CallFrameGUIActivity activity;

    KeypadCloseListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onKeypadOpened() {
        activity.keypadButton.setImageResource(R.drawable.ic_close_keypad);
    }
}
