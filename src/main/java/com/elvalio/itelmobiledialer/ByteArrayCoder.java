package com.elvalio.itelmobiledialer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for digest authentication.
 */
public final class ByteArrayCoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Appends the MD5 of in's content to out as 32 lowercase hex characters. */
    public static void md5(ByteArray out, ByteArray in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        digest.update(in.arr, in.offset, in.length);
        for (byte b : digest.digest()) {
            out.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
    }
}
