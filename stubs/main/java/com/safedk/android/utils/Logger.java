// Stand-in for SafeDK's Logger (com.safedk.android.utils.Logger), which is not served: it logs the line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
