package data;

import core.AppSession;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the web view and popup data of the startup reply for the home screen.
 */
public class DataInitializer {

    /**
     * Stored as JSON text under "webview_data" and "popup_data"; a null object removes its entry.
     */
    public static void initialize(Context context, JSONObject web, JSONObject popup) {
        AppSession.getInstance(context).getPrefs().edit()
                .putString("webview_data", web != null ? web.toString() : null)
                .putString("popup_data", popup != null ? popup.toString() : null)
                .apply();
    }
}
