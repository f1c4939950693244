/*
 * Drives each screen of the app in Robolectric and checks which shop URL its WebView loads, which
 * links it claims and where they lead, and which screen each button opens with which extras. The
 * extras form a small protocol: goto is a URL to show, back is the item URL to return to, and op
 * tells the cart it came from the menu (1) or from an item (2).
 */
package com.evtalor.mypizzaplace;

import static com.evtalor.testing.Screens.followLink;
import static com.evtalor.testing.Screens.loaded;
import static com.evtalor.testing.Screens.opened;
import static com.evtalor.testing.Screens.start;
import static com.evtalor.testing.Screens.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static final String SHOP = "https://shop.example";
    static final String ITEM = SHOP + "/item/?id=1&session=s1&device=android";

    @Before
    public void storeSession() {
        // Every screen builds its URLs from this value, so each expected URL below carries
        // session=s1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sess", "s1").commit();
    }

    @After
    public void playServicesBack() {
        // The stub keeps availability in a static field, so without this reset a failure code set
        // in one test would reach the next.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    @Test
    public void menuLoadsItsPageOrTheGivenUrlAndOpensTheOtherScreens() {
        MainViewController menu = start(MainViewController.class, null);
        assertEquals(SHOP + "/menu/?session=s1&device=android", loaded(menu, R.id.menuWebView));
        // The menu ignores a back extra and shows its own page, but loads a goto URL in its place.
        assertEquals(SHOP + "/menu/?session=s1&device=android", loaded(start(MainViewController.class,
                with(MainViewController.class, "back", ITEM)), R.id.menuWebView));
        assertEquals(ITEM, loaded(start(MainViewController.class,
                with(MainViewController.class, "goto", ITEM)), R.id.menuWebView));

        // The WebView client claims both links; a checkout link starts no screen, while an item
        // link opens the item screen with the link as goto.
        followLink(menu, R.id.menuWebView, SHOP + "/checkout/?session=s1");
        assertNull(shadowOf(menu).getNextStartedActivity());
        followLink(menu, R.id.menuWebView, ITEM);
        assertEquals(ITEM, opened(menu, ItemViewController.class).getStringExtra("goto"));
        menu.findViewById(R.id.menuToProfile).performClick();
        opened(menu, ProfileViewController.class);
        menu.findViewById(R.id.menuToCart).performClick();
        assertEquals(1, opened(menu, CartViewController.class).getIntExtra("op", 0));
    }

    @Test
    public void itemLoadsItsUrlAndOpensMenuOrCart() {
        // The item screen loads exactly its goto URL and hands that URL to the cart as back, with
        // op 2, so the cart can return to the same item.
        ItemViewController item = start(ItemViewController.class, with(ItemViewController.class, "goto", ITEM));
        assertEquals(ITEM, loaded(item, R.id.itemWebView));
        item.findViewById(R.id.itemToMenu).performClick();
        opened(item, MainViewController.class);
        item.findViewById(R.id.itemToCart).performClick();
        Intent cart = opened(item, CartViewController.class);
        assertEquals(2, cart.getIntExtra("op", 0));
        assertEquals(ITEM, cart.getStringExtra("back"));
    }

    @Test
    public void cartGoesBackToMenuOrItemAndFollowsMenuLinks() {
        Intent fromMenu = new Intent(RuntimeEnvironment.getApplication(), CartViewController.class).putExtra("op", 1);
        CartViewController cart = start(CartViewController.class, fromMenu);
        assertEquals(SHOP + "/checkout/?session=s1&device=android", loaded(cart, R.id.cartWebView));
        cart.findViewById(R.id.cartToBack).performClick();
        // With op 1 the back button opens the menu with no extras at all, so the menu shows its
        // own page.
        assertNull(opened(cart, MainViewController.class).getExtras());

        cart = start(CartViewController.class, with(CartViewController.class, "back", ITEM).putExtra("op", 2));
        // With op 2 the back extra comes back to the item screen as goto.
        cart.findViewById(R.id.cartToBack).performClick();
        assertEquals(ITEM, opened(cart, ItemViewController.class).getStringExtra("goto"));

        // Menu links leave the cart for the menu, carrying the link as goto; item links are
        // claimed but open nothing.
        String menuLink = SHOP + "/menu/?session=s1&device=android";
        followLink(cart, R.id.cartWebView, menuLink);
        assertEquals(menuLink, opened(cart, MainViewController.class).getStringExtra("goto"));
        followLink(cart, R.id.cartWebView, ITEM);
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void profileLoadsItsPageAndGoesBackToTheMenu() {
        ProfileViewController profile = start(ProfileViewController.class, null);
        assertEquals(SHOP + "/profile/?session=s1&device=android", loaded(profile, R.id.profileWebView));
        profile.findViewById(R.id.profileToMenu).performClick();
        opened(profile, MainViewController.class);
    }

    @Test
    public void everyScreenInflatesItsOptionsMenu() {
        Class<?>[] screens = {IntroViewController.class, MainViewController.class, ItemViewController.class,
                CartViewController.class, ProfileViewController.class};
        for (Class<?> screen : screens) {
            // Every screen gets the same goto extra, so the item screen has a URL to load.
            ActionBarActivity activity = start(screen.asSubclass(ActionBarActivity.class),
                    with(screen, "goto", ITEM));
            // RoboMenu is an in-memory menu: each screen must accept it, add action_settings to it
            // and report that item's selection as handled.
            RoboMenu menu = new RoboMenu(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            assertNotNull(screen.getName(), menu.findItem(R.id.action_settings));
            assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        }
    }

    @Test
    public void missingPlayServicesShowTheDialogOrFinishTheMenu() {
        // 2 lies within the 1 to 3 range that the stub's isUserRecoverableError accepts, so a
        // dialog is expected and the menu stays open; getLatestDialog is null if no dialog was
        // shown, and the test then fails.
        GooglePlayServicesUtil.setAvailability(2);
        MainViewController menu = start(MainViewController.class, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isFinishing());

        // 10 lies outside that range, so the menu is expected to finish itself.
        GooglePlayServicesUtil.setAvailability(10);
        assertTrue(start(MainViewController.class, null).isFinishing());
    }
}
