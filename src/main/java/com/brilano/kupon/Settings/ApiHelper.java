/*
 * Posts form-encoded requests to one API host through the shared Volley queue and shows alert
 * dialogs for their outcomes. Every request body gets device and locale fields from the static
 * state held here, with the device and member IDs read from default shared preferences on first
 * use. The dialog and preference-saving methods use the static activity, so an instance must be
 * built with a live Activity before they are called. postRequest, getPreference and getAndroidId
 * use the application context instead and work without one.
 */
package com.brilano.kupon.Settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brilano.kupon.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ApiHelper {

    // interface
    public interface ResponseCallback {
        void onResponse(String response);

        void onError(VolleyError error);
    }

    // api
    public static String apiBaseUrl = "http://api.app.example/";
    public static String appVersion = "1.01";
    public static String languageCode = Locale.getDefault().getLanguage();
    public static String countryCode = Locale.getDefault().getCountry();

    public static Activity activity = null;
    /**
     * "0" marks an ID not yet read; getParams replaces it from the "deviceID" preference on the
     * first request.
     */
    public static String deviceId = "0";
    public static String userType = "guest";
    /**
     * Uses the same "0" convention as deviceId, filled from the "memberID" preference.
     */
    public static String memberId = "0";
    public static String tokenValue = "";

    public static String titleText = "";
    public static String adsType = "";
    public static String splashUrl = "";
    public static String adsText = "";

    public static boolean adsClickable = false;
    public static String adsTarget = "http://google.com";


    /**
     * Replaces the static activity for every caller, so the latest instance decides which Activity
     * hosts dialogs and saves preferences.
     */
    public ApiHelper(Activity activity) {
        ApiHelper.activity = activity;
    }


    public static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static String getPreference(String key) {
        // Returns an empty string when the key was never saved.
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString(key, "");
    }


    public static void savePreference(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but getPreference sees the new value at once
        // because both use the same default preferences.
        editor.apply();
    }


    public static void showAlert(String title, String message, String button) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(button, null);

        dialog.create().show();
    }


    public static void postRequest(String path, Map<String, String> params, final ResponseCallback callback) {
        String url = apiBaseUrl + path;
        Map<String, String> map = params;

        // A null map becomes empty; a non-null map is the caller's own and receives the fixed
        // fields below.
        if (map == null) map = new HashMap<>();

        final Map<String, String> finalParams = map;

        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Debug", response);

                        callback.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {

            // Volley calls this when it builds the body, so the identifiers are read at send time.
            // If a preference is missing, the ID becomes "", which no longer equals "0", so later
            // requests skip the lookup. The fixed keys are put last and replace any keys of the
            // same name passed by the caller.
            @Override
            protected Map<String, String> getParams() {
                if (deviceId.equals("0")) deviceId = getPreference("deviceID");
                if (memberId.equals("0")) memberId = getPreference("memberID");

                finalParams.put("deviceType", "android");
                finalParams.put("uuid", getAndroidId());
                finalParams.put("deviceID", deviceId);
                finalParams.put("memberID", memberId);
                finalParams.put("language", languageCode);
                finalParams.put("country", countryCode);
                finalParams.put("version", appVersion);

                return finalParams;
            }
        };

        // The initial timeout is 60*60*1000 = 3,600,000 ms, one hour, with Volley's default retry
        // count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        try {
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showServerError() {
        showAlert(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.server_error),
                activity.getResources().getString(R.string.okey));
    }


    public static void showServerAlert(JSONObject response) {
        String title = activity.getResources().getString(R.string.alert);
        String button = activity.getResources().getString(R.string.okey);
        String message = "";

        try {
            // description is read before button. If description is missing, both the empty message
            // and the default button stay. If only button is missing, the message is read and the
            // default label stays.
            message = response.getString("description");
            button = response.getString("button");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }


}
