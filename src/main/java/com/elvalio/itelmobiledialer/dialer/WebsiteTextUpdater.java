package com.elvalio.itelmobiledialer.dialer;

final class WebsiteTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    private WebsiteTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    WebsiteTextUpdater(ITelMobileDialerGUI gui, byte unused) {
        this(gui);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // websiteText is read when this runs, not when the task was built.
        gui.websiteView.setText(gui.websiteText);
    }

}
