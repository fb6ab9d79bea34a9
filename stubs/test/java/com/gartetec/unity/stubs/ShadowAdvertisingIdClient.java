// Stand-in for Play services' advertising-id service: a Robolectric shadow of
// AdvertisingIdClient.getAdvertisingIdInfo. Like Play services it gives a random id made once for
// the device and then kept, with limit-ad-tracking off. Needs com.google.android.gms.ads.identifier
// among the instrumented packages.
package com.gartetec.unity.stubs;

import android.content.Context;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    private static String deviceId;

    @Implementation
    public static synchronized AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        if (deviceId == null) deviceId = UUID.randomUUID().toString();
        return new AdvertisingIdClient.Info(deviceId, false);
    }
}
