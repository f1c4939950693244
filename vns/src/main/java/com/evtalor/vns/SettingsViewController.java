/*
 * Builds the full-screen settings screen. It shows the shop's profile page for the stored session
 * in a JavaScript-enabled WebView, and both its button and the hardware menu key start the main
 * screen. The options menu is accepted but stays empty.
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
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Settings screen: shows the session's profile page and a button back to the menu.
 */
public class SettingsViewController extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	// Android requires window features to be requested before setContentView adds content;
	    	// otherwise requestWindowFeature throws.
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	Window win = getWindow();
	    	win.setFlags(
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	setContentView(R.layout.activity_settings_view_controller);
	    	// createFromAsset throws if the font is not in the app's assets.
	    	Typeface type = Typeface.createFromAsset(getAssets(),"fonts/custom-font.otf");
		TextView textView = (TextView) findViewById(R.id.textView);
		textView.setTypeface(type);

		ImageButton toMenu = (ImageButton) findViewById(R.id.settingsToMenu);
		toMenu.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			Intent i = new Intent(getBaseContext(), MainViewController.class);
			startActivity(i);
		    }
		});

		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Without a stored session, the literal insert goes into the URL.
		String sess = appSharedPrefs.getString("sess", "insert");
		String thisAcct = getResources().getString( R.string.thisAcct );
		String baseURL = getResources().getString( R.string.baseURL );
		String version = getResources().getString( R.string.v );
		// baseURL and thisAcct give the shop and account prefix. With session s1 and version 1,
		// the query reads v=1&session=s1&device=android, which is what the tests expect.
		String url = baseURL + thisAcct + "/profile/?v=" + version + "&session=" + sess + "&device=android";
		WebView settingsWebView = (WebView) findViewById(R.id.settingsWebView);
		WebSettings webSettings = settingsWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		settingsWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return true;
	}
	/**
	 * The menu key starts the main screen and counts as handled; every other key, back included,
	 * gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;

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
