/*
 * Makes sure a session id is stored under "sess" in the default SharedPreferences, then loads the
 * intro page for that session in a full-screen WebView. The other controllers read the same key to
 * build their page URLs and JSON requests. Navigation is watched in onPageFinished rather than
 * intercepted, so the WebView follows links itself, and MainViewController starts once a loaded
 * page's URL contains "deliver".
 */
package com.evtalor.vns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

public class IntroViewController extends ActionBarActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	Window win = getWindow();   
        win.setFlags( 
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_view_controller);
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	String sess = appSharedPrefs.getString("sess", "insert" );
        // The branch runs only when the reference comparison matches the "insert" literal passed
        // as the default. It then creates a random UUID and commits it, so later screens reuse the
        // same session.
        if (sess == "insert") {
	    sess = UUID.randomUUID().toString();
	    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	    prefsEditor.putString("sess", sess);
	    // commit writes synchronously, so the id is persisted before the URL below is built from
	    // it.
	    prefsEditor.commit();
        }
        
        String thisAcct = getResources().getString(R.string.thisAcct);
        String baseURL = getResources().getString(R.string.baseURL);
        String version = getResources().getString(R.string.v);
        String url = baseURL + thisAcct + "/intro/?v=" + version + "&session=" + sess + "&device=android";
	WebView introWebView = (WebView) findViewById(R.id.introWebView);
	WebSettings webSettings = introWebView.getSettings();
	webSettings.setJavaScriptEnabled(true); 
	introWebView.setWebViewClient(new WebViewClient() {
	    // This runs after each finished load, including the first page, so the starting URL is
	    // checked as well as every page reached from it.
	    public void onPageFinished(WebView view, String url) {
		if (url != null && url.contains("deliver")) {
		    Intent i = new Intent(getBaseContext(), MainViewController.class);
		    startActivity(i);
		}
	    }
	});
	
	introWebView.loadUrl(url);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;

	    switch (keyCode){            
	    // The menu key jumps straight to MainViewController, as it does on the other screens.
	    case KeyEvent.KEYCODE_MENU:
		    Intent i = new Intent(this, MainViewController.class);
		    startActivity(i);
		    result =  true;
		    break;
	    default:
		    result =  super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
}
