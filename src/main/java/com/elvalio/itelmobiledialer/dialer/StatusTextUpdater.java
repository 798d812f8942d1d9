package com.elvalio.itelmobiledialer.dialer;

final class StatusTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    private StatusTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    StatusTextUpdater(ITelMobileDialerGUI gui, byte unused) {
        this(gui);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // statusText is read when this runs, so the latest value assigned is shown.
        gui.statusView.setText(gui.statusText);
    }

}
