/*
 * Copies the activity's number buffer into the number view and restores the cursor. The cursor is
 * skipped if the stored position lies past the end, e.g. position 5 with 3 digits.
 */
package com.elvalio.itelmobiledialer.dialer;

final class NumberFieldUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    NumberFieldUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.numberView.setText(gui.numberBuffer);
        if (gui.getSelectionPosition() <= gui.numberBuffer.length()) {
            gui.numberView.setSelection(gui.getSelectionPosition());
        }
    }

}
