/*
 * Each received datagram is timed and logged, then has its transport encoding removed in place
 * when the STUN header length is positive. A SocketTimeoutException only restarts the loop. Any
 * other exception is printed, and reading continues with the next datagram.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Reads SIP datagrams on owner.sipSocket while owner.running holds, passing each one to
 * processSipMessage.
 */
final class SipReceiveThread extends Thread {
    final SipProvider owner;

    SipReceiveThread(SipProvider provider) {
        owner = provider;
    }

    @Override
    public final void run() {
        ByteArray token = new ByteArray(1400);
        // The packet writes into token.arr, so only token.length needs updating after a receive.
        DatagramPacket pack = new DatagramPacket(token.arr, 1400);
        while (owner.running) {
            token.reset();
            try {
                long start, duration, end;
                start = System.currentTimeMillis();
                // A receive shrinks the packet's length to the datagram's size. Resetting it to
                // 1400 keeps a later, longer datagram from being cut short.
                pack.setLength(1400);
                
                owner.sipSocket.receive(pack);
                end = System.currentTimeMillis();
                duration = end - start;
                Log.d("MobileDialer", "SipRecvThread.run socket.receive:  " + duration);
                // The length must be set before decodeSignal, which works on the received bytes
                // only.
                token.length = pack.getLength();
                Log.d("MobileDialer", "SipRecvThread.run pack.getLength: " + pack.getLength());
                // The transport encoding is stripped first, and the ByteArray is then passed on to
                // processSipMessage.
                if (owner.stunInfo.getHeaderLength() > 0) {
                    SipProvider.decodeSignal(owner, token);
                }
                Log.d("MobileDialer", "SipRecvThread.run signalReceiveBuffer.length: " + token.length);
                SipProvider.processSipMessage(owner, token);
            } catch (SocketTimeoutException ste) {
                // Nothing to do
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
