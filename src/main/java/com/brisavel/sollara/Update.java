/*
 * Loads a JSON configuration from a server in the background, caches its fields in the
 * SharedPreferences file named by prefsName, and hands the ad settings to one OnUpdateListener.
 * Callers set the listener with setSuccessfulListener and then call init. A premium user gets
 * empty strings at once, with no network request. Otherwise a cached config can answer right away,
 * and the fetched config is applied later on the UI thread. If the server's requiredVersion is
 * above the installed versionCode, a dialog asks the user to update and holds back the callback
 * until they cancel.
 */
package com.brisavel.sollara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.sollara.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    private String prefsName;

    /**
     * Joins all lines with their line breaks dropped. The finally block closes the input stream
     * even when reading throws.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while((line = reader.readLine()) != null)
                sb.append(line);
        } finally {
            inputStream.close();
        }

        return sb.toString();
    }

    private Context context;

    OnUpdateListener successListener;

    private void notifySuccess() {
        if (successListener != null) {
            // The listener is cleared before it is called, so it fires at most once. For example,
            // if the cached call already ran, the call after the fetch finds the listener null and
            // does nothing.
            OnUpdateListener gotConfigListenerCopy = successListener;
            successListener = null;
            SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // Keys that were never stored read back as empty strings.
            gotConfigListenerCopy.onUpdateSuccessful(sharedPrefs.getString("bannerProvider", ""),
                    sharedPrefs.getString("interstitialProvider", ""), sharedPrefs.getString("adMobBannerId", ""),
                    sharedPrefs.getString("adMobInterstitialId", ""), sharedPrefs.getString("appodealAppKey", ""));
        }
    }

    private static String fetchUrl(String url) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // Both the connect and the read timeouts are 5000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            // A null body returns a non-JSON text, which makes the JSONObject parse in applyConfig
            // throw, so it counts as "no update required".
            if (inputStream != null) {
                String result = readStream(inputStream);
                return result;
            }
            else
                return "Did not work!";
        } catch (Exception e) {
            // Any failure, including a missing entity, is logged and turned into an empty string,
            // which is also treated as "no update required".
            String error = "Error desconocido";
            if (e.getLocalizedMessage() != null) {
                error = e.getLocalizedMessage();
            } else if (e.getMessage() != null) {
                error = e.getMessage();
            }

            Log.d("InputStream", error);
            return "";
        }
    }

    /**
     * The listener must be set before this call, or the premium and cached callbacks are lost.
     */
    public void init(Context context, String prefsName, boolean isPremium) {
        this.context = context;
        this.prefsName = prefsName;

        if (isPremium) {
            // Premium skips both the fetch and the version check.
            if (successListener != null)
                successListener.onUpdateSuccessful("", "", "", "", "");
        } else {
            SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // initUpdate is true only after a full config was committed once, so the cached
            // settings can be delivered before the network answers.
            if (sharedPrefs.getBoolean("initUpdate", false))
                notifySuccess();

            // The fetch still runs after a cached callback, to refresh the cache and check the
            // required version.
            new ConfigLoader().execute(new String[0]);
        }
    }

    /**
     * Can be overridden with the system property sollara.serverHost.
     */
    public static final String SERVER_HOST = "https://config.example/";

    public void setSuccessfulListener(OnUpdateListener listener) {
        this.successListener = listener;
    }

    private class ConfigLoader extends AsyncTask<String, Void, String> {
        protected String fetchConfig(String... params) {
            // Builds host + "/v002/" + package name + ".json". For package com.sollara this gives
            // host/v002/com.sollara.json.
            return fetchUrl(System.getProperty("sollara.serverHost", SERVER_HOST) + "/v002/" + context.getPackageName() + ".json");
        }

        protected void applyConfig(String config) {
            // Selects the localized message key. For example, lang "es" reads updateAppMessage_es.
            String lang = context.getString(R.string.lang);

            int currentVersion = 0;
            try {
                // If the package lookup fails, currentVersion stays 0.
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException exception) {}
            
            int requiredVersion = 0;
            String lastApp = "";
            String updateAppMessage = "";
            String bannerProvider = "";
            String interstitialProvider = "";
            String adMobBannerId = "";
            String adMobInterstitialId = "";
            String startAppDeveloperId = "";
            String startAppAppId = "";
            String appodealAppKey = "";

            SharedPreferences sharedPrefs =context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPrefs.edit();
            // Every field except appodealAppKey is required. If one is missing, the parse throws
            // before commit, so the cache keeps its old values.
            try {
                JSONObject jsonObject = new JSONObject(config);
                bannerProvider      = jsonObject.getString("bannerProvider");
                interstitialProvider= jsonObject.getString("interstitialProvider");
                requiredVersion     = jsonObject.getInt("requiredVersion");
                lastApp             = jsonObject.getString("lastApp");
                updateAppMessage    = jsonObject.getString("updateAppMessage_" + lang);
                adMobBannerId       = jsonObject.getString("adMobBannerId");
                adMobInterstitialId = jsonObject.getString("adMobInterstitialId");
                startAppDeveloperId = jsonObject.getString("startAppDeveloperId");
                startAppAppId       = jsonObject.getString("startAppAppId");
                
                try {
                	// appodealAppKey is optional and becomes an empty string when absent.
                	appodealAppKey = jsonObject.getString("appodealAppKey");
                } catch (JSONException ex) {
                	appodealAppKey = "";
                }

                preferences.putString("bannerProvider", bannerProvider);
                preferences.putString("interstitialProvider", interstitialProvider);
                preferences.putInt("requiredVersion", requiredVersion);
                preferences.putString("lastApp", lastApp);
                preferences.putString("updateAppMessage_" + lang, updateAppMessage);
                preferences.putString("adMobBannerId", adMobBannerId);
                preferences.putString("adMobInterstitialId", adMobInterstitialId);
                preferences.putString("startAppDeveloperId", startAppDeveloperId);
                preferences.putString("startAppAppId", startAppAppId);
                // Marks the cache as complete, for the early callback in init.
                preferences.putBoolean("initUpdate", true);
                preferences.putString("appodealAppKey", appodealAppKey);
                // commit writes synchronously, so notifySuccess below reads the new values.
                preferences.commit();
            } catch (JSONException ex) {
                // An empty, failed or incomplete config asks for no update.
                requiredVersion = 0;
            }

            // For example, requiredVersion 12 against versionCode 10 shows the dialog, and the
            // listener waits for the user's choice. The dialog casts context to Activity, so init
            // needs an Activity context on this path.
            if (requiredVersion > currentVersion) {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        context).create();
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back finishes the activity without notifying the listener.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ((Activity) context).finish();
                            dialog.dismiss();

                        }

                        // Returning true consumes every key, so the dialog can only be left
                        // through its buttons or Back.
                        return true;
                    }
                });

                alertDialog.setTitle(context.getString(R.string.updateAppTitle));
                alertDialog.setMessage(updateAppMessage);
                final String appLink = lastApp;
                // Opens lastApp as a URI, usually a store page, and finishes the activity without
                // calling the listener.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.updateAppButtonOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW
                                , Uri.parse(appLink)));

                        ((Activity) context).finish();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.updateAppButtonCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // si dice que cancel, automaticamente, está aprobado
                        notifySuccess();
                    }
                });
                alertDialog.show();
            } else {
                notifySuccess();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, so the blocking HTTP call is allowed here.
            return fetchConfig(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where the dialog and the listener callback must run.
            applyConfig(result);
        }
    }




}
