/*
 * Receives datagrams on the provider's balance socket and passes each one to
 * handleBalanceResponse, for as long as owner.running stays true. When the STUN header length is
 * positive, decodeSignal first strips the transport encoding in place. If the socket has a read
 * timeout, a SocketTimeoutException just starts the next pass, which lets the loop notice running
 * turning false.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class AltBalanceReceiveThread extends Thread {
    final SipProvider owner;

    AltBalanceReceiveThread(SipProvider provider) {
        owner = provider;
    }

    @Override
    public final void run() {
        ByteArray buf = new ByteArray(1400);
        // The packet writes straight into buf.arr, so no copy is needed after a receive.
        DatagramPacket pack = new DatagramPacket(buf.arr, 1400);
        while (owner.running) {
            buf.reset();

            try {
                long start, duration, end;
                start = System.currentTimeMillis();
                owner.balanceSocket.receive(pack);
                end = System.currentTimeMillis();
                duration = end - start;
                Log.d("MobileDialer", "BalanceRecvThread.run socket.receive:  " + duration);
                // Only the length has to be set for the handlers to see the received bytes,
                // because the data already sits in buf.arr.
                buf.length = pack.getLength();
                if (owner.stunInfo.getHeaderLength() > 0) {
                    SipProvider.decodeSignal(owner, buf);
                }
                SipProvider.handleBalanceResponse(owner, buf);
            } catch (SocketTimeoutException ste) {
                // Nothing to do
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
