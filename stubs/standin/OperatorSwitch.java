// Stand-in for the VoIP operator's switch: its provisioning responder, SIP registrar and callee,
// SMS server, balance server (UDP) and top-up server (TCP), on loopback only, configured from
// stubs/switch.properties. It answers to a datagram's source address, never to one in a header.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operator's switch. Use:
 *   OperatorSwitch sw = OperatorSwitch.start(new File("stubs/switch.properties")); ... sw.stop();
 * start returns once every socket is bound. Ports: provisioningPort() (the address the app's
 * provisioning setting points at), sipPort(), smsPort(), balancePort(), topupPort(), rtpPort().
 * conf is the data file. Recorded (thread-safe lists, in arrival order):
 *   provisionings  operator codes of provisioning requests
 *   requests       SIP request methods from the client; lastRequest(method) the last one's text
 *   answers        "code METHOD" the switch sent to the client's requests (e.g. "401 REGISTER")
 *   clientAnswers  "code METHOD" the client sent to the switch's requests (e.g. "183 INVITE")
 *   messages       {from user, to, body} of SIP MESSAGEs from the client
 *   sms            {operator code, user, caller ID, recipient, text, source port} of SMS requests
 *   balanceQueries {operator code, user, password}
 *   topup          top-up requests as text ("countries alice", "operators 1", "validate 10 11 1")
 *   rtpPackets     RTP voice datagrams echoed; lastRtp the last one; client the address of the last
 *                  REGISTER that passed the digest check (null before)
 *   events         RFC 4733 telephone events (payload type 101) received, each once, not echoed
 * Triggers (towards the registered client): callClient(from) INVITE with SDP, cancelClient()
 * CANCEL of that INVITE, byeClient() BYE of the connected call (either direction),
 * messageClient(from, text) MESSAGE; smsSilent = true makes the SMS server stay silent.
 */
public final class OperatorSwitch {
    private static final String LOOPBACK = "127.0.0.1";

    public final Properties conf = new Properties();
    public final List<String> provisionings = new CopyOnWriteArrayList<String>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<String> answers = new CopyOnWriteArrayList<String>();
    public final List<String> clientAnswers = new CopyOnWriteArrayList<String>();
    public final List<String[]> messages = new CopyOnWriteArrayList<String[]>();
    public final List<String[]> sms = new CopyOnWriteArrayList<String[]>();
    public final List<String[]> balanceQueries = new CopyOnWriteArrayList<String[]>();
    public final List<String> topup = new CopyOnWriteArrayList<String>();
    public final AtomicInteger rtpPackets = new AtomicInteger();
    public final List<Integer> events = new CopyOnWriteArrayList<Integer>();
    public volatile byte[] lastRtp;
    public volatile InetSocketAddress client;
    public volatile boolean smsSilent;

    private final Map<String, String> lastRequests = new ConcurrentHashMap<String, String>();
    private final Set<String> nonces = ConcurrentHashMap.<String>newKeySet();
    private final Random random = new Random();
    private final Timer timer = new Timer("switch-answer", true);
    private final DatagramSocket provisioning;
    private final DatagramSocket sip;
    private final DatagramSocket smsServer;
    private final DatagramSocket balance;
    private final DatagramSocket rtp;
    private final ServerSocket topupServer;
    private Call call; // the current call, guarded by this
    private long eventStart = -1; // the timestamp of the last telephone event recorded

    /** One call: the client's INVITE to the switch, or the switch's INVITE to the client. */
    private static final class Call {
        boolean fromSwitch;
        String invite;   // the INVITE (without Content-Length and body when the switch sent it)
        String tag;      // the switch's tag in the dialog
        String peerTo;   // fromSwitch: the client's To header (with its tag)
        InetSocketAddress peer;
        boolean answered;
        boolean ended;
    }

    private interface Handler {
        void handle(byte[] data, InetSocketAddress source) throws Exception;
    }

    public static OperatorSwitch start(File config) throws IOException {
        return new OperatorSwitch(config);
    }

    private OperatorSwitch(File config) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8);
        try {
            conf.load(reader);
        } finally {
            reader.close();
        }
        smsSilent = Boolean.parseBoolean(conf.getProperty("sms.silent", "false"));
        InetAddress lo = InetAddress.getByName(LOOPBACK);
        provisioning = new DatagramSocket(new InetSocketAddress(lo, num("provisioning.port")));
        sip = new DatagramSocket(new InetSocketAddress(lo, 0));
        smsServer = new DatagramSocket(new InetSocketAddress(lo, 0));
        balance = new DatagramSocket(new InetSocketAddress(lo, 0));
        rtp = new DatagramSocket(new InetSocketAddress(lo, 0));
        topupServer = new ServerSocket(0, 5, lo);
        serve(provisioning, this::onProvisioning);
        serve(sip, this::onSip);
        serve(smsServer, this::onSms);
        serve(balance, this::onBalance);
        serve(rtp, (data, source) -> {
            if ((data[1] & 0x7f) == 101) {
                // An event's packets share its start timestamp; it is recorded at its first End packet.
                long start = ((long) u16(data, 4) << 16) | u16(data, 6);
                if ((data[13] & 0x80) != 0 && start != eventStart) {
                    eventStart = start;
                    events.add((int) data[12]);
                }
                return;
            }
            rtpPackets.incrementAndGet();
            lastRtp = data;
            rtp.send(new DatagramPacket(data, data.length, source));
        });
        daemon("switch-topup", () -> {
            while (!topupServer.isClosed()) {
                try {
                    final Socket socket = topupServer.accept();
                    daemon("switch-topup-session", () -> topupSession(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        OperatorSwitch sw = start(new File(args.length > 0 ? args[0] : "stubs/switch.properties"));
        System.out.println("provisioning " + LOOPBACK + ":" + sw.provisioningPort() + ", sip " + sw.sipPort()
                + ", sms " + sw.smsPort() + ", balance " + sw.balancePort() + ", top-up " + sw.topupPort()
                + ", rtp " + sw.rtpPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public void stop() {
        timer.cancel();
        for (DatagramSocket s : new DatagramSocket[] {provisioning, sip, smsServer, balance, rtp}) {
            s.close();
        }
        try {
            topupServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int provisioningPort() { return provisioning.getLocalPort(); }
    public int sipPort() { return sip.getLocalPort(); }
    public int smsPort() { return smsServer.getLocalPort(); }
    public int balancePort() { return balance.getLocalPort(); }
    public int topupPort() { return topupServer.getLocalPort(); }
    public int rtpPort() { return rtp.getLocalPort(); }

    public String lastRequest(String method) {
        return lastRequests.get(method);
    }

    // ---- provisioning: [header][attributes XOR header], header 20 bytes (4 in fallback mode)

    private void onProvisioning(byte[] in, InetSocketAddress source) throws IOException {
        int headerLength = 20;
        byte[] request = unxor(in, 20);
        if (request.length < 24 || u16(request, 20) != 0x0003 || u16(request, 22) != 4) {
            headerLength = 4;
            request = unxor(in, 4);
        }
        String code = str(attributes(request, headerLength, request.length).get(0x8000));
        if (code == null) {
            return;
        }
        provisionings.add(code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[headerLength];
        random.nextBytes(header);
        out.write(header);
        boolean known = code.equals(conf.getProperty("operator.code"));
        if (known) {
            attribute(out, 0x8003, bytes(conf.getProperty("operator.name")));
            attribute(out, 0x8004, bytes(conf.getProperty("operator.website")));
            attribute(out, 0x8005, address(smsPort(), true));
            attribute(out, 0x8013, address(balancePort(), true));
            attribute(out, 0x7001, address(topupPort(), false));
            attribute(out, 0x8016, u16(num("frames.per.packet")));
            attribute(out, 0x8002, bytes(conf.getProperty("ivr.extension")));
        }
        // An unknown code gets switch port 0 and nothing else.
        attribute(out, 0x8001, known ? address(sipPort(), true) : new byte[8]);
        byte[] reply = out.toByteArray();
        for (int i = headerLength; i < reply.length; i++) {
            reply[i] ^= reply[i % headerLength];
        }
        provisioning.send(new DatagramPacket(reply, reply.length, source));
    }

    private static byte[] unxor(byte[] in, int headerLength) {
        byte[] out = in.clone();
        for (int i = headerLength; i < out.length; i++) {
            out[i] ^= out[i % headerLength];
        }
        return out;
    }

    /** [0, 1 family,] port, 127.0.0.1. */
    private static byte[] address(int port, boolean family) {
        byte[] a = {0, 1, (byte) (port >> 8), (byte) port, 127, 0, 0, 1};
        return family ? a : Arrays.copyOfRange(a, 2, 8);
    }

    // ---- SIP

    private synchronized void onSip(byte[] data, InetSocketAddress source) throws IOException {
        String msg = new String(data, StandardCharsets.UTF_8);
        if (msg.startsWith("SIP/2.0 ")) {
            onClientAnswer(msg);
            return;
        }
        String method = msg.substring(0, msg.indexOf(' '));
        requests.add(method);
        lastRequests.put(method, msg);
        Call c = call;
        boolean inCall = c != null && !c.ended && callId(msg).equals(callId(c.invite));
        if (method.equals("REGISTER")) {
            onRegister(msg, source);
        } else if (method.equals("INVITE")) {
            onInvite(msg, source);
        } else if (method.equals("ACK")) {
            return;
        } else if (method.equals("BYE") && inCall) {
            c.ended = true;
            reply(msg, source, 200, "OK", null, "", "");
        } else if (method.equals("CANCEL") && inCall && !c.fromSwitch && !c.answered) {
            c.ended = true;
            reply(msg, source, 200, "OK", c.tag, "", "");
            reply(c.invite, c.peer, 487, "Request Terminated", c.tag, "", "");
        } else if (method.equals("BYE") || method.equals("CANCEL")) {
            reply(msg, source, 481, "Call/Transaction Does Not Exist", tag(), "", "");
        } else if (method.equals("MESSAGE")) {
            messages.add(new String[] {uriUser(header(msg, "From")), uriUser(firstLine(msg)), body(msg)});
            reply(msg, source, 200, "OK", tag(), "", "");
        } else {
            reply(msg, source, 501, "Not Implemented", tag(), "", "");
        }
    }

    private void onRegister(String msg, InetSocketAddress source) throws IOException {
        String auth = header(msg, "Authorization");
        if (auth == null) {
            challenge(msg, source, 401, "Unauthorized", "WWW-Authenticate");
        } else if (!digestOk(auth, "REGISTER")) {
            reply(msg, source, 403, "Forbidden", tag(), "", "");
        } else {
            // Only a Contact ending in expires=0 counts as removal in this stub. A REGISTER
            // carrying an Expires: 0 header or a "*" Contact is taken as a new registration and
            // sets client to its source. SIP (RFC 3261) removes the binding in either case.
            boolean removal = String.valueOf(header(msg, "Contact")).endsWith("expires=0");
            client = removal ? null : source;
            long cents = Math.round(Double.parseDouble(conf.getProperty("balance")) * 100);
            reply(msg, source, 200, "OK", tag(), "Contact: " + header(msg, "Contact") + "\r\nExpires: "
                    + (removal ? "0" : conf.getProperty("sip.expires")) + "\r\nX-Account-Plan: " + cents
                    + ";x-currency=\"" + conf.getProperty("currency") + "\"\r\n", "");
        }
    }

    private void onInvite(String msg, InetSocketAddress source) throws IOException {
        String auth = header(msg, "Proxy-Authorization");
        if (auth == null) {
            auth = header(msg, "Authorization");
        }
        if (auth == null) {
            challenge(msg, source, 407, "Proxy Authentication Required", "Proxy-Authenticate");
            return;
        }
        if (!digestOk(auth, "INVITE")) {
            reply(msg, source, 403, "Forbidden", tag(), "", "");
            return;
        }
        String number = uriUser(firstLine(msg));
        // Every authenticated INVITE builds a new Call with a new tag and its own answer timer,
        // and replaces any call in progress. A retransmission with the same Call-ID and CSeq is
        // handled the same way. Under RFC 3261 the server transaction absorbs a retransmitted
        // request and resends its last response.
        final Call c = new Call();
        c.invite = msg;
        c.tag = tag();
        c.peer = source;
        call = c;
        if (list("callee.busy").contains(number)) {
            c.ended = true;
            reply(msg, source, 486, "Busy Here", c.tag, "", "");
            return;
        }
        reply(msg, source, 100, "Trying", null, "", "");
        reply(msg, source, 180, "Ringing", c.tag, contact(number), "");
        if (!list("callee.unanswered").contains(number)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    answer(c);
                }
            }, num("callee.answer.ms"));
        }
    }

    private synchronized void answer(Call c) {
        if (c != call || c.answered || c.ended) {
            return;
        }
        c.answered = true;
        try {
            // The 200 OK is sent once, and the client's ACK is dropped without being read. An RFC
            // 3261 server resends a 2xx over UDP until the ACK arrives.
            reply(c.invite, c.peer, 200, "OK", c.tag, contact(uriUser(firstLine(c.invite)))
                    + "Content-Type: application/sdp\r\n", sdp());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void challenge(String msg, InetSocketAddress source, int code, String reason, String name)
            throws IOException {
        String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        nonces.add(nonce);
        String qop = conf.getProperty("sip.qop", "");
        reply(msg, source, code, reason, tag(), name + ": Digest realm=\"" + conf.getProperty("sip.realm")
                + "\", nonce=\"" + nonce + "\"" + (qop.isEmpty() ? "" : ", qop=\"" + qop + "\"")
                + ", algorithm=MD5\r\n", "");
    }

    /** RFC 2617 MD5 digest (with or without qop) against the data file's user and password. */
    private boolean digestOk(String auth, String method) {
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String user = conf.getProperty("user");
        String realm = conf.getProperty("sip.realm");
        String ha1 = md5(user + ":" + realm + ":" + conf.getProperty("password"));
        // For qop=auth-int this hash still leaves out the body, so a correct auth-int response
        // fails the check and gets 403. RFC 2617 includes the hash of the entity body in A2 for
        // auth-int.
        String ha2 = md5(method + ":" + p.get("uri"));
        String qop = p.get("qop");
        String expected = md5(ha1 + ":" + p.get("nonce") + ":"
                + (qop == null ? "" : p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":") + ha2);
        return user.equals(p.get("username")) && realm.equals(p.get("realm")) && nonces.contains(p.get("nonce"))
                && expected.equalsIgnoreCase(p.get("response"));
    }

    /** A response to request: its Via, From, To (tag added when it has none), Call-ID and CSeq. */
    private void reply(String request, InetSocketAddress to, int code, String reason, String toTag,
            String extra, String body) throws IOException {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String line : head(request).split("\r\n")) {
            // Via, From, To, Call-ID and CSeq are copied only when written exactly like this,
            // capitalisation and colon included. SIP header names are case-insensitive and have
            // compact forms, so a request using "via:" or "v:" gets a response without that
            // header.
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:")
                    || line.startsWith("CSeq:")) {
                b.append(line).append("\r\n");
            } else if (line.startsWith("To:")) {
                b.append(line).append(toTag == null || line.contains("tag=") ? "" : ";tag=" + toTag).append("\r\n");
            }
        }
        String cseq = header(request, "CSeq");
        answers.add(code + " " + cseq.substring(cseq.indexOf(' ') + 1).trim());
        send(b.append(extra).toString(), body, to);
    }

    private void send(String head, String body, InetSocketAddress to) throws IOException {
        byte[] content = bytes(body);
        byte[] data = bytes(head + "Content-Length: " + content.length + "\r\n\r\n" + body);
        sip.send(new DatagramPacket(data, data.length, to));
    }

    /** A response from the client to a request of the switch. */
    private void onClientAnswer(String msg) throws IOException {
        int code = Integer.parseInt(msg.substring(8, 11));
        String cseq = header(msg, "CSeq");
        String method = cseq.substring(cseq.indexOf(' ') + 1).trim();
        clientAnswers.add(code + " " + method);
        Call c = call;
        if (!method.equals("INVITE") || c == null || !c.fromSwitch || !callId(msg).equals(callId(c.invite))) {
            return;
        }
        c.peerTo = header(msg, "To");
        if (code >= 200) {
            c.answered = code < 300 && !c.ended;
            c.ended = !c.answered;
            send(request(c, "ACK", 1, code < 300 ? "z9hG4bK" + tag() : branch(c.invite)), "", c.peer);
        }
    }

    /** Calls the registered client: INVITE from the given number with SDP on the echo port. */
    public synchronized void callClient(String from) throws IOException {
        InetSocketAddress to = client;
        if (to == null) {
            throw new IllegalStateException("no registered client");
        }
        Call c = new Call();
        c.fromSwitch = true;
        c.tag = tag();
        c.peer = to;
        c.invite = "INVITE " + clientUri(to) + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host() + ";branch=z9hG4bK" + tag()
                + "\r\nFrom: " + from + " <sip:" + from + "@" + host() + ">;tag=" + c.tag + "\r\nTo: <sip:"
                + conf.getProperty("user") + "@" + host() + ">\r\nCall-ID: " + tag() + "@" + LOOPBACK
                + "\r\nCSeq: 1 INVITE\r\n" + contact(from) + "Max-Forwards: 70\r\nContent-Type: application/sdp\r\n";
        call = c;
        // Like every request the switch sends here (INVITE, CANCEL, BYE, MESSAGE), this one goes
        // out once. An RFC 3261 client over UDP resends a request until a response arrives.
        send(c.invite, sdp(), to);
    }

    /** CANCELs the switch's INVITE that the client has not answered yet. */
    public synchronized void cancelClient() throws IOException {
        Call c = call;
        if (c == null || !c.fromSwitch || c.answered || c.ended) {
            throw new IllegalStateException("no unanswered call to the client");
        }
        c.ended = true;
        send(request(c, "CANCEL", 1, branch(c.invite)), "", c.peer);
    }

    /** BYE for the connected call, whichever side placed it. */
    public synchronized void byeClient() throws IOException {
        Call c = call;
        if (c == null || !c.answered || c.ended) {
            throw new IllegalStateException("no connected call");
        }
        c.ended = true;
        send(request(c, "BYE", 2, "z9hG4bK" + tag()), "", c.peer);
    }

    /** Sends a SIP MESSAGE from the given number to the registered client. */
    public synchronized void messageClient(String from, String text) throws IOException {
        InetSocketAddress to = client;
        if (to == null) {
            throw new IllegalStateException("no registered client");
        }
        send("MESSAGE " + clientUri(to) + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host() + ";branch=z9hG4bK" + tag()
                + "\r\nFrom: " + from + " <sip:" + from + "@" + host() + ">;tag=" + tag() + "\r\nTo: <sip:"
                + conf.getProperty("user") + "@" + host() + ">\r\nCall-ID: " + tag() + "@" + LOOPBACK
                + "\r\nCSeq: 1 MESSAGE\r\nMax-Forwards: 70\r\nContent-Type: text/plain\r\n", text, to);
    }

    /** An in-dialog request (ACK, CANCEL, BYE) of the switch, without Content-Length. */
    private String request(Call c, String method, int cseq, String branch) {
        String from = c.fromSwitch ? header(c.invite, "From") : header(c.invite, "To") + ";tag=" + c.tag;
        String to = c.fromSwitch ? (c.peerTo != null && !method.equals("CANCEL") ? c.peerTo : header(c.invite, "To"))
                : header(c.invite, "From");
        return method + " " + clientUri(c.peer) + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host() + ";branch=" + branch
                + "\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId(c.invite) + "\r\nCSeq: " + cseq
                + " " + method + "\r\nMax-Forwards: 70\r\n";
    }

    private String sdp() {
        return "v=0\r\no=- 1 1 IN IP4 " + LOOPBACK + "\r\ns=switch\r\nc=IN IP4 " + LOOPBACK + "\r\nt=0 0\r\nm=audio "
                + rtpPort() + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "a=ptime:" + 10 * num("frames.per.packet") + "\r\na=sendrecv\r\n";
    }

    private String contact(String user) {
        return "Contact: <sip:" + user + "@" + host() + ">\r\n";
    }

    private String host() {
        return LOOPBACK + ":" + sipPort();
    }

    private String clientUri(InetSocketAddress to) {
        return "sip:" + conf.getProperty("user") + "@" + to.getAddress().getHostAddress() + ":" + to.getPort();
    }

    private String tag() {
        return Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
    }

    private static String head(String msg) {
        int end = msg.indexOf("\r\n\r\n");
        return end < 0 ? msg : msg.substring(0, end);
    }

    /** The body up to Content-Length bytes (all of it without that header), as a SIP server reads it. */
    private static String body(String msg) {
        int end = msg.indexOf("\r\n\r\n");
        byte[] body = bytes(end < 0 ? "" : msg.substring(end + 4));
        String length = header(msg, "Content-Length");
        return str(length == null ? body : Arrays.copyOf(body, Math.min(body.length, Integer.parseInt(length))));
    }

    private static String firstLine(String msg) {
        return msg.substring(0, msg.indexOf("\r\n"));
    }

    /** The value of the first header with that name, or null. */
    private static String header(String msg, String name) {
        for (String line : head(msg).split("\r\n")) {
            // Names match ignoring case but only in full form. Compact names such as "i" for
            // Call-ID or "f" for From, and headers folded over several lines, are not found,
            // though RFC 3261 requires a server to accept both.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static String callId(String msg) {
        return String.valueOf(header(msg, "Call-ID"));
    }

    private static String branch(String msg) {
        String via = header(msg, "Via");
        return via.substring(via.indexOf("branch=") + 7).split(";")[0];
    }

    /** The user part of the first sip: URI in text. */
    private static String uriUser(String text) {
        int start = text.indexOf("sip:") + 4;
        int end = text.indexOf('@', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    // ---- SMS: 01 01 len, attributes 0x0104 operator code, 0x0105 user, 0x0106 caller ID,
    // 0x0102 recipient, 0x0103 text; reply 04 01 (sent, with 0x0102 recipient) or 04 02 (refused)

    private void onSms(byte[] data, InetSocketAddress source) throws IOException {
        if (data.length < 4 || data[0] != 1 || data[1] != 1) {
            return;
        }
        Map<Integer, byte[]> a = attributes(data, 4, Math.min(data.length, 4 + u16(data, 2)));
        String[] record = {str(a.get(0x0104)), str(a.get(0x0105)), str(a.get(0x0106)), str(a.get(0x0102)),
            str(a.get(0x0103)), String.valueOf(source.getPort())};
        sms.add(record);
        if (smsSilent) {
            return;
        }
        boolean sent = conf.getProperty("operator.code").equals(record[0]) && conf.getProperty("user").equals(record[1])
                && record[3] != null && !list("sms.refused").contains(record[3]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.write(sent ? 1 : 2);
        if (sent) {
            attribute(out, 0x0102, bytes(record[3]));
        }
        smsServer.send(new DatagramPacket(out.toByteArray(), out.size(), source));
    }

    // ---- balance: 02 01 len, attributes 0x0104 operator code, 0x0105 user, 0x0106 password;
    // the reply is the text the dialer shows

    private void onBalance(byte[] data, InetSocketAddress source) throws IOException {
        if (data.length < 4 || data[0] != 2 || data[1] != 1) {
            return;
        }
        Map<Integer, byte[]> a = attributes(data, 4, Math.min(data.length, 4 + u16(data, 2)));
        String[] record = {str(a.get(0x0104)), str(a.get(0x0105)), str(a.get(0x0106))};
        balanceQueries.add(record);
        if (conf.getProperty("operator.code").equals(record[0]) && conf.getProperty("user").equals(record[1])
                && conf.getProperty("password").equals(record[2])) {
            byte[] reply = bytes("Balance: " + conf.getProperty("balance") + " " + conf.getProperty("currency"));
            balance.send(new DatagramPacket(reply, reply.length, source));
        }
    }

    // ---- top-up (TCP): packets [type][length][attributes]; 0x010A countries, 0x010B operators,
    // 0x010C validation, answered 0x020A, 0x020B, 0x020C. A refused request closes the connection.

    private void topupSession(Socket socket) {
        String value = UUID.randomUUID().toString(); // 36 characters, the server value the digest covers
        String user = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                Map<Integer, byte[]> a = attributes(body, 0, body.length);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (type == 0x010A) {
                    user = str(a.get(0x0301));
                    topup.add("countries " + user);
                    if (!conf.getProperty("user").equals(user)) {
                        break;
                    }
                    attribute(reply, 0x0302, bytes(value));
                    for (Map.Entry<Integer, String[]> e : table("topup.country.").entrySet()) {
                        item(reply, 0x0307, e.getKey(), e.getValue()[0]);
                    }
                } else if (type == 0x010B) {
                    int country = u16(a.get(0x031F), 0);
                    boolean ok = user != null && str(a.get(0x0302)).equalsIgnoreCase(
                            md5(value + user + conf.getProperty("password")));
                    topup.add("operators " + country + (ok ? "" : " refused"));
                    if (!ok) {
                        break;
                    }
                    attribute(reply, 0x0308, bytes(conf.getProperty("topup.currency")));
                    for (Map.Entry<Integer, String[]> op : table("topup.operator.").entrySet()) {
                        if (Integer.parseInt(op.getValue()[0]) == country) {
                            item(reply, 0x0304, op.getKey(), op.getValue()[1]);
                            for (Map.Entry<Integer, String[]> t : table("topup.type.").entrySet()) {
                                if (Integer.parseInt(t.getValue()[0]) == op.getKey()) {
                                    item(reply, 0x0313, t.getKey(), t.getValue()[1]);
                                }
                            }
                        }
                    }
                } else if (type == 0x010C && user != null) {
                    String amount = str(a.get(0x0306));
                    int operator = u16(a.get(0x0322), 0);
                    int service = u16(a.get(0x0323), 0);
                    topup.add("validate " + amount + " " + operator + " " + service);
                    validate(reply, amount, operator, table("topup.type.").get(service));
                } else {
                    break;
                }
                byte[] attrs = reply.toByteArray();
                byte[] packet = new byte[4 + attrs.length];
                System.arraycopy(u16(type + 0x0100), 0, packet, 0, 2);
                System.arraycopy(u16(attrs.length), 0, packet, 2, 2);
                System.arraycopy(attrs, 0, packet, 4, attrs.length);
                out.write(packet, 0, 4); // the header alone first, as a network may deliver it
                out.flush();
                LockSupport.parkNanos(20000000L);
                out.write(packet, 4, packet.length - 4);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /** Status 0 with the cost, or 1 with the refusal message, for an amount of a top-up type. */
    private void validate(ByteArrayOutputStream reply, String amount, int operator, String[] type) throws IOException {
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            value = -1;
        }
        boolean ok = type != null && Integer.parseInt(type[0]) == operator
                && value >= Double.parseDouble(type[3]) && value <= Double.parseDouble(type[4]);
        attribute(reply, 0x0320, bytes(ok ? "0" : "1"));
        attribute(reply, 0x031B, bytes(ok ? "" : conf.getProperty("topup.refused")
                + (type == null ? "" : " (" + type[3] + "-" + type[4] + " " + conf.getProperty("topup.currency") + ")")));
        if (ok) {
            attribute(reply, 0x030A, bytes(String.format(Locale.US, "%.2f", value * Double.parseDouble(type[2]))));
        }
        attribute(reply, 0x0324, bytes(conf.getProperty("topup.cost.currency")));
        attribute(reply, 0x0306, bytes(amount));
    }

    /** Entries prefix.<id>=a,b,... of the data file, by id. */
    private Map<Integer, String[]> table(String prefix) {
        Map<Integer, String[]> t = new TreeMap<Integer, String[]>();
        for (String key : conf.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                t.put(Integer.parseInt(key.substring(prefix.length())), conf.getProperty(key).split("\\s*,\\s*"));
            }
        }
        return t;
    }

    private static void item(ByteArrayOutputStream out, int type, int id, String name) throws IOException {
        byte[] n = bytes(name);
        byte[] v = new byte[2 + n.length];
        System.arraycopy(u16(id), 0, v, 0, 2);
        System.arraycopy(n, 0, v, 2, n.length);
        attribute(out, type, v);
    }

    // ---- helpers

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(final DatagramSocket socket, final Handler handler) {
        daemon("switch-" + socket.getLocalPort(), () -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    handler.handle(Arrays.copyOf(buf, p.getLength()), (InetSocketAddress) p.getSocketAddress());
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** type(2) length(2) value attributes in data[from, end), first of each type. */
    private static Map<Integer, byte[]> attributes(byte[] data, int from, int end) {
        Map<Integer, byte[]> a = new HashMap<Integer, byte[]>();
        for (int i = from; i + 4 <= end; ) {
            int type = u16(data, i);
            int length = u16(data, i + 2);
            if (i + 4 + length > end) {
                break;
            }
            if (!a.containsKey(type)) {
                a.put(type, Arrays.copyOfRange(data, i + 4, i + 4 + length));
            }
            i += 4 + length;
        }
        return a;
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
        out.write(u16(type));
        out.write(u16(value.length));
        out.write(value);
    }

    private static int u16(byte[] b, int i) {
        return b == null ? -1 : (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private int num(String key) {
        return Integer.parseInt(conf.getProperty(key, "0").trim());
    }

    private List<String> list(String key) {
        return Arrays.asList(conf.getProperty(key, "").trim().split("\\s*,\\s*"));
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes(s))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
