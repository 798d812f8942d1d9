package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

/**
 * Re-registers with owner in a loop until stopThread.
 */
public final class RegistrationThread extends Thread {
    private int retryDelay;
    private volatile int expiry;
    private boolean running = false;
    private volatile boolean paused = false;
    private SipProvider owner;

    public RegistrationThread(SipProvider provider) {
        super("SIPRegistration");
        retryDelay = 0;
        owner = provider;
    }

    /**
     * Interrupts any sleep or wait and blocks until run returns, or for at most two seconds: a
     * register in progress may wait for the provider that is stopping this thread.
     */
    public final synchronized void stopThread() {
        if (running) {
            running = false;
            interrupt();
            try {
                join(2000);
                Log.d("MobileDialer", getName() + " exited successully.");
            } catch (InterruptedException e) {
                Log.e("jdoe", e.getMessage());
            }
        }
    }

    public final void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public final void pauseThread() {
        paused = true;
    }

    /**
     * Interrupts the current sleep so the new delay takes effect at once.
     */
    public final synchronized void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        if (running)
            interrupt();
    }

    public final void resumeThread() {
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public final void run() {
        running = true;
        // Overrides any setExpiry call made before start.
        expiry = 60;
        do {
            if (!running)
                break;
            if (retryDelay > 0) {
                try {
                    Thread.sleep(retryDelay);
                    retryDelay = 0;
                } catch (InterruptedException ie) {
                    // An interrupt during the delay restarts the loop with retryDelay still set.
                    continue;
                }
            }
            // Blocks until resumeThread notifies, then registers once. An interrupt (stopThread)
            // goes back to the running check instead.
            if (paused) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException ev) {
                        ev.printStackTrace();
                        continue;
                    }
                }
            }
            owner.doRegister(expiry);
            try {
                // When registered, sleeps 80% of expiry in ms, clamped to 30 to 60 s. Expiry 60
                // gives 48000 ms, and expiry 20 gives 30000. When unregistered, it retries after 3
                // s.
                Thread.sleep(owner.registered ? Math.min(Math.max(expiry * 800, 30000), 60000) : 3000);
            } catch (InterruptedException ie) {
            }
        } while (true);
    }


}
