/*
 * Shows the checkout page in a full-screen WebView and sets the back button's target from the "op"
 * extra the caller supplies. An op of 1 returns to MainViewController. Any other value returns to
 * ItemViewController and passes the "back" URL on as "goto". The page URL is built from string
 * resources plus the "sess" preference. Link clicks inside the page are intercepted, and a link
 * leaves the page only if its URL contains "menu", which opens MainViewController.
 */
package com.evtalor.vns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class CartViewController extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	// requestWindowFeature has to run before setContentView, because the platform refuses
	    	// feature requests once content has been added.
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	Window win = getWindow();   
	    	win.setFlags( 
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	setContentView(R.layout.activity_cart_view_controller);
	    	Typeface type = Typeface.createFromAsset(getAssets(),"fonts/custom-font.otf");
		TextView textView = (TextView) findViewById(R.id.textView);
		textView.setTypeface(type);
		Button toBack = (Button) findViewById(R.id.cartToBack);
		Bundle extras = getIntent().getExtras(); 
		
		// Without extras no click listener is attached, so the back button does nothing. A missing
		// "op" reads as 0 from getInt and takes the item branch below.
		if (extras != null) {
		    if (extras.getInt("op") == 1) 
		    {   
			// operation is 1 - return to menu
			toBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    Intent i = new Intent(getBaseContext(), MainViewController.class);
				    startActivity(i);
				}
			});
		    }
		    
		    else {
			// operation is 2 - return to item
			toBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // The extras are read again at click time. "back" is the item URL that
				    // ItemViewController stored, and it is forwarded as "goto" so the item page
				    // reloads it.
				    Bundle extras = getIntent().getExtras();
				    Intent i = new Intent(getBaseContext(), ItemViewController.class);
				    String back = extras.getString("back");
				    i.putExtra("goto", back);
				    startActivity(i);
				}
			});
		    }
		}
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "insert" is used only when no session id has been stored; it goes into the query string
		// unchanged.
		String sess = appSharedPrefs.getString("sess", "insert");
		String thisAcct = getResources().getString( R.string.thisAcct );
		String baseURL = getResources().getString( R.string.baseURL );
		String version = getResources().getString( R.string.v );
		String url = baseURL + thisAcct + "/checkout/?v=" + version + "&session=" + sess + "&device=android";
		WebView cartWebView = (WebView) findViewById(R.id.cartWebView);
		WebSettings webSettings = cartWebView.getSettings();
		webSettings.setJavaScriptEnabled(true); 
    
		cartWebView.setWebViewClient(new WebViewClient() {
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.contains("menu")) {
			    Intent i = new Intent(getBaseContext(), MainViewController.class);
			    i.putExtra("goto", url);
			    startActivity(i);
			}
			// Returning true for every URL stops the WebView from navigating on its own, so links
			// that do not contain "menu" are dropped.
			return true;
		    }
		});
    
		cartWebView.loadUrl(url);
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

	    // The hardware menu key opens a new MainViewController; every other key gets the default
	    // handling.
	    switch (keyCode){            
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
