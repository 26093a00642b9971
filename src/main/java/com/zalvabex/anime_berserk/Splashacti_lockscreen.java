/*
 * Splash screen that loads ad settings, saves them, then hands off to MainActivity. onCreate sets
 * the encoded address and checks for a connected mobile or Wi-Fi network. If one is found, a
 * background task fetches and parses JSON into the activity's fields, which onPostExecute then
 * stores in shared preferences before opening MainActivity. With no network it only shows a toast
 * and opens nothing.
 */
package com.zalvabex.anime_berserk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Splashacti_lockscreen extends AppCompatActivity {
    /**
     * The log tag takes MainActivity's simple name, not this class's.
     */
    private String logTag = MainActivity.class.getSimpleName();
    String encodedUrl;

    /**
     * Filled by the background task and read in onPostExecute, so each stays null if the fetch or
     * parse fails before it is set.
     */
    String hnaId;
    String hnaInter;
    String hnaStart;
    String numberAd;
    String compareValue;
    String showAdmobFirst;






    /**
     * Decodes Base64 to bytes, then builds a String with the platform default charset.
     */
    public String decodeBase64(String coded){
        byte[] valueDecoded = Base64.decode(coded.getBytes(), Base64.DEFAULT);

        return new String(valueDecoded);

    }


    /**
     * Empty override disables Back, so the user cannot leave the splash before MainActivity opens.
     */
    @Override
    public void onBackPressed(){


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before the task starts, since doInBackground reads it.
        encodedUrl="aHR0cDovL2FuaW1lZGVtb25zLmNvbS9XYWxscGFwZXIvQmVyc2Vyay9hZG1vYi5qc29u";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashacti_lockscreen);
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without a mobile radio report no mobile network info
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Either network being connected is enough to try the fetch, which can still fail.
        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {

    // Logic for ifInternet is Available

            new DataLoadTask().execute();


        } else {

            // No task starts here, so MainActivity is never opened and, with Back disabled, the
            // user stays on this screen.
            Toast.makeText(this, "Please Check You internet and Try Again", Toast.LENGTH_LONG).show();
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class DataLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            UrlFetcher urlFetcher = new UrlFetcher();

            // Making a request to url and getting response
            String url = decodeBase64(encodedUrl);
            // A null result is treated below as a failed fetch.
            String jsonStr = urlFetcher.fetchUrl(url);

            // Logged at error level even when the fetch succeeds.
            Log.e(logTag, "Response from url: " + jsonStr);
            if (jsonStr != null) {

                try {
                    // Both the parse and each getString throw JSONException on bad text or a
                    // missing key; fields set before the throw keep their values.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting the ad settings JSON Object
                    JSONObject adSettings = jsonObj.getJSONObject("idyat");


                    compareValue = adSettings.getString("compare_value");
                    hnaId = adSettings.getString("hnaid");
                    hnaInter = adSettings.getString("hnainter");
                    hnaStart = adSettings.getString("hnastart");
                    numberAd = adSettings.getString("number_ad");
                    showAdmobFirst = adSettings.getString("showadmobfirst");

                     }
                 catch (final JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());
                    // Toasts must be shown on the UI thread, and this code runs on a background
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Check internet and try again :"
                                            + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                Log.e(logTag, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Check internet and try again",
                                Toast.LENGTH_LONG).show();
                    }
                });

            }

            // Nothing is returned; results reach onPostExecute through the activity's fields.
            return null;

        }

        /**
         * This runs after every fetch, failed or not, and MainActivity is always opened. The
         * settings are saved only when all of them were read, so a failed fetch keeps the saved ones.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Preference keys differ from the JSON names, so code reading these settings must use
            // the keys written below.
            SharedPreferences settings =getSharedPreferences("lockerfiile",Context.MODE_PRIVATE);

            // showAdmobFirst is read last, so it is set only when every value was read
            if (showAdmobFirst != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("compare_valuew", compareValue);
                editor.putString("hnaidw", hnaId);
                editor.putString("hnainterw", hnaInter);
                editor.putString("hnastartw", hnaStart);
                editor.putString("numberad", numberAd);
                editor.putString("showadmobfirstadw", showAdmobFirst);
                // apply saves in the background without blocking the UI thread.
                editor.apply();
            }


            Intent intent = new Intent(Splashacti_lockscreen.this, MainActivity.class);




            startActivity(intent);

            // closing this activity
           finish();
        }
    }


}
