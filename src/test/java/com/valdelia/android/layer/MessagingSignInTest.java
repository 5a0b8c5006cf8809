package com.valdelia.android.layer;

import android.app.Activity;
import android.widget.ListView;

import com.valdelia.android.R;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.NavigationDrawerListFragment;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.logout.LogOutActivity;
import com.valdelia.android.view.messages.ConversationsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging sign-in from the app's start: signing in to the app connects LayerManager's client,
 * which answers the messaging service's challenge with the backend's identity token; signing out
 * of the app through the menu ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSignInTest extends MessagingTestSupport {

    @Test
    public void theBackendsIdentityTokenSignsTheDriverInAndSignOutEndsIt() throws Exception {
        MainActivity main = signInDriver("ray@example.com");
        LayerManager manager = LayerManager.getInstance(context);
        assertEquals(String.valueOf(driverID), manager.getAuthenticatedUserId());

        // from the messages, the menu's log out (off duty since the start: no prompt)
        assertTrue(SignedInHome.openSection(main, 4) instanceof ConversationsListFragment);
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer).findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult toLogOut = shadowOf(main).getNextStartedActivityForResult();
        LogOutActivity logOut = Robolectric.buildActivity(LogOutActivity.class, toLogOut.intent).setup().get();
        idleUntil(logOut::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logOut).getResultCode());

        assertFalse(manager.isAuthenticated());
        assertNull(manager.getAuthenticatedUserId());
    }
}
