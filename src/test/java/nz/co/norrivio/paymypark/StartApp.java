/*
 * Walks the app from its launcher through each activity it goes on to start, with the card gateway
 * URLs pointed at the test server, printing every screen's and dialog's visible text and saving a
 * PNG of each under target/screens. start loops: settle pumps the main looper until the current
 * screen starts another activity or shows nothing new for three seconds, and the intent it returns
 * is built and set up as the next screen. show and texts do the printing and drawing, and the shot
 * counter, kept across the whole run, numbers the image files in the order they were taken.
 */
package nz.co.norrivio.paymypark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Starts the app: `mvn -B test -Dtest=StartApp`. AppTestCase starts the server stand-in on 127.0.0.1 and
 * points url_override / web_url_override and the time and captive-portal checks at it; the card gateways'
 * hosts are set here. The launcher runs under
 * Robolectric, and every screen it reaches (each activity the app starts, and its dialogs) is printed with
 * its visible texts and drawn to target/screens/. It stops when no new screen comes for 3 seconds.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {
    private int shot;

    @Test
    public void start() {
        System.setProperty("paymypark.dpsUrl", server.baseUrl() + "/pxmi3");
        // All four payment-module gateway keys point at the HTTPS side: the two PxPost keys at its
        // post path, the two PxPay keys at its pay path.
        for (String key : new String[] {"pxPostUrl", "pxPostQaUrl", "pxPayUrl", "pxPayQaUrl"}) {
            System.setProperty("paymentmodule." + key, server.httpsBaseUrl() + (key.startsWith("pxPost") ? "/pxpost.aspx" : "/pxaccess/pxpay.aspx"));
        }
        // HTTPS connections made through HttpsURLConnection use the test server's SSL context, so
        // the gateway calls can reach it.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext().getSocketFactory());
        System.out.println("Server stand-in: " + server.baseUrl() + " and " + server.httpsBaseUrl());
        List<String> reached = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(DynamicLaunchActivity.class).setup().get();
        while (screen != null) {
            reached.add(screen.getClass().getSimpleName());
            Intent next = settle(screen);
            if (next == null) break;
            try {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Index 0 is the launcher itself, so this checks that the first screen it hands over to is
        // the introduction.
        assertEquals("IntroductionActivity", reached.get(1));
    }

    /** Runs the app until it starts another screen (returned) or shows nothing new for 3 s; prints what shows. */
    private Intent settle(Activity screen) {
        List<Dialog> seen = new ArrayList<>();
        show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        // quiet is a deadline, pushed back 3 s whenever a new dialog shows, so a run of dialogs
        // keeps the current screen alive.
        long quiet = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // seen keeps a dialog that stays shown from being printed and drawn again on every
                // pass.
                if (d.isShowing() && !seen.contains(d)) {
                    seen.add(d);
                    show(screen.getClass().getSimpleName() + " dialog", d.getWindow().getDecorView());
                    quiet = System.currentTimeMillis() + 3000;
                }
            }
            // Only an intent naming a component becomes the next screen; one without a component,
            // such as a link to open, is printed by its data and the wait goes on.
            Intent next = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (next != null) System.out.println("(app opens " + next.getData() + ")");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the walk as if this screen had started nothing more.
                return null;
            }
        }
        show(screen.getClass().getSimpleName() + " (settled)", screen.getWindow().getDecorView());
        return null;
    }

    private void show(String name, View root) {
        System.out.println("== " + name);
        texts(root);
        try {
            // A root not yet laid out has no size to draw into, so only its texts are printed.
            if (root.getWidth() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + (++shot) + "-" + name.replaceAll("\\W+", "_") + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [" + file + "]");
        } catch (Exception | LinkageError e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }

    private static void texts(View v) {
        // Returning here skips a hidden or off-screen view together with its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
