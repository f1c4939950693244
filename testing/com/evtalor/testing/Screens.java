/*
 * Helpers shared by both apps' Robolectric tests. Some start a screen and read back through
 * Robolectric shadows what it did. await and onWorker let work from other threads finish by idling
 * the main looper, and putInCart and registered talk to the shop server over HTTPS as its pages
 * would.
 */
package com.evtalor.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;

import example.shop.ShopServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests of both apps do to a screen, and to the shop as its pages would. */
public class Screens {

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so everything onCreate loads
        // has been requested when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Intent with(Class<?> screen, String name, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(name, value);
    }

    public static String loaded(Activity screen, int webViewId) {
        // Null when the screen never called loadUrl.
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }

    public static void followLink(Activity screen, int webViewId, String url) {
        WebView web = (WebView) screen.findViewById(webViewId);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    public static Intent opened(Activity screen, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // a null fails here with a NullPointerException.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    public static int image(Activity screen, int buttonId) {
        return shadowOf(((ImageButton) screen.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds in all; the final assert fails if the
        // condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a screen's update on a worker thread, as the screens do, then lets the main thread lay out. */
    public static void onWorker(Runnable update) throws InterruptedException {
        Thread worker = new Thread(update);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Adds an item to the cart as the item page's form does. */
    public static void putInCart(String itemUrl, int items) throws Exception {
        for (int i = 0; i < items; i++) {
            // A form, even an empty one, makes fetch send a POST, and each POST to an item page
            // adds that item once; a count of zero or less adds nothing.
            ShopServer.fetch(itemUrl, "");
        }
    }

    /** Whether the shop's profile page shows the token as the session's device token. */
    public static boolean registered(String profileUrl, String token) {
        try {
            // The < after the token stops a longer token from matching. Any fetch failure counts
            // as not registered, so await keeps polling.
            return ShopServer.fetch(profileUrl, null).contains("Device token: " + token + "<");
        } catch (Exception e) {
            return false;
        }
    }
}
