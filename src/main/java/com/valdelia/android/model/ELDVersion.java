/*
 * Describes a device software package, whose downloaded archive is stored under the app files
 * directory in eld/sw_update and named by its checksum. is_ready_for_update treats the package as
 * installable only when that file exists, its length equals archive_size and its MD5 matches
 * checksum. Two versions are equal when both checksum and sw_pkg_version match.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.FileUtil;

import java.io.File;
import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ELDVersion extends BaseModel implements Serializable {
    private static final String TAG = ELDVersion.class.getSimpleName();

    public static File local_file_path(Context context) {
        return new File(context.getFilesDir(), "eld/sw_update");
    }

    public File local_file(Context context) {
        File dir = local_file_path(context);
        // A null checksum gives the name "null.ktz", through string concatenation.
        return new File(dir, checksum + ".ktz");
    }

    public void clear_local_file(Context context) {
        FileUtil.deleteFileOrDirectoryRecursive(local_file(context));
    }

    /**
     * The file must meet all three conditions: it exists, its length equals archive_size, and its
     * MD5 matches checksum.
     */
    public boolean is_ready_for_update(Context context) {
        boolean ready = false;

        File ota_file = local_file(context);

        // compute the checksum from the file to make sure it matched the one saved
        boolean checksum_matches = FileUtil.checkMD5(checksum, ota_file);

        DebugLog.d(TAG, "file: " + ota_file.getAbsolutePath() + " exists: " + ota_file.exists() + " length: " + ota_file.length() + " md5: " + FileUtil.calculateMD5(ota_file) + " checksum: " + checksum + " checksumMatch: " + checksum_matches);
        ready = (ota_file.exists() && ota_file.length() == archive_size && checksum_matches);
        return ready;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses TextUtils.equals, so two null checksums count as a match.
        if(obj != null && obj instanceof ELDVersion) {
            ELDVersion that = (ELDVersion) obj;
            return TextUtils.equals(this.checksum, that.checksum) && this.sw_pkg_version == that.sw_pkg_version;
        }
        else {
            return false;
        }
    }

    public int sw_pkg_version;
    public int min_sw_pkg_version;
    public String checksum;
    public int archive_size;
    public String archive_upload_url;
    public boolean force_upgrade;

    @Override
    public String toString() {
        return "eld_version " + id + "  sw_pkg_version: " + sw_pkg_version + "  checksum: " + checksum + "  url: " + archive_upload_url;
    }
}
