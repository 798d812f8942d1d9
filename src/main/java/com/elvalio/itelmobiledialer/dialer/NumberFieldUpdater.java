package com.elvalio.itelmobiledialer.dialer;

final class NumberFieldUpdater implements Runnable {

    final ITelMobileDialerGUI gui;

    private NumberFieldUpdater(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    NumberFieldUpdater(ITelMobileDialerGUI gui, byte unused) {
        this(gui);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        gui.numberView.setText(gui.numberBuffer);
        // The cursor moves only if the saved position fits the new text. setSelection past the end
        // would throw.
        if (gui.getSelectionPosition() <= gui.numberBuffer.length()) {
            gui.numberView.setSelection(gui.getSelectionPosition());
        }
    }

}
