package com.elvalio.itelmobiledialer;

/**
 * States of the one call the SIP provider handles.
 */
public enum CallState {
    READY, INITIATING, INVITE, _180_RING, _183_PROGRESS, _200_OK, INCOMING;

    /** The state a provisional or final response moves the call to; other codes keep this one. */
    public CallState getCallState(int statusCode) {
        switch (statusCode) {
            case 180:
                return _180_RING;
            case 183:
                return _183_PROGRESS;
            case 200:
                return _200_OK;
            default:
                return this;
        }
    }
}
