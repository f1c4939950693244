/*
 * Hub screen: loads the menu page in a WebView, registers the device for push messaging and shows
 * the cart count. onCreate checks Google Play services first. If they are present, it reads the
 * stored "reg" id. With none stored, it registers through GCM in an AsyncTask that stores the id
 * and then posts it. Otherwise it posts the stored id to the backend on a new thread. The menu URL
 * is a "goto" extra that passes isAppUrl, or else one built from resources and "sess". Item links
 * open ItemViewController, and a background thread sets the cart badge.
 */
package com.evtalor.vns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainViewController extends ActionBarActivity {
    /**
     * Sender id handed to gcm.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "GCM";
    /**
     * Request code given to the Play services error dialog; nothing in this class reads it back.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set in onCreate when Play services are available, or inside registerInBackground if it is
     * still null there.
     */
    GoogleCloudMessaging gcm;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();   
        win.setFlags( 
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_view_controller);
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/custom-font.otf");
	TextView textView = (TextView) findViewById(R.id.textView);
	textView.setTypeface(type);
	if (checkPlayServices()) {
	    gcm = GoogleCloudMessaging.getInstance(this);
	    // An empty result means no usable id was stored, which sends control to registration
	    // instead of a resend.
	    String regid = getRegistrationId();
	    Log.i(TAG, regid);
	    if (regid.isEmpty()) {
	    	registerInBackground();
	    }
	    else {
                    // A stored id is posted to the backend again on every create, on a separate
                    // thread because the post is a network call.
                    new Thread(new Runnable() {
                        public void run() {
                            sendRegistrationIdToBackend();
                        }
                    }).start();
	    }
	    
        }
        else {
	    Log.i(TAG, "No valid Google Play Services APK found.");
        }

	ImageButton toProfile = (ImageButton) findViewById(R.id.menuToProfile);
	toProfile.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent i = new Intent(getBaseContext(), SettingsViewController.class);
	        startActivity(i);
	    }
        });

	ImageButton toCart = (ImageButton) findViewById(R.id.menuToCart);
        
	toCart.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent i = new Intent(getBaseContext(), CartViewController.class);
        	// op 1 makes CartViewController's back button return to this menu.
        	i.putExtra("op", 1);
	        startActivity(i);
	    }
        });
        
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sess = appSharedPrefs.getString("sess", "insert");
        
        Bundle extras = getIntent().getExtras();
        String checkoutURL = "";
        if (extras != null) {
	    // With a default supplied, getString returns "" instead of null when "goto" is missing, so
	    // isEmpty below always has a string.
	    checkoutURL = extras.getString("goto", "");       
	}
        String url;
        // A "goto" URL that is not on the baseURL scheme, host and port is replaced by the default
        // menu URL. A same-host "menu" link forwarded from the cart or item screen loads as given.
        if (checkoutURL.isEmpty() || !isAppUrl(checkoutURL)) {
            String thisAcct = getResources().getString(R.string.thisAcct);
            String baseURL = getResources().getString(R.string.baseURL);
            String version = getResources().getString(R.string.v);
            url = baseURL + thisAcct + "/menu/?v=" + version + "&session=" + sess + "&device=android";
        }
        else
            url = checkoutURL;
	WebView menuWebView = (WebView) findViewById(R.id.menuWebView);
	WebSettings webSettings = menuWebView.getSettings();
	webSettings.setJavaScriptEnabled(true);
    
	menuWebView.setWebViewClient(new WebViewClient() {
	    // Only URLs containing "item" are acted on: they open ItemViewController with that URL as
	    // "goto". Returning true means the WebView never follows a link itself.
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.contains("item")) {
		    Intent i = new Intent(getBaseContext(), ItemViewController.class);
		    i.putExtra("goto", url);
		    startActivity(i);
		}
		return true;
	    }
	});
	
	menuWebView.loadUrl(url);

        // The cart count request is network I/O, so it runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                setCart();
            }
        }).start();

    }
    
    /**
     * Same origin test as ItemViewController: scheme and host are compared case-insensitively, the
     * port exactly, and the path is ignored.
     */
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
     * Same cart count request as ItemViewController.setCartItem, but it updates the menuToCart
     * button. Request failures return quietly and JSON or parse failures are swallowed, leaving
     * the image unchanged.
     */
    public void setCart() {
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
	    responseString = EntityUtils.toString(entity);
			
        } catch (Exception e) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            final ImageButton btn = (ImageButton)findViewById(R.id.menuToCart);
            // A non-numeric or missing "numberOfItemsInCart" throws here and ends up in the empty
            // catch.
            final int i = Integer.parseInt(jsonObject.getString("numberOfItemsInCart"));
            runOnUiThread(new Runnable() {
                public void run() {
                    // 0 or less leaves the image, 1 through 9 pick the matching drawable, and
                    // above 9 uses cart10.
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
	    // The menu key starts another MainViewController even while this one is showing.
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
	// You need to do the Play Services APK check here too.
	@Override
	protected void onResume() {
	    super.onResume();
	    // The result is ignored here, but an unrecoverable status still finishes the activity
	    // inside checkPlayServices.
	    checkPlayServices();
	}
  
	/**
	 * Returns true only for SUCCESS. A user-recoverable status shows the platform error dialog;
	 * any other status logs and finishes the activity. Both failure paths return false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, this,
				PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
			Log.i(TAG, "This device is not supported.");
			finish();
	        }
			return false;
	    }
	    return true;
	}
  
	/**
	 * Writes regId under "reg" only on the branch where the stored value matches the "insert"
	 * default literal by reference; otherwise the existing value stays.
	 */
	private void storeRegistrationId(String regId) {
	    SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String reg = appSharedPrefs.getString("reg",  "insert");
	    if (reg == "insert") {
	        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	        prefsEditor.putString("reg", regId);
	        prefsEditor.commit();
	    }
	}
    
	/**
	 * The same default-literal case is turned into "", so onCreate can test isEmpty instead of
	 * knowing the sentinel.
	 */
	private String getRegistrationId() {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String registrationId = appSharedPrefs.getString("reg", "insert");
	    if (registrationId == "insert") {
	        Log.i(TAG, "Registration not found.");
	        registrationId = "";
	    }
	    return registrationId;
	}
    
	private void registerInBackground() {
	    // doInBackground runs off the main thread because gcm.register blocks on the network.
	    new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
	        try {
		    if (gcm == null) {
			Log.i(TAG, "Get instance");
			gcm = GoogleCloudMessaging.getInstance(context);
		    }
		    String regid = gcm.register(SENDER_ID);
		 
		    // sendRegistrationIdToBackend reads "reg" from preferences instead of taking a
		    // parameter, so the store has to come before the send.
		    storeRegistrationId(regid);
                    new Thread(new Runnable() {
                        public void run() {
                            sendRegistrationIdToBackend();
                        }
                    }).start();
		 
		} catch (IOException ex) {
		    // The message goes to onPostExecute, which does nothing with it, so registration
		    // errors leave no trace.
		    msg = "Error :" + ex.getMessage();
		}
		return msg;
	    }
	    @Override
	    protected void onPostExecute(String msg) {
	    }
	    }.execute(null, null, null);
    }

    @Override
    protected void onDestroy() {
            super.onDestroy();
    }

    /**
     * Posts the stored "reg" value as form field deviceToken to the register endpoint, with op=1
     * and the session id in the query string. The client's scheme registry holds only https on
     * port 443, so a baseURL with any other scheme fails in execute and is logged.
     */
    private void sendRegistrationIdToBackend() {
	Log.i(TAG, "sendRegistrationIdToBackend");
	SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String id = appSharedPrefs.getString("reg",  "insert");
	String uuid = appSharedPrefs.getString("sess", "insert");

	String thisAcct = getResources().getString( R.string.thisAcct );
	String baseURL = getResources().getString( R.string.baseURL );

        String version = getResources().getString( R.string.v );

        // Register device token to backend

        Log.i(TAG, id);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(mgr, params);
        SSLSocketFactory sf = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpPost post = new HttpPost(baseURL + thisAcct + "/register/?v=" + version + "&device=android&op=1&session=" + uuid);
        List <NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("deviceToken", id));

        try {
            post.setEntity(new UrlEncodedFormEntity(pairs));
            client.execute(post);
        } catch (Throwable e) {
            Log.i(TAG, "Failed to server");
            e.printStackTrace();
        }
        client.getConnectionManager().shutdown();
    }
}
