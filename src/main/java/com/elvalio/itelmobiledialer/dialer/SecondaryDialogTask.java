package com.elvalio.itelmobiledialer.dialer;

final class SecondaryDialogTask implements Runnable {

    final ITelMobileDialerGUI gui;

    private SecondaryDialogTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /**
     * The byte argument is unused. It only gives this constructor a separate signature.
     */
    SecondaryDialogTask(ITelMobileDialerGUI gui, byte unused) {
        this(gui);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.showDialog(12);
    }

}
