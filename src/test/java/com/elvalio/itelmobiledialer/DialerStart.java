/*
 * Boots the dialer registered through DialerHarness, waits until the info text begins with
 * "Balance", then gives the window's decor view an exact 480x800 measure and layout, prints the
 * texts found by a depth-first walk and draws the view into an ARGB bitmap saved as PNG; the
 * harness is closed in finally so it is released even if a wait or write throws.
 */
package com.elvalio.itelmobiledialer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.DialerHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: runs the launcher activity against the switch stand-in,
 * types the account into the account dialog, waits for "Registered", prints the dialer screen's
 * texts and writes target/dialer-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialerStart {

    @Test
    public void start() throws Exception {
        DialerHarness dialer = DialerHarness.registered();
        try {
            dialer.waitFor(() -> dialer.info().startsWith("Balance"));
            View root = dialer.gui.getWindow().getDecorView();
            // Drawing needs sizes: without measure and layout with exact specs the views keep zero
            // size and the bitmap stays empty.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws if target does not exist there.
            File png = new File("target/dialer-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            dialer.close();
        }
    }

    private static void printTexts(View view) {
        // Only non-empty TextViews print; any other view that is not a group ends its branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
