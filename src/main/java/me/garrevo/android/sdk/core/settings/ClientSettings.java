/*
 * Typed access to the "garrevo_client" SharedPreferences file, kept apart from AppSettings: server
 * URL, client id, password, user id and user name. It also keeps a string set of push ids already
 * handled. containsPushId and addPushId together let push handling recognise a push it has seen
 * before, even in a new process.
 */
package me.garrevo.android.sdk.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The push server's URL and credentials, and the ids of the pushes already handled, kept in
 * SharedPreferences so that deduplication outlives a restart.
 */
public class ClientSettings {

    private final SharedPreferences preferences;

    private ClientSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("garrevo_client", Context.MODE_PRIVATE);
    }

    public static ClientSettings getInstance(Context context) {
        return new ClientSettings(context);
    }

    public String getClientId() {
        return preferences.getString("clientId", null);
    }

    public void setClientId(String clientId) {
        preferences.edit().putString("clientId", clientId).apply();
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }

    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public String getServerUrl() {
        return preferences.getString("serverUrl", null);
    }

    public void setServerUrl(String serverUrl) {
        preferences.edit().putString("serverUrl", serverUrl).apply();
    }

    public int getUserId() {
        // 0 when no user id was stored.
        return preferences.getInt("userId", 0);
    }

    public void setUserId(int userId) {
        preferences.edit().putInt("userId", userId).apply();
    }

    public String getUserName() {
        return preferences.getString("userName", null);
    }

    public void setUserName(String userName) {
        preferences.edit().putString("userName", userName).apply();
    }

    private Set<String> getPushIds() {
        // An empty set when none is stored yet. The set returned by getStringSet must not be
        // modified, which is why addPushId copies it.
        return preferences.getStringSet("pushIds", Collections.<String>emptySet());
    }

    public boolean containsPushId(String pushId) {
        return getPushIds().contains(pushId);
    }

    public void addPushId(String pushId) {
        // Copies the ids into a new HashSet and stores the copy; adding an id already present
        // leaves the stored set unchanged. The set grows by one for each new id.
        Set<String> pushIds = new HashSet<>(getPushIds());
        pushIds.add(pushId);
        preferences.edit().putStringSet("pushIds", pushIds).apply();
    }
}
