/*
 * Drives whole calls against the OperatorSwitch peer that DialerHarness starts: setUp registers
 * the dialer, feeds the microphone a 400 Hz tone and records every display_status sent to
 * CallFrameGUIActivity, then each test dials, answers or receives calls and checks the SIP
 * requests and answers the switch saw, its RTP packets, samples played through the VoiceTrack
 * shadow, the call screen and the call log. VoiceTrack's static counters are zeroed in setUp and
 * AppSettings.muted is cleared in tearDown, as both outlive a single test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppSettings;
import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.OperatorSwitch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.VoiceTrack.class)
public class CallTest {

    /** Counts the samples MediaReceiver writes as short[] (the stock shadow leaves that write out). */
    @Implements(AudioTrack.class)
    public static class VoiceTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp zeroes both so
         * each test counts from 0.
         */
        static final AtomicInteger written = new AtomicInteger();
        static final AtomicInteger peak = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) {
                // peak keeps the largest absolute sample played so far; Math.abs works on the
                // widened int, so -32768 gives 32768.
                peak.accumulateAndGet(Math.abs(data[i]), Math::max);
            }
            written.addAndGet(size);
            // Returning size reports the whole block as written.
            return size;
        }
    }

    private DialerHarness dialer;
    private ITelMobileDialerGUI gui;
    private OperatorSwitch sw;
    /**
     * Statuses from every call in a test gather here until cleared, as the second test does
     * between calls.
     */
    private final List<String> shown = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        VoiceTrack.written.set(0);
        VoiceTrack.peak.set(0);
        // The microphone hears a 400 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n runs on across reads, so the 400 Hz tone, 20 samples per cycle at 8 kHz, keeps its
            // phase between buffers.
            private int n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * n++ / 8000));
                }
                return size;
            }
        });
        dialer = DialerHarness.registered();
        gui = dialer.gui;
        sw = dialer.operatorSwitch;
        // Every status the call screen is sent, in order.
        LocalBroadcastManager.getInstance(gui).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("display_status")) {
                    shown.add(intent.getStringExtra("display_status"));
                }
            }
        }, new IntentFilter(CallFrameGUIActivity.ACTION));
    }

    @After
    public void tearDown() {
        dialer.close();
        // muted is static and the mute button sets it, so it is cleared for the next test.
        AppSettings.muted = false;
    }

    /** Waits with the looper's clock following real time, so the duration ticker runs. */
    private void await(BooleanSupplier condition) {
        // Each poll advances the looper clock by 20 ms, so tasks posted with a delay to the main
        // looper run while the wait goes on.
        dialer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private void dial(String number) {
        for (char digit : number.toCharArray()) {
            // onDigit takes the key from the view's text, so a bare TextView holding one digit
            // serves as the key.
            TextView key = new TextView(gui);
            key.setText(String.valueOf(digit));
            gui.onDigit(key);
        }
        gui.findViewById(R.id.call).performClick();
    }

    /** The call screen built with the intent the dialer started. */
    private CallFrameGUIActivity callScreen() {
        return callScreenOnceHandled(() -> true);
    }

    /** The call screen built with the intent the dialer started, only once the condition holds. */
    private CallFrameGUIActivity callScreenOnceHandled(BooleanSupplier handled) {
        // Waits for the dialer's start intent, checks that it targets CallFrameGUIActivity, waits
        // for the condition and only then builds the screen from that intent, so the screen starts
        // in whatever call state the condition waited for.
        Intent[] started = new Intent[1];
        dialer.waitFor(() -> (started[0] = shadowOf(gui).getNextStartedActivity()) != null);
        assertEquals(CallFrameGUIActivity.class.getName(), started[0].getComponent().getClassName());
        dialer.waitFor(handled);
        return Robolectric.buildActivity(CallFrameGUIActivity.class, started[0]).setup().get();
    }

    private int count(Cursor cursor) {
        try {
            // The cursor is closed after counting, so repeated queries in one test leave none
            // open.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void dialledCallIsChallengedConnectsCarriesVoiceAndEndsWithBye() throws Exception {
        // Pressing call with no digits typed gives the toast checked below.
        gui.findViewById(R.id.call).performClick();
        DialerHarness.idle();
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());

        dial("5550001");
        CallFrameGUIActivity screen = callScreen();
        await(() -> "Connected".equals(dialer.status()));
        // The switch challenges the first INVITE once with 407; the resent INVITE carries
        // Proxy-Authorization and only then gets 180.
        assertEquals(sw.answers.toString(), 1, Collections.frequency(sw.answers, "407 INVITE"));
        assertTrue(sw.answers.indexOf("407 INVITE") < sw.answers.indexOf("180 INVITE"));
        assertTrue(sw.lastRequest("INVITE").contains("Proxy-Authorization: Digest username=\"alice\""));
        assertEquals("Call Progressing", shown.get(0));
        assertTrue(screen.statusView.getText().toString().equalsIgnoreCase("Connected"));
        // "mm:ss" texts of equal length compare as strings in time order, so this waits until at
        // least 2 s have been shown.
        await(() -> screen.durationView.getText().toString().compareTo("00:02") >= 0);

        // The tone leaves as G.729 RTP (payload type 18, 2 frames) and its echo is played.
        await(() -> VoiceTrack.peak.get() > 1000);
        // Byte 1 of an RTP packet holds the marker bit above the 7-bit payload type; the length is
        // the 12-byte header plus 20 payload bytes.
        assertEquals(18, sw.lastRtp[1] & 0x7f);
        assertEquals(12 + 20, sw.lastRtp.length);

        // Keypad, speaker, Bluetooth SCO and mute.
        screen.keypadButton.performClick();
        // The keypad button's icon switches to the close-keypad drawable once the keypad is open.
        assertEquals(R.drawable.ic_close_keypad, shadowOf(screen.keypadButton.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.speaker).performClick();
        screen.findViewById(R.id.bluetooth).performClick();
        screen.findViewById(R.id.mute).performClick();
        AudioManager audio = (AudioManager) gui.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn() && audio.isBluetoothScoOn() && audio.isMicrophoneMute() && AppSettings.muted);
        // The written count is read once two more packets have passed; ten further packets must
        // leave it unchanged, so nothing is played while muted.
        int echoed = sw.rtpPackets.get();
        await(() -> sw.rtpPackets.get() > echoed + 2);
        int played = VoiceTrack.written.get();
        await(() -> sw.rtpPackets.get() > echoed + 12);
        assertEquals(played, VoiceTrack.written.get());

        screen.findViewById(R.id.end).performClick();
        await(() -> screen.isFinishing() && "Registered".equals(dialer.status()));
        assertTrue(sw.requests.contains("BYE"));
        Cursor dialled = gui.database.getDialledCallLogs();
        assertTrue(dialled.moveToFirst());
        assertEquals("5550001", dialled.getString(dialled.getColumnIndex("number")));
        // The call was held until the timer read 00:02, so its logged duration is at least 2000
        // ms.
        assertTrue(dialled.getLong(dialled.getColumnIndex("duration")) >= 2000);
        dialled.close();
    }

    @Test
    public void ringingCallIsCancelledBusyCallFailsRemoteByeEnds() throws Exception {
        // "startcall" from the phonebook's details dials an unanswered callee: ringback, then CANCEL.
        LocalBroadcastManager.getInstance(gui).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "5550003"));
        // Each call screen opens late, after the switch's answer has been handled.
        CallFrameGUIActivity ringing = callScreenOnceHandled(() -> shown.contains("Call Progressing"));
        assertEquals("Call Progressing", ringing.statusView.getText().toString());
        assertTrue(sw.lastRequest("INVITE").startsWith("INVITE sip:5550003@"));
        int before = VoiceTrack.written.get();
        // More than 800 samples, 0.1 s at 8 kHz, are played while the call only rings and the
        // provider's audio is paused.
        await(() -> VoiceTrack.written.get() > before + 800);
        assertTrue(gui.sipProvider.audioPaused);
        ringing.findViewById(R.id.end).performClick();
        // The end button closes the ringing screen and the switch answers the cancelled INVITE
        // with 487.
        await(() -> ringing.isFinishing() && sw.answers.contains("487 INVITE"));
        assertTrue(sw.requests.contains("CANCEL"));

        // Cleared so the statuses checked next come from the busy call alone.
        shown.clear();
        dial("5550002");
        // The busy call fails and ends before its screen is built, so that screen is finishing
        // from the start.
        assertTrue(callScreenOnceHandled(() -> shown.contains("Call End") && "Registered".equals(dialer.status())).isFinishing());
        assertTrue(shown.contains("Call Failed"));

        dial("5550001");
        CallFrameGUIActivity connected = callScreen();
        await(() -> "Connected".equals(dialer.status()));
        assertFalse(connected.isFinishing());
        assertTrue(connected.statusView.getText().toString().equalsIgnoreCase("Connected"));
        // The switch sends BYE to the dialer, which must answer 200 and close the screen.
        sw.byeClient();
        await(() -> connected.isFinishing() && sw.clientAnswers.contains("200 BYE"));
    }

    @Test
    public void ackThroughAStrictRouterHasOneRequestLine() {
        // A Record-Route without ;lr: the route's URI becomes the ACK's request URI.
        gui.sipProvider.routeSet.append("<sip:127.0.0.1:5060>");
        gui.sipProvider.sendAck(new ByteArray("5550001"), 1, new ByteArray("SIP/2.0 200 OK\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\nFrom: <sip:alice@loopback>\r\nTo: <sip:5550001@loopback>\r\n\r\n"));
        // Reset right after sendAck, so the hand-filled route does not reach later requests.
        gui.sipProvider.routeSet.reset();
        await(() -> sw.lastRequest("ACK") != null);
        String requestLine = sw.lastRequest("ACK").split("\r\n")[0];
        // A single request line means no extra token sits between the method, the URI and the
        // version.
        assertTrue(requestLine, requestLine.matches("ACK \\S+ SIP/2.0"));
    }

    @Test
    public void ivrCallConnectsAndInCallKeysGoOutAsTelephoneEvents() throws Exception {
        // The menu's IVR entry dials the extension the provisioning reply handed out.
        shadowOf(gui).clickMenuItem(7);
        CallFrameGUIActivity screen = callScreen();
        await(() -> "Connected".equals(dialer.status()));
        // The INVITE's target is the extension the switch's conf holds under ivr.extension.
        assertTrue(sw.lastRequest("INVITE").startsWith("INVITE sip:" + sw.conf.getProperty("ivr.extension") + "@"));
        assertEquals("IVR", gui.numberView.getText().toString());
        assertTrue(screen.statusView.getText().toString().equalsIgnoreCase("Connected"));

        // In-call keys leave in the voice stream as telephone events (payload type 101), then voice again.
        for (String digit : new String[] {"3", "*", "9", "#"}) {
            TextView key = new TextView(screen);
            key.setText(digit);
            screen.onDigit(key);
        }
        await(() -> sw.events.size() == 4);
        // Telephone event codes: digits keep their value, '*' is 10 and '#' is 11.
        assertEquals("[3, 10, 9, 11]", sw.events.toString());
        int voice = sw.rtpPackets.get();
        await(() -> sw.rtpPackets.get() > voice + 2);
        // Once the events are sent, packets carry G.729 voice again with payload type 18.
        assertEquals(18, sw.lastRtp[1] & 0x7f);
    }

    @Test
    public void incomingCallRingsIsAnsweredRejectedCancelledAndDroppedByAPhoneCall() throws Exception {
        // The phone has a default ringtone and its ring volume up.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Registers the default ringtone as playable media 60000 ms long, so the ringer can
        // prepare and start it; the ring volume is set above 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gui, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) gui.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        sw.callClient("5550007");
        CallFrameGUIActivity screen = callScreen();
        // By the time the dialer's 183 answer reaches the switch, the ringtone plays and both the
        // answer and reject buttons show.
        await(() -> sw.clientAnswers.contains("183 INVITE"));
        assertTrue(gui.ringer.ringtone.isPlaying());
        assertTrue(screen.findViewById(R.id.answer).isShown() && screen.findViewById(R.id.reject).isShown());
        screen.findViewById(R.id.answer).performClick();
        // Right after answering, sendBuffer holds the 200 OK with its SDP audio line.
        String ok = gui.sipProvider.sendBuffer.toString();
        assertTrue(ok, ok.startsWith("SIP/2.0 200 OK") && ok.contains("m=audio "));
        await(() -> sw.clientAnswers.contains("200 INVITE") && sw.rtpPackets.get() > 0);
        assertEquals("Connected", screen.statusView.getText().toString());
        assertFalse(gui.ringer.ringtone.isPlaying());

        // A phone call going off-hook drops the connected call.
        TelephonyManager telephony = (TelephonyManager) gui.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the phone's call state to off-hook makes the dialer toast, end the call with BYE
        // and log it as received.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(gui.getString(R.string.app_name) + " call disconnected", ShadowToast.getTextOfLatestToast());
        await(() -> screen.isFinishing() && sw.requests.contains("BYE"));
        assertEquals(1, count(gui.database.getReceivedCallLogs()));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        sw.callClient("5550008");
        callScreen().findViewById(R.id.reject).performClick();
        // Rejecting answers the INVITE with 486.
        await(() -> sw.clientAnswers.contains("486 INVITE"));

        int missed = count(gui.database.getMissedCallLogs());
        sw.callClient("5550009");
        CallFrameGUIActivity cancelled = callScreen();
        sw.cancelClient();
        // A call cancelled by the switch before it is answered adds one missed call row and stops
        // the ringtone.
        await(() -> cancelled.isFinishing() && count(gui.database.getMissedCallLogs()) == missed + 1);
        assertFalse(gui.ringer.ringtone.isPlaying());
    }
}
