/*
 * Shows the one current call on top of the dialer. It reads the dialer's state through
 * ITelMobileDialerGUI.current and acts through that dialer's SipProvider. Status and duration
 * changes arrive as local broadcasts on ACTION, which CallFrameReceiver handles from registration
 * in onCreate until onDestroy. The same screen serves outgoing calls and, when started with an
 * "incoming" extra, incoming ones, showing answer and reject.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppSettings;
import com.elvalio.itelmobiledialer.customview.KeypadListener;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

/**
 * The call screen: status and duration of the current call, answer and reject for an incoming
 * one, end, the in-call keypad, speaker, Bluetooth and mute.
 */
public final class CallFrameGUIActivity extends Activity {

    /** The local broadcast that carries "display_status" and "display_duration". */
    static final String ACTION = "com.elvalio.itelmobiledialer.callframeintent";

    TextView statusView;
    TextView durationView;
    ImageButton keypadButton;
    private View keypad;
    private TextView digitsView;
    private KeypadListener keypadListener;
    private CallFrameReceiver receiver;
    private ITelMobileDialerGUI gui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callframe);
        // The dialer must already exist when this screen opens, because the number, the status and
        // the SIP provider are all read from it.
        gui = ITelMobileDialerGUI.current;
        statusView = (TextView) findViewById(R.id.status);
        durationView = (TextView) findViewById(R.id.duration);
        keypadButton = (ImageButton) findViewById(R.id.keypad_button);
        keypad = findViewById(R.id.keypad);
        digitsView = (TextView) findViewById(R.id.digits);
        keypadListener = new KeypadCloseListener(this);
        // The dialer's showIncomingCall sets this extra; whether it is present alone decides
        // between the incoming layout and text and the outgoing ones.
        String incoming = getIntent().getStringExtra("incoming");
        ((TextView) findViewById(R.id.number)).setText(incoming != null ? incoming : gui.numberBuffer);
        // Answer and reject are offered only while an incoming call waits.
        findViewById(R.id.incoming_buttons).setVisibility(incoming != null ? View.VISIBLE : View.GONE);
        ((CompoundButton) findViewById(R.id.speaker)).setOnCheckedChangeListener(new ControlListener());
        ((CompoundButton) findViewById(R.id.bluetooth)).setOnCheckedChangeListener(new ControlListener());
        ((CompoundButton) findViewById(R.id.mute)).setOnCheckedChangeListener(new ControlListener());
        receiver = new CallFrameReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION));
        // Read once listening, so no later status is missed; a call that already ended (a quick
        // 486, say) closes the screen at once.
        statusView.setText(incoming != null ? "incoming call"
                : gui.callStatus.length() > 0 ? gui.callStatus : gui.statusText);
        if ("Call End".equals(gui.callStatus)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Once the call is up, answer and reject stay hidden for the rest of this screen's life.
     */
    final void onCallConnected() {
        findViewById(R.id.incoming_buttons).setVisibility(View.GONE);
    }

    final void onCallEnded() {
        finish();
    }

    public void onEnd(View view) {
        gui.disconnectCall();
    }

    public void onAnswer(View view) {
        gui.sipProvider.answerCall();
    }

    /**
     * Closing the keypad restores its icon; opening it only tells the KeypadListener.
     */
    public void onKeypad(View view) {
        if (keypad.getVisibility() == View.VISIBLE) {
            keypad.setVisibility(View.GONE);
            keypadButton.setImageResource(R.drawable.ic_keypad);
        } else {
            keypad.setVisibility(View.VISIBLE);
            keypadListener.onKeypadOpened();
        }
    }

    /**
     * The digit is always shown on screen but is sent to the far end only once a media session
     * exists. The first character of the key's label is what gets sent, so the key "5" sends '5'.
     */
    public void onDigit(View view) {
        CharSequence key = ((TextView) view).getText();
        digitsView.append(key);
        if (gui.sipProvider.mediaSession != null) {
            gui.sipProvider.mediaSession.sendKey(key.charAt(0));
        }
    }

    /** Speaker and Bluetooth go to the audio receiver, mute to the settings and the microphone. */
    private final class ControlListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean on) {
            // The audio receiver may be null. In that case speaker and Bluetooth spring back to
            // off, while mute still works because it does not use the receiver.
            MediaReceiver player = gui.sipProvider.audioPlayer;
            int id = button.getId();
            // Mute acts in two places: the shared flag that MediaReceiver checks, and the system
            // microphone mute.
            if (id == R.id.mute) {
                AppSettings.muted = on;
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(on);
            } else if (player == null) {
                // The reset calls this listener once more with on false, and setChecked(false) on
                // a button that is already unchecked ends the chain there.
                button.setChecked(false);
            } else if (id == R.id.speaker) {
                if (on) {
                    player.enableSpeakerphone();
                } else {
                    player.disableSpeakerphone();
                }
            } else if (on) {
                player.enableBluetoothSco();
            } else {
                player.disableBluetoothSco();
            }
        }
    }
}
