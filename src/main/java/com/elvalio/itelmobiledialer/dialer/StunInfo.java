/*
 * Serializable settings record for the dialer's network link: switch address and port, service
 * server addresses and ports, operator name and website, packet header and footer bytes, key
 * bytes, and transport and audio flags. The constructor runs reset(), which allocates the byte
 * buffers and restores the defaults. The invalid checks count a zero port, a zero integer address
 * or an empty address buffer as unset.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.ByteArray;

import java.io.Serializable;

public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public ByteArray SWITCH_IP;
    public int SWITCH_PORT;
    public ByteArray IVR_EXTENSION;

    public int smsServerIP;
    public int smsServerPort;

    public ByteArray operatorName;
    public ByteArray operatorWebsite;

    public boolean useTCPforRTP;
    public boolean useTCPforSignaling;

    public int audioSetting;
    public int jitterBufferLength;

    public boolean allowIncomingCall;
    public boolean allowIMEISend;

    public int switchIPInt;

    public ByteArray imeiNumber;

    public ByteArray HEADER;
    public ByteArray FOOTER;
    public ByteArray RTP_HEADER;

    public int OUTGOING_FRAME_PER_PACKET;

    public int mobileTopUpServerIP;
    public int mobileTopUpServerPort;
    public int outboundServerIP;
    public int outboundServerPort;
    public int balanceServerIP;
    public int balanceServerPort;
    public ByteArray keys;

    public boolean randomOutgoingPacket;
    public boolean duplicateOutgoingPacket;

    public boolean useXorEncoding;
    public int byteSaver;

    public StunInfo() {
        reset();
    }

    public int getFooterLength() {
        // The three length helpers return 0 for a null buffer, which is the state reset leaves the
        // header, footer and RTP header in.
        return FOOTER == null ? 0 : FOOTER.length;
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    public boolean invalidSwitchIpAndPort() {
        // True only when both the address and the port are unset; a set port with an empty address
        // does not count as invalid.
        return isSwitchIpInvalid() && isSwitchPortInvalid();
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return isSwitchIpIntInvalid() && isSwitchPortInvalid();
    }

    public boolean isSwitchIpIntInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpInvalid() {
        // Reads the buffer's length field, so SWITCH_IP must not be null; reset always allocates
        // it.
        return SWITCH_IP.length == 0;
    }

    public boolean isSwitchPortInvalid() {
        return SWITCH_PORT == 0;
    }

    public void reset() {
        SWITCH_IP = new ByteArray(50);
        IVR_EXTENSION = new ByteArray(16);

        operatorName = new ByteArray(50);
        operatorWebsite = new ByteArray(50);

        HEADER = null;
        FOOTER = null;
        RTP_HEADER = null;

        imeiNumber = new ByteArray(20);
        keys = new ByteArray(7);

        keys.arr[0] = 0;
        keys.arr[1] = 0;
        keys.arr[2] = 0;
        keys.arr[3] = 0;
        keys.arr[4] = 0;
        keys.arr[5] = 0;
        keys.arr[6] = 0;
        keys.length = 7;

        useTCPforRTP = false;
        useTCPforSignaling = false;

        jitterBufferLength = 5;
        randomOutgoingPacket = false;
        duplicateOutgoingPacket = false;

        OUTGOING_FRAME_PER_PACKET = 4;
        SWITCH_PORT = 0;

        SWITCH_IP.reset();

        audioSetting = 0;
        allowIncomingCall = true;
        allowIMEISend = false;

        IVR_EXTENSION.reset();

        // Only the ports are zeroed here. The server integer addresses and switchIPInt keep their
        // values, which are 0 on a fresh object but survive reset on a reused one.
        mobileTopUpServerPort = 0;
        outboundServerPort = 0;
        balanceServerPort = 0;
        smsServerPort = 0;

        useXorEncoding = false;
        byteSaver = 0;

    }

}
