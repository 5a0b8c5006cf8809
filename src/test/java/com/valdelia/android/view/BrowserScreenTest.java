package com.valdelia.android.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.view.logs.LogsHomeTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser screen, as Android reaches it: before KitKat the logs list hands the server's
 * PDF of the ticked days to a view intent, which resolves to this screen (nothing in the app starts
 * it by name); it lists the phone's web browsers and opens the file in the one the driver picks.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest extends LogsHomeTestSupport {

    @Test
    public void theLogsPdfOpensInThePickedBrowser() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        browser.nonLocalizedLabel = "Example Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);

        signIn();
        tickLog(1);
        Intent file = printBeforeKitKat();
        List<ResolveInfo> viewers = main.getPackageManager().queryIntentActivities(file, 0);
        assertEquals(1, viewers.size());
        assertEquals(BrowserActivity.class.getName(), viewers.get(0).activityInfo.name);

        Intent toScreen = new Intent(file).setClassName(viewers.get(0).activityInfo.packageName, viewers.get(0).activityInfo.name);
        BrowserActivity screen = Robolectric.buildActivity(BrowserActivity.class, toScreen).setup().get();
        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Example Browser", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(file.getDataString(), opened.getDataString());
        assertEquals("com.example.browser.Main", opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
