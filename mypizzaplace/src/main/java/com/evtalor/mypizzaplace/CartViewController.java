/*
 * Shows the shop's checkout page for the stored session in a full-screen WebView, and sets the
 * back button according to which screen started it. MainViewController starts it with "op" 1, so
 * back returns to the menu. ItemViewController starts it with "op" 2 and its item URL in "back",
 * so back reopens that item. Links tapped in the page never load here, and only those containing
 * "menu" lead on, to the main screen.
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

import java.util.UUID;

public class CartViewController extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, since the framework
        // refuses them once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cart_view_controller);

        Button toBack = (Button)findViewById(R.id.cartToBack);

        Bundle extras = getIntent().getExtras();

        // When the activity is started without any extras, the back button keeps no click
        // listener, and tapping it has no effect.
        if(extras != null){
            int op = extras.getInt("op");

            if(op == 1){
                toBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent (getBaseContext(),MainViewController.class);
                        startActivity(i);
                    }
                });
            }

            else{
                    // Every op other than 1 lands here, including a missing key, which getInt
                    // reads as 0. The "back" item URL is read at tap time and forwarded as "goto",
                    // the key ItemViewController loads its page from.
                    toBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Bundle extras = getIntent().getExtras();
                            Intent i = new Intent (getBaseContext(),ItemViewController.class);
                            String back = extras.getString("back");
                            i.putExtra("goto",back);
                            startActivity(i);
                        }
                    });

            }
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sess = sharedPref.getString("sess","insert");

        // A new session id is made only when getString hands back the "insert" default because no
        // "sess" is stored. The random UUID is written with commit, which is synchronous, so it is
        // saved before the checkout URL below is built from it.
        if(sess == "insert") {

            sess = UUID.randomUUID().toString();
            SharedPreferences.Editor sessEditor = sharedPref.edit();
            sessEditor.putString("sess", sess);
            sessEditor.commit();
        }

        String url = "https://shop.example/checkout/?session="+sess+"&device=android";

        WebView cartWebView = (WebView) findViewById(R.id.cartWebView);
        cartWebView.getSettings().setJavaScriptEnabled(true);

        cartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                // Returning true cancels every link navigation in this page. A URL containing
                // "menu" goes to the main screen as "goto", which loads it in place of its default
                // menu page.
                if (url != null && url.contains("menu")) {
                    Intent i = new Intent(getBaseContext(),MainViewController.class );
                    i.putExtra("goto", url);
                    startActivity(i);
                }
                return true;
            }
        });

        cartWebView.loadUrl(url);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart_view_controller, menu);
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
            // The settings item is reported as handled without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
