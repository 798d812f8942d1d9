package com.elvalio.itelmobiledialer.dialer;

final class OperatorTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    private OperatorTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    OperatorTextUpdater(ITelMobileDialerGUI gui, byte unused) {
        this(gui);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // operatorText is read at run time, so the newest value reaches the view.
        gui.operatorView.setText(gui.operatorText);
    }

}
