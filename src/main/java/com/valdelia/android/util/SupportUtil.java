/*
 * Opens a support request form in the device browser, with the user's name, and when present email
 * and phone, filled in as URL-encoded query parameters.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valdelia.android.model.User;

public class SupportUtil {

    public static void openSupportInBrowser(User user, Context context) {
        // user must not be null, because its name fields are read directly. The first and last
        // names are encoded separately and joined by an encoded space. Email and phone are added
        // with their trailing "&" only when not empty.
        String url = "http://support.example?" +
                "user_name=" + Uri.encode(user.first_name) + "%20" + Uri.encode(user.last_name) + "&" +
                (!TextUtils.isEmpty(user.email) ? "user_email=" + Uri.encode(user.email) + "&" : "") +
                (!TextUtils.isEmpty(user.phone) ? "user_phone=" + Uri.encode(user.phone) + "&" : "") +
                "disable_header=true" + "&" +
                "currentView=submitRequestView";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting ACTION_VIEW from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK on Android, which this intent does not set.
        context.startActivity(browserIntent);
    }
}
