/*
 * Copies the activity's operatorText field into its operator view, reading the field when run
 * rather than when built.
 */
package com.elvalio.itelmobiledialer.dialer;

final class OperatorTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    OperatorTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.operatorView.setText(gui.operatorText);
    }

}
