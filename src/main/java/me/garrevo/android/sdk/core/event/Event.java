/*
 * Holds one report's category, type, name, string parameters and session id, and turns them into
 * the JSON that report jobs post, for example
 * {"categoryId":3,"typeId":31,"name":"package-added","params":{"packageName":"com.example.app"},"sessionId":42}.
 */
package me.garrevo.android.sdk.core.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * An event reported to the back end.
 */
public class Event {

    private final long categoryId;
    private final long typeId;
    private final String name;
    private final HashMap<String, String> params;
    /**
     * Not final because it is set after construction; it stays 0 if setSessionId is never called.
     */
    private long sessionId;

    public Event(long categoryId, long typeId, String name, HashMap<String, String> params) {
        this.categoryId = categoryId;
        this.typeId = typeId;
        this.name = name;
        this.params = params;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("categoryId", categoryId);
        json.put("typeId", typeId);
        json.put("name", name);
        json.put("params", new JSONObject(params));
        json.put("sessionId", sessionId);
        return json;
    }
}
