package com.valdelia.android.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser screen, given a file as the logs screen hands over its printed PDF (nothing in
 * the app starts this screen by name): it lists the phone's web browsers and opens the file in the
 * one the driver picks.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {

    @Test
    public void theFileOpensInThePickedBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        browser.nonLocalizedLabel = "Example Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);

        Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/valdelia/cache/logs.pdf"), "application/pdf");
        BrowserActivity screen = Robolectric.buildActivity(BrowserActivity.class, file).setup().get();
        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Example Browser", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("file:///sdcard/valdelia/cache/logs.pdf", opened.getDataString());
        assertEquals("com.example.browser.Main", opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
