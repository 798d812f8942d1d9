/*
 * Sends one SMS through the provider's SMS server on a fresh UDP socket. The message is first
 * saved to the local database, then encoded as a 4-byte header followed by tag-length-value
 * fields. It is sent up to three times, each try waiting 3 seconds for a reply. The first reply is
 * decoded and passed to processSmsResponse. If no reply arrives, the GUI shows a failure status
 * and message.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.itelmobiledialer.data.SmsRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class SmsSendThread extends Thread {
    final SipProvider owner;

    private String number;
    private String message;

    public SmsSendThread(SipProvider provider, String number, String message) {
        owner = provider;
        this.number = number;
        this.message = message;
    }

    @Override
    public final void run() {
        SmsRecord record = new SmsRecord();
        record.number = number;
        record.time = System.currentTimeMillis();
        record.message = message;

        // The record is saved before anything is sent, so it is stored whatever the outcome.
        owner.gui.database.addMessage(record);
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.connect(owner.smsServerAddress);
            // The 3000 ms timeout bounds each attempt, so three attempts wait at most about 9
            // seconds.
            socket.setSoTimeout(3000);
            ByteArray sendBuffer = new ByteArray(1400);
            ByteArray recvBuffer = new ByteArray(1400);
            DatagramPacket receivePacket = new DatagramPacket(recvBuffer.arr, 1400);
            // Bytes 2 and 3 are placeholders for the body length, which is filled in once all
            // fields are appended.
            sendBuffer.appendByte(0x01).appendByte(0x01).appendByte(0).appendByte(0);
            // Each field is two tag bytes, a 16-bit big-endian length and the value bytes. A
            // 300-byte value gets length bytes 0x01, 0x2C.
            sendBuffer.appendByte(0x01).appendByte(0x04).appendByte(owner.operatorCode.length >> 8 & 0xff).appendByte(owner.operatorCode.length & 0xff).append(owner.operatorCode);
            sendBuffer.appendByte(0x01).appendByte(0x05).appendByte(owner.userName.length >> 8 & 0xff).appendByte(owner.userName.length & 0xff).append(owner.userName);
            // With no caller ID, the user name fills this field.
            if (owner.callerId.length == 0) {
                sendBuffer.appendByte(0x01).appendByte(0x06).appendByte(owner.userName.length >> 8 & 0xff).appendByte(owner.userName.length & 0xff).append(owner.userName);
            } else {
                sendBuffer.appendByte(0x01).appendByte(0x06).appendByte(owner.callerId.length >> 8 & 0xff).appendByte(owner.callerId.length & 0xff).append(owner.callerId);
            }
            sendBuffer.appendByte(0x01).appendByte(0x02);
            ByteArray recipientBytes = new ByteArray(number);
            sendBuffer.appendByte(recipientBytes.length >> 8 & 0xff).appendByte(recipientBytes.length & 0xff).append(recipientBytes);
            sendBuffer.appendByte(0x01).appendByte(0x03);
            ByteArray messageBytes = new ByteArray(message);
            sendBuffer.appendByte(messageBytes.length >> 8 & 0xff).appendByte(messageBytes.length & 0xff).append(messageBytes);
            // The length covers everything after the 4-byte header. A 60-byte packet stores 56 as
            // 0x00, 0x38.
            sendBuffer.arr[2] = (byte) (sendBuffer.length - 4 >> 8 & 0xff);
            sendBuffer.arr[3] = (byte) (sendBuffer.length - 4 & 0xff);
            Log.d("MobileDialer", "Send SMS packet: " + sendBuffer.toString());
            ByteArray smsRequest;
            boolean ok = false;
            for (int attempts = 0; attempts < 3; ++attempts) {
                // Each attempt sends a fresh copy. sendBuffer itself is never passed to
                // sendSignal.
                smsRequest = new ByteArray(1400);
                smsRequest.copy(sendBuffer);
                SipProvider.sendSignal(owner, socket, smsRequest);

                try {
                    // Any datagram that arrives counts as success once it has been processed,
                    // whatever its content.
                    socket.receive(receivePacket);
                    recvBuffer.length = receivePacket.getLength();
                    if (owner.stunInfo.getHeaderLength() > 0) {
                        SipProvider.decodeSignal(owner, recvBuffer);
                    }
                    SipProvider.processSmsResponse(owner, recvBuffer);
                    ok = true;
                    break;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            socket.close();
            // ok stays false only when all three attempts ended in an IOException.
            if (!ok) {
                owner.gui.setStatus("SMS Failed: " + number);
                owner.gui.showMessage("No response from Server");
            }
        } catch (SocketException se) {
            se.printStackTrace();
        }
    }

}
