package com.evtalor.vns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import example.shop.ShopServer;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart badge and the push registration, against the shop's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    static final String SHOP = "https://shop.example/vns";
    String sess = UUID.randomUUID().toString();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startShop() throws Exception {
        ShopServer.start();
        prefs.edit().putString("sess", sess).commit();
    }

    String itemUrl() {
        return SHOP + "/item/?id=0&session=" + sess + "&device=android";
    }

    void putInCart(int items) throws Exception {
        for (int i = 0; i < items; i++) {
            ShopServer.fetch(itemUrl(), "");
        }
    }

    static int image(Activity screen, int buttonId) {
        return shadowOf(((ImageButton) screen.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    ItemViewController openedItem() {
        return ScreensTest.start(ItemViewController.class, ScreensTest.with(ItemViewController.class, "goto", itemUrl()));
    }

    @Test
    public void menuAndItemShowTheCartCount() throws Exception {
        putInCart(3);
        MainViewController menu = ScreensTest.start(MainViewController.class, null);
        await(() -> image(menu, R.id.menuToCart) == R.drawable.cart3);
        ItemViewController item = openedItem();
        await(() -> image(item, R.id.itemToCart) == R.drawable.cart3);
    }

    @Test
    public void badgeKeepsItsImageForNoItemsOrNoCountAndShowsCart10AboveNine() throws Exception {
        MainViewController menu = ScreensTest.start(MainViewController.class, null);
        ItemViewController item = openedItem();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));

        putInCart(11);
        prefs.edit().putString("sess", "").commit(); // the shop answers without numberOfItemsInCart
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));

        prefs.edit().putString("sess", sess).commit();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.cart10, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.cart10, image(item, R.id.itemToCart));
    }

    @Test
    public void noShopChangesNothing() throws Exception {
        putInCart(2);
        ShopServer.stop();
        MainViewController menu = ScreensTest.start(MainViewController.class, null);
        ItemViewController item = openedItem();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));
    }

    boolean registered(String token) {
        try {
            return ShopServer.fetch(SHOP + "/profile/?session=" + sess + "&device=android", null)
                    .contains("Device token: " + token + "<");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void firstStartRegistersAndSendsTheId() throws Exception {
        ScreensTest.start(MainViewController.class, null);
        await(() -> prefs.getString("reg", null) != null);
        await(() -> registered(prefs.getString("reg", null)));
    }

    @Test
    public void laterStartSendsTheStoredIdAgain() throws Exception {
        prefs.edit().putString("reg", "stored-id").commit();
        ScreensTest.start(MainViewController.class, null);
        await(() -> registered("stored-id"));
        assertEquals("stored-id", prefs.getString("reg", null));
    }
}
