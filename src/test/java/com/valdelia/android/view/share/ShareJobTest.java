package com.valdelia.android.view.share;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.logs.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share Valdelia, from the home screen's drawer: the address entered gets the server's invitation
 * to the app as a driver; an empty field sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends BackendTestSupport {

    @Test
    public void theAddressEnteredIsInvitedAsADriver() throws Exception {
        ObjectNode driver = backend.addUser("pat@example.com", "secret1", "Pat", "Lee", "driver", 0);
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("cycle", "70_8");
        assertEquals(200, await(cb -> api().authenticate(context, "pat@example.com", "secret1", false, cb)).statusCode);
        // "Share Valdelia" in the home screen's drawer
        MainActivity main = HomeScreen.open();
        ListView drawer = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        String[] titles = context.getResources().getStringArray(R.array.navigation_title_array);
        int row = Arrays.asList(titles).indexOf(context.getString(R.string.share_valdelia)) + 1;
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = (TextView) activity.findViewById(R.id.editText);

        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_email), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertTrue(backend.getInvites().isEmpty());

        field.setText("sam@example.com");
        activity.findViewById(R.id.sendButton).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (field.getText().length() > 0) {
            if (System.currentTimeMillis() > end) {
                fail("the field was not cleared");
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        List<ObjectNode> invites = backend.getInvites();
        assertEquals(1, invites.size());
        assertEquals("sam@example.com", invites.get(0).get("email").asText());
        assertEquals("driver", invites.get(0).get("role").asText());
        assertEquals(driver.get("id").asInt(), invites.get(0).get("invited_by").asInt());
    }
}
