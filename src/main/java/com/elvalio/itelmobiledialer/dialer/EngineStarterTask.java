package com.elvalio.itelmobiledialer.dialer;

final class EngineStarterTask implements Runnable {

    final ITelMobileDialerGUI gui;

    EngineStarterTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // An existing provider is reused, but restart() is called on every run regardless.
        if (gui.sipProvider == null) {
            gui.sipProvider = new SipProvider(gui);
        }
        gui.sipProvider.restart();
    }

}
