/*
 * Finds a switch address by sending STUN requests from a daemon thread. The first pass sends the
 * request once to each configured server, in turn from serverIndex, a second apart, each padded
 * with random bytes. It stops early once stunInfo holds a valid switch IP. If none is valid, saved
 * STUN info is loaded. If that also fails, fallback mode is entered and a login packet goes to a
 * random server every second until a valid IP arrives or running or waitingForSwitch is cleared.
 * Each send runs on its own StunSendRecvThread, whose reply handling updates the shared stunInfo.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.itelmobiledialer.CallLogFormatter;

final class StunSendThread extends Thread {
    final SipProvider owner;

    private ByteArray stunRequest;
    private int requestLength;

    StunSendThread(SipProvider provider, ByteArray buf) {
        super("StunSend");
        owner = provider;
        requestLength = buf.length;
        // 200 spare bytes leave room for the random padding added to each send.
        stunRequest = new ByteArray(requestLength + 200);
        stunRequest.copy(buf);
        // A daemon thread does not keep the process alive while it retries.
        setDaemon(true);
    }

    @Override
    public final void run() {
        int stunServerIndex;
        Log.d("MobileDialer", "StunSend.run");
        Log.d("MobileDialer", "stunServerListSize: " + owner.serverCount);
        stunServerIndex = owner.serverIndex;
        // Set before the loop, whose condition requires waitingForSwitch.
        SipProvider.markWaitingForSwitch(owner);
        for (int retries = 0; retries < owner.serverCount && owner.running
                && owner.waitingForSwitch; retries++) {
            if (!owner.stunInfo.isSwitchIpInvalid()) {
                Log.d("MobileDialer", "StunSend stun info received");
                return;
            }

            // Cutting back to requestLength removes the previous attempt's padding before new
            // bytes are added.
            stunRequest.length = requestLength;
            // Append a random number of random bytes to the request
            int randomLength = CallLogFormatter.randomInt() % 50;
            for (int j = 0; j < randomLength; j++) {
                stunRequest.appendByte(CallLogFormatter.randomInt());
            }
            StunSendRecvThread stunThread = new StunSendRecvThread(owner,
                    owner.stunServers[stunServerIndex], stunRequest);
            stunThread.start();
            stunServerIndex++;
            // Round robin: with 3 servers starting at index 2, the order is 2, 0, 1.
            stunServerIndex %= owner.serverCount;
            // wait after sending each packet;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
        // If the first pass failed, load stun info from file
        if (owner.stunInfo.isSwitchIpInvalid() && owner.running
                && owner.waitingForSwitch) {
            Log.d("MobileDialer", "StunSend load from file");
            // Reached only if every server in the first pass failed to produce a valid switch IP.
            owner.loadStunInfo();
            // if that failed, revert back to fallback mode
            if (owner.stunInfo.isSwitchIpInvalid() && owner.running
                    && owner.waitingForSwitch) {
                Log.d("MobileDialer", "StunSend mode 2");
                owner.useFallbackMode();
                // send packets to random stun servers
                // until it gets connected
                while (owner.stunInfo.isSwitchIpInvalid() && owner.running
                        && owner.waitingForSwitch) {
                    // Each pass rebuilds stunRequest as a login packet before it is sent.
                    owner.buildLoginPacket(stunRequest);
                    StunSendRecvThread stunThread = new StunSendRecvThread(
                            owner,
                            owner.stunServers[CallLogFormatter.randomInt()
                                    % owner.serverCount], stunRequest);
                    stunThread.start();
                    // wait after sending each packet;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }

}
