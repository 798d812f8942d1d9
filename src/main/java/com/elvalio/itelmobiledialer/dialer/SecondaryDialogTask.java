/*
 * Shows the activity's managed dialog with id 12 when run; the activity decides what that dialog
 * contains.
 */
package com.elvalio.itelmobiledialer.dialer;

final class SecondaryDialogTask implements Runnable {

    final ITelMobileDialerGUI gui;

    SecondaryDialogTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.showDialog(12);
    }

}
