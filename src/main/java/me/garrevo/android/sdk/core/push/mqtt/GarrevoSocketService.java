/*
 * Keeps a long-lived MQTT connection open from an Android background service and turns verified
 * incoming messages into intents for a push-listener service. Alarms drive the life cycle:
 * onStartCommand dispatches start, keep-alive and reconnect actions, ConnectTask opens the
 * connection off the main thread, and connectComplete subscribes and schedules the repeating
 * keep-alive. Connection loss and failed attempts go back through reconnect, and scheduleReconnect
 * spaces retries with a doubling delay. A connectivity receiver reconnects when the network
 * returns or moves from mobile to Wi-Fi. The inner MqttConnection holds the client, the connecting
 * flag and the network type seen at connect time, which the service's methods and background tasks
 * all share.
 */
package me.garrevo.android.sdk.core.push.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.WeakHashMap;

import me.garrevo.android.sdk.core.settings.AppSettings;
import me.garrevo.android.sdk.core.settings.ClientSettings;
import me.garrevo.android.sdk.core.queue.JobManagerProvider;
import me.garrevo.android.sdk.core.event.Event;
import me.garrevo.android.sdk.core.job.MqttEventJob;
import me.garrevo.android.sdk.core.job.ReportJob;
import me.garrevo.android.sdk.core.util.ErrorReporter;
import me.garrevo.android.sdk.core.util.StringHasher;
import me.garrevo.android.sdk.core.push.CheshGcmListenerService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, not bound: onBind returns null, so other components reach it only through intents
 * carrying one of the action strings handled in onStartCommand.
 */
public class GarrevoSocketService extends Service {

    private ConnectivityManager connectivityManager;
    private AlarmManager alarmManager;
    /**
     * Backoff delay in milliseconds. scheduleReconnect doubles it before use, so the first retry
     * waits 10 s, and connectComplete resets it to 5000 after each successful connection.
     */
    private long reconnectDelay = 5 * 1000;
    private MqttConnection mqttConnection;
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver();
    private WifiManager.WifiLock wifiLock;
    private WifiManager wifiManager;
    /**
     * Set in onDestroy and read by reconnect and connectComplete, so a connection that completes
     * after teardown is dropped instead of kept.
     */
    private boolean destroyed;

    /**
     * The connection timeout is in seconds for MqttConnectOptions, while timeToWait is in
     * milliseconds for MqttClient.setTimeToWait. Both fit in a short.
     */
    private final static short connectionTimeout = 15;
    private final static short timeToWait = 15000;
    private final static boolean retained = false;
    /**
     * Used both as the MQTT keep-alive interval and as the period of the keep-alive alarm.
     */
    private final static short keepAliveSeconds = 30;
    private final static int qos = 0;


    private String getClientId() {
        return ClientSettings.getInstance(getBaseContext()).getClientId();
    }

    private char[] getPassword() {
        return ClientSettings.getInstance(getBaseContext()).getPassword().toCharArray();
    }

    private void cancelAlarms() {
        cancelKeepAlive();
        cancelReconnect();
    }

    /**
     * Both flags are checked so a second ConnectTask is not started while one is running or a
     * connection is already up.
     */
    private void connectIfNetworkAvailable() {
        if (isNetworkAvailable() && !mqttConnection.isConnecting() && !mqttConnection.isConnected()) {
            new ConnectTask().execute();
        }
    }

    /**
     * Alarms are cancelled before the disconnect so neither a keep-alive nor a reconnect alarm
     * fires against the torn-down service.
     */
    private void shutdown() {
        cancelReconnect();
        cancelKeepAlive();
        unregisterReceiver(networkReceiver);
        mqttConnection.disconnect();
    }

    private void sendKeepAlive() {
        if (mqttConnection.isConnected()) {
            new KeepAliveTask().execute();
        }
    }

    /**
     * Sends the application ping off the main thread. Any failure, including the client dropping
     * between the two checks, leads to reconnect. The returned value is unused.
     */
    private class KeepAliveTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            if (!mqttConnection.isConnected()) {
                return 0;
            }

            try {
                mqttConnection.sendKeepAlivePing();
            } catch (Exception ex) {
                reconnect();
            }

            return 0;
        }
    }

    private int getKeepAliveInterval() {
        return keepAliveSeconds;
    }

    /**
     * Repeating RTC_WAKEUP alarm, first at now plus 30000 ms and then every 30000 ms. It delivers
     * the keep-alive action to onStartCommand. The Wi-Fi lock is held for as long as this alarm is
     * scheduled and is released by cancelKeepAlive.
     */
    private void scheduleKeepAlive() {
        long keepAlive = getKeepAliveInterval() * 1000;
        long triggerTime = System.currentTimeMillis() + keepAlive;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, keepAlive, getServicePendingIntent("Ches.KEEP_ALIVE"));

        acquireWifiLock();
    }

    private void cancelKeepAlive() {
        alarmManager.cancel(getServicePendingIntent("Ches.KEEP_ALIVE"));
        releaseWifiLock();
    }

    /**
     * No isConnected check here, unlike connectIfNetworkAvailable, because connect() closes any
     * existing client first. This lets the network receiver move a live connection to Wi-Fi.
     * Keep-alives stop until connectComplete schedules them again.
     */
    private void reconnect() {
        cancelKeepAlive();

        if (destroyed == false) {
            if (isNetworkAvailable() && !mqttConnection.isConnecting()) {
                new ConnectTask().execute();
            }
        }
    }

    /**
     * Exceptions from release are ignored and the field is cleared anyway, so the next
     * acquireWifiLock creates a fresh lock.
     */
    private void releaseWifiLock() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception ignored) {
            }

            wifiLock = null;
        }
    }

    /**
     * At most one lock is held, so repeated scheduleKeepAlive calls do not stack acquisitions.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "GARREVO_PUSH");

            wifiLock.acquire();
        }
    }

    private class ConnectTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Runs on the caller's thread, so the flag is already true before the background work
         * starts and a concurrent check sees the attempt in progress.
         */
        public ConnectTask() {
            mqttConnection.setConnecting(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                mqttConnection.connect();
            } catch (Exception ex) {
                // Without a network no alarm is set. NetworkChangeReceiver starts the next attempt
                // when connectivity returns.
                if (isNetworkAvailable()) {
                    scheduleReconnect();
                }
            }

            // Cleared whether connect succeeded, threw, or returned early for missing credentials.
            // An early return schedules no retry.
            mqttConnection.setConnecting(false);

            return 0;
        }
    }

    private boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null) {
            return false;
        }

        // A null active network and a network that is available but not connected both count as
        // unavailable.
        return info.isAvailable() && info.isConnected();
    }

    /**
     * Wi-Fi wins over mobile when both are connected, and -1 means neither. The result is stored
     * at connect time for NetworkChangeReceiver to compare.
     */
    private int getNetworkType() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            return ConnectivityManager.TYPE_MOBILE;
        }

        return -1;
    }

    /**
     * Request code 0 with a fixed component and action yields a matching PendingIntent on every
     * call, so alarmManager.cancel with a freshly built one removes the alarm set earlier with the
     * same action.
     */
    PendingIntent getServicePendingIntent(String action) {
        Intent i = new Intent();
        i.setClass(this, GarrevoSocketService.class);
        i.setAction(action);

        return PendingIntent.getService(this, 0, i, 0);
    }

    public String getServerUrl() {
        return ClientSettings.getInstance(getApplicationContext()).getServerUrl();
    }

    public int getUserId() {
        return ClientSettings.getInstance(getApplicationContext()).getUserId();
    }

    public String getUserName() {
        return ClientSettings.getInstance(getBaseContext()).getUserName();
    }

    /**
     * Example: connected over mobile (networkState TYPE_MOBILE) when Wi-Fi comes up,
     * getNetworkType returns TYPE_WIFI and reconnect moves the session to Wi-Fi. On loss of
     * network only the pending backoff alarm is cancelled.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkAvailable()) {
                if (!mqttConnection.isConnected()) {
                    reconnect();
                } else if (getNetworkType() == ConnectivityManager.TYPE_WIFI && mqttConnection.getNetworkState() == ConnectivityManager.TYPE_MOBILE) {
                    reconnect();
                }
            } else {
                cancelReconnect();
            }
        }
    }

    /**
     * Trace from 5000: retries wait 10 s, 20 s, 40 s and so on (5000 × 2^n). The 11th waits
     * 10,240,000 ms and the 12th is capped at 14,400,000 (4 h). The 13th sees the cap, resets to
     * 5000 and waits 10 s again, so the cycle repeats.
     */
    public void scheduleReconnect() {
        long triggerTime = System.currentTimeMillis();

        if (reconnectDelay >= 4 * 3600 * 1000) {
            reconnectDelay = 5 * 1000;
        }

        reconnectDelay = Math.min(reconnectDelay * 2, 4 * 3600 * 1000); // max: 4 hours
        triggerTime += reconnectDelay;

        // A one-shot alarm. Setting it with the same PendingIntent replaces any retry already
        // pending instead of adding another.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, getServicePendingIntent("Ches.RECONNECT"));
    }

    public void cancelReconnect() {
        alarmManager.cancel(getServicePendingIntent("Ches.RECONNECT"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mqttConnection = new MqttConnection();

        // Clears keep-alive and reconnect alarms left by an earlier instance before connecting
        // afresh.
        cancelAlarms();
        connectIfNetworkAvailable();

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Set before shutdown so a ConnectTask still running sees it in connectComplete and
        // disconnects.
        destroyed = true;
        shutdown();

        super.onDestroy();

        // No action is set, so onStartCommand treats the restart as a plain start. Request code 1
        // keeps this PendingIntent apart from the keep-alive and reconnect ones, which use 0.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());

        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        // Restart the service once it has been killed
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000, restartServicePI);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("GARREVO_PUSH", "onLowMemory push");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service. Unknown actions fall
        // through with no effect.
        if (intent == null || intent.getAction() == null) {
            connectIfNetworkAvailable();
        } else if (intent.getAction().equals("Ches.START")) {
            connectIfNetworkAvailable();
        } else if (intent.getAction().equals("Ches.KEEP_ALIVE")) {
            sendKeepAlive();
        } else if (intent.getAction().equals("Ches.RECONNECT")) {
            reconnect();
        }

        // START_STICKY: the system restarts the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Uses the same restart intent and request code as onDestroy, so the service comes back about
     * 5 s after its task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of the service when the app's task is removed
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());

        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT));
    }


    /**
     * Serves both as the Paho callback and as the holder of the client. Its callbacks run on the
     * client's threads, not the main thread.
     */
    private class MqttConnection implements MqttCallbackExtended {
        boolean connecting;
        MqttClient client;
        int networkState;

        /**
         * Queued for every verified message, duplicates included. Any failure is swallowed so
         * message handling continues.
         */
        private void reportEvent(String pushId) {
            try {
                JobManager jobManager = JobManagerProvider.getJobManager(getApplicationContext());
                if (jobManager != null) {
                    jobManager.addJobInBackground(new MqttEventJob("mqtt", pushId));
                }
            } catch (Throwable e) {

            }
        }

        /**
         * Sends at QoS 0 without retain. Throwing when disconnected is what makes KeepAliveTask
         * fall back to reconnect.
         */
        private void publish(String topic, String message) throws Exception {
            if (client != null && client.isConnected()) {
                client.publish(topic, message.getBytes(), qos, retained);
            } else {
                throw new Exception("Publish failed: not connected");
            }
        }

        /**
         * A message counts as ours only when the hash of its id followed by the client code equals
         * its hash field. A null or empty id or hash gives false, and an exception is reported and
         * also gives false.
         */
        private boolean isOurs(Context context, String messageId, String pushHash) {
            boolean res = false;
            try {
                if (messageId != null && !"".equals(messageId) && pushHash != null && !"".equals(pushHash)) {
                    String clientCode = AppSettings.getInstance(context).getClientCode();
                    String hash = StringHasher.hash(messageId + clientCode);

                    if (hash.equals(pushHash)) {
                        res = true;
                    }
                }
            } catch (Exception e) {
                try {
                    final WeakHashMap<String, String> errorTags = new WeakHashMap<String, String>();
                    errorTags.put("SECTION", "PUSH");
                    errorTags.put("CLASS", "GCMBroadcastReceiver");
                    errorTags.put("METHOD", "isOurs");
                    ErrorReporter.report(Log.DEBUG, errorTags, e);
                } catch (Throwable eInner) {

                }
            }

            return res;
        }
        /**
         * Runs only on the first arrival of a push id. It builds an Event carrying the session id
         * and queues its JSON form. Errors are swallowed.
         */
        private void reportReceived(String pushId) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("pushId", pushId);
                params.put("registrationId", AppSettings.getInstance(getApplicationContext()).getRegistrationId());
                params.put("type", "mqtt");
                Event event = new Event(2L, 22L, "mqtt-received", params);
                event.setSessionId(AppSettings.getInstance(getApplicationContext()).getSessionId());

                JobManager jobManager = JobManagerProvider.getJobManager(getApplicationContext());
                if (jobManager != null) {
                    jobManager.addJobInBackground(new ReportJob(event.toJson().toString()));
                }
            } catch (Exception e) {

            }
        }

        /**
         * The topic is derived from the client code, so all connections with the same client code
         * listen on the same channel.
         */
        private void subscribe() throws MqttException {
            String channelName = StringHasher.channelName(AppSettings.getInstance(getBaseContext()).getClientCode());

            client.subscribe(channelName, qos);
        }

        /**
         * Returns null for bad UTF-8 decoding or non-JSON input, and messageArrived then drops the
         * message.
         */
        JSONObject parsePayload(byte[] data) {
            JSONObject json = null;

            try {
                json = new JSONObject(new String(data, "utf-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return json;
        }

        public void connect() throws MqttException {
            String clientId = getClientId();
            int userId = getUserId();
            // Without a client id or with user id 0 nothing connects and no exception is thrown.
            if (clientId == null || userId == 0) {
                return;
            }

            // Closes any previous client so only one client and one callback target exist at a
            // time.
            disconnect();

            client = new MqttClient(getServerUrl(), clientId, new MemoryPersistence());
            client.setCallback(this);
            client.setTimeToWait(timeToWait);

            // Recorded before connecting for NetworkChangeReceiver's mobile-to-Wi-Fi check.
            networkState = getNetworkType();

            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(getUserName());
            options.setPassword(getPassword());
            // Paho's automatic reconnect is off, so every retry goes through reconnect and the
            // alarms. With cleanSession false, the broker keeps this client id's session between
            // connections.
            options.setAutomaticReconnect(false);
            options.setCleanSession(false);
            options.setConnectionTimeout(connectionTimeout);
            options.setKeepAliveInterval(getKeepAliveInterval());

            client.connect(options);
        }

        /**
         * A missing key becomes a null extra, except customData, which defaults to "{}".
         */
        void putMessageExtras(JSONObject payload, Intent intent) {
            try {
                intent.putExtra("id", payload.optString("id", null));
                intent.putExtra("icon", payload.optString("icon", null));
                intent.putExtra("hash", payload.optString("hash", null));
                intent.putExtra("title", payload.optString("title", null));
                intent.putExtra("message", payload.optString("message", null));
                intent.putExtra("type", payload.optString("type", null));
                intent.putExtra("customData", payload.optString("customData", "{}"));
                intent.putExtra("shortMessage", payload.optString("shortMessage", null));
                intent.putExtra("showType", payload.optString("showType", null));
                intent.putExtra("bigText", payload.optString("bigText", null));
                intent.putExtra("bigPicture", payload.optString("bigPicture", null));
                intent.putExtra("setting", payload.optString("setting", null));
                intent.putExtra("delayEventTime", payload.optString("delayEventTime", null));
                intent.putExtra("timeToLive", payload.optString("timeToLive", null));
                intent.putExtra("buttons", payload.optString("buttons", null));
                intent.putExtra("smallIcon", payload.optString("smallIcon", null));
            } catch (Exception ignored) {
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            reconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            Intent intent = new Intent();
            JSONObject payload = parsePayload(message.getPayload());

            // Messages that fail to parse or fail the hash check are dropped silently.
            if (payload != null && isOurs(getBaseContext(), payload.optString("id", null), payload.optString("hash", null))) {


                reportEvent(payload.optString("id"));

                // The id is recorded before forwarding, so a redelivered message with the same id
                // is reported by reportEvent but not shown again.
                if (!ClientSettings.getInstance(getBaseContext()).containsPushId(payload.optString("id"))) {
                    reportReceived(payload.optString("id"));

                    ClientSettings.getInstance(getBaseContext()).addPushId(payload.optString("id"));

                    putMessageExtras(payload, intent);

                    intent.setComponent(new ComponentName(getPackageName(),
                            CheshGcmListenerService.class.getName()));

                    // The same intent is delivered twice: once as a wakeful start of the listener
                    // service and once as a broadcast.
                    WakefulBroadcastReceiver.startWakefulService(getBaseContext(), intent);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        public void disconnect() {
            if (client != null) {
                try {
                    // Waits up to 2000 ms to finish in-flight work and up to 2000 ms for the
                    // disconnect. A client that is no longer connected is only closed.
                    if (client.isConnected()) {
                        client.disconnectForcibly(2000, 2000);
                    }
                    client.close();
                } catch (MqttException ignored) {
                }
            }
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            try {
                // Cleared here too because the callback can run before ConnectTask reaches its own
                // reset.
                mqttConnection.setConnecting(false);
                subscribe();
                // Subscribing comes first, so a failed subscription skips the keep-alive and goes
                // to the catch, where a retry is scheduled.
                scheduleKeepAlive();

                reconnectDelay = 5 * 1000;

                // onDestroy may have run while the connection was still being made, so the
                // keep-alive just scheduled is cancelled too.
                if (destroyed) {
                    cancelKeepAlive();
                    disconnect();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // A connection without its subscription receives no pushes, so it is retried
                // with the backoff.
                scheduleReconnect();
            }
        }

        public int getNetworkState() {
            return networkState;
        }

        /**
         * An application-level publish on the keep-alive topic, on top of the MQTT keep-alive. A
         * failure exposes a dead link to KeepAliveTask.
         */
        void sendKeepAlivePing() throws Exception {
            publish("keepalive", "1.0.0");
        }

        /**
         * A plain field written from the main thread, AsyncTask threads and Paho callback threads.
         */
        boolean isConnecting() {
            return connecting;
        }

        void setConnecting(boolean value) {
            connecting = value;
        }

        /**
         * False before the first connect creates a client.
         */
        boolean isConnected() {
            return client != null && client.isConnected();
        }

    }
}
