/*
 * Shows one menu item's page in a full-screen WebView and keeps the cart button's image in step
 * with the server's cart count. The item URL arrives in the "goto" extra and is kept in the url
 * field. That same URL is handed to CartViewController as "back", so the cart's back button can
 * return here. Each finished page load starts a worker thread that fetches the cart JSON for the
 * stored session and posts the matching cart image to the UI thread.
 */
package com.evtalor.mypizzaplace;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ItemViewController extends ActionBarActivity {

    /**
     * Holds the item URL from the "goto" extra, or an empty string when the activity starts
     * without extras. Both the WebView load and the cart button's "back" extra read it.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_item_view_controller);

        Bundle extras = getIntent().getExtras();

        url = "";

        if(extras != null){
           url = extras.getString("goto");

        }



        Button toMenu = (Button)findViewById(R.id.itemToMenu);
        toMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent (getBaseContext(),MainViewController.class);
                startActivity(i);
            }
        });



        ImageButton toCart = (ImageButton)findViewById(R.id.itemToCart);
        toCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent (getBaseContext(),CartViewController.class);
                        i.putExtra("back",url);
                        // op 2 makes CartViewController point its back button at the item screen
                        // instead of the menu.
                        i.putExtra("op",2);
                        startActivity(i);
                    }
                });




        WebView itemWebView = (WebView) findViewById(R.id.itemWebView);
        itemWebView.getSettings().setJavaScriptEnabled(true);

        itemWebView.setWebViewClient(new WebViewClient() {
            // Called after every finished page, so the cart count is fetched again after each
            // navigation inside this WebView. The fetch gets its own thread because network access
            // is not allowed on the UI thread.
            public void onPageFinished(WebView view, String url) {

                Thread cartThread = new Thread(new Runnable() {
                    public void run() {
                        setCartItem();
                        }
                });

                cartThread.start();

            }
        });

        itemWebView.loadUrl(url);

    }

    /**
     * Fetches the cart count for the session and updates the cart button's image, and it must run
     * off the UI thread because it blocks on the HTTPS request. If the request or the read fails,
     * it returns and the button stays as it was. Malformed JSON or a non-numeric count is
     * swallowed by the second catch, with the same result.
     */
    public void setCartItem(){

        String responseString = "";

        try{

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String sess = sharedPref.getString("sess","insert");

            String req = "https://shop.example/json/item/?session="+sess+"&device=android";

            URL myurl = new URL(req);
            HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
            InputStream ins = con.getInputStream();

            InputStreamReader isr = new InputStreamReader(ins);
            BufferedReader in = new BufferedReader(isr);

            String inputLine = "";

            // readLine drops line breaks, so the lines are joined with nothing between them. That
            // is enough here, because in JSON line breaks are only whitespace.
            while ((inputLine = in.readLine()) != null)
            {
                responseString = responseString + inputLine;
            }

            in.close();
        }

        catch(Exception e){
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(responseString);


            final ImageButton btn = (ImageButton)findViewById(R.id.itemToCart);
            // The count is read as a string and then parsed, so a value such as "3" works. A
            // missing key, or text that is not a whole number, throws and ends up in the catch
            // below.
            final int i = Integer.parseInt(jsonObject.getString("numberOfItemsInCart"));



            // View changes have to happen on the UI thread, so the image choice is posted there
            // with the final count captured.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Counts 1 to 9 pick the image with that number, and anything above 9 uses
                    // cart10, so 12 gives cart10. A count of 0 or below leaves the current image
                    // in place.
                    if(i != 0 ){

                        if(i == 1){
                            btn.setImageResource(R.drawable.cart1);}
                        else if(i == 2){
                            btn.setImageResource(R.drawable.cart2);}
                        else if (i == 3){
                            btn.setImageResource(R.drawable.cart3);}
                        else if (i == 4){
                            btn.setImageResource(R.drawable.cart4);}
                        else if (i == 5){
                            btn.setImageResource(R.drawable.cart5);}
                        else if (i == 6){
                            btn.setImageResource(R.drawable.cart6);}
                        else if (i == 7){
                            btn.setImageResource(R.drawable.cart7);}
                        else if (i == 8){
                            btn.setImageResource(R.drawable.cart8);}
                        else if (i == 9){
                            btn.setImageResource(R.drawable.cart9);}
                        else if (i > 9){
                            btn.setImageResource(R.drawable.cart10);}

                    }
                }
            });



        }

        catch (Exception ex){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_view_controller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
