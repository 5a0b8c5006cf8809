/*
 * Lists the apps able to view web links and opens the file named by the incoming intent's data
 * path with the one the user taps. onCreate keeps that path and queries the package manager for
 * activities handling an http VIEW intent; the same resolveInfos list feeds the BrowserAdapter and
 * the lookup done in onListItemClick. A tap builds a file URI VIEW intent aimed at the chosen
 * app's component, starts it in a new task and closes this screen. If any step throws, a toast is
 * shown and the list stays open.
 */
package com.valdelia.android.view;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;

import java.io.File;
import java.util.List;

public class BrowserActivity extends ListActivity {

    private static final String TAG = "BrowserActivity";

    String path;
    List<ResolveInfo> resolveInfos;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_browser);
        setTitle(R.string.browser);

        DebugLog.i(TAG, "intent: " + getIntent());
        DebugLog.i(TAG, "data: " + getIntent().getData());
        // getData() is dereferenced without a check, so the launching intent must carry a data
        // URI.
        DebugLog.i(TAG, "host: " + getIntent().getData().getHost());
        DebugLog.i(TAG, "scheme: " + getIntent().getData().getScheme());
        DebugLog.i(TAG, "path: " + getIntent().getData().getPath());

        // Only the path part of the URI is kept; it is later turned into a file URI, so scheme and
        // host are not used.
        path = getIntent().getData().getPath();

        PackageManager pm = getPackageManager();
        resolveInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.google.com")), 0);

        BrowserAdapter browserAdapter = new BrowserAdapter(BrowserActivity.this, resolveInfos);
        setListAdapter(browserAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ResolveInfo resolveInfo = (ResolveInfo) l.getAdapter().getItem(position);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final File file = new File(path);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);

            DebugLog.i(TAG, "onListItemClick: " + position + "    " + resolveInfo.activityInfo.packageName);

            // Picks the first entry whose package matches the tapped one, so a package with
            // several matching activities opens its first listed activity; if none matches, no
            // component is set.
            for(ResolveInfo info : resolveInfos) {
                DebugLog.i(TAG, "info: " + info.activityInfo.packageName);
                if (TextUtils.equals(resolveInfo.activityInfo.packageName, info.activityInfo.packageName)) {

                    ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    intent.setComponent(component);
                    DebugLog.i(TAG, "component: " + component.toString());
                    break;
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            DebugLog.i(TAG, "intent: " + intent.toString());
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to open the file with the selected app", Toast.LENGTH_SHORT).show();
        }
    }
}
