/*
 * Binds the WRITE_EXTERNAL_STORAGE runtime permission to request code 104 for the checks and
 * requests PermissionUtil performs.
 */
package com.valdelia.android.permission;

import android.Manifest;

public class StoragePermissionUtil extends PermissionUtil {
    public static final int appPermissionCode = 104;

    public StoragePermissionUtil() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE, appPermissionCode);
    }

}
