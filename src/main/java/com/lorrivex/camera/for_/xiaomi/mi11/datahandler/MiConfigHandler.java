/*
 * Downloads a JSON configuration from mUrl in the background and copies its values into app
 * preferences through SharedPreferencesApp, using the static mActivity as the context.
 * doInBackground fetches the text with UrlJsonHandler, then reads the AppConfig, NotiInfo and
 * Admob objects and the AppMoreInfo array in that order. It writes each value as soon as it is
 * read, so a missing key or wrong type stops the parse but keeps what was already stored. mUrl and
 * mActivity are static and shared by every instance, and each constructor overwrites them. When
 * the task finishes or is cancelled, mActivity is cleared only if it still holds this instance's
 * activity.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.datahandler;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrivex.camera.for_.xiaomi.mi11.utility.ConstantsMi;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.SharedPreferencesApp;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.UtilityApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task returns no result; all of its output goes to preferences.
 */
public class MiConfigHandler extends AsyncTask<Void, Void, Void> {
    /**
     * Static, so constructing a second handler changes the URL and context that any handler still
     * running will use.
     */
    public static String mUrl;
    public static Activity mActivity;

    public MiConfigHandler(Activity activity, String url) {
        mActivity = activity;
        mOwner = activity;
        mUrl = url;
        // The field initializer below runs before this constructor body, so the list already
        // exists here. Each entry is both a key inside Admob.AD_UNIT and the preference key its
        // value is stored under.
        arrayListParamAdUnit.add("start_app"); //Khai báo các Param trong AD_UNIT
    }

    // Thiết lập các data JSon get về
    ArrayList<String> arrayListParamAdUnit = new ArrayList<>();

    // The activity this handler was created with, so only its own static reference is cleared.
    private final Activity mOwner;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Void doInBackground(Void... Void) {
        Log.e(ConstantsMi.TAG, "TimeStart");
        UrlJsonHandler urlJsonHandler = new UrlJsonHandler();
        // Making a request to url and getting response
        String jsonStr = urlJsonHandler.makeServiceCall(mUrl);
        // Logged at error level, as are the TimeStart and TimeFinish markers.
        Log.e(ConstantsMi.TAG, "Response from url: " + jsonStr);

        // A null response skips all parsing and leaves every stored preference unchanged.
        if (jsonStr != null) {
            try {
                // Each org.json get call throws JSONException on a missing key or a value that
                // can't be converted, which jumps straight to the catch below.
                JSONObject jsonObj = new JSONObject(jsonStr);
                //======================================Getting Data AppConfig
                JSONObject AppConfig = jsonObj.getJSONObject("AppConfig");

                String APP_NAME = AppConfig.getString("APP_NAME");
                SharedPreferencesApp.setString(mActivity, "APP_NAME", APP_NAME);

                String PKG_NAME = AppConfig.getString("PKG_NAME");
                SharedPreferencesApp.setString(mActivity, "PKG_NAME", PKG_NAME);
                //-----------------------------------
                int VER_CODE = AppConfig.getInt("VER_CODE");
                SharedPreferencesApp.setInt(mActivity, "VER_CODE", VER_CODE);

                String VER_NAME = AppConfig.getString("VER_NAME");
                SharedPreferencesApp.setString(mActivity, "VER_NAME", VER_NAME);

                //-----------------------------------
                int COMPULSORY = AppConfig.getInt("COMPULSORY");
                SharedPreferencesApp.setInt(mActivity, "COMPULSORY", COMPULSORY);
                //-----------------------------------
                int ADS_ENABLE = AppConfig.getInt("ADS_ENABLE");
                SharedPreferencesApp.setInt(mActivity, "ADS_ENABLE", ADS_ENABLE);

                //-----------------------------------
                int ADS_TYPE = AppConfig.getInt("ADS_TYPE");
                SharedPreferencesApp.setInt(mActivity, "ADS_TYPE", ADS_TYPE);
                //-----------------------------------
                int FIRST_SHOW = AppConfig.getInt("FIRST_SHOW");
                int NEXT_SHOW = AppConfig.getInt("NEXT_SHOW");
                String ABOUT1 = AppConfig.getString("ABOUT1");
                String ABOUT2 = AppConfig.getString("ABOUT2");
                String ABOUT3 = AppConfig.getString("ABOUT3");

                // All five values are read before any is written, so if ABOUT3 is missing none of
                // these five are stored. The fields above are stored one at a time.
                SharedPreferencesApp.setInt(mActivity, "FIRST_SHOW", FIRST_SHOW);
                SharedPreferencesApp.setInt(mActivity, "NEXT_SHOW", NEXT_SHOW);
                SharedPreferencesApp.setString(mActivity, "ABOUT1", ABOUT1);
                SharedPreferencesApp.setString(mActivity, "ABOUT2", ABOUT2);
                SharedPreferencesApp.setString(mActivity, "ABOUT3", ABOUT3);

                //================================NotiInfo
                JSONObject NotiInfo = jsonObj.getJSONObject("NotiInfo");

                // HOUR and MINUTE are stored as strings, while STATUS is stored as an int.
                int STATUS = NotiInfo.getInt("STATUS");
                String HOUR = NotiInfo.getString("HOUR");
                String MINUTE = NotiInfo.getString("MINUTE");
                String TITLE = NotiInfo.getString("TITLE");
                String CONTENT = NotiInfo.getString("CONTENT");

                SharedPreferencesApp.setInt(mActivity, "STATUS", STATUS);
                SharedPreferencesApp.setString(mActivity, "HOUR", HOUR);
                SharedPreferencesApp.setString(mActivity, "MINUTE", MINUTE);
                SharedPreferencesApp.setString(mActivity, "TITLE", TITLE);
                SharedPreferencesApp.setString(mActivity, "CONTENT", CONTENT);

                //================================Admob
                JSONObject Admob = jsonObj.getJSONObject("Admob");
                // Stored as ADMOB_APP_ID rather than APP_ID.
                String ADMOB_APP_ID = Admob.getString("APP_ID");
                SharedPreferencesApp.setString(mActivity, "ADMOB_APP_ID", ADMOB_APP_ID);

                //-----------------------------------
                JSONObject AD_UNIT_ADMOB = Admob.getJSONObject("AD_UNIT");
                String Ads_ID;
                // With the single entry "start_app", this reads AD_UNIT.start_app and stores it
                // under the key "start_app".
                for (int j = 0; j < arrayListParamAdUnit.size(); j++) {
                    Ads_ID = AD_UNIT_ADMOB.getString(arrayListParamAdUnit.get(j));
                    SharedPreferencesApp.setString(mActivity, arrayListParamAdUnit.get(j), Ads_ID);

                }
                //------------------------------AppMoreInfo
                // Getting JSON Array node

                JSONArray AppMoreInfo = jsonObj.getJSONArray("AppMoreInfo");

                // The keys below are fixed, so only one entry can ever be stored. The break stops
                // at the first entry whose package is not installed. Example: for [A installed, B
                // not, C not], B is stored and C is never read. If every package is installed, the
                // previous values stay.
                loopout:
                for (int i = 0; i < AppMoreInfo.length(); i++) {
                    JSONObject c;
                    c = AppMoreInfo.getJSONObject(i);
                    String APPMORE_PKG_NAME = c.getString("PKG_NAME");
                    //Check APP_MORE có tồn tại chưa. Nếu có rồi thì k lấy dữ liệu mới từ Json về
                    if (!UtilityApp.isInstalled(APPMORE_PKG_NAME, mActivity)) {
                        // A missing field here stops the parse before any of this entry's values
                        // are written.
                        String APPMORE_NAME = c.getString("APPMORE_NAME");
                        String URL_ICON = c.getString("URL_ICON");
                        String URL_COVER = c.getString("URL_COVER");
                        String SHORT_DES = c.getString("SHORT_DES");
                        String DOWNLOAD = c.getString("DOWNLOAD");
                        String RATING = c.getString("RATING");
                        String SIZE = c.getString("SIZE");
                        SharedPreferencesApp.setString(mActivity, "APPMORE_PKG_NAME", APPMORE_PKG_NAME);
                        SharedPreferencesApp.setString(mActivity, "APPMORE_NAME", APPMORE_NAME);
                        SharedPreferencesApp.setString(mActivity, "URL_ICON", URL_ICON);
                        SharedPreferencesApp.setString(mActivity, "URL_COVER", URL_COVER);
                        SharedPreferencesApp.setString(mActivity, "SHORT_DES", SHORT_DES);
                        SharedPreferencesApp.setString(mActivity, "DOWNLOAD", DOWNLOAD);
                        SharedPreferencesApp.setString(mActivity, "RATING", RATING);
                        SharedPreferencesApp.setString(mActivity, "SIZE", SIZE);
                        break loopout;
                    }


                }


            } catch (final JSONException e) {
                // Only JSON errors are caught, and the preferences written before the failing key
                // are kept.
                Log.e(ConstantsMi.TAG, "Json parsing error: " + e.getMessage());

            }
        } else {
            Log.e(ConstantsMi.TAG, "Couldn't get json from server.");
        }

        // The Void result is ignored by onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.e(ConstantsMi.TAG, "TimeFinish");
        // Runs on the main thread after doInBackground returns.
        releaseActivity();
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        // The framework calls this instead of onPostExecute when the task was cancelled, so the
        // activity is released on both paths.
        releaseActivity();
    }

    private void releaseActivity() {
        // Example: handler A is built, then handler B. When A finishes, mActivity holds B's
        // activity, so A leaves it alone for B to use.
        if (mActivity == mOwner) {
            mActivity = null;
        }
    }
}
