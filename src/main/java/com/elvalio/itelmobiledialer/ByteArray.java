package com.elvalio.itelmobiledialer;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte buffer for building and parsing packets. The content is arr[offset .. offset + length);
 * the array keeps the capacity it was made with and grows only when an append needs more room.
 */
public final class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(32);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        this(s.getBytes());
    }

    /** Wraps the given bytes without copying them. */
    public ByteArray(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /** A view on bytes[offset .. offset + length), sharing the array. */
    public ByteArray(byte[] bytes, int offset, int length) {
        arr = bytes;
        this.offset = offset;
        this.length = length;
    }

    /** A copy with its own array of the same capacity. */
    public ByteArray(ByteArray other) {
        this(other.arr.length);
        copy(other);
    }

    private void ensure(int extra) {
        int need = offset + length + extra;
        if (need > arr.length) {
            arr = Arrays.copyOf(arr, Math.max(need, arr.length * 2));
        }
    }

    public ByteArray append(byte[] bytes, int from, int count) {
        ensure(count);
        System.arraycopy(bytes, from, arr, offset + length, count);
        length += count;
        return this;
    }

    public ByteArray append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, other.offset, other.length);
    }

    /** Appends the first n bytes of other; nothing when n is negative. */
    public ByteArray append(ByteArray other, int n) {
        return append(other.arr, other.offset, Math.max(0, Math.min(n, other.length)));
    }

    public ByteArray append(String s) {
        return append(s.getBytes());
    }

    public ByteArray append(char c) {
        return appendByte(c);
    }

    public ByteArray append(char c1, char c2, char c3) {
        return appendByte(c1).appendByte(c2).appendByte(c3);
    }

    /** Appends the number as decimal text. */
    public ByteArray append(int value) {
        return append(Integer.toString(value));
    }

    public ByteArray append(double value) {
        return append(Double.toString(value));
    }

    public ByteArray appendByte(int value) {
        ensure(1);
        arr[offset + length++] = (byte) value;
        return this;
    }

    /** Puts other's bytes before the content; the content moves back within the array. */
    public ByteArray prepend(ByteArray other) {
        int n = other.length;
        ensure(n);
        System.arraycopy(arr, offset, arr, offset + n, length);
        System.arraycopy(other.arr, other.offset, arr, offset, n);
        length += n;
        return this;
    }

    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public void copy(byte[] bytes) {
        reset();
        append(bytes);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Index of the first occurrence of key in the content, or -1. */
    public int iTelStrstr(byte[] key, int keyOffset, int keyLength) {
        outer:
        for (int i = 0; i + keyLength <= length; i++) {
            for (int j = 0; j < keyLength; j++) {
                if (arr[offset + i + j] != key[keyOffset + j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public int iTelStrstr(ByteArray key) {
        return iTelStrstr(key.arr, key.offset, key.length);
    }

    public int iTelStrstr(String key) {
        return iTelStrstr(new ByteArray(key));
    }

    // Appends to out at most max bytes from index start up to the next '\r' or the end
    private void appendLine(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && end - start < max && arr[offset + end] != '\r') {
            end++;
        }
        out.append(arr, offset + start, end - start);
    }

    /** Appends the text after key up to '\r' (at most max bytes); true when key was found. */
    public boolean getStrValueUptoSlashR(ByteArray key, ByteArray out, int max) {
        int pos = iTelStrstr(key);
        if (pos < 0) {
            return false;
        }
        appendLine(pos + key.length, out, max);
        return true;
    }

    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        return getStrValueUptoSlashR(new ByteArray(key), out, max);
    }

    /** Appends the whole line starting at key up to '\r' (at most max bytes); true when found. */
    public boolean getStrUptoSlashR(ByteArray key, ByteArray out, int max) {
        int pos = iTelStrstr(key);
        if (pos < 0) {
            return false;
        }
        appendLine(pos, out, max);
        return true;
    }

    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        return getStrUptoSlashR(new ByteArray(key), out, max);
    }

    /** A view on the same bytes whose offset and length move on their own. */
    public ByteArray readOnlyCopy() {
        return new ByteArray(arr, offset, length);
    }

    public void increment() {
        forward(1);
    }

    /** Drops n leading bytes. */
    public void forward(int n) {
        offset += n;
        length -= n;
    }

    public char startCharacter() {
        return getCharacterAt(0);
    }

    public char endCharacter() {
        return getCharacterAt(length - 1);
    }

    /** The byte at index as a character; 0 past the end. */
    public char getCharacterAt(int index) {
        return index < length ? (char) (arr[offset + index] & 0xff) : 0;
    }

    public char charAt(int index) {
        return getCharacterAt(index);
    }

    public boolean startsWith(byte[] prefix) {
        return prefix.length <= length && iTelStrstr(prefix, 0, prefix.length) == 0;
    }

    public boolean startsWith(String prefix) {
        return startsWith(prefix.getBytes());
    }

    /** The content copied to a new array, starting at index 0. */
    public byte[] getBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length);
    }
}
