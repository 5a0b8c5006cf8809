/*
 * Signs in through LogsHomeTestSupport, opens the drawer and clicks its seventh row to start
 * ShareActivity, which the test builds by hand from the started intent. Both tests wait until the
 * email field is cleared, taken as the sign that the send finished, then read the notification and
 * the invites the backend recorded. The first tries the empty field before a valid address. The
 * second sends with the Enter key instead of the button.
 */
package com.valdelia.android.view.share;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.view.NavigationDrawerListFragment;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsHomeTestSupport;
import com.valdelia.android.view.logs.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Share Valdelia, from the home's drawer: the address entered gets the server's invitation to the
 * app as a driver; an empty field sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends LogsHomeTestSupport {

    @Test
    public void theAddressEnteredIsInvitedAsADriver() throws Exception {
        signIn();
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // The menu is shown first so its rows are laid out and getChildAt(7) is not null.
        main.showMenu();
        // row 7 is Share Valdelia (the header is row 0)
        assertEquals(context.getString(R.string.share_valdelia), ((TextView) drawer.getChildAt(7).findViewById(R.id.title)).getText().toString());
        // The position and the id passed are both 7.
        drawer.performItemClick(drawer.getChildAt(7), 7, 7);
        // The click only records the start, so the activity is built from that intent.
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(ShareActivity.class)).setup().get();
        // Idles the main looper so work posted during setup has run before the field is used.
        ShadowLooper.idleMainLooper();
        final TextView field = (TextView) share.findViewById(R.id.editText);

        // With the field empty, the click shows the email error and the backend gets no invite.
        share.findViewById(R.id.sendButton).performClick();
        assertEquals(context.getString(R.string.error_email), StartJobTest.notificationText(share));
        assertTrue(backend.getInvites().isEmpty());

        field.setText("sam@example.com");
        share.findViewById(R.id.sendButton).performClick();
        // Sending is asynchronous and the field clears once it has gone through, so that is the
        // condition waited for.
        waitFor("the invitation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getText().length() == 0;
            }
        });
        assertEquals("An invitation has been sent to sam@example.com.", StartJobTest.notificationText(share));
        List<ObjectNode> invites = backend.getInvites();
        assertEquals(1, invites.size());
        assertEquals("sam@example.com", invites.get(0).get("email").asText());
        assertEquals("driver", invites.get(0).get("role").asText());
        // invited_by must be the signed-in driver's id, compared as integers.
        assertEquals(driver.get("id").asInt(), invites.get(0).get("invited_by").asInt());
    }

    @Test
    public void enterOnAKeyboardSendsOneInvitation() throws Exception {
        signIn();
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        main.showMenu();
        drawer.performItemClick(drawer.getChildAt(7), 7, 7);
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(ShareActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        final TextView field = (TextView) share.findViewById(R.id.editText);
        // The address is set before the key events, so the Enter press has something to send.
        field.setText("sam@example.com");
        // a hardware Enter key delivers both a key down and a key up
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("the invitation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getText().length() == 0;
            }
        });
        assertEquals("An invitation has been sent to sam@example.com.", StartJobTest.notificationText(share));
        // Exactly one invite, though both the down and the up events reached the field, so only
        // one of them may send.
        assertEquals(1, backend.getInvites().size());
    }
}
