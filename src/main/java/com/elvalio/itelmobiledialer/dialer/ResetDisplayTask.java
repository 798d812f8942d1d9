/*
 * Clears every display field on the activity and sets the status to an initializing message. The
 * number buffers are replaced with new empty builders rather than cleared, so anything still
 * holding the old builders keeps their contents.
 */
package com.elvalio.itelmobiledialer.dialer;

final class ResetDisplayTask implements Runnable {

    final ITelMobileDialerGUI gui;

    ResetDisplayTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.operatorView.setText("");
        gui.websiteView.setText("");
        gui.infoText = "";
        gui.savedInfoText = "";
        gui.infoView.setText(gui.infoText);
        gui.statusView.setText("Initializing Dialer");
        gui.numberBuffer = new StringBuilder();
        gui.rawNumberBuffer = new StringBuilder();
        gui.numberView.setText(gui.numberBuffer);
    }

}
