package com.valdelia.android.layer;

import android.os.Looper;

import com.valdelia.android.api.BackendTestSupport;
import com.layer.sdk.LayerClient;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in with a company whose driver (the app's user) signs in, and an empty
 * messaging service; dispatchers' devices are LayerTestDevice clients of the same messaging app.
 */
public abstract class MessagingTestSupport extends BackendTestSupport {
    protected int companyID;

    @Before
    public void freshMessaging() throws Exception {
        clearMessaging();
        companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");
    }

    @After
    public void clearMessaging() throws Exception {
        for (Class<?> type : new Class<?>[]{LayerManager.class, LayerNotificationManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field apps = Class.forName("com.layer.sdk.internal.Cloud").getDeclaredField("APPS");
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
    }

    /** Signs in as SignInActivity does: the backend session, then messaging. Returns the user id. */
    protected int signInDriver(String email) throws Exception {
        int id = backend.addUser(email, "secret1", "Ray", "Diaz", "driver", companyID).get("id").asInt();
        assertEquals(200, await(cb -> api().authenticate(context, email, "secret1", false, cb)).statusCode);
        final LayerManager manager = LayerManager.getInstance(context);
        manager.connectAndAuthenticate();
        idleUntil(manager::isAuthenticated);
        return id;
    }

    /** A dispatcher of the company, known to the phone, signed in to messaging on their own device. */
    protected LayerClient dispatcherDevice(String email, String firstName, String lastName) throws Exception {
        int id = backend.addUser(email, "secret1", firstName, lastName, "dispatcher", companyID).get("id").asInt();
        assertEquals(200, await(cb -> api().getCompanyDispatchers(context, companyID, null, cb)).statusCode);
        return LayerTestDevice.signIn(context, LayerManager.LAYER_APP_ID, String.valueOf(id));
    }

    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(20);
        }
    }
}
