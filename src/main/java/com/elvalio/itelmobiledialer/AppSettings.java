package com.elvalio.itelmobiledialer;

import android.content.Context;

import java.net.InetSocketAddress;

/**
 * The app's settings. The kept ones live in the preferences "MobileDialer" beside the account.
 */
public final class AppSettings {

    /** Set by the call screen's mute button: while it holds, MediaReceiver plays nothing. */
    public static volatile boolean muted = false;

    /**
     * Preference key of the provisioning server as "host:port". When set, it replaces the built-in
     * provisioning addresses.
     */
    public static final String PROVISIONING_SERVER = "provisioning_server";

    /** The provisioning server the preferences name, or null when none is set. */
    public static InetSocketAddress getProvisioningServer(Context context) {
        String value = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString(PROVISIONING_SERVER, "");
        int colon = value.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }
}
