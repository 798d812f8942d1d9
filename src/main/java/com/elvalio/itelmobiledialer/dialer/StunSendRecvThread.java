/*
 * Used by StunSendThread, which starts one instance per request. The constructor creates a UDP
 * socket connected to the given address with a 10-second read timeout. run sends the request,
 * blocks for one reply and always closes the socket. Errors are logged only while the provider is
 * still waiting for a switch.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Sends one request on its own socket and passes any reply to handleStunResponse.
 */
final class StunSendRecvThread extends Thread {
    final SipProvider owner;

    DatagramSocket socket;
    ByteArray request;

    /**
     * Runs on the caller's thread. If socket setup fails, socket may stay null or unconnected, and
     * run then ends through its exception handler.
     */
    public StunSendRecvThread(SipProvider provider, InetSocketAddress address, ByteArray data) {
        owner = provider;
        Log.d("MobileDialer", "StunSend to " + address);
        try {
            socket = new DatagramSocket();
            socket.connect(address);
            socket.setSoTimeout(10000);
        } catch (SocketException se) {
            se.printStackTrace();
        }
        request = new ByteArray(data);
    }

    @Override
    public final void run() {
        Log.d("MobileDialer", "StunSendRecv.run");
        // Only request.length bytes from request.offset are sent.
        DatagramPacket sendPacket = new DatagramPacket(request.arr, request.offset, request.length);
        DatagramPacket receivePacket = new DatagramPacket(new byte[1400], 1400);
        try {
            // Send to the server.
            socket.send(sendPacket);
            // Wait for a response
            socket.receive(receivePacket);
            // Only the received length is passed on; the rest of the 1400-byte array is not part
            // of the reply.
            SipProvider.handleStunResponse(owner, receivePacket.getData(), receivePacket.getLength());
        } catch (Exception ioe) {
            // don't show error if switching is completed
            // (case of multiple stun servers)
            if (owner.waitingForSwitch) {
                Log.e("MobileDialer", "StunSendRecv.run", ioe);
            }

        } finally {
            // The socket is closed on success, timeout and error alike.
            if (socket != null) {
                socket.close();
            }
        }
    }

}
