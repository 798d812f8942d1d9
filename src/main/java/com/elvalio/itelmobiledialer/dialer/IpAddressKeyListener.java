/*
 * Restricts a text field to digits and dots and rejects any edit that would leave a dot-separated
 * part above 255. The inherited NumberKeyListener filter first removes characters outside the
 * accepted set. The resulting text is then rebuilt from the destination and the kept source, split
 * on dots and checked part by part. A null result keeps the edit as typed, "" drops it and "0"
 * replaces it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

final class IpAddressKeyListener extends NumberKeyListener {
    private static final char[] digitChars = new char[] { '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '.' };

    private static IpAddressKeyListener instance;

    /**
     * Digits 0 to 9 and the dot are the only characters the inherited filter lets through.
     */
    private char[] acceptedChars = digitChars;

    private IpAddressKeyListener() {
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static IpAddressKeyListener getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new IpAddressKeyListener();
            return instance;
        }
    }

    /** Rejects input that makes a part of the address leave 0..255. */
    @Override
    public final CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // Output ip address: xxx.xxx.xxx.xxx
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // Continue with the text left after removing invalid characters
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int dlen = dest.length();

        // Dot right before or after the edited range, if any
        int dotPos = -1;
        if (dstart > 0 && dest.charAt(dstart - 1) == '.') {
            dotPos = dstart - 1;
        }
        if (dend < dlen && dest.charAt(dend) == '.') {
            dotPos = dend;
        }

        // These scans only read the text; their result is not used
        if (dotPos == -1) {
            for (int i = 0; i < dstart; i++) {
                dest.charAt(i);
            }
            for (int i = dend; i < dlen; ++i) {
                dest.charAt(i);
            }
        }

        for (int i = end - 1; i >= start; --i) {
            source.charAt(i);
        }

        // The text as it would look after the edit is the destination before dstart, the kept
        // source, then the destination from dend on.
        String input = dest.toString();
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(input.substring(0, dstart));
        strBuilder.append(source.subSequence(start, end));
        strBuilder.append(input.substring(dend));
        String[] splits = strBuilder.toString().split("\\.");

        try {
            for (int i = 0; i < splits.length; i++) {
                if (splits[i].length() == 0)
                    continue;
                if (Integer.valueOf(splits[i]) > 255
                        || Integer.valueOf(splits[i]) < 0) {
                    out = "";
                    break;
                }
            }
        } catch (Exception e) {
            // A part too large for an int, such as "99999999999", makes valueOf throw, and the
            // edit is replaced by "0".
            out = "0";
        }

        return out;
    }

    @Override
    protected final char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public final int getInputType() {
        // A numeric class with the decimal flag makes the soft keyboard offer digits and a dot.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
