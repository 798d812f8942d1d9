/*
 * Shows the activity's managed dialog with id 3 when run; the activity decides what that dialog
 * contains.
 */
package com.elvalio.itelmobiledialer.dialer;

final class RequestInvalidDialogTask implements Runnable {

    final ITelMobileDialerGUI gui;

    RequestInvalidDialogTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.showDialog(3);
    }

}
