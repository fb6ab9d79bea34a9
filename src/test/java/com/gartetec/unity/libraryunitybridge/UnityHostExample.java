/*
 * Plays the host game's part: it makes an activity Unity's current one and initialises the
 * Facebook SDK. It then calls each bridge entry in turn, printing the call name with its return
 * value or observed effect. Effects that are not return values are read from Robolectric shadows:
 * the next started intent, the latest toast, the vibrator and the killed process. The advertising
 * id is fetched on a worker thread that is joined before its private static fields are read by
 * reflection.
 */
package com.gartetec.unity.libraryunitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import androidx.activity.ComponentActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.gartetec.unity.stubs.ShadowAdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: plays Unity's part and calls every entry of the bridge as the game would.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Set before any bridge call, so log lines, including messages sent to Unity, reach the
        // console.
        ShadowLog.stream = System.out;
        // Unity's player: its running activity.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // Must be set before the first bridge call, because the bridge finds the activity through
        // this field.
        UnityPlayer.currentActivity = activity;
        // One shadow is reused, so every started intent below is taken from the same queue right
        // after the call that started it.
        ShadowActivity shadow = shadowOf(activity);
        // Granted at install, and set up by Unity's Facebook plugin at FB.Init.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("example-client-token");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        DeviceInfoBridge.goToGooglePlayStore();
        print("goToGooglePlayStore", shadow.getNextStartedActivity().getDataString());
        DeviceInfoBridge bridge = new DeviceInfoBridge();
        print("CountryCode", bridge.CountryCode());
        print("TimeZone", bridge.TimeZone());
        print("DeviceId", bridge.DeviceId());
        print("DeviceSavedUserName", bridge.DeviceSavedUserName());
        print("DeviceModel", bridge.DeviceModel());
        print("OSTypeVersion", bridge.OSTypeVersion());
        print("Carrier", bridge.Carrier());
        print("LocalGroup", bridge.LocalGroup());
        print("getDigest(\"hello\")", DeviceInfoBridge.getDigest("hello"));
        bridge.toEmall();
        print("toEmall", shadow.getNextStartedActivity().getDataString());
        DeviceInfoBridge.showToast("Hello from Unity");
        print("showToast", ShadowToast.getTextOfLatestToast());
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE));
        // Only the 500 ms duration is printed; the 128 passed alongside is not shown.
        DeviceInfoBridge.vibrate(500, 128);
        print("vibrate", vibrator.getMilliseconds() + " ms");
        DeviceInfoBridge.vibrateCanel();
        print("vibrateCanel", "cancelled " + vibrator.isCancelled());

        // Joined before the reads below, so mGaid and isReady hold the worker's final values.
        Thread worker = new Thread(DeviceInfoBridge::initGaidThread);
        worker.start();
        worker.join();
        print("mGaid", staticField("mGaid"));
        print("isReady", staticField("isReady"));

        DeviceInfoBridge.ShareLink("https://example.com/win.png", "https://example.com/game",
                "I won", "Level 3 cleared", "Victory", "Come and play");
        // The share dialog is launched for result, so it is taken from a queue separate from the
        // plain started activities above.
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        print("ShareLink", dialog.intent);
        // The share dialog closes with a result, and Android hands it to the activity.
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, new Bundle(), null));

        // Kept last; Robolectric only records the kill, which lets the run go on to print it.
        DeviceInfoBridge.Quit();
        print("Quit", "killed " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Reads a private static field of the bridge; null is the target because the field is static.
     */
    private static Object staticField(String name) throws Exception {
        java.lang.reflect.Field field = DeviceInfoBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
