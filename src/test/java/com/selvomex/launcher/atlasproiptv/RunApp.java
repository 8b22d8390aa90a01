package com.selvomex.launcher.atlasproiptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric stands in for the Android device. It sets the device's ANDROID_ID, installs the core
 * at -Dcore.versionCode when that is given, starts MainActivity from the launcher and prints what it shows and
 * starts. With the config stand-in up on PORT:
 * mvn -q test -Dtest=RunApp -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT [-Dcore.versionCode=N]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloadManager.class)
public class RunApp {

    /**
     * The tests install this package as the core and expect it to be launched.
     */
    static final String CORE_PACKAGE = "com.selvomex.player.core";
    /**
     * The config request's serial is derived from this value.
     */
    static final String ANDROID_ID = "5a1e0c93f2d847b6";

    static void setUpDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    static void installCore(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = CORE_PACKAGE;
        info.versionCode = versionCode;
        // Called again for the same package, this replaces the earlier version code, which the
        // update test relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the activity as the device does: one that finishes in onCreate is not started or resumed. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller;
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void run() {
        setUpDevice();
        String coreVersionCode = System.getProperty("core.versionCode");
        // A value that is not an integer throws NumberFormatException.
        if (coreVersionCode != null) installCore(Integer.parseInt(coreVersionCode));
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // Runs work already posted to the main thread; results still pending on other threads are
        // not awaited.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("status text (" + shown(activity.statusText) + "): " + activity.statusText.getText());
        System.out.println("progress bar: " + shown(activity.progressBar) + ", refresh button: " + shown(activity.refreshButton));
        // Drains every started intent in order. Ones with no component, such as the store page or
        // installer, print their action.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (started.getComponent() != null ? started.getComponent().flattenToShortString()
                    : started.getAction()) + " data=" + started.getData() + " extras=" + started.getExtras());
        }
        System.out.println("finished: " + activity.isFinishing());
    }
}
