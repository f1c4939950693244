/*
 * Drives each vns screen in Robolectric and checks the URLs their WebViews load, where claimed
 * links lead, the goto, back and op extras, the menu key and the Play services check. Unlike the
 * mypizzaplace screens, these load a goto URL only when it lies under SHOP. FOREIGN differs only
 * in its port, and with it the menu shows its own page while the item screen loads nothing. The
 * profile button opens the settings screen.
 */
package com.evtalor.vns;

import static com.evtalor.testing.Screens.followLink;
import static com.evtalor.testing.Screens.loaded;
import static com.evtalor.testing.Screens.opened;
import static com.evtalor.testing.Screens.start;
import static com.evtalor.testing.Screens.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static final String SHOP = "https://shop.example/vns";
    static final String ITEM = SHOP + "/item/?id=1&session=s1&device=android";
    /**
     * It has the same host and path as SHOP's items but port 8443, so it does not start with SHOP.
     */
    static final String FOREIGN = "https://shop.example:8443/vns/item/?id=1";

    @Before
    public void storeSession() {
        // Every screen builds its URLs from this value, so each expected URL carries session=s1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sess", "s1").commit();
    }

    @After
    public void playServicesBack() {
        // The stub keeps availability in a static field; without this reset a failure code would
        // reach later tests.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    @Test
    public void menuLoadsItsPageOrAnAppUrlAndOpensTheOtherScreens() {
        // The menu's own page carries v=1, while ITEM and the links below do not; those are
        // expected to pass through unchanged.
        String menuPage = SHOP + "/menu/?v=1&session=s1&device=android";
        MainViewController menu = start(MainViewController.class, null);
        assertEquals(menuPage, loaded(menu, R.id.menuWebView));
        assertEquals(ITEM, loaded(start(MainViewController.class,
                with(MainViewController.class, "goto", ITEM)), R.id.menuWebView));
        // A goto URL outside SHOP and a back extra both leave the menu on its own page.
        assertEquals(menuPage, loaded(start(MainViewController.class,
                with(MainViewController.class, "goto", FOREIGN)), R.id.menuWebView));
        assertEquals(menuPage, loaded(start(MainViewController.class,
                with(MainViewController.class, "back", ITEM)), R.id.menuWebView));

        // Both links are claimed; a checkout link starts nothing, while an item link opens the
        // item screen with the link as goto.
        followLink(menu, R.id.menuWebView, SHOP + "/checkout/?session=s1");
        assertNull(shadowOf(menu).getNextStartedActivity());
        followLink(menu, R.id.menuWebView, ITEM);
        assertEquals(ITEM, opened(menu, ItemViewController.class).getStringExtra("goto"));
        menu.findViewById(R.id.menuToProfile).performClick();
        opened(menu, SettingsViewController.class);
        menu.findViewById(R.id.menuToCart).performClick();
        assertEquals(1, opened(menu, CartViewController.class).getIntExtra("op", 0));
    }

    @Test
    public void itemLoadsOnlyAnAppUrlAndOpensMenuOrCart() {
        // The item screen loads nothing for a foreign goto, so loaded gives null.
        assertNull(loaded(start(ItemViewController.class,
                with(ItemViewController.class, "goto", FOREIGN)), R.id.itemWebView));
        ItemViewController item = start(ItemViewController.class, with(ItemViewController.class, "goto", ITEM));
        assertEquals(ITEM, loaded(item, R.id.itemWebView));

        // The item screen keeps item links to itself: the link is claimed but no screen starts.
        followLink(item, R.id.itemWebView, ITEM);
        assertNull(shadowOf(item).getNextStartedActivity());
        String menuLink = SHOP + "/menu/?session=s1&device=android";
        followLink(item, R.id.itemWebView, menuLink);
        assertEquals(menuLink, opened(item, MainViewController.class).getStringExtra("goto"));
        item.findViewById(R.id.itemToMenu).performClick();
        opened(item, MainViewController.class);
        item.findViewById(R.id.itemToCart).performClick();
        Intent cart = opened(item, CartViewController.class);
        // The cart gets op 2 and the item URL as back, so its back button can return to this item.
        assertEquals(2, cart.getIntExtra("op", 0));
        assertEquals(ITEM, cart.getStringExtra("back"));
    }

    @Test
    public void cartGoesBackToMenuOrItemAndFollowsMenuLinks() {
        Intent fromMenu = new Intent(RuntimeEnvironment.getApplication(), CartViewController.class).putExtra("op", 1);
        CartViewController cart = start(CartViewController.class, fromMenu);
        assertEquals(SHOP + "/checkout/?v=1&session=s1&device=android", loaded(cart, R.id.cartWebView));
        cart.findViewById(R.id.cartToBack).performClick();
        // With op 1 the back button opens the main screen with no extras, so it shows its own
        // page.
        assertNull(opened(cart, MainViewController.class).getExtras());

        cart = start(CartViewController.class, with(CartViewController.class, "back", ITEM).putExtra("op", 2));
        cart.findViewById(R.id.cartToBack).performClick();
        assertEquals(ITEM, opened(cart, ItemViewController.class).getStringExtra("goto"));

        String menuLink = SHOP + "/menu/?session=s1&device=android";
        // In the cart, menu links go to the main screen as goto, while item links are claimed but
        // open nothing.
        followLink(cart, R.id.cartWebView, menuLink);
        assertEquals(menuLink, opened(cart, MainViewController.class).getStringExtra("goto"));
        followLink(cart, R.id.cartWebView, ITEM);
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void settingsLoadsTheProfilePageAndGoesBackToTheMenu() {
        SettingsViewController settings = start(SettingsViewController.class, null);
        assertEquals(SHOP + "/profile/?v=1&session=s1&device=android", loaded(settings, R.id.settingsWebView));
        settings.findViewById(R.id.settingsToMenu).performClick();
        opened(settings, MainViewController.class);
    }

    @Test
    public void menuKeyOpensTheMenuOnEveryScreen() {
        Class<?>[] screens = {IntroViewController.class, MainViewController.class, ItemViewController.class,
                CartViewController.class, SettingsViewController.class};
        for (Class<?> screen : screens) {
            // Every screen gets the same goto extra, so the item screen has a URL; each must
            // report the menu key as handled and start the main screen.
            Activity activity = start(screen.asSubclass(Activity.class), with(screen, "goto", ITEM));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
            opened(activity, MainViewController.class);
        }
    }

    @Test
    public void missingPlayServicesShowTheDialogOrFinishTheMenu() {
        // 2 lies within the 1 to 3 range that the stub's isUserRecoverableError accepts, so a
        // dialog is expected and the menu stays open.
        GooglePlayServicesUtil.setAvailability(2);
        MainViewController menu = start(MainViewController.class, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isFinishing());

        // 10 lies outside that range, so the menu is expected to finish itself.
        GooglePlayServicesUtil.setAvailability(10);
        assertTrue(start(MainViewController.class, null).isFinishing());
    }
}
