/*
 * Binds the CAMERA runtime permission to request code 103 for the checks and requests
 * PermissionUtil performs.
 */
package com.valdelia.android.permission;

import android.Manifest;

public class CameraPermissionUtil extends PermissionUtil {
    public static final int appPermissionCode = 103;

    public CameraPermissionUtil() {
        super(Manifest.permission.CAMERA, appPermissionCode);
    }

}
