/*
 * Opens a support email through a chooser. The mailto URI carries the support address and subject
 * from string resources, and the body is prefilled with a signature from the user's name plus
 * optional email and phone. canEmail resolves the same mailto intent without a body and reports
 * whether an app can handle it.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.model.User;

import java.util.List;

public class EmailUtil {
    private static final String TAG = "EmailUtil";

    public static void openSupportEmail(User currentUser, Context context) {

        // Each part is URI-encoded on its own, with %20 joining first and last name. The literal
        // "\n" separators between lines stay unencoded.
        String signature = Uri.encode("\n\n\nBest,\n" + currentUser.first_name) + "%20"
            + Uri.encode(currentUser.last_name) + "\n"
            + (!TextUtils.isEmpty(currentUser.email) ? Uri.encode(currentUser.email) + "\n" : "")
            + (!TextUtils.isEmpty(currentUser.phone) ? Uri.encode(currentUser.phone) + "\n" : "");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode(context.getString(R.string.support_email)) +
            "?subject=" + Uri.encode(context.getString(R.string.support_email_subject)) +
            "&body=" + signature;

        Uri uri = Uri.parse(uriText);
        intent.setData(uri);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_support)));
    }

    public static boolean canEmail(Context context) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode(context.getString(R.string.support_email)) +
            "?subject=" + Uri.encode(context.getString(R.string.support_email_subject));

        Uri uri = Uri.parse(uriText);
        intent.setData(uri);

        List<ResolveInfo> appsList = context.getPackageManager().queryIntentActivities(intent, 0);

        // A single match that is the platform fallback activity means no real email app, so the
        // result is false.
        if (appsList.size() == 1 && appsList.get(0).activityInfo != null) {
            return !TextUtils.equals(appsList.get(0).activityInfo.packageName, "com.android.fallback");
        } else {
            // An empty list gives false; two or more matches give true even if one of them is the
            // fallback.
            return appsList.size() > 0;
        }
    }
}
