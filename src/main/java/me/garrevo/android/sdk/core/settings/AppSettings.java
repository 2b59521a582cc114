/*
 * Wraps the "garrevo_app" SharedPreferences file with typed getters and setters for client code,
 * registration id, session id, tracker id and report URL. getInstance builds a new wrapper on each
 * call, but all wrappers read the same preferences, so a value set through one is seen through the
 * next.
 */
package me.garrevo.android.sdk.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values the host app gives the SDK, kept in SharedPreferences.
 */
public class AppSettings {

    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("garrevo_app", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public String getClientCode() {
        return preferences.getString("clientCode", null);
    }

    public void setClientCode(String clientCode) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after a set already sees the new value.
        preferences.edit().putString("clientCode", clientCode).apply();
    }

    public String getRegistrationId() {
        return preferences.getString("registrationId", null);
    }

    public void setRegistrationId(String registrationId) {
        preferences.edit().putString("registrationId", registrationId).apply();
    }

    public int getSessionId() {
        // 0 when no session id was stored, and events then carry 0.
        return preferences.getInt("sessionId", 0);
    }

    public void setSessionId(int sessionId) {
        preferences.edit().putInt("sessionId", sessionId).apply();
    }

    public String getTrackerId() {
        return preferences.getString("trackerId", null);
    }

    public void setTrackerId(String trackerId) {
        preferences.edit().putString("trackerId", trackerId).apply();
    }

    /**
     * The back end's URL that the report jobs post to.
     */
    public String getReportUrl() {
        // null until set; a ReportJob run then fails and is retried.
        return preferences.getString("reportUrl", null);
    }

    public void setReportUrl(String reportUrl) {
        preferences.edit().putString("reportUrl", reportUrl).apply();
    }
}
