/*
 * Binds the GET_ACCOUNTS runtime permission to request code 101 for the checks and requests
 * PermissionUtil performs.
 */
package com.valdelia.android.permission;

import android.Manifest;

public class AccountPermissionUtil extends PermissionUtil {
    public static final int appPermissionCode = 101;

    public AccountPermissionUtil() {
        super(Manifest.permission.GET_ACCOUNTS, appPermissionCode);
    }

}
