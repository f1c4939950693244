/*
 * Shows a profile page in a full-screen WebView, building its address from a session value kept in
 * the default shared preferences. onCreate sets up the window, wires an image button that opens
 * MainViewController, then loads the page.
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
import android.widget.ImageButton;

public class ProfileViewController extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_profile_view_controller);

        ImageButton toMenu = (ImageButton)findViewById(R.id.profileToMenu);
        toMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new MainViewController, and this activity is not finished,
                // so it stays on the back stack.
                Intent i = new Intent (getBaseContext(),MainViewController.class);
                startActivity(i);
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When no session has been stored, the literal "insert" becomes the session value in the
        // query.
        String sess = sharedPref.getString("sess", "insert");

        String url = "https://shop.example/profile/?session="+sess+"&device=android";

        WebView profileWebView = (WebView) findViewById(R.id.profileWebView);
        // Scripts on the loaded page run only with this enabled, and loadUrl returns before the
        // page has finished loading.
        profileWebView.getSettings().setJavaScriptEnabled(true);
        profileWebView.loadUrl(url);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_view_controller, menu);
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
            // Returning true marks the settings item as handled, although it does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
