/*
 * Copies the activity's websiteText field into its website view, reading the field when run rather
 * than when built.
 */
package com.elvalio.itelmobiledialer.dialer;

final class WebsiteTextUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    WebsiteTextUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.websiteView.setText(gui.websiteText);
    }

}
