package com.valdelia.android.layer;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging sign-in through LayerManager (SignInActivity and MainActivity can't run yet): it
 * connects and answers the messaging service's challenge with the backend's identity token.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSignInTest extends MessagingTestSupport {

    @Test
    public void theBackendsIdentityTokenSignsTheDriverInAndSignOutEndsIt() throws Exception {
        int driverID = signInDriver("ray@example.com");
        LayerManager manager = LayerManager.getInstance(context);
        assertEquals(String.valueOf(driverID), manager.getAuthenticatedUserId());

        // what signing out of the app does to messaging
        manager.deauthenticate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isAuthenticated());
        assertNull(manager.getAuthenticatedUserId());
    }
}
