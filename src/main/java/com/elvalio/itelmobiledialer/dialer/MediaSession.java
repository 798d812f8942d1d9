package com.elvalio.itelmobiledialer.dialer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvalio.itelmobiledialer.AudioInterface;
import com.elvalio.itelmobiledialer.CallLogFormatter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records the microphone (8000 Hz mono 16-bit), encodes it to G.729 and sends it as RTP (payload
 * type 18, stunInfo.OUTGOING_FRAME_PER_PACKET 10-byte frames a packet) from the media socket to the
 * address of the remote SDP. Streaming is readied by startStreaming and sends only once the call is
 * connected, so a ringing call sends no microphone audio. A key of the in-call keypad takes the
 * place of the voice for a few packets of the same stream: an RFC 4733 telephone event with the
 * payload type SipProvider.rtpPayloadType.
 */
public final class MediaSession implements Runnable {
    private SipProvider sipClient;
    private AudioInterface encoder;
    private AudioRecord recorder;
    private Thread sendThread;
    private volatile boolean streaming = false;
    private volatile InetSocketAddress remoteAddress;
    private int sequenceNumber = 1;
    private int timestamp = 0;
    private final int ssrc;
    private final ConcurrentLinkedQueue<Integer> keys = new ConcurrentLinkedQueue<Integer>();

    public MediaSession(ITelMobileDialerGUI activity) {
        this.sipClient = activity.sipProvider;
        encoder = AudioInterface.getInstance();
        ssrc = CallLogFormatter.randomInt();
    }

    /**
     * The media path of a call is open: takes the remote address and readies the microphone.
     */
    public final synchronized void startStreaming() {
        updateRemoteAddress();
        if (recorder == null) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
        }
        streaming = true;
    }

    /**
     * The call is answered: recording and sending start, once per call.
     */
    public final synchronized void onCallConnected() {
        if (!streaming || sendThread != null) {
            return;
        }
        recorder.startRecording();
        sendThread = new Thread(this, "MediaDataSend");
        sendThread.start();
    }

    /**
     * A key of the in-call keypad (0-9, * or #) goes out as telephone event 0-9, 10 or 11 while the
     * connected call sends.
     */
    public final synchronized void sendKey(char key) {
        if (sendThread != null) {
            keys.add(key == '*' ? 10 : key == '#' ? 11 : key - '0');
        }
    }

    /**
     * Ends sending and recording; blocks until the send thread has exited.
     */
    public final synchronized void stopStreaming() {
        streaming = false;
        if (sendThread != null) {
            sendThread.interrupt();
            try {
                sendThread.join();
            } catch (InterruptedException e) {
            }
            sendThread = null;
        }
        keys.clear();
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
    }

    public final synchronized void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public final void shutdown() {
        stopStreaming();
        release();
    }

    /**
     * Takes the address SipProvider holds from the latest SDP; the next packet goes there.
     */
    public final void updateRemoteAddress() {
        remoteAddress = sipClient.mediaAddress;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int frames = sipClient.stunInfo.OUTGOING_FRAME_PER_PACKET;
        short[] pcm = new short[frames * 80];
        byte[] voice = new byte[12 + frames * 10];
        byte[] tone = new byte[12 + 4];
        // Version 2, no padding, extension or CSRC; payload type 18 (G.729).
        voice[0] = tone[0] = (byte) 0x80;
        voice[1] = 18;
        for (int i = 0; i < 4; i++) {
            voice[8 + i] = tone[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        // The key being sent, its start timestamp and the packets sent of it: 5 with a growing
        // duration, then 3 more with the End bit.
        Integer key = null;
        int keyStart = 0;
        int keyPackets = 0;
        long nextSend = System.currentTimeMillis();
        while (streaming) {
            // One packet each frames * 10 ms. On a device read already blocks to this pace.
            long wait = nextSend - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ie) {
                    continue;
                }
            }
            nextSend += frames * 10;

            int count = 0;
            while (count < pcm.length) {
                int read = recorder.read(pcm, count, pcm.length - count);
                if (read <= 0) {
                    break;
                }
                count += read;
            }
            if (count < pcm.length) {
                continue;
            }
            if (key == null && (key = keys.poll()) != null) {
                keyStart = timestamp;
                keyPackets = 0;
            }
            byte[] packet = voice;
            int stamp = timestamp;
            if (key != null) {
                packet = tone;
                stamp = keyStart;
                keyPackets++;
                int duration = Math.min(keyPackets, 5) * frames * 80;
                // The marker bit starts the event; volume 10 (-10 dBm0).
                tone[1] = (byte) ((keyPackets == 1 ? 0x80 : 0) | sipClient.rtpPayloadType);
                tone[12] = (byte) key.intValue();
                tone[13] = (byte) ((keyPackets > 5 ? 0x80 : 0) | 10);
                tone[14] = (byte) (duration >> 8);
                tone[15] = (byte) duration;
                if (keyPackets == 8) {
                    key = null;
                }
            } else {
                for (int f = 0; f < frames; f++) {
                    encoder.encode(pcm, f * 80, voice, 12 + f * 10);
                }
            }

            packet[2] = (byte) (sequenceNumber >> 8);
            packet[3] = (byte) sequenceNumber;
            for (int i = 0; i < 4; i++) {
                packet[4 + i] = (byte) (stamp >> (24 - 8 * i));
            }
            sequenceNumber = (sequenceNumber + 1) & 0xffff;
            timestamp += frames * 80;

            // The provider closes and clears the socket when the call ends.
            DatagramSocket socket = sipClient.mediaSocket;
            InetSocketAddress address = remoteAddress;
            if (socket == null || address == null) {
                continue;
            }
            try {
                DatagramPacket pack = new DatagramPacket(packet, packet.length, address);
                socket.send(pack);
                if (sipClient.stunInfo.duplicateOutgoingPacket) {
                    socket.send(pack);
                }
            } catch (Exception e) {
                Log.e("MobileDialer", "MediaSession.send", e);
            }
        }
    }

}
