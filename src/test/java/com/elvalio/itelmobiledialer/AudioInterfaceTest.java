/*
 * Round-trips audio through the shared AudioInterface instance: each 80-sample block, 10 ms at 8
 * kHz, becomes a 10-byte frame and is decoded back, and the decoded level and zero crossings are
 * compared with the input tone; a second test expects silence from a 2-byte frame.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioInterfaceTest {

    @Test
    public void decodesEncodedToneBackToTheTone() {
        AudioInterface codec = AudioInterface.getInstance();
        short[] tone = new short[80];
        short[] pcm = new short[80];
        byte[] frame = new byte[10];
        long level = 0;
        long decodedLevel = 0;
        int crossings = 0;
        short last = 0;
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 80; i++) {
                // The sample index f * 80 + i keeps the 425 Hz tone's phase continuous across
                // frames.
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 425 * (f * 80 + i) / 8000.0));
            }
            codec.encode(tone, 0, frame, 0);
            codec.decode(frame, 0, 10, pcm, 0);
            // Past the codec's start-up, compare level and pitch over the last 20 frames (0.2 s)
            for (int i = 0; f >= 30 && i < 80; i++) {
                level += Math.abs(tone[i]);
                decodedLevel += Math.abs(pcm[i]);
                crossings += (last < 0) != (pcm[i] < 0) ? 1 : 0;
                last = pcm[i];
            }
        }
        assertEquals(1.0, (double) decodedLevel / level, 0.2);
        // 425 Hz over 0.2 s is 85 cycles with two sign changes each, so about 170 crossings.
        assertEquals(170, crossings, 8);
    }

    @Test
    public void sidFrameGivesSilence() {
        short[] pcm = new short[160];
        java.util.Arrays.fill(pcm, (short) 5);
        // The asserts expect output index 1 to start at sample 80, so sample 79 keeps its fill
        // value.
        AudioInterface.getInstance().decode(new byte[] {1, 2, 3}, 1, 2, pcm, 1);
        assertEquals(5, pcm[79]);
        for (int i = 80; i < 160; i++) {
            assertEquals(0, pcm[i]);
        }
    }
}
