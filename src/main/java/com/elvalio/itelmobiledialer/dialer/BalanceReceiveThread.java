/*
 * Waits for indications on the provider's SMS socket while owner.initialized holds. Each one is
 * decoded when a transport header is in use and handed to processStunIndication, then a balance
 * query is sent. Any exception in that chain skips the query for that datagram. A timeout only
 * starts the next pass.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class BalanceReceiveThread extends Thread {
    final SipProvider owner;

    BalanceReceiveThread(SipProvider provider) {
        owner = provider;
    }

    @Override
    public final void run() {
        ByteArray buf = new ByteArray(1400);
        DatagramPacket pack = new DatagramPacket(buf.arr, 1400);
        // The loop is bounded by initialized, not by running, so it keeps going through any state
        // where running is false.
        while (owner.initialized) {
            buf.reset();

            try {
                long start, end, duration;
                start = System.currentTimeMillis();
                owner.smsSocket.receive(pack);
                end = System.currentTimeMillis();
                duration = end - start;
                Log.d("MobileDialer", "BalanceRecvThread.run socket.receive:  " + duration);
                buf.length = pack.getLength();
                // The transport encoding is stripped before the indication is read whenever a header
                // length is set.
                if (owner.stunInfo.getHeaderLength() > 0) {
                    SipProvider.decodeSignal(owner, buf);
                }
                SipProvider.processStunIndication(owner, buf.arr, buf.length);
                // Runs only after processStunIndication returns normally, so each received
                // indication triggers at most one balance query.
                owner.sendBalanceQuery();
            } catch (SocketTimeoutException ste) {
                // Nothing to do
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
