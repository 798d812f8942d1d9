/*
 * Runs a SIP user agent over UDP for a mobile dialer: it learns its server profile, registers,
 * places and answers calls, and tears them down. restart() resets all per-session state and starts
 * a thread on run(). run() loads a stored or bundled StunInfo profile, or sends a discovery
 * request and blocks on responseLock until processStunResponse fills in the switch address; it
 * then opens the signalling socket and starts the registration and receive threads. Outgoing
 * requests and responses are assembled in the shared sendBuffer or registerBuffer, and all of them
 * pass through sendPacket, which applies the transport encoding the profile selects. decodeSignal
 * strips that encoding from received packets and processSipMessage dispatches them on status code
 * and CSeq method. Dialog state shared by these paths (callState, tags, Call-ID, route set, digest
 * challenge fields, media address) is overwritten as each message arrives, so every message
 * builder reads whatever the last message left there.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.AppInfo;
import com.elvalio.itelmobiledialer.AppSettings;
import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.itelmobiledialer.ByteArrayCoder;
import com.elvalio.itelmobiledialer.CallLogFormatter;
import com.elvalio.itelmobiledialer.CallState;
import com.elvalio.itelmobiledialer.calllog.CallRecord;
import com.elvalio.itelmobiledialer.model.MessageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public final class SipProvider implements Runnable
{
    /**
     * Operator code from the GUI, read again at each restart. sendStunRequest sends nothing while
     * it is null, and it is carried in the discovery request, the login packet, the balance query
     * and the compact registration.
     */
    ByteArray operatorCode;
    ByteArray userName;
    /**
     * Used only for digest hashing, the balance query and the first compact registration;
     * loadCredentials reloads it.
     */
    private ByteArray password;
    /**
     * Display name placed before the SIP URI in From and Contact headers.
     */
    ByteArray callerId;
    /**
     * Candidate discovery servers: six fixed entries first, then the entries stored in STUN.txt.
     * loadServers fills the array and useFallbackMode shifts its ports.
     */
    volatile InetSocketAddress[] stunServers;
    /**
     * Local address text used in Via, Contact, Call-ID and SDP; restart sets it.
     */
    ByteArray localIp;
    /**
     * Signalling port: 4000 plus a random value under 1000, drawn at restart. sipSocket is bound
     * to it in run().
     */
    int localPort;
    /**
     * Random at restart and incremented by makeCall for each call; outgoing calls use
     * callIdBase@localIp as their Call-ID.
     */
    int callIdBase;
    /**
     * CSeq number of the last INVITE. CANCEL reuses it and BYE uses it plus one.
     */
    int inviteCSeq;
    /**
     * Local RTP port advertised in SDP and bound by the media socket; restart keeps it different
     * from localPort.
     */
    private int localMediaPort;
    /**
     * Server profile taken from a discovery response or a file. sendPacket and decodeSignal read
     * it for every packet, and it is volatile so other threads see a replaced profile.
     */
    volatile StunInfo stunInfo;
    /**
     * Connected to switchAddress in run(). It is null before that and after stop(), and sendPacket
     * then drops outgoing messages.
     */
    DatagramSocket sipSocket;
    /**
     * Opened only when the profile gives a balance server port.
     */
    DatagramSocket balanceSocket;
    /**
     * Connected to the keep-alive address in processStunResponse; sendSms sends only when it is
     * non-null.
     */
    DatagramSocket smsSocket;
    private Thread sipThread;
    /**
     * Log record of the current call. makeCall, an incoming INVITE or onConnected creates it when
     * absent; onDisconnected saves it and clears it.
     */
    CallRecord currentCallRecord;
    /**
     * 1 after restart and 2 after useFallbackMode. It picks the discovery request format in
     * sendStunRequest and the 4- or 20-byte mask length in processStunResponse.
     */
    private int connectionMode;
    private int optionsCounter;
    /**
     * Per-method CSeq counters for MESSAGE and SUBSCRIBE, increased before each send and zeroed at
     * restart. Their Call-IDs are random per restart, so all messages of one kind in a session
     * share a Call-ID.
     */
    private int messageCSeq;
    private int subscribeCSeq;
    private int messageCallId;
    private int subscribeCallId;
    private int otherCallId;
    /**
     * When true, sendInvite draws a new Via branch. makeCall sets it, and the challenge path
     * clears it after re-sending the INVITE.
     */
    boolean newTransaction;
    /**
     * CSeq counter for outgoing call requests. makeCall increments it before each INVITE, and the
     * challenge path moves it past the re-sent INVITE.
     */
    int callCSeq;
    /**
     * Status (401 or 407) of the last INVITE challenge; it picks Authorization or
     * Proxy-Authorization. byeAuthStatus does the same for BYE.
     */
    int inviteAuthStatus;
    int byeAuthStatus;
    /**
     * True once onConnected has started media for the current call; onDisconnected closes media
     * and clears it. An incoming INVITE with SDP also clears it so that onConnected starts
     * streaming.
     */
    boolean mediaStarted;
    /**
     * Set by a REGISTER challenge. While set, the REGISTER keeps its previous From tag and carries
     * digest credentials when the status is 401 or 407.
     */
    boolean registerAuthPending;
    /**
     * Random at restart, so all REGISTERs of a session share one Call-ID.
     */
    private int registerCallIdBase;
    /**
     * Incremented by doRegister before each registration attempt.
     */
    private int registerCSeq;
    int registerAuthStatus;
    /**
     * Attempts counted by doRegister since the last success. onRegistered and onDisconnected reset
     * it. Above 10 the client is shown as unregistered; in byte-saver mode the fifth attempt
     * triggers rediscovery.
     */
    private int registerFailures;
    /**
     * Created in run() and discarded by stop(). Handlers set its retry delay to 0 after challenges
     * and disconnects, and to 500 after BYE exchanges.
     */
    RegistrationThread registrationTimer;
    /**
     * Number of usable entries in stunServers, and a random starting index into them; both are set
     * by loadServers.
     */
    int serverCount;
    int serverIndex;
    /**
     * Set before a discovery request and cleared once a valid switch address is known. The waits
     * in run() and doRegister loop on it under responseLock, so a notify that arrives while it is
     * still true just waits again.
     */
    volatile boolean waitingForSwitch;
    /**
     * Destination for signalling; sipSocket is connected to it when run() opens the socket.
     */
    volatile InetSocketAddress switchAddress;
    volatile InetSocketAddress smsServerAddress;
    volatile InetSocketAddress balanceServerAddress;
    /**
     * Read after each discovery response; when it is non-null, smsSocket is connected to it.
     */
    volatile InetSocketAddress keepAliveAddress;
    volatile InetSocketAddress mobileTopUpAddress;
    /**
     * Remote RTP endpoint. onConnected and parseSdp replace it and tell mediaSession to update.
     */
    volatile InetSocketAddress mediaAddress;
    /**
     * Call state that hangUp, onDisconnected and onRegistered switch on: INITIATING until
     * registration succeeds, READY when idle, INVITE or a provisional state while dialling,
     * INCOMING while ringing and _200_OK once connected.
     */
    CallState callState;
    boolean registered;
    /**
     * True from an incoming INVITE until 200 OK or disconnect. Together with mediaStarted it
     * decides whether an INVITE is treated as a re-INVITE of our own outgoing call.
     */
    volatile boolean incomingCall;
    /**
     * Set when a provisional response carries no SDP address. onConnected restarts playback on 200
     * OK, and onDisconnected calls requestRbt while it is still set.
     */
    volatile boolean audioPaused;
    /**
     * Registration interval: 60 at restart, then overwritten by parseExpires. doRegister counts
     * failures only while it is positive.
     */
    int registerExpires;
    volatile DatagramSocket mediaSocket;
    /**
     * Created in run(), and shut down and set to null by stop().
     */
    MediaSession mediaSession;
    MediaReceiver audioPlayer;
    /**
     * DTMF payload type chosen from the peer's SDP: 96 when the peer maps telephone-event to 96,
     * otherwise 101, which is also the restart default.
     */
    public int rtpPayloadType;
    public boolean reinitialized;
    /**
     * Shared 1400-byte buffer for most outgoing SIP messages and the discovery request. Each
     * builder resets it, fills it and transmits it, so a message must be sent before the next
     * builder starts.
     */
    ByteArray sendBuffer = new ByteArray(1400);
    /**
     * Holds the REGISTER, the compact registration and the binary balance query.
     */
    private ByteArray registerBuffer = new ByteArray(1400);
    /**
     * Peer Contact URI without its '<sip:' prefix. When set it replaces user@switch as the target
     * of ACK, BYE and CANCEL; sendBye and sendCancel trim a trailing '>' from it in place.
     */
    ByteArray remoteContact = new ByteArray(200);
    /**
     * Raw Record-Route value from the last INVITE response or incoming INVITE, echoed as Route in
     * later requests and responses.
     */
    ByteArray routeSet = new ByteArray(200);
    /**
     * User part of the peer's URI (the text before '@'), used in To headers and target URIs.
     */
    ByteArray remoteUser = new ByteArray(30);
    /**
     * Call-ID text: built by sendInvite for outgoing calls and copied from an incoming INVITE.
     * When it is empty, BYE and CANCEL rebuild callIdBase@localIp.
     */
    ByteArray callId = new ByteArray(100);
    /**
     * Via branch of the current INVITE, renewed only when newTransaction is set; sendCancel reuses
     * it.
     */
    private ByteArray branchValue = new ByteArray(20);
    /**
     * Our From tag for outgoing calls ('111' plus three digits), kept across a digest retry. An
     * incoming call overwrites it with '222' plus three digits.
     */
    ByteArray callTag = new ByteArray(50);
    /**
     * From tag of REGISTER, also borrowed by SUBSCRIBE and MESSAGE.
     */
    private ByteArray registerTag = new ByteArray(50);
    /**
     * On outgoing calls it holds the peer's tag from the To header of responses; on incoming calls
     * it holds the tag this side generates. It fills the To tag of BYE and of our responses.
     */
    ByteArray localTag = new ByteArray(75);
    /**
     * Copy of the ringing incoming INVITE. answerCall, hangUp and sendBye read it, and
     * onDisconnected drops it.
     */
    ByteArray pendingInvite = null;
    /**
     * Set by a 401 or 407 to INVITE; sendInvite adds credentials once and clears it.
     */
    boolean inviteAuthPending = false;
    /**
     * Set by a 401 or 407 to BYE; sendBye adds credentials once and clears it.
     */
    boolean byeAuthPending = false;
    /**
     * Digest challenge fields parsed from the last 401 or 407, shared by REGISTER, INVITE and BYE.
     * Opaque and qop are emptied before each parse, so a parameter the challenge lacks stays
     * empty.
     */
    ByteArray authRealm = new ByteArray(50);
    ByteArray authNonce = new ByteArray(100);
    ByteArray authQop = new ByteArray(15);
    ByteArray authOpaque = new ByteArray(50);
    /**
     * Remote SDP connection address; 16 bytes hold the longest dotted IPv4 text, which is 15
     * characters.
     */
    ByteArray mediaIp = new ByteArray(16);
    /**
     * Remote RTP port from the SDP; 0 until an SDP with an audio line is parsed.
     */
    int mediaPort = 0;
    /**
     * True when the dialled number equals the IVR extension. Such calls use the extension as the
     * retry target and are not logged.
     */
    boolean ivrCall = false;
    /**
     * Branch parsed from a challenged INVITE response and reused in the ACK sent for it.
     */
    ByteArray branchId = new ByteArray(100);
    /**
     * Cleared by stop(). The port-shifting loop in useFallbackMode ends early when it is false.
     */
    volatile boolean running = true;
    volatile boolean initialized = true;
    /**
     * Monitor that run() and doRegister wait on for a discovery result. processStunResponse,
     * loadStunInfo, run() and resume() notify it.
     */
    private Object responseLock = new Object();
    private ByteArray spareBuffer = new ByteArray(10);
    String userAgent = "iTelMobileDialer-" + AppInfo.version;
    private final boolean enabled;
    /**
     * Scratch buffer for the random prefix sendPacket adds in XOR mode.
     */
    private ByteArray xorPadding;
    /**
     * Digest nonce count for INVITE, separate from authNonceCount, which REGISTER and BYE share.
     * Each count is increased per qop request and written as eight hex digits.
     */
    private int inviteNonceCount;
    /**
     * Scratch buffers for the REGISTER and BYE digest: ha1 is the MD5 of user:realm:password, ha2
     * the MD5 of method:uri, and digestResponse the MD5 of the joined response input.
     */
    ByteArray ha1Input;
    ByteArray ha2Input;
    ByteArray ha1;
    ByteArray ha2;
    ByteArray digestResponse;
    ByteArray responseInput;
    /**
     * Fixed client nonce sent with every qop digest.
     */
    String cnonce;
    private int authNonceCount;
    /**
     * Header line scratch buffer for sendOk.
     */
    ByteArray lineBuffer;
    /**
     * Scratch buffer for processSipMessage. After CSeq parsing it holds the CSeq line, and later
     * branches search it for the method name.
     */
    ByteArray parseBuffer;
    /**
     * Scratch buffers for parseBalance: the raw header value, the extracted amount and currency,
     * and finally the text that is shown.
     */
    ByteArray balanceAmount;
    ByteArray balanceCurrency;
    ByteArray balanceLine;
    ITelMobileDialerGUI gui;
    /**
     * Device ID text, read again at restart. It goes into login packets whenever it is non-empty,
     * and into REGISTER, INVITE and compact registration bodies when the profile allows it.
     */
    private ByteArray imei;

    /**
     * Creates the fixed-size scratch buffers and reads the device ID; sockets, profile and threads
     * are set up later by restart() and run().
     */
    public SipProvider(ITelMobileDialerGUI gui)
    {
        enabled = true;
        xorPadding = new ByteArray();
        inviteNonceCount = 0;
        ha1Input = new ByteArray(130);
        ha2Input = new ByteArray(130);
        ha1 = new ByteArray(35);
        ha2 = new ByteArray(35);
        digestResponse = new ByteArray(35);
        responseInput = new ByteArray(250);
        cnonce = "c27e8997";
        authNonceCount = 0;
        lineBuffer = new ByteArray(150);
        parseBuffer = new ByteArray(500);
        balanceAmount = new ByteArray(0x100);
        balanceCurrency = new ByteArray(0x100);
        balanceLine = new ByteArray(0x100);
        this.gui = gui;
        imei = new ByteArray(CallLogFormatter.getDeviceId(gui));
    }

    /**
     * Builds and sends an ACK for a final response to INVITE. The target is the response's Contact
     * URI when present, otherwise requestUri at the switch. If the first URI of the recorded route
     * set lacks ';lr', that URI becomes the target, and the remaining routes plus the remote
     * target form the Route header. Via reuses the response's branch, From and To are copied whole
     * from the response so the To tag is kept, and Call-ID and CSeq come from callIdBase and cSeq.
     */
    void sendAck(ByteArray requestUri, int cSeq, ByteArray message)
    {
        if (requestUri == null && message == null)
        {
            return;
        }
        sendBuffer.reset();

        ByteArray branch = new ByteArray(150);
        ByteArray byeRouteSet = new ByteArray(200);

        // The branch is trimmed at its first ';' so that trailing Via parameters are not copied:
        // 'z9hG4bK4509123;received=x' gives 'z9hG4bK4509123'.
        message.getStrValueUptoSlashR(new ByteArray("branch="), branch, 149);
        int position = branch.iTelStrstr(new ByteArray(";"));
        if (position > 0)
        {
            branch.length = position;
        }
        // sendBuffer briefly holds the Contact value as scratch. The '<sip:' value is pulled out
        // of it, and the buffer is reset before the ACK is built.
        message.getStrValueUptoSlashR(new ByteArray("Contact:"), sendBuffer, 200);

        // Handle Contact: Header Field if it is defined in the Response
        remoteContact.reset();
        sendBuffer.getStrValueUptoSlashR(new ByteArray("<sip:"), remoteContact, 200);
        sendBuffer.reset();
        if (!remoteContact.isEmpty())
        {
            // Trims URI parameters and the closing bracket: '100@host:5070;transport=udp>' becomes
            // '100@host:5070'.
            int cursorPosition = remoteContact.iTelStrstr(new ByteArray(";"));
            if (cursorPosition > 0)
            {
                remoteContact.length = cursorPosition;
            }
            cursorPosition = remoteContact.iTelStrstr(new ByteArray(">"));
            if (cursorPosition > 0)
            {
                remoteContact.length = cursorPosition;
            }
            sendBuffer.append("ACK sip:");
            sendBuffer.append(remoteContact);
        }
        else
        {
            sendBuffer.append("ACK sip:");
            sendBuffer.append(requestUri);
            sendBuffer.append('@');
            appendHost(sendBuffer);
        }

        // Handle RouteSet if it is defined in the Response
        if (!routeSet.isEmpty())
        {
            // Strict-routing check on the first route: skip past its '<', measure up to '>' or a
            // zero byte, then look for ';lr' inside that span. With loose routing the request line
            // stays as built and the route set is sent unchanged.
            int routeSetLength;
            ByteArray routString = routeSet.readOnlyCopy();
            for (routeSetLength = 0; !routString.isEmpty(); routString.increment())
            {
                if (routString.startCharacter() == '<')
                {
                    routString.increment();
                    break;
                }
            }
            for (; routString.getCharacterAt(routeSetLength) != 0 && routString.getCharacterAt(routeSetLength) != '>'; routeSetLength++)
                ;
            boolean looseRouting = false;
            for (int p = 0; p < routeSetLength - 2; p++)
            {
                if (routString.getCharacterAt(p) == ';' &&
                    routString.getCharacterAt(p + 1) == 'l' &&
                    routString.getCharacterAt(p + 2) == 'r')
                {
                    looseRouting = true;
                    break;
                }
            }
            if (!looseRouting)
            {
                // Strict routing: the first route's URI becomes the request target. byeRouteSet
                // collects whatever follows that route's '>' and then adds the remote target as
                // the last entry. For '<sip:p1>,<sip:p2>' the remainder is ',<sip:p2>', and the
                // new Route becomes ',<sip:p2>,<sip:' plus the contact and '>'.
                sendBuffer.reset();
                sendBuffer.append("ACK sip:");
                sendBuffer.append(routString, routeSetLength);
                int k;
                for (k = 0; routString.getCharacterAt(routeSetLength + 1 + k) != 0; k++)
                {
                    byeRouteSet.appendByte(routString.getCharacterAt(routeSetLength + 1 + k));
                }
                // A lone route leaves nothing after '>', so the remote target starts the list
                // without a leading comma.
                if (k == 0)
                {
                    byeRouteSet.append('<');
                }
                else
                {
                    byeRouteSet.append(",<");
                }
                if (!remoteContact.isEmpty())
                {
                    byeRouteSet.append("sip:");
                    byeRouteSet.append(remoteContact);
                }
                else
                {
                    byeRouteSet.append(remoteUser);
                    byeRouteSet.append('@');
                    appendHost(byeRouteSet);
                }
                byeRouteSet.append('>');
            }
        }
        sendBuffer.append(" SIP/2.0\r\n");

        ByteArray header = new ByteArray(250);

        sendBuffer.append("Via: SIP/2.0/UDP ");
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        sendBuffer.append(";rport;branch=");
        sendBuffer.append(branch).append("\r\n");

        // From and To lines are copied whole from the response, which keeps the peer's To tag.
        message.getStrUptoSlashR(new ByteArray("From:"), header, 250);
        sendBuffer.append(header).append("\r\n");
        header.reset();
        message.getStrUptoSlashR(new ByteArray("To:"), header, 250);
        sendBuffer.append(header).append("\r\n");

        // Call-ID is rebuilt from callIdBase in the same form sendInvite uses for outgoing calls,
        // not taken from the response.
        sendBuffer.append("Call-ID: ").append(callIdBase).append('@').append(localIp).append("\r\n");
        sendBuffer.append("CSeq: ").append(cSeq).append(" ACK\r\n");
        sendBuffer.append("Contact: <sip:");
        sendBuffer.append(userName);
        sendBuffer.append('@');
        sendBuffer.append(localIp);
        // The port is omitted only when it is the SIP default, 5060.
        if (localPort != 5060)
        {
            sendBuffer.append(':').append(localPort);
        }
        sendBuffer.append(">\r\n");
        sendBuffer.append("Max-Forwards: 70\r\n");

        // The strict-routing list built above takes precedence over the raw route set.
        if (!routeSet.isEmpty())
        {
            if (!byeRouteSet.isEmpty())
            {
                sendBuffer.append("Route: ").append(byeRouteSet).append("\r\n");
            }
            else
            {
                sendBuffer.append("Route: ").append(routeSet).append("\r\n");
            }
        }

        sendBuffer.append("User-Agent: ").append(userAgent).append("\r\n");
        sendBuffer.append("Content-Length: 0\r\n\r\n");

        transmitBuffer(sipSocket);
    }

    /**
     * Static entry point for code outside this class to send a buffer through the encoding in
     * sendPacket.
     */
    static void sendSignal(SipProvider provider, DatagramSocket socket, ByteArray send)
    {
        provider.sendPacket(socket, send);
    }

    /**
     * Static entry point that hands a received discovery response to processStunResponse.
     */
    static void handleStunResponse(SipProvider provider, byte[] stunBuffer, int length)
    {
        provider.processStunResponse(stunBuffer, length);
    }

    /**
     * Sends the shared sendBuffer; the caller must have finished building it.
     */
    private void transmitBuffer(DatagramSocket socket)
    {
        sendPacket(socket, sendBuffer);
    }

    /**
     * Encodes send in place according to the profile, then sends it. With XOR encoding and header
     * length h, h random bytes in 1..135 are prepended and each later byte is XORed with prefix
     * byte i % h; with h = 4 the byte at index 6 uses prefix byte 2, and decodeSignal reverses
     * this. Without XOR but with h > 0, key bytes are added first and then HEADER and FOOTER wrap
     * the message. The buffer itself is changed, so it must be rebuilt before it is sent again.
     */
    private synchronized void sendPacket(DatagramSocket socket, ByteArray send)
    {
        Log.v("MobileDialer", "send " + send.length + " bytes");
        if (stunInfo.useXorEncoding)
        {
            Log.d("MobileDialer", "sendsignal in xorencoding");
            // Buffer padding of random bytes
            if (stunInfo.getHeaderLength() > 0)
            {
                xorPadding.reset();
                for (int i = 0; i < stunInfo.getHeaderLength(); i++)
                {
                    xorPadding.appendByte(CallLogFormatter.randomInt() % 135 + 1);
                }
                send.prepend(xorPadding);

                int length = send.length;
                byte[] arr = send.arr;
                int offset = send.offset;
                for (int i = stunInfo.getHeaderLength(); i < stunInfo.getHeaderLength() + length; i++)
                {
                    arr[offset + i] = (byte) (arr[offset + i] ^ arr[(i % stunInfo.getHeaderLength()) + offset]);
                }

                // Random trailing bytes are written straight into the backing array beyond the
                // current length and then counted in it.
                int padding = CallLogFormatter.randomInt() % 100;
                if (length + padding < 1400)
                { // Prevent Very large packet due to prepend and append..
                    for (int i = length; i < length + padding; i++)
                    {
                        arr[i + offset] = (byte) (CallLogFormatter.randomInt() & 0xFF);
                    }
                    send.length = length + padding;
                }
            }
        }
        // Append data with header and footer!
        else if (stunInfo.getHeaderLength() > 0)
        {
            Log.d("MobileDialer", "sending signal not xor but header");
            if (stunInfo.keys != null)
            {
                byte[] arr = send.arr;
                int offset = send.offset;
                int length = send.length;
                byte[] keys = stunInfo.keys.arr;
                int l = stunInfo.keys.length;
                for (int i = 0; i < length; i++)
                {
                    // Byte addition wraps modulo 256, so 0xF5 plus key 0x10 gives 0x05;
                    // decodeSignal subtracts the same key byte.
                    arr[i + offset] += keys[i % l];
                }
            }
            // HEADER and FOOTER come from the profile; the byte-saver attribute sets HEADER to a
            // fixed request line.
            send.prepend(stunInfo.HEADER);
            send.append(stunInfo.FOOTER);

            int padding = CallLogFormatter.randomInt() % 100;
            int length = send.length;
            byte[] arr = send.arr;
            int offset = send.offset;
            if (length + padding < 1400)
            {
                for (int i = length; i < length + padding; i++)
                {
                    arr[i + offset] = (byte) (CallLogFormatter.randomInt() & 0xFF);
                }
                send.length = length + padding;
            }
        }
        // A null socket (before run() opens it, or after stop()) drops the message, and send
        // errors are ignored as well.
        DatagramPacket pkt = new DatagramPacket(send.arr, send.offset, send.length);
        if (socket == null)
        {
            return;
        }
        try
        {
            Log.d("MobileDialer", "alex sending signal message 1");
            socket.send(pkt);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Parses a discovery response into the profile. It acts only while the switch address is still
     * unknown, so later responses are ignored once one has supplied it. Bytes after a 4-byte
     * header (fallback mode) or a 20-byte header are unmasked by XOR with header byte i % h, then
     * read as attributes made of a 2-byte type, a 2-byte length and a value, all big-endian. Once
     * a switch address is known, the profile is saved, the switch port may be shifted,
     * waitingForSwitch is cleared and the waiter is woken.
     */
    private void processStunResponse(byte[] stunBuffer, int length)
    {
        if (!stunInfo.isSwitchIpInvalid())
        {
            return;
        }
        int headerLength;
        // The header length matches the request format: buildLoginPacket masks with 4 bytes in
        // fallback mode, and sendStunRequest masks with 20 bytes otherwise.
        if (connectionMode == 2)
        {
            headerLength = 4;
        }
        else
        {
            headerLength = 20;
        }
        // With h = 20, the byte at index 45 is XORed with byte 5.
        for (int i = headerLength; i < length; i++)
        {
            stunBuffer[i] = (byte) ((stunBuffer[i] ^ stunBuffer[i % headerLength]) & 0xFF);
        }
        int next = headerLength;
        // At least five bytes must remain before another attribute header is read.
        while (next < length - 4)
        {
            int i = next;
            int attributeType = ((stunBuffer[i++] & 0xff) << 8)
                                | (stunBuffer[i++] & 0xff);
            Log.d("MobileDialer", "attributeType: " + Integer.toHexString(attributeType));
            int attributeLength = ((stunBuffer[i++] & 0xff) << 8)
                                  | (stunBuffer[i++] & 0xff);
            // Each attribute is skipped by its declared length, whatever is read from it
            next = i + attributeLength;
            // A value that runs past the packet ends parsing; attributes already read are kept.
            if (next > length)
            {
                break;
            }
            if (attributeType == 0x0001 && attributeLength == 8)
            {
                // The mapped address is not used
                continue;
            }
            // Eight-byte address value: two leading bytes are skipped, then a 2-byte port and a
            // 4-byte IPv4 address follow, big-endian; port bytes 13 C4 give 5060. A zero port
            // marks the operator code as invalid and stops the provider.
            if (attributeType == 0x8001 && attributeLength == 8 && stunInfo.isSwitchIpInvalid())
            {
                i += 2;
                stunInfo.SWITCH_PORT = stunBuffer[i++] & 0xff;
                stunInfo.SWITCH_PORT = (stunInfo.SWITCH_PORT << 8)
                                       | (stunBuffer[i++] & 0xff);
                int b1 = stunBuffer[i++] & 0xff;
                int b2 = stunBuffer[i++] & 0xff;
                int b3 = stunBuffer[i++] & 0xff;
                int b4 = stunBuffer[i] & 0xff;
                stunInfo.switchIPInt = b1;
                stunInfo.switchIPInt = (stunInfo.switchIPInt << 8) | b2;
                stunInfo.switchIPInt = (stunInfo.switchIPInt << 8) | b3;
                stunInfo.switchIPInt = (stunInfo.switchIPInt << 8) | b4;
                Log.d("MobileDialer", "stunInfo.switchIPInt: " + CallLogFormatter.intToIp(stunInfo.switchIPInt)
                                      + " " + stunInfo.SWITCH_PORT);
                if (stunInfo.SWITCH_PORT == 0)
                {
                    gui.setStatus("Invalid Code");
                    gui.onInvalidCode();
                    stop();
                    gui.setStatus("");
                    return;
                }

                // SWITCH_IP keeps the dotted text that appendHost writes into SIP URIs.
                stunInfo.SWITCH_IP.reset();
                stunInfo.SWITCH_IP.append(b1).append('.');
                stunInfo.SWITCH_IP.append(b2).append('.');
                stunInfo.SWITCH_IP.append(b3).append('.');
                stunInfo.SWITCH_IP.append(b4);

                switchAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
            }
            else if (attributeType == 0x8017)
            {
                // Replaces only the host text used in SIP URIs; switchAddress is still built from
                // the numeric address.
                stunInfo.SWITCH_IP.copy(new ByteArray(stunBuffer, i, attributeLength));
            }
            else if (attributeType == 0x8801 && i + 6 <= length)
            {
                stunInfo.outboundServerPort = stunBuffer[i++] & 0xff;
                stunInfo.outboundServerPort = (stunBuffer[i++] & 0xff)
                                              | (stunInfo.outboundServerPort << 8);
                stunInfo.outboundServerIP = stunBuffer[i++] & 0xff;
                stunInfo.outboundServerIP = (stunBuffer[i++] & 0xff)
                                            | (stunInfo.outboundServerIP << 8);
                stunInfo.outboundServerIP = (stunInfo.outboundServerIP << 8) | (stunBuffer[i++] & 0xff);
                stunInfo.outboundServerIP = (stunInfo.outboundServerIP << 8) | (stunBuffer[i] & 0xff);

                switchAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.outboundServerIP),
                        stunInfo.outboundServerPort);
                Log.d("MobileDialer", "attributeType == OUTBOUND_PROXYPORTIP: " + switchAddress);
            }
            else if (attributeType == 0x8002)
            {
                stunInfo.IVR_EXTENSION.copy(new ByteArray(stunBuffer, i, attributeLength));
                Log.d("MobileDialer", "stunInfo.IVR_EXTENSION: " + stunInfo.IVR_EXTENSION);
            }
            else if (attributeType == 0x8003)
            {
                stunInfo.operatorName.copy(new ByteArray(stunBuffer, i, attributeLength));
                gui.setOperatorName(stunInfo.operatorName.toString());
            }
            else if (attributeType == 0x8004)
            {
                stunInfo.operatorWebsite.copy(new ByteArray(stunBuffer, i, attributeLength));
                gui.setOperatorWebsite(stunInfo.operatorWebsite.toString());
            }
            else if (attributeType == 0x8005 && attributeLength == 8)
            {
                // Same eight-byte layout as the switch address attribute, giving the SMS server.
                i += 2;
                stunInfo.smsServerPort = stunBuffer[i++] & 0xff;
                stunInfo.smsServerPort = (stunInfo.smsServerPort << 8)
                                         | (stunBuffer[i++] & 0xff);
                stunInfo.smsServerIP = stunBuffer[i++] & 0xff;
                stunInfo.smsServerIP = (stunBuffer[i++] & 0xff) | (stunInfo.smsServerIP << 8);
                stunInfo.smsServerIP = (stunInfo.smsServerIP << 8) | (stunBuffer[i++] & 0xff);
                stunInfo.smsServerIP = (stunInfo.smsServerIP << 8) | (stunBuffer[i] & 0xff);

                smsServerAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.smsServerIP), stunInfo.smsServerPort);

                Log.d("MobileDialer", "attributeType == SMS_SERVER_PORT_IP: " + smsServerAddress);
            }
            else if (attributeType == 0x7001 && i + 6 <= length)
            {
                // Same six-byte layout as the outbound attribute, giving the top-up server.
                stunInfo.mobileTopUpServerPort = stunBuffer[i++] & 0xff;
                stunInfo.mobileTopUpServerPort = (stunBuffer[i++] & 0xff)
                                                 | (stunInfo.mobileTopUpServerPort << 8);
                stunInfo.mobileTopUpServerIP = stunBuffer[i++] & 0xff;
                stunInfo.mobileTopUpServerIP = (stunBuffer[i++] & 0xff)
                                               | (stunInfo.mobileTopUpServerIP << 8);
                stunInfo.mobileTopUpServerIP = (stunInfo.mobileTopUpServerIP << 8) | (stunBuffer[i++] & 0xff);
                stunInfo.mobileTopUpServerIP = (stunInfo.mobileTopUpServerIP << 8) | (stunBuffer[i] & 0xff);

                mobileTopUpAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.mobileTopUpServerIP),
                        stunInfo.mobileTopUpServerPort);

                Log.d("MobileDialer", "attributeType == MOBILE_TOPUP_SERVER_ID: " + stunInfo.mobileTopUpServerIP + ":" + stunInfo.mobileTopUpServerPort);
            }
            else if (attributeType == 0x8006 && attributeLength == 2)
            {
                // The byte cast keeps only the low eight bits, so the result is just the second
                // value byte: 01 00 gives 0. appendSdp names the codec according to whether this
                // value is zero.
                stunInfo.audioSetting = (byte) (stunBuffer[i] & 0xff);
                stunInfo.audioSetting = (byte) ((stunInfo.audioSetting << 8) | (stunBuffer[i + 1] & 0xff));
            }
            else if (attributeType == 0x8016 && attributeLength == 2)
            {
                // Frames per outgoing packet, clamped to 1..20. appendSdp advertises ten times
                // this value as ptime, so 2 frames give 20.
                stunInfo.OUTGOING_FRAME_PER_PACKET = stunBuffer[i] & 0xff;
                stunInfo.OUTGOING_FRAME_PER_PACKET =
                        (stunInfo.OUTGOING_FRAME_PER_PACKET << 8)
                        | (stunBuffer[i + 1] & 0xff);
                Log.d("MobileDialer", "stunInfo.OUTGOING_FRAME_PER_PACKET: " + stunInfo.OUTGOING_FRAME_PER_PACKET);
                if (stunInfo.OUTGOING_FRAME_PER_PACKET <= 0)
                {
                    stunInfo.OUTGOING_FRAME_PER_PACKET = 1;
                }
                if (stunInfo.OUTGOING_FRAME_PER_PACKET > 20)
                {
                    stunInfo.OUTGOING_FRAME_PER_PACKET = 20;
                }
            }
            else if (attributeType == 0x8116 && attributeLength == 2)
            {
                // As with the audio setting, the byte cast keeps only the second value byte, so 00
                // 01 reads true and 01 00 reads false. When set, call bodies get the 'RTP_Rand:1'
                // marker.
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                stunInfo.randomOutgoingPacket = (booleanFlag != 0);
            }
            else if (attributeType == 0x8216 && attributeLength == 2)
            {
                // Same second-byte flag rule; when set, call bodies get the 'RTP_Dup:1' marker.
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                stunInfo.duplicateOutgoingPacket = (booleanFlag != 0);
            }
            else if (attributeType == 0x8012 && attributeLength == 2)
            {
                // Same flag rule. It gates incoming INVITEs in processSipMessage: without it,
                // every INVITE that is not a re-INVITE of our running outgoing call gets 486.
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                stunInfo.allowIncomingCall = (booleanFlag != 0);
                Log.d("MobileDialer", "stunInfo.allowIncomingCall: " + stunInfo.allowIncomingCall);
            }
            else if (attributeType == 0x8013 && attributeLength == 8)
            {
                i += 2;
                stunInfo.balanceServerPort = stunBuffer[i++] & 0xff;
                stunInfo.balanceServerPort = (stunInfo.balanceServerPort << 8)
                                             | (stunBuffer[i++] & 0xff);
                stunInfo.balanceServerIP = stunBuffer[i++] & 0xff;
                stunInfo.balanceServerIP = (stunBuffer[i++] & 0xff) | (stunInfo.balanceServerIP << 8);
                stunInfo.balanceServerIP = (stunInfo.balanceServerIP << 8) | (stunBuffer[i++] & 0xff);
                stunInfo.balanceServerIP = (stunInfo.balanceServerIP << 8) | (stunBuffer[i] & 0xff);

                balanceServerAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.balanceServerIP),
                        stunInfo.balanceServerPort);

                Log.d("MobileDialer", "attributeType == BALANCE_SERVER_PORT_IP: " + balanceServerAddress);
            }
            else if (attributeType == 0x8011 && i + 2 <= length)
            {
                // Two-byte byte-saver mode. The value 2 switches registration to the compact REG2U
                // text in doRegister and lets processSipMessage accept discovery responses on the
                // signalling channel. HEADER is also replaced by a fixed request line.
                stunInfo.byteSaver = stunBuffer[i] & 0xff;
                stunInfo.byteSaver = (stunInfo.byteSaver << 8)
                                     | (stunBuffer[i + 1] & 0xff);
                Log.d("MobileDialer", "attributeType == ENCODED_COMMUNICATION: " +
                      "bytesaver =  " + stunInfo.byteSaver);
                stunInfo.HEADER = new ByteArray("GET / HTTP/1.1\r\n");
            }
            else if (attributeType == 0x8019)
            {
                // Raw header, footer and RTP header bytes each replace the previous value whole.
                stunInfo.HEADER = new ByteArray(attributeLength);
                stunInfo.HEADER.copy(new ByteArray(stunBuffer, i, attributeLength));
            }
            else if (attributeType == 0x8020)
            {
                stunInfo.FOOTER = new ByteArray(attributeLength);
                stunInfo.FOOTER.copy(new ByteArray(stunBuffer, i, attributeLength));
            }
            else if (attributeType == 0x8021)
            {
                stunInfo.RTP_HEADER = new ByteArray(attributeLength);
                stunInfo.RTP_HEADER.copy(new ByteArray(stunBuffer, i, attributeLength));
            }
            else if (attributeType == 0x8015 && attributeLength == 2)
            {
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                // Same flag rule; it allows the IMEI line in REGISTER, INVITE and compact
                // registration bodies.
                stunInfo.allowIMEISend = (booleanFlag != 0);
            }
            else if (attributeType == 0x8018)
            {
                // The raw value is saved to STUN.txt, which loadServers reads at the next restart
                // as its stored server list.
                CallLogFormatter.writeFile(gui, "STUN.txt", stunBuffer, i, attributeLength);
            }
            else if (attributeType == 0x8022 && attributeLength == 2)
            {
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                // Same flag rule; when set, call bodies get the 'RTP_Prot:1' marker.
                stunInfo.useTCPforRTP = (booleanFlag != 0);
            }
            else if (attributeType == 0x8023 && attributeLength == 2)
            {
                // Two-byte big-endian jitter buffer length, stored without clamping.
                stunInfo.jitterBufferLength = stunBuffer[i] & 0xff;
                stunInfo.jitterBufferLength = (stunInfo.jitterBufferLength << 8)
                                              | (stunBuffer[i + 1] & 0xff);
                Log.d("MobileDialer", "stunInfo.jitterBufferLength: " + stunInfo.jitterBufferLength);
            }
            else if (attributeType == 0x8024 && attributeLength == 2)
            {
                byte booleanFlag = (byte) (((byte) (stunBuffer[i] & 0xff) << 8) | (stunBuffer[i + 1] & 0xff));

                stunInfo.useTCPforSignaling = (booleanFlag != 0);
            }
            else if (attributeType == 0x8025 && attributeLength <= 20)
            {
                // Up to 20 key bytes for the additive encoding in sendPacket and decodeSignal;
                // longer values are ignored.
                stunInfo.keys = new ByteArray(attributeLength);
                stunInfo.keys.copy(new ByteArray(stunBuffer, i, attributeLength));
                Log.d("MobileDialer", "stunInfo.keys: " + stunInfo.keys);
            }
            else if (attributeType == 0x8026)
            {
                Log.d("MobileDialer", "stunInfo.useXorEncoding = true");
                // Turns on XOR encoding whatever the attribute's length.
                stunInfo.useXorEncoding = true;
            }
        }

        // A non-null keep-alive address gets a new socket with a 5 s timeout and a
        // BalanceReceiveThread on this provider. This runs for every response handled while the
        // switch is still unknown.
        if (keepAliveAddress != null)
        {
            try
            {
                smsSocket = new DatagramSocket();
                smsSocket.connect(keepAliveAddress);
                smsSocket.setSoTimeout(5000);
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
            new BalanceReceiveThread(this).start();
        }

        if (!stunInfo.isSwitchIpInvalid())
        {
            // The profile is saved before the port shift, so the stored port is the one received;
            // loadStunInfo and run() apply a new random shift each time they load it.
            saveStunInfo();
            if (stunInfo.useXorEncoding)
            {
                // The port is raised by 2 plus a random value under 20: port 5060 with a random
                // value of 7 becomes 5069.
                switchAddress = new InetSocketAddress(
                        switchAddress.getAddress(), switchAddress.getPort() + 2
                        + (CallLogFormatter.randomInt() % 20));
            }
            waitingForSwitch = false;
            // The waiter is woken only while the GUI is in the foreground; otherwise it stays
            // blocked until resume() notifies the same lock.
            if (!gui.isInBackground())
            {
                synchronized (responseLock)
                {
                    responseLock.notify();
                }
            }
        }
    }

    /**
     * Builds a SIP REGISTER in registerBuffer and sends it. A fresh random From tag is made unless
     * a challenge is pending, so the authenticated retry keeps the tag of the challenged request.
     * The Via branch gets three new digits each time, while Call-ID stays fixed per restart and
     * doRegister advances CSeq. expires fills the Contact expires parameter; stop() passes 0 to
     * unregister.
     */
    private void doRegisterPacket(int expires)
    {
        registerBuffer.reset();
        if (!registerAuthPending)
        {
            registerTag.copy("111".getBytes());
            appendRandomTag(registerTag);
        }

        registerBuffer.append("REGISTER sip:");
        appendHost(registerBuffer);
        registerBuffer.append(" SIP/2.0").append("\r\n");
        registerBuffer.append("Via: SIP/2.0/UDP ");
        registerBuffer.append(localIp);
        registerBuffer.append(':');
        registerBuffer.append(localPort);
        registerBuffer.append(";rport;branch=z9hG4bK21");
        appendRandomTag(registerBuffer);
        registerBuffer.append("\r\n");
        registerBuffer.append("From: ");
        registerBuffer.append(callerId);
        registerBuffer.append(" <sip:");
        registerBuffer.append(userName);
        registerBuffer.append('@');
        appendHost(registerBuffer);
        registerBuffer.append(">;tag=");
        registerBuffer.append(registerTag).append("\r\n");
        registerBuffer.append("To: <sip:");
        registerBuffer.append(userName);
        registerBuffer.append('@');
        appendHost(registerBuffer);
        registerBuffer.append(">\r\nCall-ID: ");
        registerBuffer.append(registerCallIdBase);
        registerBuffer.append('@').append(localIp).append("\r\n");
        registerBuffer.append("CSeq: ");
        registerBuffer.append(registerCSeq);
        registerBuffer.append(" REGISTER\r\nContact: ");
        registerBuffer.append(callerId);
        registerBuffer.append(" <sip:");
        registerBuffer.append(userName);
        registerBuffer.append('@');
        registerBuffer.append(localIp);
        registerBuffer.append(':');
        registerBuffer.append(localPort);
        registerBuffer.append(">;expires=");
        registerBuffer.append(expires).append("\r\n");
        registerBuffer.append("User-Agent: ").append(userAgent).append("\r\n");

        // Digest credentials are added only after a 401 or 407 to REGISTER. HA1 is the MD5 of
        // user:realm:password and HA2 the MD5 of 'REGISTER:sip:' plus the switch host. The
        // response hashes HA1:nonce:HA2, or, with qop, HA1:nonce:nc:cnonce:auth:HA2.
        if (registerAuthPending && (registerAuthStatus == 401 || registerAuthStatus == 407))
        {
            ha1Input.reset();
            ha2Input.reset();
            ha1.reset();
            ha2.reset();
            responseInput.reset();
            digestResponse.reset();

            ha1Input.append(userName);
            ha1Input.append(':');
            ha1Input.append(authRealm);
            ha1Input.append(':');
            ha1Input.append(password);

            ha2Input.append("REGISTER:sip:");
            appendHost(ha2Input);
            ByteArrayCoder.md5(ha1, ha1Input);
            ByteArrayCoder.md5(ha2, ha2Input);

            responseInput.append(ha1);
            responseInput.append(':');
            responseInput.append(authNonce);
            responseInput.append(':');
            if (!authQop.isEmpty())
            {
                // The nonce count is increased for each qop request and written as eight hex
                // digits, so the first is 00000001; the same value goes into the nc parameter
                // below.
                authNonceCount++;
                responseInput.append(String.format("%08x", authNonceCount));
                responseInput.append(':');
                responseInput.append(cnonce);
                responseInput.append(":auth:");
            }
            responseInput.append(ha2);

            ByteArrayCoder.md5(digestResponse, responseInput);

            // A 407 selects Proxy-Authorization and a 401 selects Authorization.
            if (registerAuthStatus == 407)
            {
                registerBuffer.append("Proxy-Authorization: Digest username=\"");
            }
            else if (registerAuthStatus == 401)
            {
                registerBuffer.append("Authorization: Digest username=\"");
            }
            registerBuffer.append(userName);
            registerBuffer.append("\", realm=\"");
            registerBuffer.append(authRealm);
            registerBuffer.append("\", nonce=\"");
            registerBuffer.append(authNonce);
            registerBuffer.append("\", uri=\"sip:");
            appendHost(registerBuffer);
            registerBuffer.append("\", response=\"");
            registerBuffer.append(digestResponse);
            registerBuffer.append("\", algorithm=MD5");
            if (!authQop.isEmpty())
            {
                registerBuffer.append(", cnonce=\"").append(cnonce).append('"');
            }
            if (!authOpaque.isEmpty())
            {
                registerBuffer.append(", opaque=\"").append(authOpaque).append('"');
            }
            if (!authQop.isEmpty())
            {
                registerBuffer.append(String.format(", qop=auth, nc=%08x", authNonceCount));
            }
            registerBuffer.append("\r\n");
        }
        registerBuffer.append("Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
        // The IMEI line follows the blank line that ends the headers, so it travels as body text.
        if (stunInfo.allowIMEISend && !imei.isEmpty())
        {
            registerBuffer.append("IMEI=");
            registerBuffer.append(imei);
        }
        Log.d("MobileDialer", "alex is bad");
        sendPacket(sipSocket, registerBuffer);
        Log.d("MobileDialer", "alex is good");
    }

    /**
     * Shows a balance line on the GUI after removing double quotes. Empty text and text of 50 or
     * more characters are ignored; 'Balance: 5.07 USD' is shown.
     */
    private void processBalanceResponse(ByteArray balanceDetails)
    {
        Log.d("MobileDialer", "processBalanceResponse Enter: " + balanceDetails.toString());
        if (balanceDetails.length > 49 || balanceDetails.length == 0)
        {
            return;
        }
        gui.setBalance(balanceDetails.toString().replaceAll("\"", ""));
    }

    /**
     * Wrapper around sendAck, used by the 200 and 487 handlers.
     */
    void sendAckForCall(ByteArray requestUri, int cSeq, ByteArray response)
    {
        sendAck(requestUri, cSeq, response);
    }

    // Strips the transport encoding from a received signalling packet
    static void decodeSignal(SipProvider provider, ByteArray signal)
    {
        // XOR mode mirrors sendPacket: each byte after the h-byte prefix is XORed again with
        // prefix byte i % h, and the payload is then moved down by h bytes. Random trailing
        // padding stays in the buffer.
        StunInfo info = provider.stunInfo;
        if (info.useXorEncoding)
        {
            for (int i = info.getHeaderLength(); i < signal.length; i++)
            {
                signal.arr[i] = (byte) (signal.arr[i] ^ signal.arr[i % info.getHeaderLength()]);
            }
            for (int i = info.getHeaderLength(); i < signal.length; i++)
            {
                signal.arr[i - info.getHeaderLength()] = signal.arr[i];
            }
            signal.length -= info.getHeaderLength();
            return;
        }
        // Otherwise the footer is cut from the end, the header is skipped at the front, and each
        // key byte is subtracted with wrap-around: a received 0x05 with key 0x10 gives -11, stored
        // as 245 (0xF5).
        if (info.getFooterLength() > 0)
        {
            signal.length -= info.getFooterLength();
        }
        signal.forward(info.getHeaderLength());
        if (info.keys != null)
        {
            byte[] keys = info.keys.arr;
            int keyLength = info.keys.length;
            for (int i = 0; i < signal.length; i++)
            {
                int value = (signal.arr[signal.offset + i] & 0xff) - keys[i % keyLength];
                if (value >= 0)
                {
                    signal.arr[signal.offset + i] = (byte) value;
                }
                else
                {
                    signal.arr[signal.offset + i] = (byte) (value + 256);
                }
            }
        }
    }

    /**
     * Handles a short server indication. Message type 4 with a non-empty body, whose first
     * attribute has type 3, a non-empty value and first two value bytes equal to 1, triggers the
     * GUI reconnect callback and resume(). Packets under ten bytes are ignored.
     */
    static void processStunIndication(SipProvider provider, byte[] buffer, int length)
    {
        if (length >= 10)
        {
            int messageType = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
            int messageLength = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            if (messageType == 4 && messageLength > 0)
            {
                int attributeType = ((buffer[4] & 0xff) << 8) | (buffer[5] & 0xff);
                int attributeLength = ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
                if (attributeType == 3 && attributeLength > 0
                    && (((buffer[8] & 0xff) << 8) | (buffer[9] & 0xff)) == 1)
                {
                    provider.gui.onServerReconnect();
                    provider.resume();
                }
            }
        }
    }

    /**
     * Writes the switch host for SIP URIs, adding ':port' only when the port is not 5060: port
     * 5070 gives 'host:5070'.
     */
    final void appendHost(ByteArray builder)
    {
        builder.append(stunInfo.SWITCH_IP);
        if (stunInfo.SWITCH_PORT != 5060)
        {
            builder.append(':').append(stunInfo.SWITCH_PORT);
        }
    }

    /**
     * Marks that a discovery response is awaited, for callers outside this class.
     */
    static void markWaitingForSwitch(SipProvider provider)
    {
        provider.waitingForSwitch = true;
    }

    /**
     * Static route into processBalanceResponse for code outside this class.
     */
    static void handleBalanceResponse(SipProvider provider, ByteArray balanceDetails)
    {
        provider.processBalanceResponse(balanceDetails);
    }

    /**
     * Answers a request with 486 Busy Here by copying its first Via, From, To, Call-ID (under
     * either capitalisation), Max-Forwards when present and CSeq lines. The To line gets no tag of
     * our own, and no Contact or body is sent.
     */
    void sendBusyHere(ByteArray sipSignal)
    {
        sendBuffer.reset();
        ByteArray header = new ByteArray(150);

        sendBuffer.append("SIP/2.0 486 Busy Here\r\n");

        sipSignal.getStrUptoSlashR("Via:", header, 150);
        sendBuffer.append(header).append("\r\n");

        if (!routeSet.isEmpty())
        {
            sendBuffer.append("Route: ").append(routeSet).append("\r\n");
        }
        header.reset();

        sipSignal.getStrUptoSlashR("From:", header, 150);
        sendBuffer.append(header).append("\r\n");
        header.reset();

        sipSignal.getStrUptoSlashR("To:", header, 150);
        sendBuffer.append(header).append("\r\n");
        header.reset();

        sipSignal.getStrUptoSlashR("Call-ID:", header, 150);
        if (header.isEmpty())
        {
            sipSignal.getStrUptoSlashR("Call-Id:", header, 150);
        }
        sendBuffer.append(header).append("\r\n");
        header.reset();

        sipSignal.getStrUptoSlashR("Max-Forwards:", header, 150);
        if (!header.isEmpty())
        {
            sendBuffer.append(header).append("\r\n");
        }

        header.reset();
        sipSignal.getStrUptoSlashR("CSeq:", header, 150);
        sendBuffer.append(header).append("\r\nContent-Length: 0\r\n\r\n");

        transmitBuffer(sipSocket);
    }

    /**
     * Dispatches one decoded signalling message. The status code comes from the first line
     * ('SIP/2.0 407' gives 407; requests give 0). The CSeq number and method come from the CSeq
     * line, which stays in parseBuffer for the method checks. Responses are handled by code and
     * method, and requests by their leading method name. Nearly every branch ends with return, so
     * only one handler runs; the one exception is the compact-registration failure path, which
     * continues into the general handling.
     */
    static void processSipMessage(SipProvider provider, ByteArray message)
    {
        // Forwards six characters, the length of 'STUN2=', so the marker is expected at the start
        // of the message. The rest is parsed in fallback mode with its 4-byte header.
        if (provider.stunInfo.byteSaver == 2 && message.iTelStrstr("STUN2=") != -1)
        {
            // A STUN response carried on the signalling channel
            provider.useFallbackMode();
            message.forward(6);
            provider.processStunResponse(message.getBytes(), message.getLength());
            return;
        }
        Log.d("MobileDialer", "processSIPResponse Enter");
        Log.v("MobileDialer", message.toString());
        int statusCode;
        if (message.startsWith("SIP/2.0 ".getBytes()))
        {
            // Digits at positions 8 to 10: 'SIP/2.0 486 Busy' gives 4*100 + 8*10 + 6 = 486.
            statusCode = (message.getCharacterAt(8) - '0') * 100 + (message.getCharacterAt(9) - '0') * 10
                         + message.getCharacterAt(10) - '0';
        }
        else
        {
            statusCode = 0;
        }
        // Compact registration replies put 'RG2' right after the status code, as in 'SIP/2.0
        // 200RG2'. A 200 counts as registered; the listed failures mark the login invalid and then
        // fall through to the general handling below.
        if (provider.stunInfo.byteSaver == 2 && message.getCharacterAt(11) == 'R'
            && message.getCharacterAt(12) == 'G' && message.getCharacterAt(13) == '2')
        {
            if (statusCode == 200)
            {
                provider.parseBalance(message);
                provider.onRegistered();
                return;
            }
            if (statusCode == 403 || statusCode == 404 || statusCode == 408 || statusCode == 410
                || statusCode == 480 || statusCode == 486 || statusCode == 488 || statusCode == 500
                || statusCode == 501 || statusCode == 502 || statusCode == 503 || statusCode == 504
                || statusCode == 603)
            {
                provider.onInvalidLogin();
            }
        }
        Log.d("MobileDialer", "statusCode: " + statusCode);
        ByteArray parse = provider.parseBuffer;
        parse.reset();
        message.getStrUptoSlashR("CSeq:", parse, 150);
        int index = 0;
        // Skips to the first digit and reads the number: 'CSeq: 102 INVITE' gives 102. A message
        // without a CSeq line leaves cSeq at 0.
        while ((parse.arr[index] < '0' || parse.arr[index] > '9') && index < parse.length)
        {
            index++;
        }
        int cSeq = 0;
        for (; index < parse.length && parse.arr[index] >= '0' && parse.arr[index] <= '9'; index++)
        {
            cSeq = cSeq * 10 + parse.arr[index] - '0';
        }

        if (statusCode == 200)
        {
            // 200 to REGISTER: the balance and the expiry are both read from this response, and
            // sendBuffer is cleared afterwards.
            if (parse.iTelStrstr("REGISTER") >= 0)
            {
                provider.parseBalance(message);
                provider.onRegistered();
                provider.parseExpires(message);
                provider.sendBuffer.reset();
                return;
            }
            // 200 to INVITE: the peer's SDP, To tag, user part and Record-Route are stored before
            // the ACK is sent, because the ACK reads routeSet. For 'To: <sip:8801@host>;tag=ab12'
            // the user is '8801' and the tag 'ab12'.
            if (parse.iTelStrstr("INVITE") >= 0)
            {
                provider.parseSdp(message);
                parse.reset();
                message.getStrValueUptoSlashR("To:", parse, 300);
                ByteArray toValue = new ByteArray(300);
                parse.getStrValueUptoSlashR("<sip:", toValue, 300);
                provider.localTag.reset();
                toValue.getStrValueUptoSlashR("tag=", provider.localTag, 74);
                int at = toValue.iTelStrstr("@");
                provider.remoteUser.reset();
                provider.remoteUser.append(toValue, at);
                provider.routeSet.reset();
                message.getStrValueUptoSlashR("Record-Route: ", provider.routeSet, 200);
                provider.sendAckForCall(provider.remoteUser, cSeq, message);
                provider.callState = CallState._200_OK;
                provider.onConnected();
                provider.gui.setStatus("Connected");
                provider.gui.setInfoText("");
                return;
            }
            // Only 200s to BYE or CANCEL continue; other 200s are ignored. These finish the
            // teardown: an ACK is sent, the call is closed, and the route and contact are cleared
            // for the next call.
            if (parse.iTelStrstr("BYE") < 0 && parse.iTelStrstr("CANCEL") < 0)
            {
                return;
            }
            provider.registrationTimer.setRetryDelay(500);
            parse.reset();
            provider.localTag.reset();
            message.getStrValueUptoSlashR("To:", parse, 300);
            ByteArray toValue = new ByteArray(300);
            parse.getStrValueUptoSlashR("<sip:", toValue, 300);
            toValue.getStrValueUptoSlashR("tag=", provider.localTag, 74);
            provider.sendAckForCall(provider.remoteUser, cSeq, message);
            provider.onDisconnected();
            provider.routeSet.reset();
            provider.remoteContact.reset();
            return;
        }
        // Incoming INVITE, handled in three cases: a re-INVITE during our running outgoing call, a
        // new call while idle, or a repeat while ringing. Anything else is refused with 486.
        if (message.startsWith("INVITE"))
        {
            // While our outgoing call's media is running, an INVITE with the same Call-ID is
            // answered 200 with fresh SDP and any other INVITE gets 486.
            if (provider.mediaStarted && !provider.incomingCall)
            {
                parse.reset();
                message.getStrValueUptoSlashR("Call-ID: ", parse, 150);
                if (parse.iTelStrstr(provider.callId) >= 0)
                {
                    provider.sendOk(message);
                    return;
                }
                provider.sendBusyHere(message);
                return;
            }
            if (provider.stunInfo.allowIncomingCall && provider.callState == CallState.READY)
            {
                provider.gui.onIncomingCall();
                parse.reset();
                ByteArray fromValue = new ByteArray(150);
                message.getStrValueUptoSlashR("From:", fromValue, 300);
                fromValue.getStrValueUptoSlashR("sip:", parse, 300);
                // The user part ends at the first '@', or else at ':', '>' or ';': 'sip:8801@host'
                // gives '8801'.
                int end = parse.iTelStrstr("@");
                if (end < 0)
                {
                    end = parse.iTelStrstr(":");
                }
                if (end < 0)
                {
                    end = parse.iTelStrstr(">");
                }
                if (end < 0)
                {
                    end = parse.iTelStrstr(";");
                }
                provider.remoteUser.reset();
                provider.remoteUser.append(parse, end);
                if (provider.currentCallRecord == null)
                {
                    provider.currentCallRecord = new CallRecord();
                }
                // Type 1 marks an incoming call; onDisconnected changes it to type 2 if the call
                // is never answered.
                provider.currentCallRecord.type = 1;
                provider.currentCallRecord.name = provider.gui.getContactName(provider.remoteUser.toString());
                provider.currentCallRecord.number = provider.remoteUser.toString();
                provider.currentCallRecord.startTime = System.currentTimeMillis();
                // Our tag for this dialog is '999' plus six random digits and our From tag is
                // '222' plus three, replacing any values left from outgoing calls.
                provider.localTag.reset();
                provider.localTag.append("999");
                appendRandomTag(provider.localTag);
                appendRandomTag(provider.localTag);
                provider.callTag.reset();
                provider.callTag.append("222");
                appendRandomTag(provider.callTag);
                provider.callId.reset();
                message.getStrValueUptoSlashR("Call-ID: ", provider.callId, 150);
                provider.parseSdp(message);
                parse.reset();
                message.getStrValueUptoSlashR("Contact:", parse, 200);
                provider.remoteContact.reset();
                parse.getStrValueUptoSlashR(" <sip:", provider.remoteContact, 200);
                provider.routeSet.reset();
                message.getStrValueUptoSlashR("Record-Route: ", provider.routeSet, 200);
                provider.callState = CallState.INCOMING;
                // With a usable SDP address, mediaStarted is cleared so that the onConnected call
                // below starts early media for the ringing call.
                if (provider.mediaIp.length > 0 && provider.mediaPort > 0)
                {
                    provider.mediaStarted = false;
                }
                provider.gui.notifyCall("incoming", provider.remoteUser.toString());
                // The caller's CSeq is kept so that sendBye can use it plus one.
                provider.inviteCSeq = cSeq;
                provider.sendSessionProgress(message);
                provider.gui.ringer.startRinging();
                provider.onConnected();
                provider.incomingCall = true;
                // A copy of the INVITE is kept for answerCall, for hangUp's 486 and for the
                // From/To swap in sendBye.
                provider.pendingInvite = new ByteArray(message.length);
                provider.pendingInvite.copy(message);
                provider.gui.setInfoText("Incoming Call " + provider.remoteUser.toString());
                provider.gui.updateCallStatus("incoming call");
                provider.gui.showIncomingCall(provider.remoteUser.toString());
                return;
            }
            // While ringing, a repeat of the same INVITE gets another 183 and a different call
            // gets 486.
            if (provider.stunInfo.allowIncomingCall && provider.callState == CallState.INCOMING)
            {
                parse.reset();
                message.getStrValueUptoSlashR("Call-ID: ", parse, 150);
                if (parse.iTelStrstr(provider.callId) >= 0)
                {
                    provider.sendSessionProgress(message);
                    return;
                }
                provider.sendBusyHere(message);
                return;
            }
            provider.sendBusyHere(message);
            return;
        }
        if (message.startsWith("NOTIFY"))
        {
            // NOTIFY is acknowledged and then scanned for balance headers through a new ByteArray
            // built from the message.
            provider.sendOk(message);
            provider.parseBalance(new ByteArray(message));
            return;
        }
        // OPTIONS and INFO are only acknowledged.
        if (message.startsWith("OPTIONS"))
        {
            provider.sendOk(message);
            return;
        }
        if (message.startsWith("INFO"))
        {
            provider.sendOk(message);
            return;
        }
        if (message.startsWith("MESSAGE"))
        {
            provider.sendOk(message);
            // MESSAGE is acknowledged before its text is stored and broadcast.
            provider.receiveMessage(message);
            return;
        }
        // Provisional 180 or 183 to our INVITE, ignored while an incoming call rings. The state
        // follows the code through getCallState, and any SDP becomes the early-media address.
        if ((statusCode == 180 || statusCode == 183) && provider.callState != CallState.INCOMING)
        {
            if (parse.iTelStrstr("INVITE") >= 0)
            {
                provider.parseSdp(message);
                parse.reset();
                message.getStrValueUptoSlashR("To: <sip:", parse, 300);
                provider.localTag.reset();
                parse.getStrValueUptoSlashR("tag=", provider.localTag, 74);
                int at = parse.iTelStrstr("@");
                provider.remoteUser.reset();
                provider.remoteUser.append(parse, at);
                provider.callState = provider.callState.getCallState(statusCode);
                provider.gui.updateCallStatus("Call Progressing");
                // Without early media the ringback plays while audio is paused
                provider.audioPaused = provider.mediaIp.isEmpty();
                provider.onConnected();
            }
            return;
        }
        // Final failures. For INVITE the call is closed and the failure is ACKed with the To tag
        // just parsed; the ACK follows onDisconnected, which leaves routeSet and remoteContact as
        // they are. For REGISTER, every listed code except 484 means an invalid login; for BYE the
        // BYE is sent again.
        if (statusCode == 403 || statusCode == 404 || statusCode == 408 || statusCode == 410
            || statusCode == 480 || statusCode == 484 || statusCode == 486 || statusCode == 488
            || statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503
            || statusCode == 504 || statusCode == 603)
        {
            if (parse.iTelStrstr("INVITE") >= 0)
            {
                parse.reset();
                message.getStrValueUptoSlashR("To: <sip:", parse, 150);
                provider.localTag.reset();
                parse.getStrValueUptoSlashR("tag=", provider.localTag, 74);
                int at = parse.iTelStrstr("@");
                provider.remoteUser.reset();
                provider.remoteUser.append(parse, at);
                provider.gui.setStatus("Registered");
                provider.gui.updateCallStatus("Call Failed");
                provider.onDisconnected();
                provider.sendAck(provider.remoteUser, cSeq, message);
                provider.callState = CallState.READY;
                return;
            }
            if (parse.iTelStrstr("REGISTER") >= 0 && statusCode != 484)
            {
                provider.onInvalidLogin();
                return;
            }
            if (parse.iTelStrstr("BYE") >= 0)
            {
                provider.sendBye();
            }
            return;
        }
        if (statusCode == 401 || statusCode == 407)
        {
            Log.d("MobileDialer", "statusCode == 401 || statusCode == 407");
            // 0: REGISTER, 1: INVITE, 2: BYE
            int challengedMethod = -1;
            // Records which request was challenged; the stored status later picks Authorization
            // (401) or Proxy-Authorization (407) when that request is rebuilt.
            if (parse.iTelStrstr("REGISTER") >= 0)
            {
                provider.registerAuthPending = true;
                provider.registerAuthStatus = statusCode;
                challengedMethod = 0;
            }
            else if (parse.iTelStrstr("INVITE") >= 0)
            {
                provider.inviteAuthPending = true;
                provider.inviteAuthStatus = statusCode;
                challengedMethod = 1;
            }
            else if (parse.iTelStrstr("BYE") >= 0)
            {
                challengedMethod = 2;
                provider.byeAuthPending = true;
                provider.byeAuthStatus = statusCode;
            }
            parse.reset();
            // Each parameter value may be quoted. The value runs to the closing quote, or, when
            // unquoted, to the next comma: realm="voip", gives voip and qop=auth, gives auth.
            message.getStrValueUptoSlashR("realm=", parse, 256);
            if (parse.getCharacterAt(0) == '"')
            {
                parse.increment();
            }
            int end = parse.iTelStrstr("\"");
            if (end < 0)
            {
                end = parse.iTelStrstr(",");
            }
            provider.authRealm.reset();
            provider.authRealm.append(parse, end);
            // Opaque and qop are cleared first, so a challenge without them leaves them empty and
            // the digest omits them.
            provider.authOpaque.reset();
            parse.reset();
            if (message.getStrValueUptoSlashR("opaque=", parse, 256))
            {
                if (parse.getCharacterAt(0) == '"')
                {
                    parse.increment();
                }
                end = parse.iTelStrstr("\"");
                if (end < 0)
                {
                    end = parse.iTelStrstr(",");
                }
                provider.authOpaque.reset();
                provider.authOpaque.append(parse, end);
            }
            parse.reset();
            message.getStrValueUptoSlashR("nonce=", parse, 256);
            if (parse.getCharacterAt(0) == '"')
            {
                parse.increment();
            }
            end = parse.iTelStrstr("\"");
            if (end < 0)
            {
                end = parse.iTelStrstr(",");
            }
            provider.authNonce.reset();
            provider.authNonce.append(parse, end);
            provider.authQop.reset();
            parse.reset();
            if (message.getStrValueUptoSlashR("qop=", parse, 256))
            {
                if (parse.getCharacterAt(0) == '"')
                {
                    parse.increment();
                }
                end = parse.iTelStrstr("\"");
                if (end < 0)
                {
                    end = parse.iTelStrstr(",");
                }
                provider.authQop.reset();
                provider.authQop.append(parse, end);
            }
            // REGISTER challenge: the next registration carries the digest, and the retry delay is
            // set to 0.
            if (challengedMethod == 0)
            {
                provider.registrationTimer.setRetryDelay(0);
                return;
            }
            // INVITE challenge before media has started: the challenged INVITE is ACKed with its
            // own CSeq, the thread pauses 100 ms, and the INVITE is re-sent with the next CSeq and
            // credentials. With callCSeq 5, the ACK carries 5, the new INVITE carries 6, and
            // inviteCSeq and callCSeq both end at 6.
            if (challengedMethod == 1)
            {
                parse.reset();
                message.getStrValueUptoSlashR("To: <sip:", parse, 200);
                provider.localTag.reset();
                parse.getStrValueUptoSlashR("tag=", provider.localTag, 74);
                parse.reset();
                message.getStrValueUptoSlashR("branch=", parse, 99);
                int semicolon = parse.iTelStrstr(";");
                provider.branchId.reset();
                provider.branchId.append(parse, semicolon);
                ByteArray branch = provider.branchId;
                if (!provider.mediaStarted)
                {
                    int savedCSeq = provider.callCSeq;
                    provider.callCSeq = cSeq;
                    // sendInvite copies its argument into remoteUser, so a separate copy is passed
                    // rather than remoteUser itself.
                    ByteArray target = new ByteArray(provider.remoteUser.length);
                    target.copy(provider.remoteUser);
                    if (provider.ivrCall)
                    {
                        // The IVR extension object is passed as it is; sendInvite tests it by
                        // identity and then leaves remoteUser unchanged.
                        target = provider.stunInfo.IVR_EXTENSION;
                    }
                    ByteArray ack = provider.sendBuffer;
                    ack.reset();
                    ack.append("ACK sip:");
                    ack.append(target);
                    ack.append("@");
                    provider.appendHost(ack);
                    ack.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ");
                    ack.append(provider.localIp);
                    ack.append(':');
                    ack.append(provider.localPort);
                    ack.append(";rport;branch=");
                    ack.append(branch).append("\r\n");
                    ack.append("From: ");
                    ack.append(provider.callerId);
                    ack.append(" <sip:");
                    ack.append(provider.userName);
                    ack.append('@');
                    provider.appendHost(ack);
                    ack.append(">;tag=");
                    ack.append(provider.callTag).append("\r\n");
                    ack.append("To: <sip:");
                    ack.append(target);
                    ack.append('@');
                    provider.appendHost(ack);
                    if (provider.localTag.length == 0)
                    {
                        // No To tag is written when the challenge carried none.
                        ack.append(">\r\n");
                    }
                    else
                    {
                        ack.append(">;tag=");
                        ack.append(provider.localTag).append("\r\n");
                    }
                    ack.append("Call-ID: ");
                    ack.append(provider.callIdBase);
                    ack.append('@');
                    ack.append(provider.localIp).append("\r\n");
                    ack.append("CSeq: ");
                    ack.append(provider.callCSeq);
                    ack.append(" ACK\r\nMax-Forwards: 70\r\nUser-Agent: ").append(provider.userAgent)
                            .append("\r\nContent-Length: 0\r\n\r\n");
                    provider.transmitBuffer(provider.sipSocket);
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    provider.callCSeq++;
                    provider.sendInvite(target);
                    provider.inviteCSeq = provider.callCSeq;
                    provider.callCSeq = savedCSeq + 1;
                    // Cleared so that a further challenged retry reuses the branch of the INVITE
                    // just sent.
                    provider.newTransaction = false;
                }
                return;
            }
            // BYE challenge: the BYE is re-sent, and now carries credentials because
            // byeAuthPending is set.
            if (challengedMethod == 2)
            {
                provider.sendBye();
            }
            return;
        }
        // Peer hangs up: the call is closed first, then the BYE gets its 200.
        if (message.startsWith("BYE sip:"))
        {
            provider.registrationTimer.setRetryDelay(500);
            provider.onDisconnected();
            provider.sendOk(message);
            return;
        }
        // Peer cancels a ringing call. The CANCEL gets a 200, sent from sendBuffer before the
        // buffer is reused; the INVITE then gets 487 Request Terminated, echoing the CANCEL's
        // headers with CSeq method INVITE.
        if (message.startsWith("CANCEL sip:"))
        {
            provider.onDisconnected();
            provider.sendOk(message);
            ByteArray reply = provider.sendBuffer;
            reply.reset();
            ByteArray header = new ByteArray(150);
            reply.append("SIP/2.0 487 Request Terminated\r\n");
            message.getStrUptoSlashR(new ByteArray("Via:"), header, 150);
            reply.append(header).append("\r\n");
            header.reset();
            if (!provider.routeSet.isEmpty())
            {
                reply.append("Route: ");
                reply.append(provider.routeSet).append("\r\n");
            }
            message.getStrUptoSlashR(new ByteArray("From:"), header, 150);
            reply.append(header).append("\r\n");
            header.reset();
            message.getStrUptoSlashR(new ByteArray("To:"), header, 150);
            reply.append(header).append("\r\n");
            header.reset();
            message.getStrUptoSlashR(new ByteArray("Call-ID:"), header, 150);
            if (header.isEmpty())
            {
                message.getStrUptoSlashR(new ByteArray("Call-Id:"), header, 150);
            }
            reply.append(header).append("\r\n");
            header.reset();
            message.getStrUptoSlashR(new ByteArray("Max-Forwards:"), header, 150);
            if (!header.isEmpty())
            {
                reply.append(header).append("\r\n");
            }
            header.reset();
            reply.append("CSeq: ");
            reply.append(cSeq);
            reply.append(" INVITE\r\n");
            reply.append("Content-Length: 0\r\n\r\n");
            provider.transmitBuffer(provider.sipSocket);
            return;
        }
        // 487 to our cancelled INVITE: it is ACKed with the peer's To tag and the call is closed.
        if (statusCode == 487)
        {
            parse.reset();
            message.getStrValueUptoSlashR("To:", parse, 300);
            ByteArray toValue = new ByteArray(300);
            parse.getStrValueUptoSlashR("<sip:", toValue, 300);
            provider.localTag.reset();
            toValue.getStrValueUptoSlashR("tag=", provider.localTag, 74);
            provider.sendAckForCall(provider.remoteUser, cSeq, message);
            provider.onDisconnected();
            return;
        }
        // 423 Interval Too Brief to REGISTER: Min-Expires is read and the retry delay set to 0.
        if (statusCode == 423 && parse.iTelStrstr("REGISTER") >= 0)
        {
            provider.parseExpires(message);
            provider.registrationTimer.setRetryDelay(0);
        }
    }

    /**
     * Writes the SDP offer or answer: fixed session ids, localIp as origin and connection address,
     * and audio on localMediaPort with payload 18 and telephone-event 101. A non-zero audioSetting
     * names the codec G729 and zero names G729a. ptime is frames per packet times 10, so 3 frames
     * give 'a=ptime:30'.
     */
    private void appendSdp(ByteArray sdp)
    {
        sdp.append("v=0\r\n");
        sdp.append("o=- 22469580 22469580 IN IP4 ");
        sdp.append(localIp);
        sdp.append("\r\n");
        sdp.append("s=").append(userAgent).append("\r\n");
        sdp.append("c=IN IP4 ");
        sdp.append(localIp).append("\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("m=audio ");
        sdp.append(localMediaPort);
        sdp.append(" RTP/AVP 18 101").append("\r\n");

        if (stunInfo.audioSetting != 0)
        {
            sdp.append("a=rtpmap:18 G729/8000").append("\r\n");
        }
        else
        {
            sdp.append("a=rtpmap:18 G729a/8000").append("\r\n");
        }
        sdp.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15").append("\r\n");
        sdp.append("a=ptime:");
        sdp.append(stunInfo.OUTGOING_FRAME_PER_PACKET * 10);
        sdp.append("\r\n");
        sdp.append("a=sendrecv").append("\r\n");
    }

    /**
     * Reads an SMS server reply: a 2-byte message type, then attributes of 2-byte type, 2-byte
     * length and value. Attribute 0x0403 text goes to the info line and 0x0102 names the
     * recipient; message type 0x0401 reports the message sent and 0x0402 reports it failed. A
     * truncated attribute header, or a value longer than the remaining bytes, ends parsing.
     */
    static void processSmsResponse(SipProvider provider, ByteArray response)
    {
        int index = 2;
        Log.d("MobileDialer", "processSmsResponse Enter: " + response.toString());
        if (response.length < 2)
        {
            return;
        }
        int messageType = ((response.charAt(0) & 0xff) << 8) | (response.charAt(1) & 0xff);
        String recipient = "";
        while (index < response.length)
        {
            if (index + 4 > response.length)
            {
                break;
            }
            int attributeType = ((response.charAt(index++) & 0xff) << 8) | (response.charAt(index++) & 0xff);
            int attributeLength = ((response.charAt(index++) & 0xff) << 8) | (response.charAt(index++) & 0xff);
            if (attributeLength > response.length - index)
            {
                break;
            }
            // Values are decoded with the platform default charset.
            String value = new String(response.arr, response.offset + index, attributeLength);
            index += attributeLength;
            if (attributeType == 0x0403)
            {
                provider.gui.setInfoText(value);
                continue;
            }
            if (attributeType == 0x0102)
            {
                recipient = value;
            }
        }
        switch (messageType)
        {
            case 0x0401:
                provider.gui.setStatus("SMS Send");
                break;
            case 0x0402:
                provider.gui.setStatus("SMS Failed");
                break;
            default:
                break;
        }
        // The recipient is added to the display only when present. The info line is cleared at the
        // end either way, which also replaces any 0x0403 text shown above.
        if (recipient.length() > 0)
        {
            provider.gui.updateDisplay(" to ", true);
            provider.gui.updateDisplay(recipient, true);
        }
        provider.gui.setInfoText("");
    }

    /**
     * Builds and sends an INVITE to requestUri at the switch. The From tag is new unless a
     * challenge is pending, and the Via branch is new only when newTransaction is set. Call-ID is
     * rebuilt into callId from callIdBase, so retries within one call share a Call-ID. A pending
     * 401 or 407 adds digest credentials once and clears the flag, and the SDP body's length goes
     * into Content-Length.
     */
    void sendInvite(ByteArray requestUri)
    {
        sendBuffer.reset();

        // Identity test: only the IVR extension object itself leaves remoteUser unchanged; the
        // same text held in another buffer is still copied.
        if (requestUri != stunInfo.IVR_EXTENSION)
        {
            remoteUser.copy(requestUri);
        }
        if (!inviteAuthPending)
        {
            callTag.copy("111".getBytes());
            appendRandomTag(callTag);
        }
        sendBuffer.append("INVITE sip:");
        sendBuffer.append(requestUri);
        sendBuffer.append('@');

        appendHost(sendBuffer);
        sendBuffer.append(" SIP/2.0\r\n");

        sendBuffer.append("Via: SIP/2.0/UDP ");
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        sendBuffer.append(";rport;branch=");
        if (newTransaction)
        {
            branchValue.copy("z9hG4bK4509".getBytes());
            appendRandomTag(branchValue);
        }
        sendBuffer.append(branchValue).append("\r\n");
        sendBuffer.append("From: ");
        sendBuffer.append(callerId);
        sendBuffer.append(" <sip:");
        sendBuffer.append(userName);
        sendBuffer.append("@");
        appendHost(sendBuffer);
        sendBuffer.append(">;tag=");
        sendBuffer.append(callTag).append("\r\n");

        sendBuffer.append("To: <sip:");
        sendBuffer.append(requestUri);
        sendBuffer.append('@');
        appendHost(sendBuffer);
        sendBuffer.append(">\r\n");
        sendBuffer.append("Call-ID: ");
        callId.reset();
        callId.append(callIdBase).append("@").append(localIp);
        sendBuffer.append(callId).append("\r\n");

        sendBuffer.append("CSeq: ");
        sendBuffer.append(callCSeq);
        sendBuffer.append(" INVITE\r\n");
        sendBuffer.append("Max-Forwards: 70").append("\r\n");

        if (inviteAuthPending)
        {
            if (inviteAuthStatus == 401 || inviteAuthStatus == 407)
            {
                // The INVITE digest uses local buffers and its own nonce count. HA2 covers
                // 'INVITE:sip:' plus the full request URI, and with qop the challenged qop text is
                // hashed rather than a fixed 'auth'.
                ByteArray credentials = new ByteArray(130);
                ByteArray methodUri = new ByteArray(130);
                ByteArray credentialsHash = new ByteArray(35);
                ByteArray methodUriHash = new ByteArray(35);
                ByteArray response = new ByteArray(35);
                ByteArray responseSource = new ByteArray(150);

                credentials.append(userName);
                credentials.append(':');
                credentials.append(authRealm);
                credentials.append(':');
                credentials.append(password);

                methodUri.append("INVITE:sip:");
                methodUri.append(requestUri);
                methodUri.append('@');
                appendHost(methodUri);
                ByteArrayCoder.md5(credentialsHash, credentials);
                ByteArrayCoder.md5(methodUriHash, methodUri);

                responseSource.append(credentialsHash);
                responseSource.append(':');
                responseSource.append(authNonce);
                responseSource.append(':');
                if (!authQop.isEmpty())
                {
                    inviteNonceCount++;
                    responseSource.append(String.format("%08x", inviteNonceCount));
                    responseSource.append(':');
                    responseSource.append(cnonce);
                    responseSource.append(':').append(authQop).append(':');
                }
                responseSource.append(methodUriHash);

                ByteArrayCoder.md5(response, responseSource);

                if (inviteAuthStatus == 407)
                {
                    sendBuffer.append("Proxy-Authorization: Digest username=\"");
                }
                else if (inviteAuthStatus == 401)
                {
                    sendBuffer.append("Authorization: Digest username=\"");
                }
                sendBuffer.append(userName);
                sendBuffer.append("\", realm=\"");
                sendBuffer.append(authRealm);
                sendBuffer.append("\", nonce=\"");
                sendBuffer.append(authNonce);
                sendBuffer.append("\", uri=\"sip:");
                sendBuffer.append(requestUri);
                sendBuffer.append('@');
                appendHost(sendBuffer);
                sendBuffer.append("\", response=\"");
                sendBuffer.append(response);
                sendBuffer.append("\", algorithm=MD5");
                if (!authQop.isEmpty())
                {
                    sendBuffer.append(", cnonce=\"").append(cnonce).append('"');
                }
                if (!authOpaque.isEmpty())
                {
                    sendBuffer.append(", opaque=\"").append(authOpaque).append('"');
                }
                if (!authQop.isEmpty())
                {
                    sendBuffer.append(", qop=").append(authQop)
                            .append(String.format(", nc=%08x", inviteNonceCount));
                }
                sendBuffer.append("\r\n");
            }
            inviteAuthPending = false;
        }
        sendBuffer.append("Contact: ");
        sendBuffer.append(callerId);
        sendBuffer.append(" <sip:");
        sendBuffer.append(userName);
        sendBuffer.append('@');
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        sendBuffer.append(">\r\nExpires: 240\r\nUser-Agent: ");
        sendBuffer.append(userAgent).append("\r\n");
        sendBuffer.append("Content-Length: ");
        // The SDP is built first so that its length can go into Content-Length.
        ByteArray sdp = new ByteArray(1400);
        appendSdp(sdp);
        sendBuffer.append(sdp.length);
        sendBuffer.append(
                "\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\n");
        sendBuffer.append("Content-Type: application/sdp\r\n\r\n");
        sendBuffer.append(sdp);

        // The IMEI and RTP option markers follow the SDP text directly, with no separators between
        // them.
        if (stunInfo.allowIMEISend && !imei.isEmpty())
        {
            sendBuffer.append("IMEI=");
            sendBuffer.append(imei);
        }
        if (stunInfo.useTCPforRTP)
        {
            sendBuffer.append("RTP_Prot:1");
        }
        if (stunInfo.randomOutgoingPacket)
        {
            sendBuffer.append("RTP_Rand:1");
        }
        if (stunInfo.duplicateOutgoingPacket)
        {
            sendBuffer.append("RTP_Dup:1");
        }

        transmitBuffer(sipSocket);
    }

    /**
     * Appends three decimal digits drawn from CallLogFormatter.randomInt, so '111' becomes, for
     * example, '111482'; used for tags and branches.
     */
    static void appendRandomTag(ByteArray buffer)
    {
        buffer.append((char) (CallLogFormatter.randomInt() % 10 + '0'),
                (char) (CallLogFormatter.randomInt() % 10 + '0'),
                (char) (CallLogFormatter.randomInt() % 10 + '0'));
    }

    /**
     * Answers a request with 183 Session Progress, copying its first Via, From, To, Call-ID,
     * Max-Forwards and CSeq lines. The To line always gets ';tag=' plus localTag, whereas sendOk
     * first checks for an existing tag. An INVITE gets SDP, and the RTP option markers are
     * appended in every case.
     */
    void sendSessionProgress(ByteArray sipSignal)
    {
        sendBuffer.reset();
        ByteArray header = new ByteArray(150);

        sendBuffer.append("SIP/2.0 183 Session Progress\r\n");

        sipSignal.getStrUptoSlashR(new ByteArray("Via:"), header, 150);
        sendBuffer.append(header).append("\r\n");
        header.reset();

        if (!routeSet.isEmpty())
        {
            sendBuffer.append("Route: ").append(routeSet).append("\r\n");
        }

        sipSignal.getStrUptoSlashR(new ByteArray("From:"), header, 150);
        sendBuffer.append(header).append("\r\n");
        header.reset();

        sipSignal.getStrUptoSlashR(new ByteArray("To:"), header, 150);
        sendBuffer.append(header);
        header.reset();

        sendBuffer.append(";tag=");
        sendBuffer.append(localTag).append("\r\n");

        sipSignal.getStrUptoSlashR(new ByteArray("Call-ID:"), header, 150);
        if (header.isEmpty())
        {
            sipSignal.getStrUptoSlashR(new ByteArray("Call-Id:"), header, 150);
        }
        sendBuffer.append(header).append("\r\n");
        header.reset();

        sipSignal.getStrUptoSlashR(new ByteArray("Max-Forwards:"), header, 150);
        if (!header.isEmpty())
        {
            sendBuffer.append(header).append("\r\n");
        }
        header.reset();

        sipSignal.getStrUptoSlashR(new ByteArray("CSeq:"), header, 150);
        sendBuffer.append(header).append("\r\n");
        header.reset();

        if (sipSignal.startsWith("INVITE".getBytes()))
        {
            sendBuffer.append("Content-Type: application/sdp\r\n");
            sendBuffer.append("Content-Length: ");
            {
                ByteArray sdp = new ByteArray(1400);
                appendSdp(sdp);
                sendBuffer.append(sdp.length).append("\r\n\r\n");
                sendBuffer.append(sdp);
            }
        }
        else
        {
            sendBuffer.append("Content-Length: 0\r\n\r\n");
        }

        if (stunInfo.useTCPforRTP)
        {
            sendBuffer.append("RTP_Prot:1");
        }
        if (stunInfo.randomOutgoingPacket)
        {
            sendBuffer.append("RTP_Rand:1");
        }
        if (stunInfo.duplicateOutgoingPacket)
        {
            sendBuffer.append("RTP_Dup:1");
        }
        transmitBuffer(sipSocket);
    }

    // Use this binary protocol to get the balance
    void sendBalanceQuery()
    {
        // Without a balance server port in the profile no query is sent. The length field at
        // offsets 2 and 3 is written last as the total minus 4, and operator code, user name and
        // password follow as items of a marker byte, a tag, a 2-byte length and the value.
        if (stunInfo.balanceServerPort == 0)
        {
            return;
        }
        registerBuffer.reset();
        registerBuffer.appendByte(2);
        registerBuffer.appendByte(1); // Version
        registerBuffer.appendByte(0).append(0); // Length
        registerBuffer.appendByte(1);
        registerBuffer.appendByte(4);
        registerBuffer.appendByte((operatorCode.length >> 8) & 0xff);
        registerBuffer.appendByte(operatorCode.length & 0xff);
        registerBuffer.append(operatorCode);
        registerBuffer.appendByte(1);
        registerBuffer.appendByte(5);
        registerBuffer.appendByte((userName.length >> 8) & 0xff);
        registerBuffer.appendByte(userName.length & 0xff);
        registerBuffer.append(userName);
        registerBuffer.appendByte(1);
        registerBuffer.appendByte(6);
        registerBuffer.appendByte((password.length >> 8) & 0xff);
        registerBuffer.appendByte(password.length & 0xff);
        registerBuffer.append(password);
        registerBuffer.arr[2] = (byte) (((registerBuffer.length - 4) >> 8) & 0xff);
        registerBuffer.arr[3] = (byte) ((registerBuffer.length - 4) & 0xff);
        // The buffer is shared with REGISTER, and it goes through sendPacket, so the profile's
        // encoding applies here too.
        sendPacket(balanceSocket, registerBuffer);
    }

    /**
     * Answers a request with 200 OK. Every Via line is echoed in order, a To tag is added only
     * when the request's To has none, and Contact names this client. Answering an INVITE adds SDP
     * and the RTP option markers; other requests get an empty body.
     */
    void sendOk(ByteArray sipSignal)
    {
        sendBuffer.reset();
        lineBuffer.reset();

        sendBuffer.append("SIP/2.0 200 OK\r\n");

        // Walks a read-only view from the first 'Via:' and advances it by each copied line's
        // length, so stacked Via lines are all echoed in the order received.
        ByteArray viaCursor = sipSignal.readOnlyCopy();
        viaCursor.forward(sipSignal.iTelStrstr(new ByteArray("Via:")));
        while (viaCursor.getStrUptoSlashR(new ByteArray("Via:"), lineBuffer, 150))
        {
            sendBuffer.append(lineBuffer).append("\r\n");
            viaCursor.forward(lineBuffer.length);
            lineBuffer.reset();
        }

        sipSignal.getStrUptoSlashR(new ByteArray("From:"), lineBuffer, 150);
        sendBuffer.append(lineBuffer).append("\r\n");
        lineBuffer.reset();

        sipSignal.getStrUptoSlashR(new ByteArray("To:"), lineBuffer, 150);
        sendBuffer.append(lineBuffer);
        if (lineBuffer.iTelStrstr(new ByteArray("tag=")) < 0)
        {
            sendBuffer.append(";tag=");
            sendBuffer.append(localTag);
        }
        lineBuffer.reset();

        sendBuffer.append("\r\n");

        sipSignal.getStrUptoSlashR(new ByteArray("Call-ID:"), lineBuffer, 150);
        if (lineBuffer.isEmpty())
        {
            sipSignal.getStrUptoSlashR(new ByteArray("Call-Id:"), lineBuffer, 150);
        }
        sendBuffer.append(lineBuffer).append("\r\n");
        lineBuffer.reset();

        sendBuffer.append("Contact: ");
        sendBuffer.append(callerId);
        sendBuffer.append(" <sip:");
        sendBuffer.append(userName);
        sendBuffer.append('@');
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        sendBuffer.append('>').append("\r\n");

        sipSignal.getStrUptoSlashR(new ByteArray("Max-Forwards:"), lineBuffer, 150);
        if (!lineBuffer.isEmpty())
        {
            sendBuffer.append(lineBuffer).append("\r\n");
        }
        lineBuffer.reset();

        sipSignal.getStrUptoSlashR(new ByteArray("CSeq:"), lineBuffer, 150);
        sendBuffer.append(lineBuffer).append("\r\n");
        lineBuffer.reset();

        if (sipSignal.startsWith("INVITE".getBytes()))
        {
            sendBuffer.append("Content-Type: application/sdp\r\n");
            sendBuffer.append("Content-Length: ");
            {
                ByteArray sdp = new ByteArray(1400);
                appendSdp(sdp);
                sendBuffer.append(sdp.length).append("\r\n\r\n");
                sendBuffer.append(sdp);
            }
            if (stunInfo.useTCPforRTP)
            {
                sendBuffer.append("RTP_Prot:1");
            }
            if (stunInfo.randomOutgoingPacket)
            {
                sendBuffer.append("RTP_Rand:1");
            }
            if (stunInfo.duplicateOutgoingPacket)
            {
                sendBuffer.append("RTP_Dup:1");
            }
        }
        else
        {
            sendBuffer.append("Content-Length: 0\r\n\r\n");
        }

        transmitBuffer(sipSocket);
    }

    /**
     * Reads the registration interval from Min-Expires, then Expires, then an 'expires='
     * parameter. Min-Expires is tried first because 'Expires: ' also matches inside 'Min-Expires:
     * '. Up to 50 characters are scanned: digits accumulate, other characters are skipped, and a
     * CR ends the value, which is passed to the timer with result 1; 'Expires: 3600' and CR give
     * 3600. registerExpires is overwritten once a header is found even if no CR follows within 50
     * characters, in which case the result is 0.
     */
    int parseExpires(ByteArray buffer)
    {
        int pos = buffer.iTelStrstr(new ByteArray("Min-Expires: "));
        if (pos >= 0)
        {
            pos += 13;
        }
        else
        {
            pos = buffer.iTelStrstr(new ByteArray("Expires: "));
            if (pos >= 0)
            {
                pos += 9;
            }
            else
            {
                pos = buffer.iTelStrstr(new ByteArray("expires="));
                if (pos >= 0)
                {
                    pos += 8;
                }
            }
        }
        if (pos >= 0)
        {
            registerExpires = 0;
            ByteArray value = buffer.readOnlyCopy();
            value.forward(pos);
            for (int i = 0; i < 50; i++)
            {
                if (value.charAt(i) == '\r')
                {
                    registrationTimer.setExpiry(registerExpires);
                    return 1;
                }
                else if (value.charAt(i) >= '0' && value.charAt(i) <= '9')
                {
                    registerExpires = registerExpires * 10 + (value.charAt(i) - '0');
                }
            }
        }
        return 0;
    }

    /**
     * Cancels our pending INVITE. It reuses the INVITE's Via branch and CSeq number, since a
     * CANCEL must match the INVITE transaction, and it targets the peer's Contact when one is
     * known. A trailing '>' is trimmed from remoteContact in place, so repeated calls produce the
     * same text.
     */
    private void sendCancel()
    {
        sendBuffer.reset();

        if (!remoteContact.isEmpty())
        {
            if (remoteContact.endCharacter() == '>')
            {
                remoteContact.length--;
            }
            sendBuffer.append("CANCEL sip:");
            sendBuffer.append(remoteContact);
        }
        else
        {
            sendBuffer.append("CANCEL sip:");
            sendBuffer.append(remoteUser);
            sendBuffer.append('@');
            appendHost(sendBuffer);
        }
        sendBuffer.append(" SIP/2.0\r\n");

        sendBuffer.append("Via: SIP/2.0/UDP ");
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        sendBuffer.append(";").append("branch=");
        sendBuffer.append(branchValue).append("\r\n");
        sendBuffer.append("From: ");
        sendBuffer.append(callerId);
        sendBuffer.append(" <sip:");
        sendBuffer.append(userName);
        sendBuffer.append("@");
        appendHost(sendBuffer);
        sendBuffer.append(">;tag=");
        sendBuffer.append(callTag).append("\r\n");

        sendBuffer.append("To: <sip:");
        sendBuffer.append(remoteUser);
        sendBuffer.append('@');
        appendHost(sendBuffer);
        sendBuffer.append('>').append("\r\n");

        sendBuffer.append("Call-ID: ");
        if (!callId.isEmpty())
        {
            sendBuffer.append(callId).append("\r\n");
        }
        else
        {
            sendBuffer.append(callIdBase);
            sendBuffer.append('@').append(localIp).append("\r\n");
        }
        sendBuffer.append("CSeq: ");
        sendBuffer.append(inviteCSeq);
        sendBuffer.append(" CANCEL\r\n");
        sendBuffer.append("Max-Forwards: 70").append("\r\n");

        if (!routeSet.isEmpty())
        {
            sendBuffer.append("Route: ");
            sendBuffer.append(routeSet).append("\r\n");
        }

        sendBuffer.append("\r\n");
        transmitBuffer(sipSocket);
    }

    /**
     * Ends an established call with a BYE whose CSeq is one above inviteCSeq, so an INVITE with
     * CSeq 6 gives BYE 7. Target and Route follow the same strict-routing rule as sendAck. For
     * calls we placed, From carries callTag and To the peer's tag. For an answered incoming call,
     * the stored INVITE's To becomes From with our tag added, and its From becomes To. A pending
     * BYE challenge adds digest credentials built like REGISTER's, with 'BYE:sip:' plus the switch
     * host.
     */
    final void sendBye()
    {
        sendBuffer.reset();
        ByteArray byeRouteSet = new ByteArray(200);
        if (!remoteContact.isEmpty())
        {
            if (remoteContact.endCharacter() == '>')
            {
                remoteContact.length--;
            }
            sendBuffer.append("BYE sip:");
            sendBuffer.append(remoteContact);
        }
        else
        {
            sendBuffer.append("BYE sip:");
            sendBuffer.append(remoteUser);
            sendBuffer.append('@');
            appendHost(sendBuffer);
        }
        if (!routeSet.isEmpty())
        {
            int cursorPosition;
            ByteArray routString = routeSet.readOnlyCopy();
            for (cursorPosition = 0; !routString.isEmpty(); routString.increment())
            {
                if (routString.startCharacter() == '<')
                {
                    routString.increment();
                    break;
                }
            }
            for (; routString.getCharacterAt(cursorPosition) != 0
                   && routString.getCharacterAt(cursorPosition) != '>'; cursorPosition++)
                ;
            boolean looseRouting = false;
            for (int p = 0; p < cursorPosition - 2; p++)
            {
                if (routString.getCharacterAt(p) == ';'
                    && routString.getCharacterAt(p + 1) == 'l'
                    && routString.getCharacterAt(p + 2) == 'r')
                {
                    looseRouting = true;
                    break;
                }
            }
            if (!looseRouting)
            {
                sendBuffer.reset();
                sendBuffer.append("BYE sip:");
                sendBuffer.append(routString, cursorPosition);
                int i;
                for (i = 0; routString.getCharacterAt(cursorPosition + 1 + i) != 0; i++)
                {
                    byeRouteSet.appendByte(routString.getCharacterAt(cursorPosition + 1 + i));
                }
                if (i == 0)
                {
                    byeRouteSet.append('<');
                }
                else
                {
                    byeRouteSet.append(",<");
                }
                if (!remoteContact.isEmpty())
                {
                    byeRouteSet.append("sip:");
                    byeRouteSet.append(remoteContact);
                }
                else
                {
                    byeRouteSet.append(remoteUser);
                    byeRouteSet.append('@');
                    appendHost(byeRouteSet);
                }
                byeRouteSet.append('>');
            }
        }
        sendBuffer.append(" SIP/2.0\r\n");

        sendBuffer.append("Via: SIP/2.0/UDP ");
        sendBuffer.append(localIp);
        sendBuffer.append(':');
        sendBuffer.append(localPort);
        // The Via branch is the same fixed value for every BYE.
        sendBuffer.append(";branch=z9hG4bK21400").append("\r\n");

        // An empty or absent stored INVITE means this side placed the call.
        if (pendingInvite == null || pendingInvite.isEmpty())
        {
            sendBuffer.append("From: ");
            sendBuffer.append(callerId);
            sendBuffer.append(" <sip:");
            sendBuffer.append(userName);
            sendBuffer.append('@');
            appendHost(sendBuffer);
            sendBuffer.append(">;tag=");
            sendBuffer.append(callTag);
            sendBuffer.append("\r\nTo: <sip:");
            sendBuffer.append(remoteUser);
            sendBuffer.append('@');
            appendHost(sendBuffer);
            sendBuffer.append('>');
            {
                sendBuffer.append(";tag=");
                sendBuffer.append(localTag);
            }
            sendBuffer.append("\r\n");
        }
        else
        {
            ByteArray header = new ByteArray(200);
            pendingInvite.getStrValueUptoSlashR(new ByteArray("To:"), header, 199);
            sendBuffer.append("From:");
            sendBuffer.append(header);
            sendBuffer.append(";tag=");
            sendBuffer.append(localTag).append("\r\n");

            header.reset();
            pendingInvite.getStrValueUptoSlashR(new ByteArray("From:"), header, 199);
            sendBuffer.append("To:");
            sendBuffer.append(header).append("\r\n");
        }

        sendBuffer.append("Call-ID: ");
        if (!callId.isEmpty())
        {
            sendBuffer.append(callId).append("\r\n");
        }
        else
        {
            sendBuffer.append(callIdBase);
            sendBuffer.append('@');
            sendBuffer.append(localIp).append("\r\n");
        }

        sendBuffer.append("CSeq: ");
        sendBuffer.append(inviteCSeq + 1);
        sendBuffer.append(" BYE\r\n");
        sendBuffer.append("Max-Forwards: 70").append("\r\n");
        if (!routeSet.isEmpty())
        {
            if (!byeRouteSet.isEmpty())
            {
                sendBuffer.append("Route: ").append(byeRouteSet).append("\r\n");
            }
            else
            {
                sendBuffer.append("Route: ").append(routeSet).append("\r\n");
            }
        }
        if (byeAuthPending && (byeAuthStatus == 401 || byeAuthStatus == 407))
        {
            ha1Input.reset();
            ha2Input.reset();
            ha1.reset();
            ha2.reset();
            responseInput.reset();
            digestResponse.reset();
            ha1Input.append(userName);
            ha1Input.append(':');
            ha1Input.append(authRealm);
            ha1Input.append(':');
            ha1Input.append(password);

            ha2Input.append("BYE:sip:");
            appendHost(ha2Input);
            ByteArrayCoder.md5(ha1, ha1Input);
            ByteArrayCoder.md5(ha2, ha2Input);

            responseInput.append(ha1);
            responseInput.append(':');
            responseInput.append(authNonce);
            responseInput.append(':');
            if (!authQop.isEmpty())
            {
                authNonceCount++;
                responseInput.append(String.format("%08x", authNonceCount));
                responseInput.append(':');
                responseInput.append(cnonce);
                responseInput.append(":auth:");
            }
            responseInput.append(ha2);

            ByteArrayCoder.md5(digestResponse, responseInput);

            if (byeAuthStatus == 407)
            {
                sendBuffer.append("Proxy-Authorization: Digest username=\"");
            }
            else if (byeAuthStatus == 401)
            {
                sendBuffer.append("Authorization: Digest username=\"");
            }
            sendBuffer.append(userName);
            sendBuffer.append("\", realm=\"");
            sendBuffer.append(authRealm);
            sendBuffer.append("\", nonce=\"");
            sendBuffer.append(authNonce);
            sendBuffer.append("\", uri=\"sip:");
            appendHost(sendBuffer);
            sendBuffer.append("\", response=\"");
            sendBuffer.append(digestResponse);
            sendBuffer.append("\", algorithm=MD5");
            if (!authQop.isEmpty())
            {
                sendBuffer.append(", cnonce=\"").append(cnonce).append('"');
            }
            if (!authOpaque.isEmpty())
            {
                sendBuffer.append(", opaque=\"").append(authOpaque).append('"');
            }
            if (!authQop.isEmpty())
            {
                sendBuffer.append(String.format(", qop=auth, nc=%08x", authNonceCount));
            }
            sendBuffer.append("\r\n");
            byeAuthPending = false;
        }

        sendBuffer.append("\r\n");
        transmitBuffer(sipSocket);
    }

    /**
     * Builds the fallback-mode login request. Four random bytes form a mask. Items follow, each
     * two type bytes, a 2-byte length and a value: the operator code, the IMEI when known, the
     * AppInfo version text, and a 4-byte client key sent with its lowest byte zeroed. Every byte
     * after the mask is XORed with mask byte i % 4, which processStunResponse undoes with its
     * 4-byte header in fallback mode, and random trailing bytes are then appended unmasked.
     */
    void buildLoginPacket(ByteArray builder)
    {
        builder.reset();
        for (int i = 0; i < 4; i++)
        {
            builder.appendByte(CallLogFormatter.randomInt() % 100);
        }

        builder.appendByte(-128);
        builder.appendByte(0x00);

        builder.appendByte((operatorCode.length >> 8) & 0xff);
        builder.appendByte(operatorCode.length & 0xff);
        builder.append(operatorCode);

        if (!imei.isEmpty())
        {
            builder.appendByte(0x90);
            builder.appendByte(0x10);
            builder.appendByte((imei.length >> 8) & 0xff);
            builder.appendByte(imei.length & 0xff);
            builder.append(imei);
        }

        builder.appendByte(0x90);
        builder.appendByte(0x11);
        ByteArray appId = new ByteArray(AppInfo.version);
        builder.appendByte((appId.length >> 8) & 0xff);
        builder.appendByte(appId.length & 0xff);
        builder.append(appId);

        builder.appendByte(0x38);
        builder.appendByte(0x00);
        builder.appendByte(0x00);
        builder.appendByte(0x04);
        int key = ITelMobileDialerGUI.getClientKey();
        builder.appendByte((key >> 24) & 0xff);
        builder.appendByte((key >> 16) & 0xff);
        builder.appendByte((key >> 8) & 0xff);
        builder.appendByte(0x00);

        // Byte 9, for example, is XORed with mask byte 1.
        for (int i = 4; i < builder.length; i++)
        {
            builder.arr[i] = (byte) ((builder.arr[i] ^ (builder.arr[i % 4])) & 0xff);
        }

        int padding = CallLogFormatter.randomInt() % 100;
        for (int i = 0; i < padding; i++)
        {
            builder.appendByte(CallLogFormatter.randomInt());
        }
    }

    /**
     * Closes whatever call is active and logs it. An unanswered incoming call is saved as missed
     * (type 2). A call in any other active state is saved with its talk time, which is 0 if it
     * never reached 200 OK; IVR calls are not saved. Media is then closed, the state returns to
     * READY and the stored INVITE is dropped, so a repeated call logs nothing.
     */
    synchronized void onDisconnected()
    {
        gui.beforeDisconnect();
        gui.clearCallDisplay();
        Log.d("MobileDialer", "SIPProvider.fireDisconnectedEvent enter");
        // A balance query goes out after every call.
        sendBalanceQuery();
        gui.ringer.stopRinging();

        incomingCall = false;
        if (audioPaused)
        {
            if (audioPlayer != null)
            {
                audioPlayer.requestRbt();
            }
            audioPaused = false;
        }

        if (callState == CallState.INCOMING)
        {
            gui.setStatus("Missed Call");
            if (currentCallRecord != null)
            {
                currentCallRecord.type = 2;
                currentCallRecord.startTime = System.currentTimeMillis();
                gui.database.addRecord(currentCallRecord);
            }
        }
        else if (!(callState == CallState.READY || callState == CallState.INITIATING))
        {
            gui.setStatus("Registered");
            gui.setRegistered(true);

            if (!ivrCall && currentCallRecord != null)
            {
                // Talk time runs from the 200 OK stamp set in onConnected: a call ending 65 s
                // later stores 65000 ms.
                currentCallRecord.duration = callState != CallState._200_OK ? 0L :
                    (System.currentTimeMillis() - currentCallRecord.startTime);
                gui.database.addRecord(currentCallRecord);
            }
        }
        currentCallRecord = null;
        if (ivrCall)
        {
            ivrCall = false;
        }

        if (mediaStarted)
        {
            if (mediaSocket != null)
            {
                mediaSocket.close();
                mediaSocket = null;
            }
            if (mediaSession != null)
            {
                mediaSession.stopStreaming();
                mediaSession.release();
            }
            mediaStarted = false;
            if (audioPlayer != null)
            {
                audioPlayer.requestRbt();
            }
        }

        callState = CallState.READY;
        pendingInvite = null;
        gui.setInfoText("");
        gui.afterDisconnect();
        // The failure count is cleared and the retry delay set to 0 after every call.
        registerFailures = 0;
        registrationTimer.setRetryDelay(0);
    }

    /**
     * Extracts a balance from one of three header styles and shows it as 'Balance: <amount>
     * <currency>'. The first two styles take the amount up to a space, plus a currency value. The
     * third reads an amount in hundredths up to ';', divides it by 100 so that 428 becomes 4.28,
     * and takes the quoted x-currency. Nothing is shown when none of the headers is present.
     */
    void parseBalance(ByteArray buffer)
    {
        int ibalance = 0;
        balanceAmount.reset();
        balanceCurrency.reset();
        balanceLine.reset();

        // iTelSwitchPlus: Total-Limit=31.887 Currency=TND

        if (buffer.getStrValueUptoSlashR("iTelSwitchPlus:", balanceLine, 0x100))
        {
            if (balanceLine.getStrValueUptoSlashR("Total-Limit=", balanceAmount, 0x100))
            {
                for (int i = 0; i < balanceAmount.length; i++)
                {
                    if (balanceAmount.getCharacterAt(i) == ' ')
                    {
                        balanceAmount.length = i;
                        break;
                    }
                }
            }
            balanceLine.getStrValueUptoSlashR("Currency=", balanceCurrency, 0x100);
            ibalance = 1;
        }
        else if (buffer.getStrValueUptoSlashR("PortaBilling:", balanceLine, 0x100))
        { // PortaBilling:
          // available-funds: 5.0700
          // currency=USD
            if (balanceLine.getStrValueUptoSlashR("available-funds:", balanceAmount, 0x100))
            {
                for (int i = 0; i < balanceAmount.length; i++)
                {
                    if (balanceAmount.getCharacterAt(i) == ' ')
                    {
                        balanceAmount.length = i;
                        break;
                    }
                }
            }

            balanceLine.getStrValueUptoSlashR("currency=", balanceCurrency, 0x100);
            ibalance = 1;
        }
        else if (buffer.getStrValueUptoSlashR("X-Account-Plan:", balanceLine, 0x100))
        { // X-Account-Plan: 428 0;x-currency="USD"
            balanceLine.getStrValueUptoSlashR(" ", balanceAmount, 0x100);

            for (int i = 0; i < balanceAmount.length; i++)
            {
                if (balanceAmount.getCharacterAt(i) == ';')
                {
                    balanceAmount.length = i;
                    break;
                }
            }

            // The amount text must parse as a double.
            double dBalance = Double.parseDouble(balanceAmount.toString());
            dBalance /= 100;
            balanceAmount.reset();
            balanceAmount.append(dBalance);
            balanceLine.getStrValueUptoSlashR("x-currency=\"", balanceCurrency, 0x100);
            for (int i = 0; i < balanceCurrency.length; i++)
            {
                if (balanceCurrency.getCharacterAt(i) == '"')
                {
                    balanceCurrency.length = i;
                    break;
                }
            }
            ibalance = 1;
        }

        if (ibalance != 0)
        {
            balanceLine.reset();
            balanceLine.append("Balance: ").append(balanceAmount).append(' ').append(balanceCurrency);
            processBalanceResponse(balanceLine);
        }
    }

    /**
     * Brings media and the call record in line with the current call state; it is called on
     * provisional and final responses, incoming INVITEs and answering. Media starts once per call,
     * when an SDP address and port are known and mediaStarted is clear: the media socket is bound
     * to localMediaPort if not already open, streaming starts and the player is woken. A changed
     * remote address is passed to the media session. On 200 OK the ringer stops and the record is
     * marked connected with a fresh start time.
     */
    synchronized void onConnected()
    {
        Log.d("MobileDialer", "SIPProvider.fireConnectedEvent enter");

        if (callState == CallState._200_OK)
        {
            incomingCall = false;
            if (audioPaused)
            {
                audioPaused = false;
                audioPlayer.restartPlayback();
            }
        }
        if (currentCallRecord == null)
        {
            currentCallRecord = new CallRecord();
            currentCallRecord.name = gui.getContactName(remoteUser.toString());
            currentCallRecord.number = remoteUser.toString();
            currentCallRecord.startTime = System.currentTimeMillis();
        }
        // Until the call connects, the start time follows the latest event, so talk time counts
        // only from the 200 OK.
        if (!currentCallRecord.connected)
        {
            currentCallRecord.startTime = System.currentTimeMillis();
        }
        if (mediaIp.length > 0 && mediaPort != 0 && !mediaStarted)
        {
            mediaStarted = true;
            mediaAddress = new InetSocketAddress(mediaIp.toString(), mediaPort);
            try
            {
                if (mediaSocket == null)
                {
                    mediaSocket = new DatagramSocket(localMediaPort);
                    audioPlayer.setSocket(mediaSocket);
                }
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }

            mediaSession.startStreaming();
            audioPlayer.wakeUp();
        }
        else if (audioPaused)
        {
            audioPlayer.wakeUp();
        }
        InetSocketAddress tempMediaAddress = new InetSocketAddress(
                mediaIp.toString(), mediaPort);
        Log.e("MobileDialer", "mediaAddress: " + mediaAddress);
        Log.e("MobileDialer", "tempMediaAddress: " + tempMediaAddress);
        // InetSocketAddress equality compares address and port, so only a real change updates the
        // media session.
        if (!tempMediaAddress.equals(mediaAddress))
        {
            Log.e("MobileDialer", "!tempMediaAddress.equals(mediaAddress)");
            mediaAddress = tempMediaAddress;
            mediaSession.updateRemoteAddress();
        }
        if (callState == CallState._200_OK)
        {
            gui.ringer.stopRinging();
            currentCallRecord.connected = true;
            currentCallRecord.startTime = System.currentTimeMillis();
            currentCallRecord.name = gui.getContactName(remoteUser.toString());
            currentCallRecord.number = remoteUser.toString();
            mediaSession.onCallConnected();
            gui.updateCallStatus("connected");
        }
    }

    /**
     * Reads the peer's SDP: the 'c=IN IP4' address (up to 16 characters) and the port digits after
     * 'm=audio ', so 'm=audio 18000 RTP/AVP 18' gives 18000. A port different from the previous
     * one replaces mediaAddress and updates the session. DTMF uses payload 96 when the peer maps
     * telephone-event to 96, otherwise 101. Without an audio line the port becomes 0.
     */
    void parseSdp(ByteArray msg)
    {
        mediaIp.reset();
        msg.getStrValueUptoSlashR("c=IN IP4 ", mediaIp, 16);
        ByteArray audio = new ByteArray(150);
        msg.getStrValueUptoSlashR("m=audio ", audio, 149);
        int orgPort = mediaPort;
        mediaPort = 0;
        for (int i = 0; i < audio.length && audio.charAt(i) >= '0' && audio.charAt(i) <= '9'; i++)
        {
            mediaPort = mediaPort * 10 + audio.charAt(i) - '0';
        }
        if (mediaPort != orgPort)
        {
            mediaAddress = new InetSocketAddress(mediaIp.toString(), mediaPort);
            mediaSession.updateRemoteAddress();
        }
        if (msg.iTelStrstr("a=rtpmap:96 telephone-event/8000") != -1)
        {
            rtpPayloadType = 96;
        }
        else
        {
            rtpPayloadType = 101;
        }
        Log.e("MobileDialer", "mediaIP: " + mediaIp + " mediaPort: " + mediaPort);
    }

    /**
     * Handles a successful registration. The state moves to READY only outside a connected call,
     * and only when it is still INITIATING or after more than 10 failed attempts; otherwise it is
     * kept. registered is then set, the failure count cleared and a balance query sent.
     */
    void onRegistered()
    {
        if (callState != CallState._200_OK &&
            (callState == CallState.INITIATING || registerFailures > 10))
        {
            Log.i("ALEX", "paaisi tore");
            callState = CallState.READY;
            gui.setStatus("Registered");
            gui.setRegistered(true);
            if (!registered)
            {
                gui.setInfoText("");
            }
        }
        registered = true;
        registerFailures = 0;
        sendBalanceQuery();
    }

    /**
     * Reads the serialized profile from the private file STUN_INFO.txt; any read or class error
     * leaves a fresh empty profile. A stored profile with an invalid switch address or port ends
     * in 'Invalid Code' and stop(). Otherwise every server address is rebuilt, with a new random
     * port shift in XOR mode and a non-zero outbound port taking over the switch address, and the
     * waiter on responseLock is released as in processStunResponse.
     */
    void loadStunInfo()
    {
        stunInfo = null;
        try
        {
            ObjectInputStream ois = new ObjectInputStream(gui
                    .openFileInput("STUN_INFO.txt"));
            try
            {
                stunInfo = (StunInfo) ois.readObject();
            }
            finally
            {
                ois.close();
            }
        }
        catch (Exception e)
        {
        }

        if (stunInfo != null)
        {
            if (stunInfo.isSwitchIpIntAndPortInvalid())
            {
                gui.setStatus("Invalid Code");
                gui.onInvalidCode();
                stop();
                gui.setStatus("");
            }
            else
            {
                switchAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.switchIPInt),
                        stunInfo.SWITCH_PORT);
                if (stunInfo.useXorEncoding)
                {
                    switchAddress = new InetSocketAddress(
                            switchAddress.getAddress(), switchAddress.getPort()
                            + 2 + (CallLogFormatter.randomInt() % 20));
                }

                gui.setOperatorName(stunInfo.operatorName.toString());
                gui.setOperatorWebsite(stunInfo.operatorWebsite.toString());

                smsServerAddress = new InetSocketAddress(CallLogFormatter.intToIp(stunInfo.smsServerIP),
                        stunInfo.smsServerPort);
                mobileTopUpAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.mobileTopUpServerIP),
                        stunInfo.mobileTopUpServerPort);
                balanceServerAddress = new InetSocketAddress(
                        CallLogFormatter.intToIp(stunInfo.balanceServerIP),
                        stunInfo.balanceServerPort);

                if (stunInfo.outboundServerPort > 0)
                {
                    switchAddress = new InetSocketAddress(
                            CallLogFormatter.intToIp(stunInfo.outboundServerIP),
                            stunInfo.outboundServerPort);
                }

                waitingForSwitch = false;
                if (!gui.isInBackground())
                {
                    synchronized (responseLock)
                    {
                        responseLock.notify();
                    }
                }
            }
        }
        else
        {
            stunInfo = new StunInfo();
        }
    }

    /**
     * Serializes the profile to the private file STUN_INFO.txt; failures are ignored.
     */
    private void saveStunInfo()
    {
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(gui
                    .openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
            oos.writeObject(stunInfo);
            oos.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Static setter for code outside this class.
     */
    static void clearInitialized(SipProvider provider)
    {
        provider.initialized = false;
    }

    /**
     * Sends the discovery request on a StunSendThread, using sendBuffer. In normal mode it builds
     * a 20-byte header and an attribute section; in fallback mode it sends the login packet from
     * buildLoginPacket. Nothing is sent while operatorCode is null.
     */
    private void sendStunRequest()
    {
        if (operatorCode == null)
        {
            return;
        }
        if (connectionMode == 1)
        {
            boolean xorPrepend = true;
            ByteArray packet = sendBuffer;
            packet.reset();
            if (!registered && callState == CallState.INITIATING && stunInfo.isSwitchIpInvalid())
            {
                gui.setInfoText("Connecting with Server...");
            }
            // The first bytes of the request take one of several random forms
            byte messageType = (byte) (CallLogFormatter.randomInt() % 25);
            // messageType is under 25, and its last digit picks the opening bytes: 0-1 give 00 01,
            // 2-3 give 00 08 and 4-5 give 00 00, each followed by two random bytes under 10; 6-9
            // give four random bytes under 10. 13, for example, gives 00 08 and two random bytes.
            // Sixteen more random bytes then complete the 20-byte header.
            if ((messageType % 10) < 2)
            {
                packet.appendByte(0x00);
                packet.appendByte(0x01);
            }
            else if ((messageType % 10) < 4)
            {
                packet.appendByte(0x00);
                packet.appendByte(0x08);
            }
            else if ((messageType % 10) < 6)
            {
                packet.appendByte(0x00);
                packet.appendByte(0x00);
            }
            else
            {
                for (int i = 0; i < 4; i++)
                {
                    packet.appendByte(CallLogFormatter.randomInt() % 10);
                }
                xorPrepend = false;
            }

            if (xorPrepend)
            {
                packet.appendByte(CallLogFormatter.randomInt() % 10);
                packet.appendByte(CallLogFormatter.randomInt() % 10);
            }
            for (int i = 4; i < 0x14; i++)
            {
                packet.appendByte(CallLogFormatter.randomInt() % 100);
            }

            // A fixed item of type 3 and length 4 with a zero value follows the header.
            packet.appendByte(0x00);
            packet.appendByte(0x03);

            packet.appendByte(0x00);
            packet.appendByte(0x04);

            packet.appendByte(0x00);
            packet.appendByte(0x00);
            packet.appendByte(0x00);
            packet.appendByte(0x00);

            // Operator code, client key with its low byte zeroed, IMEI when known, and version
            // text are added only when invalidSwitchIpAndPort() holds.
            if (stunInfo.invalidSwitchIpAndPort())
            {
                packet.appendByte(-128);
                packet.appendByte(0x00);
                packet.appendByte((operatorCode.length >> 8) & 0xff);
                packet.appendByte(operatorCode.length & 0xff);
                packet.append(operatorCode);

                packet.appendByte(0x38);
                packet.appendByte(0x00);
                packet.appendByte(0x00);
                packet.appendByte(0x04);
                int key = ITelMobileDialerGUI.getClientKey();
                packet.appendByte((key >> 24) & 0xff);
                packet.appendByte((key >> 16) & 0xff);
                packet.appendByte((key >> 8) & 0xff);
                packet.appendByte(0x00);

                if (!imei.isEmpty())
                {
                    packet.appendByte(0x90);
                    packet.appendByte(0x10);
                    packet.appendByte((imei.length >> 8) & 0xff);
                    packet.appendByte(imei.length & 0xff);
                    packet.append(imei);
                }

                packet.appendByte(0x90);
                packet.appendByte(0x11);
                ByteArray appId = new ByteArray(AppInfo.version);
                packet.appendByte((appId.length >> 8) & 0xff);
                packet.appendByte(appId.length & 0xff);
                packet.append(appId);
            }

            // Bytes 5, 10, 13 and 18 are set from bytes 0 to 3, and they also serve as mask bytes
            // below. With an opening of 00 08 07 03, byte 5 becomes 0xA9, byte 10 0xA4, byte 13
            // 0x13 and byte 18 0x12.
            if (packet.arr[0] > 10)
            {
                packet.arr[5] = 0x03;
            }
            else
            {
                packet.arr[5] = -87;
            }

            if (packet.arr[1] < 10)
            {
                packet.arr[10] = -92;
            }
            else
            {
                packet.arr[10] = 0x21;
            }

            if (packet.arr[2] > 15)
            {
                packet.arr[13] = 0x00;
            }
            else
            {
                packet.arr[13] = 0x13;
            }
            if (packet.arr[3] > 25)
            {
                packet.arr[18] = -66;
            }
            else
            {
                packet.arr[18] = 0x12;
            }
            // Bytes from 20 on are XORed with header byte i % 20, the same 20-byte masking that
            // processStunResponse removes in this mode.
            for (int i = 20; i < packet.length; i++)
            {
                packet.arr[i] = (byte) ((packet.arr[i] ^ (packet.arr[i % 20])) & 0xff);
            }
        }
        else
        {
            buildLoginPacket(sendBuffer);
        }
        // The thread receives sendBuffer itself, so the buffer must not be rebuilt before this
        // request has been sent.
        new StunSendThread(this, sendBuffer).start();
    }

    /**
     * Shows the failed login and returns to INITIATING, so the next success goes through
     * onRegistered's READY step.
     */
    void onInvalidLogin()
    {
        gui.setStatus("Invalid Login");
        gui.setInfoText("");
        callState = CallState.INITIATING;
    }

    /**
     * Fills stunServers with six fixed discovery servers, all replaced by the provisioning server
     * when the settings give one, followed by the entries stored in STUN.txt. The file is read
     * into sendBuffer, and its first byte is the stored count. A random starting index is drawn at
     * the end.
     */
    private void loadServers()
    {
        serverCount = 6;
        sendBuffer.reset();

        int len = CallLogFormatter.readFile(gui, "STUN.txt", sendBuffer.arr);
        int storedCount;
        boolean hasServerFile;

        if (len <= 0)
        {
            storedCount = 0;
            hasServerFile = false;
        }
        else
        {
            storedCount = sendBuffer.arr[0] & 0xff;
            sendBuffer.length = len;
            hasServerFile = true;
        }

        stunServers = new InetSocketAddress[serverCount + storedCount];

        stunServers[0] = new InetSocketAddress("203.0.113.1", 443);
        stunServers[1] = new InetSocketAddress("203.0.113.2", 53);
        stunServers[2] = new InetSocketAddress("203.0.113.3", 80);
        stunServers[3] = new InetSocketAddress("203.0.113.4", 40517);
        stunServers[4] = new InetSocketAddress("203.0.113.5", 110);
        stunServers[5] = new InetSocketAddress("203.0.113.6", 8080);
        InetSocketAddress provisioningServer = AppSettings.getProvisioningServer(gui);
        if (provisioningServer != null)
        {
            Arrays.fill(stunServers, 0, 6, provisioningServer);
        }

        if (hasServerFile)
        {
            // Each entry: length byte, decimal IP digits, two port bytes
            int i = 1;
            int start;
            int entryLength;
            // Each entry is a length byte, decimal digits for the address value and two big-endian
            // port bytes. An entry that would run past the data stops the loop, and one with a
            // zero address or port is skipped without using a slot. Length 5 with '123' and port
            // bytes 13 C4 gives address value 123 and port 5060.
            for (int j = 0; j < storedCount && i < len; j++, i = start + entryLength)
            {
                start = i + 1;
                entryLength = sendBuffer.arr[i] & 0xff;
                if (start + entryLength > len)
                {
                    break;
                }
                int p = start;
                int ip = 0;
                for (; p < start + entryLength - 2; p++)
                {
                    ip = ip * 10 + sendBuffer.arr[p] - '0';
                }
                int high = (sendBuffer.arr[p] & 0xff) << 8;
                p++;
                int port = (sendBuffer.arr[p] & 0xff) | high;
                if (ip != 0 && port != 0)
                {
                    stunServers[serverCount] = new InetSocketAddress(CallLogFormatter.intToIp(ip),
                            Math.abs(port));
                    serverCount++;
                }
            }
        }

        // The starting server is chosen at random among the usable entries.
        serverIndex = CallLogFormatter.randomInt() % serverCount;
    }

    /**
     * Starts a new thread on run(); restart calls it after all state is reset.
     */
    private synchronized void startThread()
    {
        Log.d("MobileDialer", "SIPProvider.start " + running);
        sipThread = new Thread(this, "SipProvider");
        sipThread.start();
    }

    /**
     * Rereads user name, password and caller ID from the GUI; restart and resume call it.
     */
    private void loadCredentials()
    {
        userName = new ByteArray(gui.getUserName());
        password = new ByteArray(gui.getPassword());
        callerId = new ByteArray(gui.getCallerId());
    }

    /**
     * Places an outgoing call and returns 1, or -3 for an empty number, or -2 when a call is in
     * progress or the client is not registered. A new call gets a fresh Call-ID base, CSeq and Via
     * branch, and the media address, route set and contact left by the previous call are cleared
     * before the INVITE is sent. The state becomes INVITE, and inviteCSeq records the INVITE's
     * CSeq for CANCEL and BYE.
     */
    final int makeCall(ByteArray phoneNo)
    {
        int status = 1;
        if (phoneNo.isEmpty())
        {
            status = -3;
        }
        else if (callState != CallState.READY || !registered)
        {
            gui.setInfoText("Dialer Busy...Please try later");
            status = -2;
        }
        else
        {
            Log.i("MobileDialer", "alex here");
            mediaIp.reset();
            mediaPort = 0;

            callCSeq++;
            callIdBase++;
            remoteContact.reset();
            routeSet.reset();
            callId.reset();
            newTransaction = true;

            // Set before the INVITE: its challenge may come back before this returns.
            if (phoneNo.toString().equals(stunInfo.IVR_EXTENSION.toString()))
            {
                ivrCall = true;
                gui.updateDisplay("IVR", true);
            }
            else
            {
                ivrCall = false;
                gui.updateDisplay(phoneNo.toString(), true);
            }
            sendInvite(phoneNo);
            if (currentCallRecord == null)
            {
                currentCallRecord = new CallRecord();
            }
            currentCallRecord.number = phoneNo.toString();
            currentCallRecord.startTime = System.currentTimeMillis();
            currentCallRecord.type = 0;
            currentCallRecord.name = gui.
                    getContactName(phoneNo.toString());

            inviteCSeq = callCSeq;
            callState = CallState.INVITE;
            gui.setStatus("Calling...");
            gui.setCallDuration(new StringBuilder("00:00"));
            gui.setInfoText("");
        }
        return status;
    }

    public final Context getContext()
    {
        return gui;
    }

    /**
     * Sends one registration: in the compact byte-saver text form when byteSaver is 2, otherwise
     * as a SIP REGISTER. Each call made while registerExpires is positive counts as a failure
     * until onRegistered clears the count. More than 10 marks the client unregistered, and in
     * byte-saver mode the fifth attempt triggers rediscovery instead of a registration.
     */
    void doRegister(int expires)
    {
        if (registerExpires > 0)
        {
            registerFailures++;
            if (stunInfo.byteSaver == 2 && registerFailures > 4)
            {
                registerFailures = 0;
                // Rediscovery pauses the registration timer, clears the profile, switches to
                // fallback mode and blocks the calling thread until a response arrives, then
                // resumes the timer.
                registrationTimer.pauseThread();
                stunInfo.reset(); // Clean All the stun info
                useFallbackMode();
                waitingForSwitch = true;
                sendStunRequest();
                synchronized (responseLock)
                {
                    try
                    {
                        while (waitingForSwitch)
                        {
                            responseLock.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                registrationTimer.resumeThread();
                return;
            }
            if (!registered)
            {
                gui.setStatus("Registering...");
                gui.setBalance("");
            }
            else if (registerFailures > 10)
            {
                gui.setRegistered(false);
                gui.setStatus("UnRegistered");
                registered = false;
            }
        }

        // CSeq rises with every attempt, including authenticated retries.
        registerCSeq++;

        if (stunInfo.byteSaver == 2)
        {
            registerBuffer.reset();
            registerBuffer.append("REG2U=").append(userName).append("\r\n");
            // Caller ID, password, operator and device details go only into registrations made
            // while not registered; EXP=0 is added when registerExpires is 0.
            if (!registered)
            {
                registerBuffer.append("C=").append(callerId).append("\r\n")
                        .append("P=").append(password).append("\r\n")
                        .append("O=").append(operatorCode).append("\r\n")
                        .append("ANDROID\r\n");
                if (stunInfo.allowIMEISend && !imei.isEmpty())
                {
                    registerBuffer.append("IMEI=").append(imei).append("\r\n");
                }
                if (registerExpires == 0)
                {
                    registerBuffer.append("EXP=0");
                }
            }
            sendPacket(sipSocket, registerBuffer);
        }
        else
        {
            doRegisterPacket(expires);
        }
    }

    /**
     * Sends a binary request to the SMS server socket: a 4-byte header of 2-byte type and 2-byte
     * length of what follows, then items of 2-byte type, 2-byte length and value. Request 100
     * sends type 1 with the user name (item 1) and operator code (item 4); 101 sends type 3 with
     * the user name and command (item 2); 102 sends type 2 with the user name only. With user
     * '1001' and operator '55', request 100 is 18 bytes and its length byte is 14. Other request
     * values send an empty packet, and errors are printed.
     */
    public final void sendSms(int type_sms, String command)
    {
        try
        {
            int length = 0;
            // Header and two attributes whose lengths are one byte each
            byte[] sms_buffer = new byte[8 + 255 + 4 + 255];

            if (type_sms == 100)
            {
                byte[] operatorBytes = gui.getOperatorCode().getBytes();
                byte[] userBytes = gui.getUserName().getBytes();

                sms_buffer[0] = 0;
                sms_buffer[1] = 1;
                sms_buffer[4] = 0;
                sms_buffer[5] = 1;
                sms_buffer[6] = 0;
                sms_buffer[7] = (byte) userBytes.length;
                length = 8;
                for (int i = 0; i < userBytes.length; i++)
                {
                    sms_buffer[length++] = userBytes[i];
                }

                sms_buffer[length++] = 0;
                sms_buffer[length++] = 4;
                sms_buffer[length++] = 0;
                sms_buffer[length++] = (byte) operatorBytes.length;
                for (int i = 0; i < operatorBytes.length; i++)
                {
                    sms_buffer[length++] = operatorBytes[i];
                }

                sms_buffer[2] = 0;
                sms_buffer[3] = (byte) (length - 4);
            }
            else if (type_sms == 101)
            {
                byte[] userBytes = gui.getUserName().getBytes();
                byte[] commandBytes = command.getBytes();
                sms_buffer[0] = 0;
                sms_buffer[1] = 3;
                sms_buffer[4] = 0;
                sms_buffer[5] = 1;
                sms_buffer[6] = 0;
                sms_buffer[7] = (byte) userBytes.length;
                length = 8;
                for (int i = 0; i < userBytes.length; i++)
                {
                    sms_buffer[length++] = userBytes[i];
                }

                sms_buffer[length++] = 0;
                sms_buffer[length++] = 2;
                sms_buffer[length++] = 0;
                sms_buffer[length++] = (byte) commandBytes.length;
                for (int i = 0; i < commandBytes.length; i++)
                {
                    sms_buffer[length++] = commandBytes[i];
                }

                sms_buffer[2] = 0;
                sms_buffer[3] = (byte) (length - 4);
            }
            else if (type_sms == 102)
            {
                byte[] userBytes = gui.getUserName().getBytes();
                sms_buffer[0] = 0;
                sms_buffer[1] = 2;
                sms_buffer[2] = 0;
                sms_buffer[3] = (byte) (userBytes.length + 4);
                sms_buffer[4] = 0;
                sms_buffer[5] = 1;
                sms_buffer[6] = 0;
                sms_buffer[7] = (byte) userBytes.length;
                length = 8;
                for (int i = 0; i < userBytes.length; i++)
                {
                    sms_buffer[length++] = userBytes[i];
                }
            }

            if (smsSocket != null)
            {
                DatagramPacket pkt = new DatagramPacket(sms_buffer, length);
                smsSocket.send(pkt);
            }
        }
        catch (Exception ex)
        {
            System.out.println("error to send SMS packet:" + ex);
        }
    }

    /**
     * Sends a presence SUBSCRIBE for signature at the switch with a 3600 s expiry. It borrows
     * registerTag as its From tag and uses a Call-ID fixed per restart with its own CSeq; a
     * Content-Type header is sent with an empty body.
     */
    public final void sendSubscribe(String signature)
    {
        subscribeCSeq++;
        sendBuffer.reset();
        ByteArray reg = sendBuffer;
        byte[] sign = signature.getBytes();
        reg.append("SUBSCRIBE sip:");
        reg.append(sign).append('@');
        appendHost(reg);
        reg.append(" SIP/2.0").append("\r\n");
        reg.append("Via: SIP/2.0/UDP ");
        reg.append(localIp);
        reg.append(':');
        reg.append(localPort);
        reg.append(";rport;branch=z9hG4bK21");
        appendRandomTag(reg);
        reg.append("\r\n");

        reg.append("From: ");
        reg.append(callerId);
        reg.append(" <sip:");
        reg.append(userName);
        reg.append('@');
        appendHost(reg);
        reg.append(">;tag=");
        reg.append(registerTag).append("\r\n");

        reg.append("To: <sip:");
        reg.append(sign);
        reg.append('@');
        appendHost(reg);
        reg.append(">\r\nCall-ID: ");
        reg.append(subscribeCallId);
        reg.append('@').append(localIp).append("\r\n");

        reg.append("CSeq: ");
        reg.append(subscribeCSeq);
        reg.append(" SUBSCRIBE");

        reg.append("\r\nContact: ");
        reg.append(callerId);
        reg.append(" <sip:");
        reg.append(userName);
        reg.append('@');
        reg.append(localIp);
        reg.append(':');
        reg.append(localPort);
        reg.append(">;expires=");
        reg.append(3600).append("\r\n");

        reg.append("Content-Type: application/pidf+xml\r\n");
        reg.append("Event: presence\r\n");
        reg.append("Allow: PUBLISH,INVITE,ACK,OPTIONS,BYE,CANCEL,SUBSCRIBE,NOTIFY,REFER,MESSAGE,INFO,PING").append("\r\n");
        reg.append("Expires: 3600").append("\r\n");
        reg.append("Max-Forwards: 70\r\n");

        reg.append("Content-Length: 0").append("\r\n\r\n");

        transmitBuffer(sipSocket);
    }

    /**
     * Hands an outgoing message to an SmsSendThread; a null or empty number is ignored.
     */
    public void sendMessageAsync(String phoneNumber, String command)
    {
        if (phoneNumber == null || phoneNumber.length() == 0)
        {
            return;
        }
        new SmsSendThread(this, phoneNumber, command).start();
    }

    /**
     * Switches discovery to fallback mode, once per restart, since restart sets the mode back to
     * 1. Each server port is raised by 1 plus a random value under 10, so 443 with 4 becomes 448;
     * the loop stops early if the provider is stopping. In fallback mode processStunResponse also
     * unmasks with 4 header bytes and sendStunRequest sends the login packet.
     */
    public void useFallbackMode()
    {
        if (connectionMode == 2)
        {
            return;
        }
        connectionMode = 2;
        if (connectionMode == 1)
        {
            loadServers();
        }
        else if (connectionMode == 2)
        {
            for (int i = 0; i < serverCount && running; i++)
            {
                InetAddress address = stunServers[i].getAddress();
                int port = stunServers[i].getPort() + 1 + CallLogFormatter.randomInt() % 10;
                stunServers[i] = new InetSocketAddress(address, port);
            }
        }
    }

    /**
     * Sends an instant message as a SIP MESSAGE with a text/plain body, reusing registerTag and a
     * Call-ID fixed per restart. Content-Length is the body's byte count in the platform default
     * charset.
     */
    public final void sendMessage(String signature, String messageBody)
    {
        messageCSeq++;
        sendBuffer.reset();
        ByteArray reg = sendBuffer;
        reg.append("MESSAGE sip:");
        reg.append(signature).append('@');
        appendHost(reg);
        reg.append(" SIP/2.0").append("\r\n");
        reg.append("Via: SIP/2.0/UDP ");
        reg.append(localIp);
        reg.append(':');
        reg.append(localPort);
        reg.append(";rport;branch=z9hG4bK21");
        appendRandomTag(reg);
        reg.append("\r\n");

        reg.append("From: ");
        reg.append(callerId);
        reg.append(" <sip:");
        reg.append(userName);
        reg.append('@');
        appendHost(reg);
        reg.append(">;tag=");
        reg.append(registerTag).append("\r\n");

        reg.append("To: <sip:");
        reg.append(signature);
        reg.append('@');
        appendHost(reg);
        reg.append(">\r\nCall-ID: ");
        reg.append(messageCallId);
        reg.append('@').append(localIp).append("\r\n");

        reg.append("CSeq: ");
        reg.append(messageCSeq);
        reg.append(" MESSAGE");

        reg.append("\r\nContact: ");
        reg.append(callerId);
        reg.append(" <sip:");
        reg.append(userName);
        reg.append('@');
        reg.append(localIp);
        reg.append(':');
        reg.append(localPort);
        reg.append(">;expires=");
        reg.append(3600).append("\r\n");
        reg.append("Max-Forwards: 70\r\n");

        reg.append("Content-Type: text/plain\r\n");

        reg.append("Content-Length: ").append(messageBody.getBytes().length);

        reg.append("\r\n\r\n").append(messageBody);

        transmitBuffer(sipSocket);
    }

    // Stores an incoming instant message and broadcasts it to the messenger screens
    private void receiveMessage(ByteArray message)
    {
        // The sender is the user part of the From URI, or the whole URI text when it has no '@'.
        // The body is everything after the first blank line; when there is none, the search gives
        // -1 and body 3, so the content is empty.
        ByteArray from = new ByteArray(150);
        ByteArray sender = new ByteArray(150);
        message.getStrValueUptoSlashR("From:", from, 150);
        from.getStrValueUptoSlashR("sip:", sender, 150);
        int end = sender.iTelStrstr("@");
        MessageEntry entry = new MessageEntry();
        entry.number = end < 0 ? sender.toString() : new String(sender.arr, sender.offset, end);
        int body = message.iTelStrstr("\r\n\r\n") + 4;
        entry.content = body < 4 ? "" : new String(message.arr, message.offset + body, message.length - body);
        entry.time = System.currentTimeMillis();
        entry.type = 1;
        gui.database.addMessage(entry);
        LocalBroadcastManager.getInstance(gui).sendBroadcast(new Intent("incomingmessage")
                .putExtra("incomingmessage", new String[] { entry.number, entry.content }));
    }

    /**
     * Ends the call in whatever state it is in: it clears the display when idle, sends CANCEL
     * while dialling, answers 486 to a ringing incoming call, and otherwise sends BYE. CANCEL is
     * sent both before and after onDisconnected, and BYE twice 500 ms apart; each send rebuilds
     * the message from fields that onDisconnected leaves unchanged.
     */
    void hangUp()
    {
        Log.i("ALEX", "Call ended" + callState);
        if (callState == CallState.READY)
        {
            gui.setInfoText("");
            gui.clearInput();
            gui.setCallDuration(new StringBuilder());
        }
        else if (callState == CallState.INVITE
                 || callState == CallState._180_RING
                 || callState == CallState._183_PROGRESS)
        {
            gui.setInfoText("Disconnecting...Please wait");
            sendCancel();
            onDisconnected();
            sendCancel();
        }
        else if (callState == CallState.INCOMING)
        {
            sendBusyHere(pendingInvite);
            onDisconnected();
        }
        else
        {
            sendBye();
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
            sendBye();
            onDisconnected();
            gui.setInfoText("");
        }
    }

    /**
     * Returns 1 while a stored incoming INVITE exists, otherwise 0.
     */
    final int hasPendingInvite()
    {
        return (pendingInvite == null) ? 0 : 1;
    }

    /**
     * Shuts the provider down. It hangs up any active call, then unregisters with a REGISTER of
     * expires 0, always in the SIP form whatever the byte-saver mode. Only while running is still
     * set does it close sockets, stop the timer and media and interrupt the SIP thread, so a
     * second call skips that part. Interrupting the thread ends run() if it is still waiting for a
     * discovery response.
     */
    public synchronized void stop()
    {
        Log.d("MobileDialer", "SIPProvider.stop");
        if (callState != null && (callState != CallState.READY && callState != CallState.INITIATING))
        {
            hangUp();
        }
        if (registered)
        {
            doRegisterPacket(0);
            registered = false;
        }
        if (running)
        {
            running = false;

            if (sipSocket != null)
            {
                Log.d("MobileDialer", "Closing socket.");
                sipSocket.close();
                sipSocket = null;
            }
            if (registrationTimer != null)
            {
                registrationTimer.stopThread();
                registrationTimer = null;
            }
            if (mediaSocket != null)
            {
                mediaSocket.close();
                mediaSocket = null;
            }
            if (mediaSession != null)
            {
                mediaSession.shutdown();
                mediaSession = null;
            }
            if (audioPlayer != null)
            {
                audioPlayer.shutdown();
                audioPlayer = null;
            }
            if (sipThread != null)
            {
                sipThread.interrupt();
            }
        }
    }

    /**
     * Stops the provider and rebuilds all session state before starting a new thread on run().
     * Call-ID bases are random, and the signalling and media ports are each 4000 plus a random
     * value under 1000 and never equal: if both come out as 4521, the media port is drawn again.
     * The switch address starts from the GUI settings, and run() may replace the profile.
     */
    public synchronized void restart()
    {
        Log.d("MobileDialer", "SIPProvider.restart");
        stop();
        running = true;
        reinitialized = false;
        gui.onProviderRestart();
        stunInfo = new StunInfo();

        registerCSeq = 0;

        registerExpires = 60;
        registered = false;
        registerFailures = 0;
        callIdBase = CallLogFormatter.randomInt();
        localIp = new ByteArray(CallLogFormatter.getLocalIpAddress());
        localPort = CallLogFormatter.randomInt() % 1000 + 4000;
        do
        {
            localMediaPort = CallLogFormatter.randomInt() % 1000 + 4000;
        }
        while (localMediaPort == localPort);
        Log.d("MobileDialer", "localPort: " + localPort);
        Log.d("MobileDialer", "localMediaPort: " + localMediaPort);
        registerCallIdBase = CallLogFormatter.randomInt();

        callCSeq = 0;
        inviteCSeq = 0;
        callState = CallState.INITIATING;
        mediaStarted = false;

        inviteAuthPending = false;

        registerAuthPending = false;
        inviteAuthStatus = 0;
        registerAuthStatus = 0;

        registrationTimer = null;

        operatorCode = new ByteArray(gui.getOperatorCode());
        Log.d("MobileDialer", "operatorCode:" + operatorCode);

        switchAddress = new InetSocketAddress(0);
        smsServerAddress = new InetSocketAddress(0);
        mobileTopUpAddress = new InetSocketAddress(0);
        balanceServerAddress = new InetSocketAddress(0);
        mediaAddress = new InetSocketAddress(0);

        // loadServers reads into sendBuffer, so it runs before the thread starts sending.
        loadServers();

        imei = new ByteArray(CallLogFormatter.getDeviceId(gui));

        connectionMode = 1;

        loadCredentials();

        stunInfo.SWITCH_IP = new ByteArray(gui.getSwitchIp());
        stunInfo.SWITCH_PORT = gui.getSwitchPort();
        switchAddress = new InetSocketAddress(new String(stunInfo.SWITCH_IP.arr), stunInfo.SWITCH_PORT);

        stunInfo.IVR_EXTENSION.copy(gui.getIvrExtension());

        currentCallRecord = null;
        rtpPayloadType = 101;

        optionsCounter = 0;
        subscribeCSeq = 0;
        messageCSeq = 0;
        messageCallId = CallLogFormatter.randomInt();
        otherCallId = CallLogFormatter.randomInt();
        subscribeCallId = CallLogFormatter.randomInt();

        startThread();
    }

    /**
     * Answers the ringing call with 200 OK and SDP, then connects media and marks the call
     * connected; nothing happens without a stored INVITE.
     */
    void answerCall()
    {
        if (pendingInvite != null)
        {
            sendOk(pendingInvite);
            callState = CallState._200_OK;
            onConnected();
            gui.updateCallStatus("Connected");
            gui.setInfoText("");
        }
    }

    /**
     * Returns to INITIATING so that the next successful registration goes through onRegistered's
     * READY step, rereads credentials, and wakes a thread waiting on responseLock, which waits
     * again if no discovery result has arrived yet. The registration retry delay is then set to 0.
     */
    public void resume()
    {
        callState = CallState.INITIATING;
        loadCredentials();
        synchronized (responseLock)
        {
            responseLock.notify();
        }
        if (registrationTimer != null)
        {
            registrationTimer.setRetryDelay(0);
        }
    }

    /**
     * Thread body started by restart. It first settles the profile: from the bundled asset when
     * useAssetProfile is set, otherwise from the saved file. A saved profile is kept, through
     * loadStunInfo, only when it is in byte-saver mode with a valid switch; otherwise the profile
     * is cleared, a discovery request is sent and the thread blocks until a response or an
     * interruption. It then opens the signalling and balance sockets and starts the media objects,
     * the registration timer and the receive thread.
     */
    @Override
    public final void run()
    {
        Log.d("MobileDialer", "operatorCode: " + operatorCode.toString());
        Log.d("MobileDialer", "Local IP: " + CallLogFormatter.getLocalIpAddress());
        Log.d("MobileDialer", "userName: " + userName);
        Log.d("MobileDialer", "password: ***");
        Log.d("MobileDialer", "callerid: " + callerId);

        gui.setStatus("Initializing Dialer");
        gui.setInfoText("Connecting...");

        profileLoading:
        {
            if (ITelMobileDialerGUI.useAssetProfile)
            {
                stunInfo = null;
                try
                {
                    // An IOException leaves the profile null and takes the fresh-profile branch
                    // below; other exceptions create a fresh profile and leave the block at once.
                    InputStream is = gui.getAssets().open("profile.txt");
                    ObjectInputStream ois = new ObjectInputStream(is);
                    stunInfo = (StunInfo) ois.readObject();
                    ois.close();
                }
                catch (IOException e)
                {
                    e.getMessage();
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.getMessage();
                    e.printStackTrace();
                    stunInfo = new StunInfo();
                    break profileLoading;
                }

                if (stunInfo != null)
                {
                    if (stunInfo.isSwitchIpIntAndPortInvalid())
                    {
                        gui.setStatus("Invalid Code");
                        gui.onInvalidCode();
                        stop();
                        gui.setStatus("");
                    }
                    else
                    {
                        switchAddress = new InetSocketAddress(
                                CallLogFormatter.intToIp(stunInfo.switchIPInt),
                                stunInfo.SWITCH_PORT);
                        if (stunInfo.useXorEncoding)
                        {
                            switchAddress = new InetSocketAddress(
                                    switchAddress.getAddress(), switchAddress.getPort()
                                    + 2 + (CallLogFormatter.randomInt() % 20));
                        }

                        gui.setOperatorName(
                                stunInfo.operatorName.toString());
                        gui.setOperatorWebsite(
                                stunInfo.operatorWebsite.toString());

                        smsServerAddress = new InetSocketAddress(
                                CallLogFormatter.intToIp(stunInfo.smsServerIP),
                                stunInfo.smsServerPort);
                        mobileTopUpAddress = new InetSocketAddress(
                                CallLogFormatter.intToIp(stunInfo.mobileTopUpServerIP),
                                stunInfo.mobileTopUpServerPort);
                        balanceServerAddress = new InetSocketAddress(
                                CallLogFormatter.intToIp(stunInfo.balanceServerIP),
                                stunInfo.balanceServerPort);

                        if (stunInfo.outboundServerPort > 0)
                        {
                            switchAddress = new InetSocketAddress(
                                    CallLogFormatter.intToIp(stunInfo.outboundServerIP),
                                    stunInfo.outboundServerPort);
                        }

                        waitingForSwitch = false;
                        // A valid asset profile is also saved as the stored profile.
                        saveStunInfo();

                        if (!gui.isInBackground())
                        {
                            synchronized (responseLock)
                            {
                                responseLock.notify();
                            }
                        }
                    }
                }
                else
                {
                    stunInfo = new StunInfo();
                }
            }
            else
            {
                stunInfo = null;
                try
                {
                    ObjectInputStream ois = new ObjectInputStream(gui
                            .openFileInput("STUN_INFO.txt"));
                    try
                    {
                        stunInfo = (StunInfo) ois.readObject();
                    }
                    finally
                    {
                        ois.close();
                    }
                }
                catch (Exception e)
                {
                }

                if (stunInfo == null)
                {
                    stunInfo = new StunInfo();
                }
            }
        }

        // Discovery is skipped only for a valid asset profile. A stored profile with a valid
        // switch but a byteSaver other than 2 is still cleared and rediscovered.
        if (!ITelMobileDialerGUI.useAssetProfile || stunInfo.isSwitchIpIntAndPortInvalid())
        {
            if (stunInfo.byteSaver == 2 && !stunInfo.isSwitchIpIntAndPortInvalid())
            {
                loadStunInfo();
            }
            else
            {
                stunInfo.reset(); // Clean All the stun info
                waitingForSwitch = true;
                sendStunRequest();
                synchronized (responseLock)
                {
                    try
                    {
                        while (waitingForSwitch)
                        {
                            responseLock.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // The interruption comes from stop(); the thread ends without opening
                        // sockets.
                        return;
                    }
                }
            }
        }

        try
        {
            // Socket errors are only printed. If binding fails, sipSocket stays null and
            // sendPacket drops every message.
            sipSocket = new DatagramSocket(localPort);
            sipSocket.connect(switchAddress);
            sipSocket.setSoTimeout(5000);
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        // A balance socket and its receive thread exist only when the profile names a balance
        // port.
        if (stunInfo.balanceServerPort > 0)
        {
            try
            {
                balanceSocket = new DatagramSocket();
                balanceSocket.connect(balanceServerAddress);
                balanceSocket.setSoTimeout(5000);
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
            new AltBalanceReceiveThread(this).start();
        }

        // Media objects and the registration timer are created only now, after the profile is
        // known.
        mediaSession = new MediaSession(gui);
        audioPlayer = new MediaReceiver(gui);
        registrationTimer = new RegistrationThread(this);
        registrationTimer.start();

        new SipReceiveThread(this).start();
        Log.d("MobileDialer", "SIPProvider.run done");
    }
}
