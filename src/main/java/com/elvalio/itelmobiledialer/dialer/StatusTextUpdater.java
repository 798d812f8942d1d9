/*
 * Copies the activity's statusText field into its status view, reading the field when run rather
 * than when built.
 */
package com.elvalio.itelmobiledialer.dialer;

final class StatusTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    StatusTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.statusView.setText(gui.statusText);
    }

}
