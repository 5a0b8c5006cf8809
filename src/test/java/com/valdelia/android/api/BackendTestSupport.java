package com.valdelia.android.api;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.time.TimeZoneUtil;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.backend.StubBackend;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * Starts the backend stand-in on a free loopback port and points the app's host setting at it.
 * switchDevice() makes the app start over as on another phone: no prefs, an empty database and new
 * singletons.
 */
public abstract class BackendTestSupport {

    protected StubBackend backend;
    protected Context context;
    private String previousHost;

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend(0).start();
        previousHost = System.getProperty(APIClient.HOST_PROPERTY);
        System.setProperty(APIClient.HOST_PROPERTY, backend.getBaseURL());
        context = RuntimeEnvironment.getApplication();
        switchDevice();
    }

    @After
    public void stopBackend() throws Exception {
        SignedInHome.closeAll();
        // the sync a closed home queued goes on without it
        LogDataController.getInstance().setLogDataCallbackListener(null);
        stopLogData();
        System.setProperty(APIClient.HOST_PROPERTY, previousHost);
        backend.stop();
    }

    /**
     * The time zone the tests give their drivers: one of the app's without daylight saving time in
     * which it is now two hours or more from midnight (Saskatchewan's, else Hawaii's, four hours
     * behind), so that the days a test counts on don't change while it runs, whatever the hour.
     */
    public static String driverTimeZone() {
        int hour = ZonedDateTime.now(ZoneId.of(TimeZoneUtil.getTimeZoneName("Saskatchewan"))).getHour();
        return hour >= 2 && hour < 22 ? "Saskatchewan" : "Hawaii";
    }

    protected void switchDevice() throws Exception {
        stopLogData();
        LogDataController.getInstance().clear();
        LogsController.getInstance().clear();
        GlobalData.getInstance().clear();
        setStatic(APIClient.class, "instance", null);
        DataManager old = (DataManager) getStatic(DataManager.class, "instance");
        if (old != null) {
            old.close();
        }
        setStatic(DataManager.class, "instance", null);
        context.deleteDatabase(DataManager.DATABASE_NAME);
        context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Stops the log data thread and waits until it has let go: what it still had queued is not
     * sent, and a request under way has come back (else it would write into the next device's
     * database).
     */
    private static void stopLogData() throws Exception {
        LogDataController controller = LogDataController.getInstance();
        controller.stopLogDataThread();
        ((Queue<?>) getField(controller, "logDataQueue")).clear();
        Thread thread = (Thread) getField(controller, "logDataThread");
        if (thread != null) {
            thread.interrupt();
            thread.join(10000);
        }
        long until = System.currentTimeMillis() + 20000;
        while ((Boolean) getField(controller, "connecting") && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    protected APIClient api() {
        return APIClient.getInstance(context);
    }

    /** Runs an API call and waits for its callback. */
    protected HTTPResponseObject await(Call call) throws Exception {
        final AtomicReference<HTTPResponseObject> result = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        call.run(new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                result.set(response);
                latch.countDown();
            }
        });
        assertTrue("no callback", latch.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    protected interface Call {
        void run(APICallback callback);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getField(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
