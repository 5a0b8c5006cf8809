/*
 * Binds the ACCESS_FINE_LOCATION runtime permission to request code 102 for the checks and
 * requests PermissionUtil performs.
 */
package com.valdelia.android.permission;

import android.Manifest;

public class LocationPermissionUtil extends PermissionUtil {
    public static final int appPermissionCode = 102;

    public LocationPermissionUtil() {
        super(Manifest.permission.ACCESS_FINE_LOCATION, appPermissionCode);
    }

}
