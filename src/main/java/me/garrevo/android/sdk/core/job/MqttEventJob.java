/*
 * Builds a receipt of the form {"type":...,"pushId":...} and hands it to ReportJob, so it is
 * posted with the same network requirement and retry as events. Unlike an Event, it has no "name"
 * key.
 */
package me.garrevo.android.sdk.core.job;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The delivery receipt of a push, posted to the back end like any report.
 */
public class MqttEventJob extends ReportJob {

    public MqttEventJob(String type, String pushId) {
        super(toJson(type, pushId));
    }

    private static String toJson(String type, String pushId) {
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("type", type);
        receipt.put("pushId", pushId);
        return new JSONObject(receipt).toString();
    }
}
