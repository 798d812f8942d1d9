/*
 * Exercises ByteArray and ByteArrayCoder on a SIP 401 reply: copying header values and whole lines
 * up to '\r', walking a read-only view across repeated Via lines, reading past the content end,
 * appending and prepending with offsets, and chaining MD5 hex digests into a digest response.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteArrayTest {

    private static final String MESSAGE = "SIP/2.0 401 Unauthorized\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.2:4000;branch=z9hG4bK1\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.3\r\n"
            + "To: <sip:100@127.0.0.1>;tag=abc\r\n"
            + "Call-ID: 77@10.0.0.2\r\n"
            + "Content-Length: 0\r\n\r\n";

    @Test
    public void readsHeaderValuesAndLines() {
        ByteArray message = new ByteArray(MESSAGE);
        ByteArray out = new ByteArray(150);
        // The value form copies what follows the key up to '\r', leaving the key out.
        assertTrue(message.getStrValueUptoSlashR("Call-ID: ", out, 150));
        assertEquals("77@10.0.0.2", out.toString());
        out.reset();
        // The line form copies from the key itself, so the result starts with "To:".
        assertTrue(message.getStrUptoSlashR(new ByteArray("To:"), out, 150));
        assertEquals("To: <sip:100@127.0.0.1>;tag=abc", out.toString());
        // Without '\r' the value runs to the end of the content, and max cuts it
        ByteArray tag = new ByteArray(10);
        assertTrue(out.getStrValueUptoSlashR("tag=", tag, 2));
        assertEquals("ab", tag.toString());
        out.reset();
        // A missing key returns false and writes nothing into out.
        assertFalse(message.getStrValueUptoSlashR("Contact:", out, 150));
        assertTrue(out.isEmpty());
        // "SIP/2.0 " is 8 characters, so indexes 8 to 10 hold the status digits: 4*100 + 0*10 + 1
        // = 401.
        assertEquals(401, (message.getCharacterAt(8) - '0') * 100 + (message.getCharacterAt(9) - '0') * 10
                + message.getCharacterAt(10) - '0');
    }

    @Test
    public void viewWalksEveryViaLineAsSendOkDoes() {
        ByteArray message = new ByteArray(MESSAGE);
        // Moving the copy's start leaves message whole, as the last assert checks.
        ByteArray cursor = message.readOnlyCopy();
        cursor.forward(message.iTelStrstr(new ByteArray("Via:")));
        ByteArray line = new ByteArray(150);
        StringBuilder vias = new StringBuilder();
        while (cursor.getStrUptoSlashR(new ByteArray("Via:"), line, 150)) {
            vias.append(line).append('|');
            // Stepping past the copied line makes the next search find the following Via; when
            // none remains the call returns false and the loop ends.
            cursor.forward(line.length);
            line.reset();
        }
        assertEquals("Via: SIP/2.0/UDP 10.0.0.2:4000;branch=z9hG4bK1|Via: SIP/2.0/UDP 10.0.0.3|", vias.toString());
        assertEquals(MESSAGE, message.toString());
    }

    @Test
    public void routeScanStopsOnZeroPastTheEnd() {
        ByteArray route = new ByteArray("<sip:10.0.0.9;lr");
        route.increment();
        int end = 0;
        // The content holds no '>', so the scan stops only because reading at index length gives
        // 0.
        while (route.getCharacterAt(end) != 0 && route.getCharacterAt(end) != '>') {
            end++;
        }
        assertEquals(route.length, end);
        assertEquals('r', route.endCharacter());
        // Copying 6 characters gives "sip:10", which shows that increment dropped the leading '<'.
        assertEquals("sip:10", new ByteArray(20).append(route, 6).toString());
    }

    @Test
    public void prependKeepsCapacityAndContent() {
        ByteArray packet = new ByteArray(1400);
        // The chain appends a string, a char, an int, a raw byte and a double, in that order.
        packet.append("REGISTER").append(' ').append(5060).appendByte('\r').append(4.28);
        packet.prepend(new ByteArray("GET / HTTP/1.1\r\n"));
        assertEquals("GET / HTTP/1.1\r\nREGISTER 5060\r4.28", packet.toString());
        assertEquals(1400, packet.arr.length);
        // "GET / HTTP/1.1\r\n" is 16 bytes long, so REGISTER starts at 16 after the prepend.
        assertEquals(16, packet.iTelStrstr("REGISTER"));
        assertEquals(-1, packet.iTelStrstr("INVITE"));
        packet.forward(16);
        assertTrue(packet.startsWith("REGISTER".getBytes()));
        assertFalse(packet.startsWith("5060"));
        assertArrayEquals("REGISTER 5060\r4.28".getBytes(), packet.getBytes());
    }

    // RFC 2617 section 3.5, built the way SipProvider builds its digest response
    @Test
    public void md5GivesTheRfc2617DigestResponse() {
        // 35 bytes hold the 32 hex digits each md5 call writes.
        ByteArray ha1 = new ByteArray(35);
        ByteArray ha2 = new ByteArray(35);
        ByteArray response = new ByteArray(35);
        ByteArrayCoder.md5(ha1, new ByteArray("Mufasa:testrealm@host.com:Circle Of Life"));
        ByteArrayCoder.md5(ha2, new ByteArray("GET:/dir/index.html"));
        assertEquals("939e7578ed9e3c518a452acee763bce9", ha1.toString());
        ByteArray input = new ByteArray(250);
        // The response digest is taken over HA1:nonce:nc:cnonce:qop:HA2, the qop=auth form.
        input.append(ha1).append(':').append("dcd98b7102dd2f0e8b11d0f600bfb0c093").append(':')
                .append("00000001").append(':').append("0a4f113b").append(":auth:").append(ha2);
        ByteArrayCoder.md5(response, input);
        assertEquals("6629fae49393a05397450978507c4ef1", response.toString());
    }
}
