package com.elvalio.itelmobiledialer;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

/**
 * Text formats of the call log rows, plus the small helpers the SIP provider shares: random
 * numbers, address text, the device id and the app-private files.
 */
public final class CallLogFormatter {

    private static final Random random = new Random();

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(time));
    }

    /** Never negative, so callers can take it modulo a count. */
    public static int randomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** The most significant byte comes first: 0x7F000001 gives "127.0.0.1". */
    public static String intToIp(int ip) {
        return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "."
                + (ip & 0xFF);
    }

    /** The IMEI, or an empty string when the device gives none or the app may not read it. */
    public static String getDeviceId(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The first IPv4 address of an interface other than loopback; loopback when there is none. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Reads the app-private file into buffer; returns the bytes read, or -1 when it is missing. */
    public static int readFile(Context context, String name, byte[] buffer) {
        try {
            FileInputStream in = context.openFileInput(name);
            try {
                int total = 0;
                int n;
                while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
                    total += n;
                }
                return total;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /** Replaces the app-private file with length bytes of data from offset. */
    public static void writeFile(Context context, String name, byte[] data, int offset, int length) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data, offset, length);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
