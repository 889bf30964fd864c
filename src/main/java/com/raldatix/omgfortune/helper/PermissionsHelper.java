/*
 * Checks and requests Android runtime permissions. Devices below Android M are treated as having
 * every permission granted, and no request is made on them.
 */
package com.raldatix.omgfortune.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.raldatix.omgfortune.OmgApplication;

public class PermissionsHelper
{
    public static boolean selfPermissionGranted(String permission)
    {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Uses the application context from OmgApplication, so the check needs no Activity.
            result = OmgApplication.getContext().checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    	    // Below M nothing is requested, so the activity never receives a permission result for
    	    // this requestCode.
    	    return;
        }
        activity.requestPermissions(permissions, requestCode);
    }
}
