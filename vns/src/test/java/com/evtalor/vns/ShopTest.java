/*
 * Robolectric tests for the cart button on the menu and item screens and for the push registration
 * id. Before each test a local ShopServer is started and a random session is stored under "sess"
 * in the default preferences. Each test then fills the cart for that session with putInCart,
 * starts the screens, and checks the drawable shown on the cart button or the registration kept
 * under "reg". The sess field and prefs are shared: itemUrl and profileUrl always read the current
 * sess, so changing it also changes which cart the URLs point to.
 */
package com.evtalor.vns;

import static com.evtalor.testing.Screens.await;
import static com.evtalor.testing.Screens.image;
import static com.evtalor.testing.Screens.onWorker;
import static com.evtalor.testing.Screens.putInCart;
import static com.evtalor.testing.Screens.registered;
import static com.evtalor.testing.Screens.start;
import static com.evtalor.testing.Screens.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import example.shop.ShopServer;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart badge and the push registration, against the shop's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    static final String SHOP = "https://shop.example/vns";
    /**
     * JUnit creates a new instance for each test, so every test gets its own session and starts
     * with an empty cart.
     */
    String sess = UUID.randomUUID().toString();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startShop() throws Exception {
        ShopServer.start();
        // commit writes synchronously, so the session is stored before any screen starts and reads
        // it.
        prefs.edit().putString("sess", sess).commit();
    }

    String itemUrl() {
        // The URL is built from the current sess, so after a test replaces sess it addresses the
        // new session's cart.
        return SHOP + "/item/?id=0&session=" + sess + "&device=android";
    }

    ItemViewController openedItem() {
        // Opens the item screen with the item URL passed under the key "goto".
        return start(ItemViewController.class, with(ItemViewController.class, "goto", itemUrl()));
    }

    @Test
    public void menuAndItemShowTheCartCount() throws Exception {
        putInCart(itemUrl(), 3);
        MainViewController menu = start(MainViewController.class, null);
        await(() -> image(menu, R.id.menuToCart) == R.drawable.cart3);
        ItemViewController item = openedItem();
        await(() -> image(item, R.id.itemToCart) == R.drawable.cart3);
    }

    @Test
    public void badgeSetFromTheWorkerThreadIsLaidOut() throws Exception {
        MainViewController menu = start(MainViewController.class, null);
        ItemViewController item = openedItem();
        // The screens were started with an empty cart, so cart2 can only come from the calls
        // below.
        sess = UUID.randomUUID().toString(); // a new session, so that the badge changes only now
        prefs.edit().putString("sess", sess).commit();
        putInCart(itemUrl(), 2);
        // The calls go through onWorker, and the isLayoutRequested checks then show that the new
        // images were also laid out.
        onWorker(menu::setCart);
        onWorker(item::setCartItem);
        assertEquals(R.drawable.cart2, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.cart2, image(item, R.id.itemToCart));
        assertFalse(menu.findViewById(R.id.menuToCart).isLayoutRequested());
        assertFalse(item.findViewById(R.id.itemToCart).isLayoutRequested());
    }

    @Test
    public void badgeKeepsItsImageForNoItemsOrNoCountAndShowsCart10AboveNine() throws Exception {
        MainViewController menu = start(MainViewController.class, null);
        ItemViewController item = openedItem();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));

        // Eleven items is above nine, so once the count is read the expected image is cart10, not
        // cart11.
        putInCart(itemUrl(), 11);
        prefs.edit().putString("sess", "").commit(); // the shop answers without numberOfItemsInCart
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));

        // With the real session back, the count of 11 is read and both buttons switch to cart10.
        prefs.edit().putString("sess", sess).commit();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.cart10, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.cart10, image(item, R.id.itemToCart));
    }

    @Test
    public void noShopChangesNothing() throws Exception {
        putInCart(itemUrl(), 2);
        // The cart holds two items, but with the server stopped the screens can't fetch the count,
        // so both keep button_cart.
        ShopServer.stop();
        MainViewController menu = start(MainViewController.class, null);
        ItemViewController item = openedItem();
        menu.setCart();
        item.setCartItem();
        assertEquals(R.drawable.button_cart, image(menu, R.id.menuToCart));
        assertEquals(R.drawable.button_cart, image(item, R.id.itemToCart));
    }

    String profileUrl() {
        return SHOP + "/profile/?session=" + sess + "&device=android";
    }

    @Test
    public void firstStartRegistersAndSendsTheId() throws Exception {
        start(MainViewController.class, null);
        // The first wait is for the id to be stored; the second is for that id to be registered
        // for this session's profile.
        await(() -> prefs.getString("reg", null) != null);
        await(() -> registered(profileUrl(), prefs.getString("reg", null)));
    }

    @Test
    public void laterStartSendsTheStoredIdAgain() throws Exception {
        prefs.edit().putString("reg", "stored-id").commit();
        start(MainViewController.class, null);
        await(() -> registered(profileUrl(), "stored-id"));
        // The stored id is sent again and not replaced by a new one.
        assertEquals("stored-id", prefs.getString("reg", null));
    }
}
