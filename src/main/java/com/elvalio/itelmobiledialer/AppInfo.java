package com.elvalio.itelmobiledialer;

/**
 * The client version sent in the User-Agent and the provisioning request (the manifest's versionName).
 */
public final class AppInfo {
    public static final String version = "1.0";
}
