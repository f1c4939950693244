/*
 * Launches the vns app from the activity its manifest names for the launcher. It checks that the
 * intro screen stores one session id, puts it with v=1 into the account's intro page URL, keeps it
 * when a second intro starts, and opens the main screen only after a page carrying order=deliver
 * finishes loading. The shop server is started once for the class, and start returns at once if it
 * is already running.
 */
package com.evtalor.vns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import example.shop.ShopServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does, from the activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startShop() throws Exception {
        ShopServer.start();
    }

    @Test
    public void introMakesOneSessionAndOpensTheMenuOnDeliver() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evtalor.vns");
        // A package without a launcher entry gives a null intent, and the test fails here with a
        // NullPointerException.
        Activity intro = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String sess = PreferenceManager.getDefaultSharedPreferences(intro).getString("sess", null);
        assertNotNull(sess);
        WebView web = (WebView) intro.findViewById(R.id.introWebView);
        assertEquals("https://shop.example/vns/intro/?v=1&session=" + sess + "&device=android",
                shadowOf(web).getLastLoadedUrl());

        Robolectric.buildActivity(IntroViewController.class).setup();
        assertEquals(sess, PreferenceManager.getDefaultSharedPreferences(intro).getString("sess", null));

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/vns/intro/?session=" + sess);
        // getNextStartedActivity is null when nothing has been started since it was last read.
        assertNull(shadowOf(intro).getNextStartedActivity());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/vns/menu/?order=deliver");
        assertEquals(MainViewController.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
