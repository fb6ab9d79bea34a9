/*
 * Exposes Android device queries and actions to a Unity game, with every call going through the
 * activity held in UnityPlayer.currentActivity, so that activity must be set before any method
 * runs. The instance methods return device facts such as locale country, hour offset, ANDROID_ID,
 * model, OS version and carrier, so a caller needs an object of this class. The static methods
 * open the store, a mail client or a URL, show toasts, vibrate, hash text, share via a Facebook
 * dialog and end the process. Each activity launch goes through safedk_Activity_startActivity, and
 * share results are sent back to the Unity object "Platform_oc" with UnitySendMessage.
 */
package com.gartetec.unity.libraryunitybridge;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfoBridge {
    public DeviceInfoBridge() {
    }

    /**
     * Set true once the advertising-ID lookup ends, whether or not it found an ID.
     */
    private static boolean isReady = false;
    /**
     * Stays empty when the advertising-ID lookup fails.
     */
    private static String mGaid = "";

    public static void goToGooglePlayStore()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        String appPackageName = currentActivity.getPackageName();
        String marketUrl = "market://details?id=" + appPackageName;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));
        if (intent.resolveActivity(currentActivity.getPackageManager()) != null) { // if the Google Play app is installed
            safedk_Activity_startActivity(currentActivity, intent);
        }
        else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            safedk_Activity_startActivity(currentActivity, intent);
        }
    }

    public static  void initGaidThread() {
        final Activity mainActivity = UnityPlayer.currentActivity;
        try {
            // This call blocks and, per the Play services library, must not run on the main
            // thread, so callers should run this method on a worker thread.
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity);
            // Each caught failure leaves mGaid as it was, empty on the first call.
            mGaid = idInfo.getId();
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (IOException e) {
        } catch (GooglePlayServicesRepairableException e) {
        }

        isReady = true;
        Log.e("yyyy","mGaid : " + mGaid);
    }

    //当前地区
    public String CountryCode()
    {
        String cc = Locale.getDefault().getCountry();
        // Only null maps to "US"; an empty country string is returned as is.
        return (cc == null) ? "US":cc;
    }
    //时区
    public int TimeZone()
    {
        // Integer division truncates toward zero, so +5:30 (19800000 ms) gives 5 and -3:30
        // (-12600000 ms) gives -3; daylight saving is not included in the raw offset.
        return TimeZone.getDefault().getRawOffset()/3600000;
    }
    //获取唯一Id
    public String DeviceId()
    {
        Context context = UnityPlayer.currentActivity.getApplication();
        // Since Android 8 this ID differs per app signing key and user, so it is stable for this
        // app but not shared across apps.
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    //返回设备的 ANDROID_ID
    public String DeviceSavedUserName()
    {
        Context context = UnityPlayer.currentActivity.getApplication();
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    //获取系统型号
    public String DeviceModel()
    {
        String device;
        {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            if (manufacturer == null) manufacturer = "";
            if (model == null) model = "";

            // The match is case-sensitive: "motorola" with model "motorola one" gives "motorola
            // one", while "Google" with "Pixel 7" gives "Google Pixel 7".
            if (model.startsWith(manufacturer))
                device = model;
            else
                device = manufacturer + " " + model;
        }
        return device;
    }
    //系统版本
    public String OSTypeVersion()
    {
        String linuxKernel = System.getProperty("os.version");
        String version = android.os.Build.VERSION.RELEASE;
        if (linuxKernel == null) linuxKernel = "";
        if (version == null) version = "";
        // Joins kernel version and release, for example "4.14.180 11", with a lone space when both
        // are missing.
        return linuxKernel + " " + version;
    }
    //获取运营商
    public String  Carrier()
    {
        String carrier;
        Context context = UnityPlayer.currentActivity.getApplication();
        try {
            // When Wi-Fi is connected the carrier is reported as empty; any exception during the
            // lookup also yields an empty string.
            if (((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
                carrier = "";
            else
                carrier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            if (carrier == null) carrier = "";
        }
        catch (Exception e) {
            carrier = "";
        }

        return carrier;
    }
    //生成组id
    public String LocalGroup()
    {
        // Always the fixed group "0".
        return "0";
    }

    public static void ShareLink(String imgUrl,String linkUrl,String title,String conntent,String articleTitle,String articleContnet){
        Log.d("ymym ShareLink","share "+imgUrl+linkUrl+title+conntent+articleTitle+articleContnet);
        // Builds the Open Graph object, wraps it in a celebrate action under the key
        // "games:victory", then uses that same key as the preview property, so the three keys must
        // match.
        ShareOpenGraphObject shareObjectGame = new ShareOpenGraphObject.Builder()
                .putString("og:type", "games.victory")
                .putString("og:title", title)
                .putString("og:description", conntent)
                .putString("og:image", imgUrl)
                .putString("og:url", linkUrl)
                .build();


        ShareOpenGraphAction actionGame = new ShareOpenGraphAction.Builder()
                .setActionType("games.celebrate")
                .putObject("games:victory", shareObjectGame)
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("games:victory")
                .setAction(actionGame)
                .build();

        // Created once and kept in the static field, so later shares reuse the same manager.
        if (callbackManager == null)
            callbackManager = CallbackManager.Factory.create();

        ShareDialog shareDialog = new ShareDialog(UnityPlayer.currentActivity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("ymym","ShareLink success");
                UnityPlayer.UnitySendMessage("Platform_oc", "ShareImgSuccessCallback", "success");

            }

            @Override
            public void onCancel() {
                Log.d("ymym","ShareLink cancel");
                UnityPlayer.UnitySendMessage("Platform_oc", "ShareImgFailCallback", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("ymym","ShareLink error");
                // On error the link is opened in a browser chooser before the failure is reported
                // to Unity.
                OpenUrl(linkUrl);
                UnityPlayer.UnitySendMessage("Platform_oc", "ShareImgFailCallback", "success");

            }
        });
        shareDialog.show(content);
    }

    private static void OpenUrl(String linkUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(linkUrl));
        // Wrapping in a chooser prompts for a browser even if a default is set.
        safedk_Activity_startActivity(UnityPlayer.currentActivity,
                Intent.createChooser(intent, "Choose Browser"));
    }

    public static CallbackManager callbackManager=null;

    /**
     * Returns the MD5 as 32 lowercase hex characters, leading zeros kept. getBytes uses the
     * platform default charset, and a null input throws.
     */
    public static String getDigest(String plainText){
        try {
            byte[] bytes = MessageDigest.getInstance("md5").digest(plainText.getBytes());
            // Signum 1 reads the digest as a positive number, so the hex format never gets a minus
            // sign.
            BigInteger bi = new BigInteger(1, bytes);
            return String.format("%032x", bi);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this branch is not expected in
            // practice.
            throw new RuntimeException("error happens",e);
        }
    }
    public void toEmall(){
        Log.e("yaya","toEmall");

        Uri uri = Uri.parse("mailto:help@support.example");
        // ACTION_SENDTO with a mailto: URI limits the targets to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
    }

    public static void showToast(final String msg){
        Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void vibrate(long milliseconds, int amplitude){
        Vibrator vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(Service.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26+ amplitude must be 1 to 255 or VibrationEffect.DEFAULT_AMPLITUDE, and
            // duration must be positive, or createOneShot throws IllegalArgumentException.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        } else {
            // Older devices ignore the amplitude and vibrate at a fixed strength.
            vibrator.vibrate(milliseconds);
        }


    }

    /**
     * Any exception, including a null activity, is swallowed, so cancelling is a no-op when
     * vibration is unavailable.
     */
    public static void vibrateCanel(){
        try {
            ((Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        } catch (Exception ex) {
            // ignored
        }
    }

    public static void Quit()
    {
        // Ends the process at once, without running activity lifecycle callbacks or Unity's own
        // shutdown.
        Process.killProcess(Process.myPid());

    }

    // Logs the call, then starts the activity unless the intent is null
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // startActivity throws ActivityNotFoundException when no app resolves the intent, and that
        // propagates to the caller.
        activity.startActivity(intent);
    }
}
