/*
 * Tells whether the app may read location at all, through one shared instance.
 */
package com.dorbefen.locationmanager.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    private static final PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * True when fine or coarse location is granted.
     */
    public boolean hasPermission(Context context) {
        // Either grant is enough, so true does not promise GPS-level accuracy when only coarse
        // location is granted.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
