package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** J13 error path: no top-up server listening. */
@RunWith(RobolectricTestRunner.class)
public class TopupTest {

    @Test
    public void unreachableServerClosesWithToast() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        TopupAcitivty topup = Robolectric.buildActivity(TopupAcitivty.class, new Intent()
                .putExtra("topupIP", 0x7F000001).putExtra("topupPort", port)
                .putExtra("username", "u").putExtra("password", "p")).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (!topup.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(topup.isFinishing());
        assertEquals("Failed to fetch country list.", ShadowToast.getTextOfLatestToast());
    }
}
