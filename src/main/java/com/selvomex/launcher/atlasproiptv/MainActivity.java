/*
 * A launcher that asks a config server for the core and launcher package names, versions and APK
 * URLs, then either starts the installed core app or fetches a newer APK. launchOrUpdate drives
 * the choice: isUpdateAvailable calls requestConfig, which fills the shared public fields.
 * downloadApk enqueues a DownloadManager job, starts DownloadProgressPoller and registers
 * DownloadCompleteReceiver, which calls installApk. onResume checks again when the user comes back
 * from the installer, and launchCoreApp schedules WatchdogRunnable to keep polling the server.
 */
package com.selvomex.launcher.atlasproiptv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code for the store page opened by promptUpdate; onActivityResult finishes the
     * activity when that page returns.
     */
    private static final int ACTION_BROWSE_REQUEST_CODE = 2645781;
    String corePackage = "com.selvomex.player.core";
    String launcherPackage = "com.selvomex.launcher.atlasproiptv";
    String configUrl = "http://config.example/android/update.php";
    /**
     * Passed unchanged to the core app as the PN and PU extras; requestConfig replaces them when
     * the server reply has PN or PU keys.
     */
    String pnExtra = "98c0fc8def95cfa06e8e22e178b17baf73b2c6e139b8e5b16aad31ab";
    String puExtra = "0399ef8db88d129135c7dfd217d2198fc28c7c8d378bc9d31f92b78bfb9973d24ea09393709d3d8f6392de98609ddbd25991d38fa192938bb8980b9d8d9cbc8ffa8e46d2cfa0308d2595e6a0498ee891638f8192b2988391398dad8bf6d2879e40926793c49ba398459a25d37e899f942c95";
    public String launcherUrl;
    public int launcherCodeVersion;
    public boolean launcherUpdateAvailable;
    /**
     * Zero means no download has been enqueued; onResume finishes only once this is set and an
     * install was started.
     */
    public long downloadId = 0;

    ProgressBar progressBar;
    TextView statusText;
    ImageButton refreshButton;

    public String coreUpdateUrl = null;
    public String appName = "atlasproiptv";
    public String coreVersion = null;
    public int coreCodeVersion = 0;
    public boolean coreUpdateAvailable = false;
    public String launcherVersion = null;
    public String message = "";
    public JSONObject response = null;
    public boolean installStarted = false;
    /**
     * Set whenever the reply carries a complete core or launcher block; onResume requires it
     * before it launches the core.
     */
    public boolean updateFound = false;
    public String errorMessage = "";
    public String statusMessage = "";
    public boolean downloadComplete = false;
    /**
     * Selects the package that promptUpdate and downloadApk act on: true for the core, false for
     * the launcher. isUpdateAvailable sets it.
     */
    public boolean useCoreTarget = true;
    public Handler watchdogHandler;
    /**
     * Seconds before the first watchdog check; the server's watchdog key overrides it.
     */
    public int watchdogInterval = 60;
    public String deviceInfo;
    public JSONObject extraParams = null;
    /**
     * Starts true, so nothing is launched until fetchUrl has read an HTTP 200 response.
     */
    public Boolean connectionFailed = true;


    /**
     * Prefers wlan0, then eth0, then any interface whose address can be read; null if none. Each
     * lookup that succeeds runs twice, once to test and once to return.
     */
    public static String getMacAddress() {
        if (getMacAddressForInterface("wlan0") != null) {
            return getMacAddressForInterface("wlan0");
        } else if (getMacAddressForInterface("eth0") != null) {
            return getMacAddressForInterface("eth0");
        } else {
            return getMacAddressForInterface(null);
        }
    }

    /**
     * A null name accepts every interface. The address is read from sysfs, upper-cased and cut to
     * 17 characters, the length of six hex pairs with colons (AA:BB:CC:DD:EE:FF). A read error, or
     * a shorter file whose substring throws, skips that interface; a failure while listing
     * interfaces returns null.
     */
    public static String getMacAddressForInterface(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                String mac;
                try {
                    mac = readFile("/sys/class/net/" + intf.getName() + "/address").toUpperCase().substring(0, 17);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mac = null;
                }
                if (mac != null) {
                    return mac;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public DownloadManager downloadManager;

    /**
     * Returns an id that is stable across launches. It is taken from the device_id preference when
     * present; otherwise it is a name-based UUID of ANDROID_ID, or, when ANDROID_ID equals the
     * fixed value tested below, of the telephony device id, with a random UUID when that is null.
     */
    public static UUID getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);

        String deviceId = prefs.getString("device_id", null);

        UUID uuid;
        if (deviceId != null) {
            uuid = UUID.fromString(deviceId);
        } else {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                if (!"9774d56d682e549c".equals(androidId)) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    final String telephonyDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    uuid = telephonyDeviceId != null ? UUID.nameUUIDFromBytes(telephonyDeviceId.getBytes("utf8")) : UUID.randomUUID();
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // commit writes before returning, so later calls take the cached branch and get the
            // same UUID.
            prefs.edit().putString("device_id", uuid.toString()).commit();
        }

        return uuid;
    }


    /**
     * Performs blocking network I/O on the calling thread. It sends the package name, MAC, device
     * UUID and URL-encoded deviceInfo with action Watchdog or getAppConfig, then copies whichever
     * known keys the JSON reply has into fields. An empty or unparseable reply throws
     * JSONException, and an I/O error throws IOException; both are caught, so the earlier field
     * values stay.
     */
    void requestConfig(boolean watchdog) {
        try {
            // deviceInfo must already be built, as onCreate does, or the replace call throws
            // NullPointerException.
            String result = fetchUrl(configUrl + (configUrl.equals("?") ? "&" : "?")
                    + (watchdog ? "action=Watchdog&" : "action=getAppConfig&")
                    + "app=" + getPackageName() + "&mac=" + MainActivity.getMacAddress() + "&serial="
                    + MainActivity.getDeviceUuid(getBaseContext()).toString()
                    + "&devInfo=" + URLEncoder.encode(deviceInfo.replace("==", ""), "UTF-8"));
            try {
                response = new JSONObject(result);
                if (response.has("coreName")) corePackage = response.getString("coreName");
                if (response.has("PU")) puExtra = response.getString("PU");
                if (response.has("PN")) pnExtra = response.getString("PN");
                if (response.has("message")) message = response.getString("message");
                if (response.has("watchdog")) watchdogInterval = response.getInt("watchdog");
                if (response.has("extra")) extraParams = response.getJSONObject("extra");
                if (response.has("launcher")) {
                    // The launcher block counts only when URL, version and codeversion are all
                    // present, and appName optionally changes the package checked. updateFound is
                    // set even when the URL is not a valid link ending in .apk; in that case
                    // promptUpdate opens the store page instead of downloading.
                    if (response.getJSONObject("launcher").has("URL") && response.getJSONObject("launcher").has("version") && response.getJSONObject("launcher").has("codeversion")) {
                        launcherUrl = response.getJSONObject("launcher").getString("URL");
                        launcherVersion = response.getJSONObject("launcher").getString("version");
                        launcherCodeVersion = response.getJSONObject("launcher").getInt("codeversion");
                        if (response.getJSONObject("launcher").has("appName"))
                            launcherPackage = response.getJSONObject("launcher").getString("appName");
                        updateFound = true;
                        launcherUpdateAvailable = (URLUtil.isValidUrl(launcherUrl) && launcherUrl.endsWith(".apk"));
                    }
                }
                // The same three keys at the top level describe the core package.
                if (response.has("version") && response.has("URL") && response.has("codeversion")) {
                    coreVersion = response.getString("version");
                    coreUpdateUrl = response.getString("URL");
                    coreCodeVersion = response.getInt("codeversion");
                    updateFound = true;
                    coreUpdateAvailable = (URLUtil.isValidUrl(coreUpdateUrl) && coreUpdateUrl.endsWith(".apk"));
                }

            } catch (JSONException e) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the whole file in 1024-character chunks and returns it as one string; an IOException
     * from opening or reading reaches the caller.
     */
    public static String readFile(String path)
            throws IOException {
        StringBuffer b = new StringBuffer(1000);

        BufferedReader reader = new BufferedReader(new FileReader(path));

        char[] buf = new char[1024];
        int numRead;
        while ((numRead = reader.read(buf)) != -1) {
            b.append(buf, 0, numRead);
        }
        reader.close();

        return b.toString();
    }

    /**
     * Getting contents from the URL
     *
     * @param urlString URL to read the contents of
     * @return Returns the contents of the URL in String format.
     * @throws MalformedURLException
     */
    private String fetchUrl(String urlString) throws MalformedURLException {
        StringBuilder response = new StringBuilder();
        URL url = new URL(urlString);
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    BufferedReader input = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()),
                            8192);
                    String strLine = null;

                    while ((strLine = input.readLine()) != null) {
                        response.append(strLine);
                    }
                    connectionFailed = false;
                    input.close();
                } finally {
                    connection.disconnect();
                }
            } else {
                connectionFailed = true;
                connection.disconnect();
            }

        } catch (IOException e) {
            Log.v("EXCEPTION:", e.toString());
            e.printStackTrace();
            connectionFailed = true;
        }
        return response.toString();
    }


    /**
     * Builds an explicit intent for the core package's main activity. It picks the TV activity and
     * the leanback category when this launcher was itself started from the leanback launcher, and
     * finishes this activity in every case.
     */
    private void launchCoreApp() {
        Intent intent = new Intent(corePackage);
        boolean isTV = getIntent().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setComponent(ComponentName.unflattenFromString(corePackage + "/com.niklabs.perfectplayer.MainActivity" + (isTV ? "TV" : "")));
        intent.addCategory(isTV ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        if (intent != null) {
            intent.putExtra("TAG", "Cyntel");
            intent.putExtra("Variant", 9);
            intent.putExtra("LauncherAppID", launcherPackage);
            intent.putExtra("LauncherVersionCode", 1001);
            intent.putExtra("AppName", appName);
            intent.putExtra("DefaultTheme", "velvet");
            // Only boolean and string values of the server's extra object are copied; other value
            // types are skipped.
            if (extraParams != null) {
                Iterator<String> it = extraParams.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        Object value = extraParams.get(key);
                        if (value instanceof Boolean) {
                            intent.putExtra(key, (Boolean) value);
                        } else if (value instanceof String) {
                            intent.putExtra(key, (String) value);
                        }
                    } catch (JSONException iex) {
                    }
                }
            }
            // These go after the extra object's values, so a PN or PU key in it is overwritten.
            intent.putExtra("PN", pnExtra);
            intent.putExtra("PU", puExtra);
            startActivity(intent);
            // Periodically re-checks the config while the core app is running
            watchdogHandler = new Handler();
            // With watchdogInterval 60 the first check runs after 60000 ms; WatchdogRunnable
            // reschedules itself after that.
            watchdogHandler.postDelayed(new WatchdogRunnable(this), watchdogInterval * 1000);
        }
        finish();
    }

    /**
     * Downloads the chosen target's APK when its URL passed the .apk check; otherwise it opens the
     * store listing, using the web page when no app handles market URIs.
     */
    private void promptUpdate() {
        installStarted = false;
        if ((useCoreTarget ? coreUpdateAvailable : launcherUpdateAvailable)) {
            downloadApk(useCoreTarget ? coreUpdateUrl : launcherUrl);
        } else {
            try {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + (useCoreTarget ? corePackage : launcherPackage))), ACTION_BROWSE_REQUEST_CODE);
            } catch (ActivityNotFoundException anfe) {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + (useCoreTarget ? corePackage : launcherPackage))), ACTION_BROWSE_REQUEST_CODE);
            }
        }
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes an earlier file with the target name, PlayerCore_<version>.apk or
     * Launcher_<version>.apk, before it enqueues a download to that same name.
     */
    private void downloadApk(String updateUrl) {
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory.exists() && directory.isDirectory()) {
            Uri fileUri = Uri.fromFile(directory);
            Uri fullPath = Uri.withAppendedPath(fileUri, (useCoreTarget ? ("PlayerCore_" + coreVersion) : ("Launcher_" + launcherVersion)) + ".apk");
            File f = new File(fullPath.getPath());
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception e) {

                }

            }
        }
        // The receiver is registered before enqueue, so it is already listening when the job
        // starts.
        registerReceiver(new DownloadCompleteReceiver(this), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
        request.setDescription(getString(R.string.downloading));
        // Capitalises the first letter, so atlasproiptv becomes Atlasproiptv; this needs a
        // non-empty appName.
        request.setTitle(Character.toString(appName.charAt(0)).toUpperCase() + appName.substring(1));
        request.setDestinationInExternalFilesDir(
                this,
                Environment.DIRECTORY_DOWNLOADS,
                (useCoreTarget ? ("PlayerCore_" + coreVersion) : ("Launcher_" + launcherVersion)) + ".apk");
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        // downloadId must be set before the poller starts, because both the poller and the
        // receiver filter on it.
        downloadId = downloadManager.enqueue(request);
        statusText.setText(getText(useCoreTarget ? R.string.downloading : R.string.updating));
        Thread progressThread = new Thread(new DownloadProgressPoller(this));
        progressThread.start();
    }

    /**
     * Resets the flags, requests the config, and checks the launcher first, so a newer launcher
     * wins over a core update. For example, installed versionCode 5 against codeversion 6 returns
     * true, while 6 against 6 does not. A target that isn't installed counts as having no update.
     */
    private boolean isUpdateAvailable() {

        updateFound = false;
        useCoreTarget = true;
        coreUpdateAvailable = false;
        launcherUpdateAvailable = false;
        requestConfig(false);
        if (launcherUpdateAvailable) {
            try {
                PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(launcherPackage, PackageManager.GET_META_DATA);
                if (packageInfo.versionCode < launcherCodeVersion) {
                    useCoreTarget = false;
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (coreUpdateAvailable) {
            try {
                PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(corePackage, PackageManager.GET_META_DATA);
                if (packageInfo.versionCode < coreCodeVersion) {
                    useCoreTarget = true;
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    /**
     * Hands the downloaded file to the system package installer; installStarted lets onResume
     * close the launcher afterwards.
     */
    public void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        installStarted = true;
    }

    /**
     * Moves the cursor to its first row and records paused reasons in statusMessage and failure
     * reasons in errorMessage. It returns true only while both are empty, so a pending, running or
     * successful row passes. The cursor stays on that row for the caller to read.
     */
    public boolean isDownloadOk(Cursor c) {
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

            switch (status) {
                case DownloadManager.STATUS_PAUSED:

                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            statusMessage = "PAUSED QUEUED FOR WIFI";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            statusMessage = "PAUSED WAITING FOR NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            statusMessage = "PAUSED WAITING TO RETRY";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            statusMessage = "PAUSED";
                            break;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            errorMessage = "ERROR CANNOT RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            errorMessage = "ERROR DEVICE NOT FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            errorMessage = "ERROR FILE ALREADY EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            errorMessage = "ERROR FILE ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            errorMessage = "ERROR HTTP DATA ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            errorMessage = "ERROR INSUFFICIENT SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            errorMessage = "ERROR TOO MANY REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            errorMessage = "ERROR UNHANDLED HTTP CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                        // An unknown reason, or any reason not listed, falls back to a generic
                        // message.
                        default:
                            errorMessage = "ERROR DOWNLOADING";
                            break;
                        // DownloadManager reports unhandled HTTP statuses as the reason value, so
                        // 404 is matched here beside the ERROR_ constants.
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            errorMessage = "FILE NOT FOUND";
                            break;
                    }
                    break;
            }
        }
        return errorMessage == "" && statusMessage == "";
    }

    /**
     * isUpdateAvailable runs first because it performs the request that sets connectionFailed. The
     * core is launched only when no update is pending, the core is installed and the request
     * succeeded. A failed request shows the connection error and the refresh button; otherwise
     * promptUpdate handles the target that isUpdateAvailable chose.
     */
    public void launchOrUpdate() {
        if (!isUpdateAvailable() && isPackageInstalled(corePackage) && !connectionFailed)
            launchCoreApp();
        else {
            if (connectionFailed) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getText(R.string.connecterror));
                refreshButton.setVisibility(View.VISIBLE);
            } else promptUpdate();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the store page closes the launcher; other results go to the default
        // handling.
        if (requestCode == ACTION_BROWSE_REQUEST_CODE)
            finish();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.textView);
        refreshButton = findViewById(R.id.refreshb);
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        // Any JSON error leaves the object partly filled; it is still encoded below.
        JSONObject jo = new JSONObject();
        try {
            jo.put("serial", Build.SERIAL);
            jo.put("model", Build.MODEL);
            jo.put("id", Build.ID);
            jo.put("manufacturer", Build.MANUFACTURER);
            jo.put("brand", Build.BRAND);
            jo.put("product", Build.PRODUCT);
        } catch (Exception exnoinfo) {
        }
        // NO_WRAP and NO_PADDING give one line with no trailing '=' characters before it is
        // URL-encoded into the query.
        deviceInfo = Base64.encodeToString(jo.toString().getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        launchOrUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When onCreate did not finish the activity, this follows it and requests the config
        // again. Once an install has been handed off and the user returns with an update still
        // pending, the launcher closes.
        if (!isUpdateAvailable() && updateFound && isPackageInstalled(corePackage)) launchCoreApp();
        else if (installStarted && downloadId != 0) {
            finish();
        }
    }
}
