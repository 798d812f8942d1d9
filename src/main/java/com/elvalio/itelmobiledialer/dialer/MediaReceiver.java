/*
 * Plays received call audio. run takes datagrams from the provider's media socket and reads a
 * 16-bit sequence number from each one. A 20-entry table drops repeats, and insertPacket keeps the
 * packets in a ten-slot ring sorted by sequence. Once more than writeCount packets are pending, it
 * decodes their 10- and 2-byte frames through AudioInterface into an 8000 Hz mono voice-call
 * AudioTrack. While the provider's audioPaused is set, an asset loaded from "rbt.g729" loops
 * instead. When playRbt is set, run pauses the track and waits on lock until wakeUp, then resets
 * the ring. shutdown ends the loop, joins the thread and releases the track.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.AppSettings;
import com.elvalio.itelmobiledialer.AudioInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class MediaReceiver extends Thread {
    /**
     * Slot of the most recently stored packet; the next datagram is received into slot (writeIndex
     * + 1) % 10.
     */
    private int writeIndex;
    /**
     * Slot of the last packet played. Slots after it, up to writeIndex, are pending.
     */
    private int readIndex;
    private final int channelCount = 1;
    private volatile boolean running = true;
    private Activity activity;
    /**
     * Set when the provider uses a transport header. It decides where the sequence number is read
     * and how the payload is trimmed.
     */
    private boolean hasHeader = false;
    /**
     * Indexed by sequence % 20, each entry holds the last sequence seen there. An equal number is
     * dropped as a repeat, and a number 20 apart replaces it.
     */
    private final int[] seenSequence;
    /**
     * slotSequence, slotLength and slotPayload are parallel arrays; swapSlots moves all three
     * together.
     */
    private int[] slotSequence;
    private int[] slotLength;
    private byte[][] slotPayload;
    private int rtpHeaderLength;
    /**
     * Playback starts only when more than this many packets are pending, which holds back about
     * five packets.
     */
    private int writeCount;
    private AudioManager audioManager;
    private AudioTrack audioTrack;
    /**
     * Starts true, so run pauses and waits for wakeUp before it receives any audio.
     */
    private volatile boolean playRbt = true;
    /**
     * Set by wakeUp under lock. It lets a wakeUp that comes before the wait still release it.
     */
    private volatile boolean wakeUpPending;
    private float volume = AudioTrack.getMaxVolume();
    private int rbtOffset;
    byte[] rbtBuffer;
    private int rbtLength;
    private AudioInterface decoder;
    DatagramSocket socket;
    File rawFile = new File("sdcard/test.raw");
    FileOutputStream rawDumpStream;
    private int unusedOffset = 0;
    private int sampleCount = 0;
    /**
     * 80 samples at 8000 Hz is 10 ms of audio per write.
     */
    private short[] pcmBuffer = new short[80];
    private byte[] encodedBuffer = new byte[160];
    private SipProvider sipClient;
    public static int gainHoldCount;
    private final boolean isSamsungDevice;
    /**
     * Running average of the sample level that playFrame keeps across frames.
     */
    double peakLevel;

    /**
     * Level that reloads gainHoldCount. playFrame moves it slowly toward each frame's minimum
     * level.
     */
    double threshold = 200.0;
    int gainScale = 1;
    private Object lock;

    public MediaReceiver(ITelMobileDialerGUI activity) {
        super("MediaDataRecv");

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Only devices that match get the level tracking and fivefold gain in playFrame.
        isSamsungDevice = (Build.VERSION.SDK_INT >= 14)
                && (Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-")
                        || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-"));

        lock = new Object();
        decoder = AudioInterface.getInstance();

        this.activity = activity;
        this.sipClient = activity.sipProvider;
        hasHeader = sipClient.stunInfo.getHeaderLength() > 0;
        seenSequence = new int[20];

        slotSequence = new int[10];
        slotLength = new int[10];
        slotPayload = new byte[10][];

        for (int i = 0; i < slotPayload.length; i++) {
            // Each slot is 212 bytes, the same size run receives into, so a datagram lands
            // straight in its slot.
            slotPayload[i] = new byte[212];
        }

        writeCount = 5;
        rtpHeaderLength = sipClient.stunInfo.getRtpHeaderLength();

        // Stream mode with the smallest buffer the platform allows for this format, played on the
        // voice-call stream.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(volume, volume);
        // The thread starts last, because run reads every field set above.
        start();
    }

    /**
     * Swaps the payload array references rather than their bytes, so every slot keeps its own
     * 212-byte array.
     */
    private void swapSlots(int idx1, int idx2) {
        int val1 = slotSequence[idx1];
        slotSequence[idx1] = slotSequence[idx2];
        slotSequence[idx2] = val1;

        val1 = slotLength[idx1];
        slotLength[idx1] = slotLength[idx2];
        slotLength[idx2] = val1;

        byte[] tmp = slotPayload[idx1];
        slotPayload[idx1] = slotPayload[idx2];
        slotPayload[idx2] = tmp;
    }

    /**
     * Decodes one frame into pcmBuffer and writes it out. When muted, it returns before decoding,
     * so the track gets no data for that frame.
     */
    private void playFrame(byte[] data, int offset, int frameLength) {
        if (AppSettings.muted) {
            return;
        }

        decoder.decode(data, offset, frameLength, pcmBuffer, sampleCount);
        sampleCount++;
        // sampleCount is 0 on entry and becomes 1, so every decoded frame is written at once and
        // sampleCount goes back to 0.
        if (sampleCount == 1) {
            final int end = 80;
            if (isSamsungDevice) {
                // Track the signal level and amplify the frame with clipping
                final short[] buf = pcmBuffer;
                double frameMinLevel = 30000.0D;
                // Every 5th sample feeds a running level average with weight 0.03. frameMinLevel
                // keeps the lowest average seen in this frame. While the level is above threshold,
                // gainHoldCount is reloaded (1200 when gainScale is 1); otherwise it counts down.
                for (int j = 0; j < end; j += 5) {
                    peakLevel = 0.03 * Math.abs(buf[j]) + 0.97 * peakLevel;
                    if (peakLevel < frameMinLevel)
                        frameMinLevel = peakLevel;
                    if (peakLevel > threshold) {
                        gainHoldCount = (gainScale * 6000) / 5;
                    } else if (gainHoldCount > 0) {
                        gainHoldCount--;
                    }
                }

                for (int j = 0; j < end; j ++) {
                    short s = buf[j];
                    // 6550 * 5 = 32750, so clipping starts just where the fivefold gain would
                    // exceed 32750. For example, 1000 becomes 5000 and 7000 becomes 32750.
                    if (s > 6550) {
                        buf[j] = 32750;
                    } else if (s < -6550) {
                        buf[j] = -32750;
                    } else {
                        buf[j] = (short) (s * 5);
                    }
                }

                // With gainScale 1, rate = 0.0008. The threshold moves 0.08% toward the frame
                // minimum, and only when that minimum is more than twice or less than half the
                // threshold.
                double rate = (double) 80 / (100000 * gainScale);
                // Example: threshold 200 and frame minimum 500, which is above 400, give 0.0008 *
                // 500 + 0.9992 * 200 = 200.24.
                if (frameMinLevel > 2.0 * threshold || frameMinLevel < threshold / 2.0) {
                    threshold = frameMinLevel * rate + (1.0 - rate) * threshold;
                }
            }

            audioTrack.write(pcmBuffer, 0, 80);
            sampleCount = 0;
            // Playback is started only after data has been written.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
        }
    }

    // Stores the packet in the jitter buffer sorted by sequence and plays what is due
    private void insertPacket(int currentSequence, int length) {
        // The payload is already in slot (writeIndex + 1) % 10, received there by run. Advancing
        // writeIndex claims it.
        writeIndex = (writeIndex + 1) % 10;
        int index = 0;

        slotLength[writeIndex] = length;
        slotSequence[writeIndex] = currentSequence;

        // No wrap between readIndex and writeIndex: an insertion sort moves the new entry back
        // while it is smaller than its neighbour, stopping at readIndex + 1.
        if (writeIndex >= readIndex) {
            index = writeIndex;
            while (index > readIndex + 1) {
                if (slotSequence[index] < slotSequence[index - 1]) {
                    swapSlots(index, index - 1);
                    index--;
                } else
                    break;
            }
        } else {
            index = writeIndex;
            while (index > 0) {
                if (slotSequence[index] < slotSequence[index - 1]) {
                    swapSlots(index, index - 1);
                    index--;
                } else
                    break;
            }

            if (index == 0 && readIndex + 1 < slotSequence.length) {
                if (slotSequence[0] < slotSequence[9]) {
                    swapSlots(0, 9);
                    index = 9;
                    while (index > readIndex + 1) {
                        if (slotSequence[index] < slotSequence[index - 1]) {
                            swapSlots(index, index - 1);
                            index--;
                        } else
                            break;
                    }
                }
            }
        }

        // index is reused as a counter from writeCount. The loop plays distance - writeCount
        // packets, which leaves writeCount pending.
        index = writeCount;
        // Example: writeIndex 7 and readIndex 1 give a distance of 6. With writeCount 5, one
        // packet is played and readIndex becomes 2. With writeIndex 2 and readIndex 8, the
        // distance is -6 + 10 = 4, so nothing is played.
        int distance = writeIndex - readIndex;
        if (distance < 0) {
            distance += slotSequence.length;
        }

        while (index < distance) {
            int sequence = slotSequence[readIndex];
            readIndex = (readIndex + 1) % 10;

            // A gap repeats the next packet to cover missing ones, at most twice. Previous 10 and
            // next 11 play it once. Next 13 plays it twice. Next 20 sets sequence to 18, so it
            // plays twice. A next value not above the previous plays nothing.
            if (slotSequence[readIndex] - sequence > 2) {
                sequence = slotSequence[readIndex] - 2;
            }

            while (sequence < slotSequence[readIndex]) {
                // Without a transport header, the frames start 12 bytes past rtpHeaderLength. With
                // one, they start right at it, and the 2 trailing sequence bytes are left out.
                int offset = 12;
                int packetLength = slotLength[readIndex];
                byte[] packetData = slotPayload[readIndex];
                int payloadStart = rtpHeaderLength;
                packetLength -= rtpHeaderLength;

                if (hasHeader) {
                    packetLength -= 2;
                    offset = 0;
                } else if (packetLength > 0 && payloadStart + packetLength <= packetData.length
                        && (packetData[payloadStart] & 0x20) > 0) {
                    // Padding flag set: the last byte holds the padding length
                    int padding = packetData[payloadStart + packetLength - 1] & 0xff;
                    packetLength -= padding;
                }

                // 10-byte frames are played while 10 bytes remain, then 2-byte frames use up the
                // rest. Example: offset 12 and packetLength 34 give frames at 12 and 22, then a
                // 2-byte frame at 32.
                while (offset + 9 < packetLength) {
                    playFrame(packetData, payloadStart + offset, 10);
                    offset += 10;
                }

                while (offset + 1 < packetLength) {
                    playFrame(packetData, payloadStart + offset, 2);
                    offset += 2;
                }

                sequence++;
            }

            index++;
        }
    }

    /**
     * Clears sequences and lengths, rewinds both ring indexes, drops queued audio from the track
     * and reloads the ringback asset. run calls it after each wait ends.
     */
    private void resetBuffers() {
        for (int i = 0; i < slotSequence.length; i++) {
            slotSequence[i] = 0;
            slotLength[i] = 0;
        }

        writeIndex = 0;
        readIndex = 0;
        sampleCount = 0;
        audioTrack.flush();
        rbtBuffer = loadRbtData();
    }

    /**
     * Sizes the array from available() and fills it with one read. An IOException returns null,
     * which keeps run out of the ringback loop.
     */
    private byte[] loadRbtData() {
        InputStream is;
        byte[] data = null;
        try {
            is = sipClient.getContext().getAssets().open("rbt.g729");
            rbtLength = is.available();
            data = new byte[rbtLength];
            is.read(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * flush between stop and play discards audio already queued in the track.
     */
    public final void restartPlayback() {
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.play();
    }

    public final void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /**
     * Clears wakeUpPending first, so a wakeUp from before this request does not release the next
     * wait.
     */
    public final void requestRbt() {
        wakeUpPending = false;
        playRbt = true;
    }

    /**
     * Releases the wait in run that begins once playRbt is set, or skips it when it comes first.
     */
    public final void wakeUp() {
        synchronized (lock) {
            wakeUpPending = true;
            lock.notify();
        }
    }

    /**
     * The running check makes a second call do nothing. join waits for run to leave its loop
     * before the track that run writes to is stopped and released.
     */
    public final void shutdown() {
        if (running) {
            running = false;

            try {
                interrupt();
                join();
                Log.d("MobileDialer", getName() + " exited successully.");
            } catch (InterruptedException e) {
            }
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public final void enableBluetoothSco() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public final void disableBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public final void enableSpeakerphone() {
        audioManager.setSpeakerphoneOn(true);
    }

    public final void disableSpeakerphone() {
        audioManager.setSpeakerphoneOn(false);
    }

    @Override
    public final void run() {
        // Urgent audio priority keeps receiving and decoding from falling behind playback.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] recvBuffer = new byte[212];
        int sequenceNumber = -1;
        DatagramPacket pack = new DatagramPacket(recvBuffer, 212);
        // The socket is read again from the provider after every ringback wait, so a socket set
        // during the wait is used.
        socket = sipClient.mediaSocket;

        try {
            rawDumpStream = new FileOutputStream(rawFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        while (running) {
            // Ringback loop: 10-byte frames from the asset are decoded in order and wrap back to
            // 0. With rbtLength 100, the offsets run 0, 10, …, 90, then 0. Nothing is received
            // from the socket while this runs.
            if (sipClient.audioPaused && rbtBuffer != null) {
                decoder.decode(rbtBuffer, rbtOffset, 10, pcmBuffer, sampleCount);
                audioTrack.write(pcmBuffer, 0, 80);
                rbtOffset = rbtOffset < rbtLength - 10 ? rbtOffset + 10 : 0;
                sampleCount = 0;
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play();
                }
                continue;
            }

            int high;
            if (playRbt) {
                audioTrack.pause();
                activity.setVolumeControlStream(AudioManager.STREAM_RING);
                synchronized (lock) {
                    try {
                        while (!wakeUpPending) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                    } finally {
                        // Runs even on interrupt, so an interrupt from shutdown also ends the wait
                        // and consumes the pending wakeUp.
                        playRbt = false;
                        wakeUpPending = false;
                    }
                }

                socket = sipClient.mediaSocket;
                resetBuffers();
                activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }

            // Receiving into the next free slot avoids a copy. insertPacket claims the slot by
            // advancing writeIndex, and a dropped datagram just leaves it for reuse.
            int insertIndex = (writeIndex + 1) % 10;
            recvBuffer = slotPayload[insertIndex];
            pack.setData(recvBuffer);

            try {
                socket.receive(pack);
            } catch (Exception e) {
                Log.e("MobileDialer", e.getMessage(), e);
                continue;
            }

            int length = pack.getLength();
            // 2 bytes are the least a trailing sequence needs, and 4 are needed to reach bytes 2
            // and 3.
            if (length < (hasHeader ? 2 : 4) || length > recvBuffer.length) {
                continue;
            }
            if (hasHeader) {
                // The trailing sequence has its low byte first. Trailing bytes 0x34, 0x12 give
                // 0x1234.
                high = recvBuffer[pack.getLength() - 1] & 255;
                int low = recvBuffer[pack.getLength() - 2] & 255;
                sequenceNumber = high << 8 | low;
            } else {
                // Without a header, the sequence is read big-endian from bytes 2 and 3.
                high = recvBuffer[2] & 255;
                int low = recvBuffer[3] & 255;
                sequenceNumber = high << 8 | low;
            }

            boolean isNewPacket = false;
            // Example: sequences 45 and 65 share entry 5, so 65 replaces 45 and a later 45 counts
            // as new.
            int hashIndex = sequenceNumber % 20;
            if (seenSequence[hashIndex] == sequenceNumber) {
                isNewPacket = false;
            } else {
                isNewPacket = true;
                seenSequence[hashIndex] = sequenceNumber;
            }

            if (isNewPacket) {
                insertPacket(sequenceNumber, length);
            }
        }
        try {
            if (rawDumpStream != null) {
                rawDumpStream.close();
            }
        } catch (IOException e) {
        }
    }

}
