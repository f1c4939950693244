/*
 * Shows one item page whose URL arrives in the "goto" extra, with buttons to the menu and to the
 * cart. The cart button sends op 2 and the current URL as "back", which CartViewController uses to
 * return here. The page loads only if isAppUrl finds the URL on the same scheme, host and port as
 * the baseURL resource. A background thread fetches the cart count as JSON and posts a badge image
 * change to the UI thread.
 */
package com.evtalor.vns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ItemViewController extends ActionBarActivity {
    /**
     * Kept as a field so the cart click listener reads the item URL when it is clicked.
     */
    String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	Window win = getWindow();   
	    	win.setFlags( 
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	setContentView(R.layout.activity_item_view_controller);
	    	Typeface type = Typeface.createFromAsset(getAssets(),"fonts/custom-font.otf");
		TextView textView = (TextView) findViewById(R.id.textView);
		textView.setTypeface(type);
		Bundle extras = getIntent().getExtras(); 
		// Starts empty so it is never null when there are no extras. An empty string parses with
		// no scheme, so isAppUrl rejects it and nothing loads.
		url = "";
		if (extras != null) {
		    url = extras.getString("goto");       
		}

		Button toMenu = (Button) findViewById(R.id.itemToMenu);
	        
		toMenu.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			Intent i = new Intent(getBaseContext(), MainViewController.class);
			startActivity(i);
		    }
		});

                ImageButton toCart = (ImageButton) findViewById(R.id.itemToCart);

                toCart.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getBaseContext(), CartViewController.class);
			// This URL becomes CartViewController's "back" extra, which it sends back here as
			// "goto".
			i.putExtra("back", url);
                        i.putExtra("op", 2);
                        startActivity(i);
                    }
                });
		
		WebView itemWebView = (WebView) findViewById(R.id.itemWebView);
		WebSettings webSettings = itemWebView.getSettings();
		webSettings.setJavaScriptEnabled(true); 
    
		itemWebView.setWebViewClient(new WebViewClient() {
		    // This parameter hides the url field; only the URL being navigated to is tested.
		    // Returning true means the WebView never follows a link itself.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.contains("menu")) {
			    Intent i = new Intent(getBaseContext(), MainViewController.class);
			    i.putExtra("goto", url);
			    startActivity(i);
			}
			return true;
		    }
		});
		
		// A null or foreign "goto" leaves the WebView empty rather than loading it.
		if (isAppUrl(url)) {
		    itemWebView.loadUrl(url);
		}


                // setCartItem does network I/O, which Android does not allow on the main thread,
                // so it runs on its own thread.
                new Thread(new Runnable() {
                    public void run() {
                        setCartItem();
                    }
                }).start();
	}

	private boolean isAppUrl(String target) {
		if (target == null)
		    return false;
		Uri base = Uri.parse(getResources().getString(R.string.baseURL));
		Uri uri = Uri.parse(target);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
		    && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
		    && base.getPort() == uri.getPort();
	}

	/**
	 * Fetches the session's cart count and updates the itemToCart image. Any failure in building
	 * or sending the request returns quietly and leaves the current image.
	 */
	public void setCartItem() {
		String responseString = "";
                // Execute HTTP Get request for the cart contents
                try {
			SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String sess = appSharedPrefs.getString("sess", "insert");
			String thisAcct = getResources().getString( R.string.thisAcct );
			String baseURL = getResources().getString( R.string.baseURL );
			String version = getResources().getString( R.string.v );
			String req = baseURL + thisAcct + "/json/item/?v=" + version + "&session=" + sess + "&device=android";

		        HttpClient client = new DefaultHttpClient();
		        HttpGet request = new HttpGet();
			request.setURI(new URI(req));
		        HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// EntityUtils.toString reads the whole response body into one string for the JSON
			// parse below.
			responseString = EntityUtils.toString(entity);
			
                } catch (Exception e) {
                    return;
                }

	        try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    final ImageButton btn = (ImageButton)findViewById(R.id.itemToCart);
                    // The count is read as a string and parsed. A missing key or non-numeric text
                    // throws, and the empty catch below swallows it without changing the image.
                    final int i = Integer.parseInt(jsonObject.getString("numberOfItemsInCart"));
                    // Views may only be changed on the UI thread, so the image update is posted
                    // there with the count captured as a final value.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A count of 0 or below leaves the image as it is, 1 through 9 choose
                            // the matching drawable, and anything above 9 uses cart10 (for
                            // example, 12 shows cart10).
                            if (i != 0) {
                                if (i == 1) 
                                    btn.setImageResource(R.drawable.cart1);
                                else if (i == 2)
                                    btn.setImageResource(R.drawable.cart2);
                                else if (i == 3)
                                    btn.setImageResource(R.drawable.cart3);
                                else if (i == 4)
                                    btn.setImageResource(R.drawable.cart4);
                                else if (i == 5)
                                    btn.setImageResource(R.drawable.cart5);
                                else if (i == 6)
                                    btn.setImageResource(R.drawable.cart6);
                                else if (i == 7)
                                    btn.setImageResource(R.drawable.cart7);
                                else if (i == 8)
                                    btn.setImageResource(R.drawable.cart8);
                                else if (i == 9)
                                    btn.setImageResource(R.drawable.cart9);
                                else if (i > 9)
                                    btn.setImageResource(R.drawable.cart10);
                            }
                        }
                    });
                }
                catch (Exception e) {}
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
	    // The menu key opens a fresh MainViewController instead of the default key handling.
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
