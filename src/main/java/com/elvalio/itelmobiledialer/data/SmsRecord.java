package com.elvalio.itelmobiledialer.data;

/**
 * One sent SMS as the SMS log stores it.
 */
public final class SmsRecord {
    public String number;
    public long time;
    public String message;
}
