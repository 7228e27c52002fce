package com.zalteza.zaprSdkBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalteza.zaprSdkBase.networking.NetworkCaller;
import com.zalteza.zaprSdkBase.services.appProcess.UpdateDetailsService;
import com.zalteza.zaprSdkBase.services.appProcess.ZaprCredentialsService;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the SDK as a host Activity does, against a back-end server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaprTest {
    private HttpServer server;
    // Each post as "path\nbody"
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile int replyStatus = 200;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port. url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The "\A" delimiter reads the whole body as one token. An empty body has no token,
            // hence the "" fallback.
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            posts.add(exchange.getRequestURI().getPath() + "\n" + (scanner.hasNext() ? scanner.next() : ""));
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zapr keeps its settings in statics, which outlive a test.
        Logger.debug = false;
        Zapr.disablePolicyDialog();
        Zapr.setRequestForPermissionsEnabled(false);
        Zapr.enableImeiCapture(false);
        Zapr.enableStoragePermission(false);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void startPostsRegistrationWithUserDetailsThenAppDetails() throws Exception {
        // Debug must be on, or setDebugEndpoints stores nothing.
        writeProperties("true");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Zapr.setRequestForPermissionsEnabled(true);

        Zapr.start(activity, "Asha", "female", "1990-04-02");
        // Set after start, which still works because the endpoints are read only when the services
        // run below.
        setEndpoints();

        // Only the permission dialog shows, since setUp turned the policy dialog off.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Record audio") && message.contains("Get device location"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        // IMEI and storage capture are off from setUp, so only these two permissions are asked
        // for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        Service registration = runService(ZaprCredentialsService.class);
        String post = nextPost("/register");
        assertEquals("Asha", field(post, "name"));
        assertEquals("female", field(post, "gender"));
        assertEquals("1990-04-02", field(post, "birthday"));
        assertEquals("device-1", field(post, "device_id"));
        assertEquals(activity.getPackageName(), field(post, "package_name"));
        // Waits so that the next started intent is UpdateDetailsService, which onPostExecute
        // starts.
        waitUntilStopped(registration);

        runService(UpdateDetailsService.class);
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertEquals(Integer.toString(versionCode), field(nextPost("/update"), "version_number"));
    }

    @Test
    public void policyDialogRejectOptsOutAndAcceptStartsTheService() throws Exception {
        String link = "https://policy.example/privacy";
        Zapr.enablePolicyDialogWithPolicyLink(link);

        Zapr.start(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and Conditions", shadowOf(dialog).getTitle().toString());
        ViewGroup content = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        Spanned policy = (Spanned) ((TextView) content.getChildAt(0)).getText();
        assertEquals(link, policy.getSpans(0, policy.length(), URLSpan.class)[0].getURL());
        // The first showing has only the policy text and no "Don't show again" box.
        assertEquals(1, content.getChildCount());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Zapr.isOptedIn(activity));
        // Rejecting the policy starts no service.
        assertNull(shadowOf(activity).getNextStartedService());

        Zapr.start(activity);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        content = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("Don't show again", ((CheckBox) content.getChildAt(1)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean("is_policy_accepted", false));
        assertTrue(Zapr.isOptedIn(activity));
        assertStarted(ZaprCredentialsService.class);

        // The acceptance is stored, so this start shows no third dialog and goes straight to the
        // service.
        Zapr.start(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertStarted(ZaprCredentialsService.class);
    }

    @Test
    public void optOutDisablesAndOptInEnablesTheDataServices() throws Exception {
        // Debug is on so that opting in and out is written to zapr_log.
        Logger.debug = true;
        PackageManager packageManager = activity.getPackageManager();
        ComponentName registration = new ComponentName(activity, ZaprCredentialsService.class);
        ComponentName update = new ComponentName(activity, UpdateDetailsService.class);

        Zapr.optOut(activity);
        assertFalse(Zapr.isOptedIn(activity));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(registration));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(update));

        Zapr.optIn(activity);
        assertTrue(Zapr.isOptedIn(activity));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(registration));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(update));

        String log = readLog();
        assertTrue(log, log.contains("User requested Opt Out") && log.contains("User requested Opt In"));
    }

    @Test
    public void permissionDialogShowsCustomTextAndEveryMissingPermission() {
        Zapr.setRequestForPermissionsEnabled(true);
        Zapr.enableImeiCapture(true);
        Zapr.enableStoragePermission(true);
        Zapr.setPermissionRationalDialogMessage("Before we start", "We ask for these:");

        Zapr.start(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Before we start", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("We ask for these:"));
        for (String label : new String[]{"Record audio", "Get device location", "Read Phone State", "Write to External Storage"})
            assertTrue(message, message.contains(label));

        Zapr.setRequestForPermissionsEnabled(false);
        Zapr.start(activity);
        // Only the first start's dialog exists. With requests off, the second start shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void debugEndpointsAreStoredOnlyWhileDebugIsOn() {
        SettingsManager settingsManager = new SettingsManager(activity);
        Map<String, String> endpoints = new HashMap<>();
        endpoints.put("url_registration", "http://127.0.0.1:1/register");
        endpoints.put("url_unknown", "http://127.0.0.1:1/unknown");

        Zapr.setDebugEndpoints(activity, endpoints);
        // Debug is off, so nothing was stored.
        assertNull(settingsManager.getEndpoint("url_registration"));

        Logger.debug = true;
        Zapr.setDebugEndpoints(activity, endpoints);
        assertEquals("http://127.0.0.1:1/register", settingsManager.getEndpoint("url_registration"));
        // Keys the SDK does not know are not stored.
        assertNull(settingsManager.getEndpoint("url_unknown"));
    }

    @Test
    public void onDeviceDebuggingNeedsExactTrueInZaprProperties() throws Exception {
        // Capitalised "True" does not turn debug on.
        writeProperties("True");
        Zapr.start(activity);
        // optOut writes to the log only under debug, so it shows whether debug took effect.
        Zapr.optOut(activity);
        assertFalse(Logger.debug);
        assertFalse(new File(activity.getExternalFilesDir(null), "zapr_log").exists());

        writeProperties("true");
        Zapr.start(activity);
        Zapr.optOut(activity);
        assertTrue(Logger.debug);
        assertTrue(readLog().contains("User requested Opt Out"));
    }

    @Test
    public void updateDetailsServicePostsAppDetailsAndStopsItself() throws Exception {
        Logger.debug = true;
        setEndpoints();
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimOperatorName("Sim One");
        shadowOf(telephonyManager).setNetworkOperatorName("Net One");

        // Built without an intent, unlike the services in runService.
        Service service = Robolectric.buildService(UpdateDetailsService.class).create().startCommand(0, 1).get();
        String post = nextPost("/update");
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertEquals(Integer.toString(versionCode), field(post, "version_number"));
        // The stub's id is random, so the test checks only that it is present.
        assertNotNull(field(post, "advertising_id"));
        // The stub always reports limit-ad-tracking as off.
        assertEquals("false", field(post, "lmt"));
        assertEquals("Sim One", field(post, "sim_operator"));
        assertEquals("Net One", field(post, "network_operator"));
        waitUntilStopped(service);
    }

    @Test
    public void policyDialogStaysOffForEmptyMessageOrNonHttpLink() {
        Zapr.enablePolicyDialogWithMessage("");
        Zapr.start(activity);
        Zapr.enablePolicyDialogWithPolicyLink("ftp://policy.example/privacy");
        Zapr.start(activity);

        // Neither setting enabled the dialog, so both starts went straight to the service.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertStarted(ZaprCredentialsService.class);
        assertStarted(ZaprCredentialsService.class);
    }

    @Test
    public void registrationLeavesOutUnsetUserDetailsAndAddsImeiWhenEnabled() throws Exception {
        Logger.debug = true;
        setEndpoints();
        Zapr.enableImeiCapture(true);
        // Granted so that getImei reads the id instead of failing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");

        Zapr.start(activity);
        runService(ZaprCredentialsService.class);
        String post = nextPost("/register");
        // Zapr.start without user details puts none in the intent, so none is posted.
        assertNull(field(post, "name"));
        assertNull(field(post, "gender"));
        assertNull(field(post, "birthday"));
        assertEquals("imei-1", field(post, "imei"));
    }

    @Test
    public void networkCallerThrowsOnHttpErrorReply() throws Exception {
        replyStatus = 500;
        // The advertising flag is off, so only the device id and package name are sent.
        NetworkCaller caller = new NetworkCaller(url("/register"), "UTF-8", "device-1", "app", true, null, false, null, false);
        try {
            caller.finish();
            fail("an HTTP 500 reply must throw");
        } catch (IOException expected) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void setEndpoints() {
        Map<String, String> endpoints = new HashMap<>();
        endpoints.put("url_registration", url("/register"));
        endpoints.put("url_gcm_update", url("/update"));
        Zapr.setDebugEndpoints(activity, endpoints);
    }

    private void writeProperties(String debug) throws IOException {
        try (FileWriter writer = new FileWriter(new File(activity.getExternalFilesDir(null), "zapr.properties"))) {
            writer.write("data_sdk_debug=" + debug + "\n");
        }
    }

    private String readLog() throws IOException {
        return new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "zapr_log").toPath()), StandardCharsets.UTF_8);
    }

    private void assertStarted(Class<?> service) {
        // Null when nothing was started, which fails the check below.
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals(service.getName(), started.getComponent().getClassName());
    }

    /**
     * Runs the service from the next intent that the SDK started.
     */
    private <T extends Service> T runService(Class<T> service) {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
    }

    private String nextPost(String path) throws InterruptedException {
        // Waits up to 10 s, because the post is sent from a background thread.
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no post reached the server", post);
        assertTrue(post, post.startsWith(path + "\n"));
        return post;
    }

    /**
     * The value of the form field data[Viewer][name], or null when the post lacks it.
     */
    private static String field(String post, String name) {
        // Matches the part's name line, its Content-Type line and the blank line, then captures
        // the value up to CRLF. For example, a part named data[Viewer][gender] holding "female"
        // gives "female".
        Matcher matcher = Pattern.compile("name=\"" + Pattern.quote("data[Viewer][" + name + "]") + "\"\r\n[^\r\n]*\r\n\r\n([^\r\n]*)\r\n").matcher(post);
        // Only the first matching part is returned.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The service stops itself once its post is done and the main looper runs onPostExecute.
     */
    private static void waitUntilStopped(Service service) throws InterruptedException {
        // Up to 200 tries of 50 ms each, 10 s in all. Idling the main looper lets onPostExecute
        // run.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
