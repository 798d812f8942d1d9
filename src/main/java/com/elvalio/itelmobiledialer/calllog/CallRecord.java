package com.elvalio.itelmobiledialer.calllog;

/**
 * One call as the SIP provider fills it in. type is 0 dialled, 1 received, 2 missed; startTime and
 * duration are in milliseconds.
 */
public final class CallRecord {
    public int type;
    public String name;
    public String number;
    public long startTime;
    public long duration;
    public boolean connected;
}
