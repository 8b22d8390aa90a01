/*
 * Drives MainActivity under Robolectric against a local HTTP server that answers with a JSON file
 * each test rewrites, with the platform DownloadManager replaced by DeviceDownloadManager. setUp
 * points the JVM's HTTP proxy at that server so the app's requests to any host land there, and
 * each request's query is recorded for assertions. Tests then check what the activity shows, which
 * intents it starts and whether it finishes. Download tests change the shadow's volatile fields
 * from the test thread and poll with await, idling the main looper so posted updates run.
 */
package com.selvomex.launcher.atlasproiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloadManager.class)
public class MainActivityTest {

    /**
     * Left without its closing brace so each test appends its own fields and then the brace. It
     * advertises core codeversion 20: tests that install core 20 expect a launch, while
     * startCoreDownload installs 10 and expects a download.
     */
    private static final String CORE_UPDATE = "{'version':'2.0','URL':'http://config.example/PlayerCore.apk','codeversion':20";
    /**
     * The server's handler thread appends here while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private Path config;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        config = Files.createTempFile("update", ".json");
        // Port 0 lets the system pick a free port; each request's raw query is added to queries.
        server = ConfigServer.start(0, config, queries::add);
        // With the proxy set to the local server, plain HTTP requests the app makes to any host,
        // config.example included, reach it.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        RunApp.setUpDevice();
        // The shadow's state is static and survives between tests; resetting lastId makes each
        // test's first download id 1 again.
        DeviceDownloadManager.downloads.clear();
        DeviceDownloadManager.lastId = 0;
    }

    @After
    public void tearDown() throws IOException {
        server.stop(0);
        // Each download left behind reads as successful from here on, so any later query does not
        // see it still running.
        DeviceDownloadManager.downloads.values().forEach(d -> d.status = DownloadManager.STATUS_SUCCESSFUL);
        Files.delete(config);
    }

    private void config(String json) throws IOException {
        Files.writeString(config, json);
    }

    private void start(Intent intent) {
        controller = RunApp.start(intent);
        activity = controller.get();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String text() {
        return activity.statusText.getText().toString();
    }

    /**
     * Installed core 10 against advertised 20 makes start enqueue one download, which gets id 1
     * after setUp's reset.
     */
    private DeviceDownloadManager.Download startCoreDownload() throws IOException {
        RunApp.installCore(10);
        config(CORE_UPDATE + "}");
        start(new Intent());
        return DeviceDownloadManager.downloads.get(1L);
    }

    private void broadcastCompletion(long downloadId) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // Idling the main looper runs the receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round so updates posted from other threads are applied; the final assertion fails
        // the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startSendsTheConfigRequestWithTheKeptSerial() throws Exception {
        config("{}");
        start(new Intent());
        // The expected serial is the name-based UUID of the ANDROID_ID that setUp wrote.
        String serial = UUID.nameUUIDFromBytes(RunApp.ANDROID_ID.getBytes("utf8")).toString();
        String query = queries.get(0);
        assertTrue(query, query.startsWith("action=getAppConfig&app=com.selvomex.launcher.atlasproiptv&mac="));
        assertTrue(query, query.contains("&serial=" + serial + "&devInfo="));
        // 9 is the length of "&devInfo=", so the rest of the query, URL-decoded, is Base64 of a
        // JSON object.
        String devInfo = URLDecoder.decode(query.substring(query.indexOf("&devInfo=") + 9), "UTF-8");
        assertEquals(Build.MODEL, new JSONObject(new String(Base64.decode(devInfo, Base64.DEFAULT))).getString("model"));

        // A new ANDROID_ID and a second start must still send the first serial, so the serial is
        // kept across starts rather than recomputed.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        queries.clear();
        start(new Intent());
        assertTrue(queries.get(0).contains("&serial=" + serial + "&"));
    }

    @Test
    public void installedCoreIsLaunchedWithTheConfigsExtras() throws Exception {
        RunApp.installCore(20);
        config(CORE_UPDATE + ",'PN':'pn-value','PU':'pu-value','extra':{'autostart':true,'theme':'dark','count':3},"
                + "'launcher':{'URL':'http://config.example/Launcher.apk','version':'1.0','codeversion':1001}}");
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent core = nextStarted();
        assertEquals(RunApp.CORE_PACKAGE, core.getComponent().getPackageName());
        assertTrue(core.getComponent().getClassName().endsWith(".MainActivity"));
        assertTrue(core.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(core.hasExtra("TAG") && core.hasExtra("DefaultTheme"));
        assertEquals(9, core.getIntExtra("Variant", 0));
        assertEquals(activity.getPackageName(), core.getStringExtra("LauncherAppID"));
        assertEquals(1001, core.getIntExtra("LauncherVersionCode", 0));
        assertEquals(activity.appName, core.getStringExtra("AppName"));
        assertTrue(core.getBooleanExtra("autostart", false));
        assertEquals("dark", core.getStringExtra("theme"));
        // Of the extra object's members, the test expects the boolean and the string forwarded and
        // the number left out.
        assertFalse(core.hasExtra("count"));
        assertEquals("pn-value", core.getStringExtra("PN"));
        assertEquals("pu-value", core.getStringExtra("PU"));
        // Exactly one activity is started, and the launcher then finishes.
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());

        // The same start from the leanback category must pick MainActivityTV and pass that
        // category on.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        core = nextStarted();
        assertTrue(core.getComponent().getClassName().endsWith(".MainActivityTV"));
        assertTrue(core.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test
    public void noConnectionShowsRefreshWhichTriesAgain() throws Exception {
        RunApp.installCore(20);
        config(CORE_UPDATE + "}");
        int port = server.getAddress().getPort();
        // Stopping the server makes the config request fail; its port is kept so the server can
        // come back at the same proxy address.
        server.stop(0);
        start(new Intent());
        assertEquals(activity.getString(R.string.connecterror), text());
        assertEquals(View.VISIBLE, activity.statusText.getVisibility());
        assertEquals(View.VISIBLE, activity.refreshButton.getVisibility());
        assertNull(nextStarted());

        server = ConfigServer.start(port, config, queries::add);
        activity.refreshButton.performClick();
        // No looper idle comes before these checks, so the refresh click itself must hide both
        // views and start the core.
        assertEquals(View.GONE, activity.statusText.getVisibility());
        assertEquals(View.GONE, activity.refreshButton.getVisibility());
        assertEquals(RunApp.CORE_PACKAGE, nextStarted().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCoreWithoutApkOpensTheStorePage() throws Exception {
        // A core name that is not installed and a URL that is not an .apk lead to the store page
        // for that name, started for a result.
        config("{'coreName':'tv.other.core','version':'2.0','URL':'http://config.example/core.zip','codeversion':20}");
        start(new Intent());
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("market://details?id=tv.other.core", store.intent.getDataString());
        assertFalse(activity.isFinishing());
        // Cancelling the store result is what makes the launcher finish.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storePageOpensOverHttpsWithoutAMarket() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + RunApp.CORE_PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves fails; only the https
        // page resolves here, so the market link fails and the web page is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        config("{}");
        start(new Intent());
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void watchdogWaitsOnAnEmptyMessageAndRestartsOnOne() throws Exception {
        RunApp.installCore(20);
        config(CORE_UPDATE + ",'watchdog':5,'message':''}");
        start(new Intent());
        nextStarted();
        queries.clear();
        // Watchdog 5 counts seconds: no query after 4, one Watchdog query at 5, and an empty
        // message starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(queries.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(queries.get(0), queries.get(0).startsWith("action=Watchdog&"));
        assertNull(nextStarted());

        config(CORE_UPDATE + ",'watchdog':5,'message':'restart'}");
        // Once the message is restart, exactly one more Watchdog query arrives within 60 seconds,
        // so polling stops after the restart, which relaunches MainActivity with the task cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, queries.size());
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void newerCoreIsDownloadedWithProgress() throws Exception {
        DeviceDownloadManager.Download download = startCoreDownload();
        ShadowDownloadManager.ShadowRequest request = shadowOf(download.request);
        assertEquals("http://config.example/PlayerCore.apk", request.getUri().toString());
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The file goes to the app's external Downloads directory as PlayerCore_ plus the version,
        // here PlayerCore_2.0.apk.
        assertEquals(new File(dir, "PlayerCore_2.0.apk").getPath(), request.getDestination().getPath());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        download.totalBytes = 200;
        download.bytesSoFar = 50;
        // 50 of 200 bytes is 25%, which both the text and the bar must show once the activity has
        // read the new counts.
        await(() -> text().equals("Downloading [25%]") && activity.progressBar.getProgress() == 25);
    }

    @Test
    public void newerLauncherIsDownloaded() throws Exception {
        RunApp.installCore(20);
        // The core matches the installed 20, so the only download, id 1, is the launcher from its
        // advertised URL, saved as Launcher_1.1.apk.
        config(CORE_UPDATE + ",'launcher':{'URL':'http://config.example/Launcher.apk','version':'1.1','codeversion':1002}}");
        start(new Intent());
        ShadowDownloadManager.ShadowRequest request = shadowOf(DeviceDownloadManager.downloads.get(1L).request);
        assertEquals("http://config.example/Launcher.apk", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Launcher_1.1.apk"));
        await(() -> text().equals(activity.getString(R.string.updating)));
    }

    @Test
    public void failedDownloadShowsItsErrorAndIsRemoved() throws Exception {
        DeviceDownloadManager.Download download = startCoreDownload();
        download.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        download.status = DownloadManager.STATUS_FAILED;
        // The status text is the reason constant's name with underscores as spaces, the refresh
        // button returns, and the failed download is removed from the manager.
        await(() -> text().equals("ERROR INSUFFICIENT SPACE"));
        assertEquals(View.VISIBLE, activity.refreshButton.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(DeviceDownloadManager.downloads.isEmpty());

        activity.refreshButton.performClick();
        // Refresh enqueues a new download as id 2; a reason matching no named error gives the
        // generic text.
        DeviceDownloadManager.downloads.get(2L).reason = 503;
        DeviceDownloadManager.downloads.get(2L).status = DownloadManager.STATUS_FAILED;
        await(() -> text().equals("ERROR DOWNLOADING"));
    }

    @Test
    public void pausedDownloadShowsItsPauseAndCompletesWhenResumed() throws Exception {
        DeviceDownloadManager.Download download = startCoreDownload();
        download.reason = DownloadManager.PAUSED_WAITING_FOR_NETWORK;
        download.status = DownloadManager.STATUS_PAUSED;
        // A paused download shows its reason in the same form as a failure.
        await(() -> text().equals("PAUSED WAITING FOR NETWORK"));
        download.totalBytes = download.bytesSoFar = 200;
        download.reason = 0;
        download.status = DownloadManager.STATUS_SUCCESSFUL;
        // Switching to success with all 200 of 200 bytes sets downloadComplete and shows 100%.
        await(() -> activity.downloadComplete && text().equals("Downloading [100%]"));
    }

    private void completeTheCoreDownload() throws Exception {
        DeviceDownloadManager.Download download = startCoreDownload();
        download.totalBytes = download.bytesSoFar = 200;
        synchronized (DeviceDownloadManager.downloads) { // the completion reaches the launcher before its poller sees it
            download.status = DownloadManager.STATUS_SUCCESSFUL;
            // Id 2 was never enqueued, so its broadcast starts nothing; only the broadcast for id
            // 1 starts the installer.
            broadcastCompletion(2);
            assertNull(nextStarted());
            broadcastCompletion(1);
        }
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the downloaded file's local URI with the APK MIME type.
        assertEquals(download.localUri, installer.getDataString());
    }

    @Test
    public void completedDownloadIsInstalledAndTheLauncherFinishes() throws Exception {
        completeTheCoreDownload();
        // Returning while the installed core is still version 10 finishes the launcher without
        // starting anything.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void installedUpdateOfTheCoreIsLaunchedOnReturn() throws Exception {
        completeTheCoreDownload();
        // Installing core 20 before the return makes the launcher start the core instead of
        // finishing empty-handed.
        RunApp.installCore(20);
        controller.pause().resume();
        assertEquals(RunApp.CORE_PACKAGE, nextStarted().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
