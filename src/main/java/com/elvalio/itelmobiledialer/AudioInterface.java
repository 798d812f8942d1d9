package com.elvalio.itelmobiledialer;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

import java.util.Arrays;

/**
 * The G.729 codec shared by the call's sender and receiver: one 10-byte frame is 80 samples
 * (10 ms at 8000 Hz). The encoder and decoder keep their state from frame to frame.
 */
public final class AudioInterface {

    private static AudioInterface instance;

    private final Encoder encoder = new Encoder();
    private final Decoder decoder = new Decoder();
    private final byte[] encodeInput = new byte[160];

    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    /**
     * Decodes the frame at in[offset] into pcm[frameIndex * 80 .. + 80]. A frame shorter than 10
     * bytes (a 2-byte SID frame) gives silence.
     */
    public void decode(byte[] in, int offset, int length, short[] pcm, int frameIndex) {
        int start = frameIndex * 80;
        if (length < 10) {
            Arrays.fill(pcm, start, start + 80, (short) 0);
            return;
        }
        byte[] samples = decoder.process(Arrays.copyOfRange(in, offset, offset + 10));
        for (int i = 0; i < 80; i++) {
            pcm[start + i] = (short) ((samples[2 * i] & 0xff) | (samples[2 * i + 1] << 8));
        }
    }

    /** Encodes the 80 samples at pcm[offset] into the 10 bytes at out[outOffset]. */
    public void encode(short[] pcm, int offset, byte[] out, int outOffset) {
        for (int i = 0; i < 80; i++) {
            encodeInput[2 * i] = (byte) pcm[offset + i];
            encodeInput[2 * i + 1] = (byte) (pcm[offset + i] >> 8);
        }
        System.arraycopy(encoder.process(encodeInput), 0, out, outOffset, 10);
    }
}
