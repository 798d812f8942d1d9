package com.elvalio.itelmobiledialer.customview;

/**
 * Told when the in-call keypad opens.
 */
public interface KeypadListener {

    void onKeypadOpened();
}
