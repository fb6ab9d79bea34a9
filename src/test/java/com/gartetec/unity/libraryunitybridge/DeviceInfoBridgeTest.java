/*
 * Robolectric tests that call DeviceInfoBridge's static and instance entry points against a real
 * ComponentActivity, then check the effects through Robolectric shadows: started intents, toasts,
 * vibrator state, a killed process and log lines. Before each test, startUnityPlayer publishes a
 * fresh activity as UnityPlayer.currentActivity and resets the bridge's private static state by
 * reflection, so no test sees another's advertising id, ready flag or Facebook callback manager.
 * Messages the bridge sends to Unity are read back as log lines under the "Unity" tag. Share tests
 * use share to launch the dialog for result and close to feed it a protocol result.
 */
package com.gartetec.unity.libraryunitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import androidx.activity.ComponentActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.gartetec.unity.stubs.ShadowAdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoBridgeTest {
    /**
     * Rebuilt before every test and handed to the bridge through UnityPlayer.currentActivity.
     */
    private ComponentActivity activity;
    private final DeviceInfoBridge bridge = new DeviceInfoBridge();

    @Before
    public void startUnityPlayer() throws Exception {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static fields live as long as the test JVM, so they are cleared here; otherwise one
        // test's state would leak into the next.
        DeviceInfoBridge.callbackManager = null;
        staticField("mGaid").set(null, "");
        staticField("isReady").set(null, false);
    }

    @Test
    public void storePageOpensTheWebPageWhenNoAppHandlesMarketLinks() {
        // No handler is registered for market links in this test, so the https store address is
        // expected instead.
        DeviceInfoBridge.goToGooglePlayStore();
        assertEquals("https://play.google.com/store/apps/details?id=com.gartetec.unity", started().getDataString());
    }

    @Test
    public void storePageOpensTheStoreAppWhenOneHandlesMarketLinks() {
        // Registering an activity for this exact intent makes the package manager report a
        // handler, so the market URI itself should be started.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gartetec.unity"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        DeviceInfoBridge.goToGooglePlayStore();
        assertEquals(market.getDataString(), started().getDataString());
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void advertisingIdComesFromPlayServices() throws Exception {
        // The job is joined before the asserts, so the fields are read only after initGaidThread
        // has finished.
        onWorkerThread(DeviceInfoBridge::initGaidThread);
        // The shadow creates its id once and keeps it, so this second lookup returns the same id
        // the bridge stored.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), staticField("mGaid").get(null));
        assertEquals(true, staticField("isReady").get(null));
    }

    @Test
    public void advertisingIdStaysEmptyButReadyWithoutPlayServices() throws Exception {
        // Without the shadow config, the test expects mGaid to keep its reset empty value while
        // isReady still turns true.
        onWorkerThread(DeviceInfoBridge::initGaidThread);
        assertEquals("", staticField("mGaid").get(null));
        assertEquals(true, staticField("isReady").get(null));
    }

    @Test
    public void deviceFacts() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", bridge.CountryCode());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // An offset of +05:30 gives 5 and -03:30 gives -3, so the hours are expected to be cut
        // toward zero; flooring would give -4.
        assertEquals(5, bridge.TimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        assertEquals(-3, bridge.TimeZone());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", bridge.DeviceId());
        // The same secure id is expected back as the saved user name.
        assertEquals("9774d56d682e549c", bridge.DeviceSavedUserName());
        assertEquals("0", bridge.LocalGroup());
        // Expected to be built from the JVM's os.version property, not from Build fields.
        assertEquals(System.getProperty("os.version") + " 15", bridge.OSTypeVersion());
    }

    @Test
    public void deviceModelNamesTheMakerOnce() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel");
        // Here the model already starts with the maker's name, so the model is expected alone.
        assertEquals("Google Pixel", bridge.DeviceModel());
        ShadowBuild.setModel("Pixel 8");
        // Here the model lacks the maker's name, so the maker is expected first with a space:
        // "Google" + " " + "Pixel 8".
        assertEquals("Google Pixel 8", bridge.DeviceModel());
    }

    @Test
    public void carrierIsEmptyOnWifiAndTheOperatorOnAMobileNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Vodafone");
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi connected, the operator name set on the telephony shadow should be hidden.
        assertEquals("", bridge.Carrier());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Once Wi-Fi is disconnected, the same operator name is expected.
        assertEquals("Vodafone", bridge.Carrier());
    }

    @Test
    public void shareStartsTheOpenGraphDialogAndReportsSuccess() throws Exception {
        IntentForResult dialog = share();
        // The dialog's protocol arguments hold a params bundle. Its action_properties is JSON
        // whose victory object maps ShareLink's first four arguments as image, url, title and
        // description.
        Bundle params = dialog.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        assertEquals("games.celebrate", params.getString("action_type"));
        JSONObject victory = new JSONObject(params.getString("action_properties")).getJSONObject("victory");
        assertEquals("Title", victory.getString("title"));
        assertEquals("Text", victory.getString("description"));
        assertEquals("https://example.com/win.png", victory.getString("image"));
        assertEquals("https://example.com/game", victory.getString("url"));
        // An empty results bundle with no error counts as success. That should reach Unity as
        // exactly one ShareImgSuccessCallback message.
        close(dialog, new Bundle(), null);
        assertEquals(List.of("Platform_oc.ShareImgSuccessCallback(\"success\")"), unityMessages());
    }

    @Test
    public void shareReportsCancelAndOpensTheLinkOnError() {
        // A canceled-operation exception is expected to map to the fail callback with the text
        // "cancel".
        close(share(), null, new FacebookOperationCanceledException());
        assertEquals(List.of("Platform_oc.ShareImgFailCallback(\"cancel\")"), unityMessages());
        // Clears the first share's log lines so the second outcome is checked alone.
        ShadowLog.clear();
        // Any other Facebook error is expected to start a chooser that wraps an intent for the
        // game link. It still reports ShareImgFailCallback, but with the text "success".
        close(share(), null, new FacebookException("network"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/game", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        assertEquals(List.of("Platform_oc.ShareImgFailCallback(\"success\")"), unityMessages());
    }

    @Test
    public void digestIsLowercaseHexMd5() {
        // Both expected values are 32 lowercase hex characters. The leading 0 in the second shows
        // that a byte below 0x10 must keep its leading zero.
        assertEquals("5d41402abc4b2a76b9719d911017c592", DeviceInfoBridge.getDigest("hello"));
        assertEquals("098f6bcd4621d373cade4e832627b4f6", DeviceInfoBridge.getDigest("test"));
    }

    @Test
    public void mailGoesToSupport() {
        bridge.toEmall();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@support.example", mail.getDataString());
    }

    @Test
    public void toastShowsTheText() {
        DeviceInfoBridge.showToast("Level up");
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrateRunsForTheGivenTimeThenCancels() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        DeviceInfoBridge.vibrate(300, 100);
        // Only the duration of 300 is checked; the second argument is not asserted.
        assertEquals(300, vibrator.getMilliseconds());
        assertFalse(vibrator.isCancelled());
        DeviceInfoBridge.vibrateCanel();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void quitKillsTheAppsProcess() {
        // Robolectric's process shadow only records the kill, so the test JVM keeps running to
        // assert it.
        DeviceInfoBridge.Quit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startActivityWrapperStartsNothingForANullIntent() {
        // A null intent must be accepted without throwing and without queuing a started activity.
        DeviceInfoBridge.safedk_Activity_startActivity(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private IntentForResult share() {
        // The permission, app id and client token are all set before sdkInitialize, and this order
        // is kept for every share test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("test-client-token");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        DeviceInfoBridge.ShareLink("https://example.com/win.png", "https://example.com/game", "Title", "Text", "", "");
        // Returns null if ShareLink launched nothing for result; callers would then fail on
        // dialog.intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void close(IntentForResult dialog, Bundle results, FacebookException error) {
        // Always replies RESULT_OK. Success, cancel or error is carried only by results and error
        // inside the protocol result intent.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, results, error));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> unityMessages() {
        // Returns messages in logging order, taking only the Unity tag, which is where
        // UnityPlayer.UnitySendMessage writes.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static Field staticField(String name) throws Exception {
        // setAccessible opens the private static fields. Callers pass null to get and set because
        // no instance is needed.
        Field field = DeviceInfoBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void onWorkerThread(Runnable job) throws InterruptedException {
        // A plain thread plus join gives a happens-before edge, so the job's writes are visible to
        // the caller afterwards.
        Thread worker = new Thread(job);
        worker.start();
        worker.join();
    }
}
