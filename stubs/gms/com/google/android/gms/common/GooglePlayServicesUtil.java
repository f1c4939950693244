// Stand-in for Google Play services' GooglePlayServicesUtil, which no registry here serves: Play
// services are reported present unless a test sets another result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private static int availability = ConnectionResult.SUCCESS;

    /** For tests: the result that isGooglePlayServicesAvailable gives from now on. */
    public static void setAvailability(int resultCode) {
        availability = resultCode;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored: the answer is whatever setAvailability last set, where Play
        // services checks the device.
        return availability;
    }

    /** Missing (1), out of date (2) and disabled (3) can be put right by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .create();
    }
}
