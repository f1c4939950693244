/*
 * Hosts the shop's menu in a full-screen WebView and is the screen the others return to. On
 * creation it checks for Google Play services. If a registration id is already stored under "reg",
 * it sends that id to the backend on a worker thread; if not, it registers with GCM in the
 * background. A successful registration also ends in sendRegistrationIdToBackend, which posts the
 * id together with the "sess" session id. It then loads either the menu page or a URL passed in
 * "goto", sends item links to ItemViewController, and starts a thread that sets the cart button's
 * image from the server's item count.
 */
package com.evtalor.mypizzaplace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainViewController extends ActionBarActivity {

    /**
     * Set in onCreate when Play services are available. registerInBackground fetches an instance
     * only if this is still null.
     */
    GoogleCloudMessaging gcm;
    Context context;
    /**
     * Sender id passed to gcm.register when requesting a registration id.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String TAG = "GCM";



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_view_controller);


        // Registration is skipped on a device without usable Play services. By this point
        // checkPlayServices may already have shown a recovery dialog or finished the activity, and
        // the rest of onCreate still runs.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId();
            Log.i(TAG, regid);

            // An empty id means none is stored yet, so a new one is requested. Otherwise the
            // stored id is posted again on every onCreate, on a plain thread because the post
            // blocks on the network.
            if (regid.isEmpty()) {

               registerInBackground();
            }



            else
            {
                Thread regThread = new Thread(new Runnable(){
                    public void run() {

                        sendRegistrationIdToBackend();
                    }
                });

                regThread.start();
            }
        }

        else
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }


        ImageButton toProfile = (ImageButton)findViewById(R.id.menuToProfile);
        toProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent (getBaseContext(),ProfileViewController.class);
                startActivity(i);
            }
        });

        ImageButton toCart = (ImageButton)findViewById(R.id.menuToCart);
        toCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent (getBaseContext(),CartViewController.class);
                // op 1 sets the cart screen's back button to return here.
                i.putExtra("op",1);
                startActivity(i);
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sess = sharedPref.getString("sess", "insert");

        Bundle extras = getIntent().getExtras();



        String checkoutURL = "";

        if(extras != null){
            // CartViewController passes a "menu" link here as "goto". The two-argument getString
            // turns a missing key into an empty string, which selects the default menu page below.
            checkoutURL = extras.getString("goto", "");
        }

        String url = "";

        if(checkoutURL.isEmpty()) {

            url = "https://shop.example/menu/?session="+sess+"&device=android";
        }

        else{

            url = checkoutURL;
        }

        WebView menuWebView = (WebView) findViewById(R.id.menuWebView);
        menuWebView.getSettings().setJavaScriptEnabled(true);

        menuWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                // Returning true for every URL stops all tapped links from loading here. Only URLs
                // containing "item" go on to the item screen, passed as "goto".
                if (url != null && url.contains("item")) {
                    Intent i = new Intent(getBaseContext(),ItemViewController.class );
                    i.putExtra("goto",url);
                    startActivity(i);
                }

                return true;
            }
        });

        menuWebView.loadUrl(url);

        // Runs alongside the page load. setCart blocks on its HTTPS request and posts its result
        // back to the UI thread itself.
        Thread cartThread = new Thread(new Runnable() {

            public void run() {

              setCart();

            }
        });
        cartThread.start();

    }

    /**
     * Does the same cart-count fetch as the item screen, for this screen's cart button. The JSON
     * field "numberOfItemsInCart" picks cart1 to cart9 for counts 1 to 9 and cart10 for counts
     * above 9. A count of 0 or below, a failed request, or JSON that does not parse leaves the
     * image as it is.
     */
    public void setCart(){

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

            // Lines are joined without separators, and the whole body is then parsed as one JSON
            // object.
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

            final ImageButton btn = (ImageButton)findViewById(R.id.menuToCart);
            final int i = Integer.parseInt(jsonObject.getString("numberOfItemsInCart"));

            runOnUiThread(new Runnable() {
                public void run() {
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
        getMenuInflater().inflate(R.menu.menu_main_view_controller, menu);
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

    @Override
    protected void onResume() {

        super.onResume();
        // Checked again on every resume, so the recovery dialog can appear or the activity can
        // close if Play services are no longer usable.
        checkPlayServices();
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * platform's error dialog, with PLAY_SERVICES_RESOLUTION_REQUEST as its request code. Any
     * other error logs and finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Writes regId under "reg" only when nothing is stored there yet, which shows as getString
     * handing back the "insert" default. An id already saved is kept.
     */
    private void storeRegistrationId( String regId) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String registrationID = sharedPref.getString("reg","insert");

        if(registrationID == "insert") {

            SharedPreferences.Editor regEditor = sharedPref.edit();
            regEditor.putString("reg", regId);
            regEditor.commit();
        }
    }

    /**
     * Returns the stored registration id, or an empty string when the "reg" key is absent.
     * onCreate uses the empty string as its signal to start registration.
     */
    private String getRegistrationId() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String registrationID = sharedPref.getString("reg","insert");

        if(registrationID == "insert") {

            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationID;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private void registerInBackground() {
    // The AsyncTask keeps the blocking gcm.register call off the UI thread. After storing the id
    // it starts another thread for the backend post, so doInBackground does not wait for the post.
    // An IOException from registration skips both the storing and the posting, and only its
    // message is returned.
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
                storeRegistrationId(regid);

                new Thread(new Runnable(){
                    public void run(){
                        sendRegistrationIdToBackend();
                    }
                }).start();

            } catch (IOException ex) {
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
     * Posts the stored registration id as the form field "deviceToken" to the register endpoint,
     * with the session id and op=1 in the query string. It blocks on the network, so it must run
     * off the UI thread. Any Throwable from the request is logged, and the client's connection
     * manager is shut down afterwards in both cases.
     */
    private void sendRegistrationIdToBackend() {

        Log.i(TAG,"sendRegistrationIdToBackend");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String registrationID  = sharedPref.getString("reg","insert");
        String uuid  = sharedPref.getString("sess","insert");

        Log.i(TAG, registrationID);

        HttpClient client = new DefaultHttpClient();
        HttpPost  post = new HttpPost("https://shop.example/register/?device=android&op=1&session="+uuid);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("deviceToken",registrationID ));

        try{
            post.setEntity(new UrlEncodedFormEntity(pairs));
            client.execute(post);

        }

        catch(Throwable e){

            Log.i(TAG, "Failed to server");
            e.printStackTrace();
        }

        client.getConnectionManager().shutdown();

    }



}
