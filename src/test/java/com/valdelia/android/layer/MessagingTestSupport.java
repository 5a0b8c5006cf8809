package com.valdelia.android.layer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.SignedInHome;
import com.layer.sdk.LayerClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in with a company whose driver (the app's user) signs in from the app's start,
 * and an empty messaging service; dispatchers' devices are LayerTestDevice clients of the same
 * messaging app.
 */
public abstract class MessagingTestSupport extends BackendTestSupport {
    protected int companyID;
    protected int driverID;

    @Before
    public void freshMessaging() throws Exception {
        clearMessaging();
        companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");
        // Android starts the app's location service for a screen that binds it (the conversation
        // screen's location sender); Robolectric is told which one.
        LocationService locationService = Robolectric.setupService(LocationService.class);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, LocationService.class),
                new ComponentName(context, LocationService.class), locationService.onBind(null));
    }

    /** A new process: no messaging client, no notifications, no activity counted as shown. */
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
        for (String count : new String[]{"resumed", "paused", "started", "stopped"}) {
            Field field = LifeCycleHandler.class.getDeclaredField(count);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
    }

    /**
     * A driver of the company with carrier, cycle and time zone, signed in from the app's start
     * (SignInActivity signs messaging in too); the home, once messaging is signed in.
     */
    protected MainActivity signInDriver(String email) throws Exception {
        ObjectNode driver = backend.addUser(email, "secret1", "Ray", "Diaz", "driver", companyID);
        driver.put("carrier_name", "Prairie Haulers");
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Mountain Time (US & Canada)");
        driverID = driver.get("id").asInt();
        MainActivity main = SignedInHome.signIn(email, "secret1");
        idleUntil(LayerManager.getInstance(context)::isAuthenticated);
        // messaging signed in, the phone fetches the company's people
        idleUntil(() -> !GlobalData.getInstance().getCompanyDrivers(context).isEmpty());
        return main;
    }

    /** A dispatcher of the company, signed in to messaging on their own device (before the driver signs in). */
    protected LayerClient dispatcherDevice(String email, String firstName, String lastName) throws Exception {
        int id = backend.addUser(email, "secret1", firstName, lastName, "dispatcher", companyID).get("id").asInt();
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
