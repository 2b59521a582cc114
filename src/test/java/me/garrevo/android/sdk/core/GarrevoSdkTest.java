/*
 * Starts a mosquitto that requires a password once for the class, then runs each test against it
 * with settings freshly stored by storeSettings and a new BackEndStub that collects reported JSON.
 * Service starts are driven by hand through Robolectric's ServiceController, and the AsyncTasks
 * they queue run only when runTasks drains them on the test thread. Alarms and started services
 * are found by polling the shadows, since the MQTT client calls back on its own threads. After
 * each test the publisher, back end and process-wide job queue are torn down.
 */
package me.garrevo.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.birbit.android.jobqueue.JobManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackEndStub;
import me.garrevo.android.sdk.core.job.ReportJob;
import me.garrevo.android.sdk.core.push.CheshGcmListenerService;
import me.garrevo.android.sdk.core.push.mqtt.GarrevoSocketService;
import me.garrevo.android.sdk.core.queue.JobManagerProvider;
import me.garrevo.android.sdk.core.settings.AppSettings;
import me.garrevo.android.sdk.core.settings.ClientSettings;
import me.garrevo.android.sdk.core.util.StringHasher;

/**
 * The SDK's jobs under Robolectric, against a real mosquitto that asks for a password and the
 * stubs/ back end.
 */
@RunWith(RobolectricTestRunner.class)
public class GarrevoSdkTest {

    /**
     * Stored as the app's client code. Its hash is the topic pushes are published on, and it is
     * appended to a push id before hashing to form a valid push hash.
     */
    private static final String CLIENT_CODE = "client-code";

    private static Process broker;
    private static String brokerUrl;

    private Application app;
    private BackEndStub backEnd;
    private MqttClient publisher;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        File dir = Files.createTempDirectory("mosquitto").toFile();
        // The directory and, below, the password file are opened to all users, so the broker can
        // read them whichever user it runs as.
        dir.setExecutable(true, false);
        File passwords = new File(dir, "passwd");
        // -b takes the password from the command line and -c creates the file, giving the single
        // user sdk-user with the password sdk-secret.
        run("mosquitto_passwd", "-b", "-c", passwords.getPath(), "sdk-user", "sdk-secret");
        passwords.setReadable(true, false);
        int port = freePort();
        File config = new File(dir, "mosquitto.conf");
        // Listens on loopback only and refuses anonymous clients, so a connection succeeds only
        // with the stored user name and password.
        Files.write(config.toPath(), Arrays.asList("listener " + port + " 127.0.0.1",
                "allow_anonymous false", "password_file " + passwords.getPath()));
        broker = new ProcessBuilder("mosquitto", "-c", config.getPath()).inheritIO().start();
        brokerUrl = "tcp://127.0.0.1:" + port;
        // Waits up to 100 × 100 ms, about 10 s, for the broker to accept a TCP connection.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start");
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    private static void run(String... command) throws Exception {
        // Fails the setup if the command exits with anything other than 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is released on close so the broker or a
        // test can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void storeSettings() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backEnd = new BackEndStub();
        // AsyncTasks wait here until runTasks(), so that their order is the test's.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        ClientSettings client = ClientSettings.getInstance(app);
        client.setServerUrl(brokerUrl);
        // A new client id for each test, because an MQTT broker drops an existing connection when
        // another client connects with the same id.
        client.setClientId("device-" + System.nanoTime());
        client.setUserId(7);
        client.setUserName("sdk-user");
        client.setPassword("sdk-secret");
        AppSettings settings = AppSettings.getInstance(app);
        settings.setClientCode(CLIENT_CODE);
        settings.setRegistrationId("registration-1");
        // reports() checks that every event carries this session id.
        settings.setSessionId(42);
        settings.setReportUrl(backEnd.url());
    }

    @After
    public void stopEverything() throws Exception {
        if (publisher != null) {
            publisher.disconnect();
            publisher.close();
        }
        backEnd.stop();
        // The job queue is one per process; each test's application gets a new one.
        Field field = JobManagerProvider.class.getDeclaredField("jobManager");
        field.setAccessible(true);
        JobManager jobManager = (JobManager) field.get(null);
        if (jobManager != null) {
            // Stopping the old queue before clearing the field means the next getJobManager call
            // builds a fresh queue from the next test's application.
            jobManager.stop();
            field.set(null, null);
        }
    }

    private void runTasks() {
        // Polls until the queue is empty, so tasks queued by a running task also run, all on the
        // test thread.
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /**
     * Starts the SDK as a host app does, and the push service as the system does.
     */
    private ServiceController<GarrevoSocketService> startSdk() {
        Garrevo.with(app);
        Garrevo.initTracker("tracker-1");
        assertEquals("tracker-1", AppSettings.getInstance(app).getTrackerId());
        // Robolectric does not run started services; it records the intent, which then builds the
        // service and starts it by hand with start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Ches.START", start.getAction());
        ServiceController<GarrevoSocketService> service = Robolectric.buildService(GarrevoSocketService.class, start).create().startCommand(0, 1);
        runTasks();
        return service;
    }

    private void fire(ServiceController<GarrevoSocketService> service, ScheduledAlarm alarm) {
        // Delivers the intent saved in the alarm's PendingIntent as a second start command, as the
        // alarm would when it fires.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        runTasks();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ScheduledAlarm awaitAlarm(String action) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Iterates a copy so alarms scheduled meanwhile by other threads don't disturb the
            // loop; after about 10 s it gives up and returns null.
            for (ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
                if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return alarm;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private Intent awaitStartedService() throws Exception {
        for (int i = 0; i < 100; i++) {
            // getNextStartedService consumes the intent it returns, so each started service is
            // seen only once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private MqttClient publisher() throws Exception {
        // Connects with the same credentials as the SDK and keeps no state on disk.
        publisher = new MqttClient(brokerUrl, "test-publisher-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("sdk-user");
        options.setPassword("sdk-secret".toCharArray());
        publisher.connect(options);
        return publisher;
    }

    private void push(String id, String hash) throws Exception {
        // A valid push has a hash equal to the SHA-256 hex of its id followed by the client code,
        // for example hash("p1client-code").
        JSONObject payload = new JSONObject().put("id", id).put("hash", hash)
                .put("title", "Title " + id).put("message", "Message " + id).put("bigText", "Big " + id);
        // Published at QoS 0, not retained, on the topic derived from CLIENT_CODE.
        publisher.publish(StringHasher.channelName(CLIENT_CODE), payload.toString().getBytes(), 0, false);
    }

    /**
     * The next reports as "receipt:PUSH_ID" or "EVENT_NAME:PUSH_ID_OR_PACKAGE", sorted.
     */
    private List<String> reports(int count) throws Exception {
        List<String> reports = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String body = backEnd.nextReport(20);
            assertNotNull("report " + i + " of " + count, body);
            JSONObject json = new JSONObject(body);
            // Events carry a "name" key and receipts don't. For example,
            // {"name":"mqtt-received","params":{"pushId":"p1"},"sessionId":42} becomes
            // "mqtt-received:p1", and {"type":...,"pushId":"p1"} becomes "receipt:p1".
            if (json.has("name")) {
                JSONObject params = json.getJSONObject("params");
                assertEquals(42, json.getLong("sessionId"));
                // Falls back to packageName when there is no pushId, and to an empty string when
                // there is neither.
                reports.add(json.getString("name") + ":" + params.optString("pushId", params.optString("packageName")));
            } else {
                reports.add("receipt:" + json.getString("pushId"));
            }
        }
        // The queue may deliver reports in any order, so they are compared sorted.
        Collections.sort(reports);
        return reports;
    }

    @Test
    public void startConnectsWithStoredCredentialsAndSchedulesKeepAlive() throws Exception {
        ServiceController<GarrevoSocketService> service = startSdk();

        ScheduledAlarm keepAlive = awaitAlarm("Ches.KEEP_ALIVE");
        assertNotNull(keepAlive);
        // The keep-alive alarm repeats every 30 000 ms.
        assertEquals(30000, keepAlive.interval);
        service.destroy();
    }

    @Test
    public void withoutClientIdOrUserIdNoConnectIsTried() throws Exception {
        // The first start has no client id; the second has a client id but user id 0. Neither may
        // connect, so neither schedules a keep-alive or reconnect alarm.
        ClientSettings.getInstance(app).setClientId(null);
        ServiceController<GarrevoSocketService> first = startSdk();
        ClientSettings.getInstance(app).setClientId("device-1");
        ClientSettings.getInstance(app).setUserId(0);
        ServiceController<GarrevoSocketService> second = startSdk();

        // Gives a connect on another thread time to schedule an alarm before the check that none
        // exists.
        Thread.sleep(1000);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        first.destroy();
        second.destroy();
    }

    @Test
    public void pushIsReportedAndShownOnceAndForeignPushesAreDropped() throws Exception {
        ServiceController<GarrevoSocketService> service = startSdk();
        assertNotNull(awaitAlarm("Ches.KEEP_ALIVE"));
        publisher();

        // A valid push gives an mqtt-received event, a receipt, and a start of
        // CheshGcmListenerService carrying the push's extras.
        push("p1", StringHasher.hash("p1" + CLIENT_CODE));
        assertEquals(Arrays.asList("mqtt-received:p1", "receipt:p1"), reports(2));
        Intent shown = awaitStartedService();
        assertEquals(CheshGcmListenerService.class.getName(), shown.getComponent().getClassName());
        // Runs the notification service by hand so its notification can be read back from the
        // shadow.
        Robolectric.buildService(CheshGcmListenerService.class, shown).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title p1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message p1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big p1", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A repeat is only receipted, a wrong hash and a payload that is not JSON are dropped.
        push("p1", StringHasher.hash("p1" + CLIENT_CODE));
        push("p3", StringHasher.hash("p3" + "other-client"));
        publisher.publish(StringHasher.channelName(CLIENT_CODE), "not json".getBytes(), 0, false);
        push("p2", StringHasher.hash("p2" + CLIENT_CODE));
        // p3 and the non-JSON payload give no report at all, and the repeated p1 gives only a
        // receipt.
        assertEquals(Arrays.asList("mqtt-received:p2", "receipt:p1", "receipt:p2"), reports(3));
        assertEquals("p2", awaitStartedService().getStringExtra("id"));
        // Only p2 started the notification service, and no further reports arrive within 1 s.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(backEnd.nextReport(1));
        service.destroy();
    }

    @Test
    public void keepAlivePublishesVersionOnKeepaliveTopic() throws Exception {
        BlockingQueue<String> pings = new LinkedBlockingQueue<>();
        // Subscribed before the SDK starts so the first keep-alive message is not missed.
        publisher().subscribe("keepalive", 0, (topic, message) -> pings.add(new String(message.getPayload())));
        ServiceController<GarrevoSocketService> service = startSdk();

        ScheduledAlarm keepAlive = awaitAlarm("Ches.KEEP_ALIVE");
        // Firing the keep-alive alarm should publish "1.0.0" on the topic keepalive within 10 s.
        fire(service, keepAlive);
        assertEquals("1.0.0", pings.poll(10, TimeUnit.SECONDS));
        service.destroy();
    }

    @Test
    public void failedConnectBacksOffAndNoNetworkCancelsReconnect() throws Exception {
        // A port with no broker behind it, so every connect is refused.
        ClientSettings.getInstance(app).setServerUrl("tcp://127.0.0.1:" + freePort());
        ServiceController<GarrevoSocketService> service = startSdk();

        ScheduledAlarm first = awaitAlarm("Ches.RECONNECT");
        // The first reconnect is due about 10 s from now, within 1 s either way; after it fires,
        // the next one is about 20 s away.
        assertEquals(10000, first.triggerAtTime - System.currentTimeMillis(), 1000);
        fire(service, first);
        ScheduledAlarm second = awaitAlarm("Ches.RECONNECT");
        assertEquals(20000, second.triggerAtTime - System.currentTimeMillis(), 1000);

        // With no active network, the connectivity broadcast must leave no alarm scheduled, which
        // means the pending reconnect is cancelled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to registered receivers, which run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void destroyAndTaskRemovalScheduleRestart() {
        // No client id, so no connect alarms get in the way of counting the restart alarm.
        ClientSettings.getInstance(app).setClientId(null);
        ServiceController<GarrevoSocketService> service = startSdk();
        service.get().onTaskRemoved(null);
        assertRestartScheduled();
        service.destroy();
        assertRestartScheduled();
    }

    private void assertRestartScheduled() {
        List<ScheduledAlarm> restarts = alarms().getScheduledAlarms();
        // Exactly one alarm, the restart; the cancel at the end clears it so the next call sees
        // only a new one.
        assertEquals(1, restarts.size());
        ScheduledAlarm restart = restarts.get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.type);
        // Exact equality holds because Robolectric's SystemClock does not advance on its own
        // between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 5000, restart.triggerAtTime);
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(GarrevoSocketService.class.getName(), intent.getComponent().getClassName());
        // No action: the restart is a plain start of the service, unlike "Ches.START".
        assertNull(intent.getAction());
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(restart.operation);
    }

    @Test
    public void packageChangesReachBackEnd() throws Exception {
        // Robolectric registers the manifest's receivers by their actions alone, without the data
        // scheme, so each broadcast is handed to the receivers registered for its action.
        for (String action : Arrays.asList(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED)) {
            sendPackageBroadcast(new Intent(action, Uri.parse("package:com.example.app")));
        }

        // Each broadcast without EXTRA_REPLACING gives one event named after its change, with the
        // package name as its parameter.
        assertEquals(Arrays.asList("package-added:com.example.app", "package-removed:com.example.app",
                "package-replaced:com.example.app"), reports(3));

        // An update sends removed and added flagged as replacing before replaced: only the
        // replacement is reported.
        for (String action : Arrays.asList(Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED)) {
            sendPackageBroadcast(new Intent(action, Uri.parse("package:com.example.updated")).putExtra(Intent.EXTRA_REPLACING, true));
        }

        assertEquals(Arrays.asList("package-replaced:com.example.updated"), reports(1));
        // The skipped removed and added broadcasts leave no late report within 2 s.
        assertNull(backEnd.nextReport(2));
    }

    private void sendPackageBroadcast(Intent intent) {
        // Looks up receivers by action alone, requires exactly one, and calls its onReceive
        // directly on the test thread with the full intent.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(intent.getAction()));
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
    }

    @Test
    public void reportIsRetriedUntilBackEndAcceptsIt() throws Exception {
        // Only /events has a handler, so HttpServer answers 404 on /missing and the first run
        // throws.
        AppSettings.getInstance(app).setReportUrl(backEnd.url().replace("/events", "/missing"));
        JobManagerProvider.getJobManager(app).addJobInBackground(new ReportJob("{\"name\":\"retried\"}"));
        // The URL is restored at about 500 ms, before the retry due 1 s after the first failure.
        // That retry reads the restored URL and succeeds.
        Thread.sleep(500);
        AppSettings.getInstance(app).setReportUrl(backEnd.url());

        assertEquals("{\"name\":\"retried\"}", backEnd.nextReport(20));
    }

    @Test
    public void powerConnectedIsLogged() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Runs the receiver, since Robolectric delivers the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The first entry logged under PowerConnectionReceiver must be the action's name.
        assertEquals(Intent.ACTION_POWER_CONNECTED, ShadowLog.getLogsForTag("PowerConnectionReceiver").get(0).msg);
    }
}
