package com.valdelia.android.view.logs;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.logs.log.LogActivity;
import com.valdelia.android.view.register.SignInActivity;
import com.valdelia.android.view.register.WelcomeActivity;

import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.HTTPResponseObject;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A driver signed in from the app's start (SplashActivity, WelcomeActivity, SignInActivity) on the
 * backend stand-in, at MainActivity's logs list once it has loaded and the phone's logs are on
 * the server; with the list's rows and action mode at hand.
 */
public abstract class LogsHomeTestSupport extends BackendTestSupport {

    protected ActivityController<MainActivity> home;
    protected MainActivity main;
    protected int companyID;
    /** The driver signIn() signs in: pat@example.com, of Prairie Haulers, 70 hours in 8 days. */
    protected ObjectNode driver;

    /** The home closes, as when the app is left: the logs list's threads end with it. */
    @After
    public void closeHome() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        ELDMessageDataController.getInstance().stopELDMessageDataThread();
    }

    /** Signs the driver in from the app's start; returns when the logs list shows. */
    protected MainActivity signIn() throws Exception {
        addDriver();
        return signIn("pat@example.com", "secret1");
    }

    protected void addDriver() {
        companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Dallas", "TX", "75201");
        driver = backend.addUser("pat@example.com", "secret1", "Pat", "Lee", "driver", companyID);
        driver.put("cycle", "70_8");
        driver.put("time_zone", driverTimeZone());
        driver.put("carrier_name", "Prairie Haulers");
    }

    /**
     * For the tests of one screen: the same driver signed in on the phone through the API, with
     * the logs that the logs list makes on its first start (the server's log data, then the
     * phone's new days and a first status) on the server. (A test may add the driver first.)
     */
    protected void signedInWithLogs() throws Exception {
        if (driver == null) {
            addDriver();
        }
        assertEquals(200, await(cb -> api().authenticate(context, "pat@example.com", "secret1", false, cb)).statusCode);
        final BlockingQueue<String> done = new LinkedBlockingQueue<>();
        LogDataController.getInstance().setLogDataCallbackListener(new LogDataController.LogDataCallback() {
            @Override
            public void logDataCallback(String action, boolean updated, HTTPResponseObject response) {
                done.add(action + " " + response.statusCode);
            }
        });
        LogDataController.getInstance().startLogDataThread(context);
        LogDataController.getInstance().addLogDataQueue(LogDataController.INITIAL_GET_LOG_DATA, "test");
        assertEquals(LogDataController.INITIAL_GET_LOG_DATA + " 200", done.poll(30, TimeUnit.SECONDS));
        LogsController.getInstance().generateLogs(context, false);
        // and the off-duty status that the list starts the oldest log with
        List<Log> logs = LogsController.getInstance().getLogs(context, true);
        Log oldest = logs.get(logs.size() - 1);
        DataManager.getInstance(context).upsertEvent(new Event(oldest.utc_start_time, "off_duty"), "", oldest.eld_enabled());
        LogDataController.getInstance().syncLocalDataWithServer(context, false, "test");
        assertEquals(LogDataController.POST_LOG_DATA + " 200", done.poll(30, TimeUnit.SECONDS));
        LogDataController.getInstance().stopLogDataThread();
    }

    protected MainActivity signIn(String email, String password) throws Exception {
        home = Robolectric.buildActivity(MainActivity.class, HomeScreen.signInFromSplash(email, password)).setup();
        main = home.get();
        waitFor("the logs list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logList().isShown() && logList().getChildCount() > 1 && !APIHelper.isLocalDataSyncNeeded(context, false);
            }
        });
        return main;
    }

    protected LogsFragment logsFragment() {
        return (LogsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected ListView logList() {
        return (ListView) logsFragment().getView().findViewById(R.id.logListView);
    }

    /** The list's row at that position, as the list shows it. */
    protected LogsListViewAdapter.ListItemHolder row(int position) {
        return (LogsListViewAdapter.ListItemHolder) logList().getItemAtPosition(position);
    }

    /** The list position of the first row that holds a log suggestion (-1 for none). */
    protected int suggestionRow() {
        for (int i = 0; i < logList().getCount(); i++) {
            if (row(i) != null && row(i).logSuggestion != null) {
                return i;
            }
        }
        return -1;
    }

    /** Ticks the box of the log shown at that index (0 today, 1 yesterday, ...); returns the log. */
    protected Log tickLog(int logIndex) {
        ListView list = logList();
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            LogsListViewAdapter.ListItemHolder item = row(i);
            if (item != null && item.log != null && item.logIndex == logIndex) {
                list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.checkBox).performClick();
                ShadowLooper.idleMainLooper();
                return item.log;
            }
        }
        fail("log " + logIndex + " is not on screen");
        return null;
    }

    /**
     * The next screen the home opened with startActivity, of that class (as the list starts it
     * asks for the location permission, which is passed over).
     */
    protected Intent started(Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("no " + screen.getSimpleName() + " was opened");
        return null;
    }

    /** The next screen the home opened for a result, of that class. */
    protected ShadowActivity.IntentForResult startedForResult(Class<?> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        fail("no " + screen.getSimpleName() + " was opened");
        return null;
    }

    /** A day's log screen, as a tap on the day in the logs list opens it (0 today, 1 yesterday, ...). */
    protected LogActivity openLog(int logIndex) {
        Intent intent = new Intent(context, LogActivity.class);
        intent.putExtra("extra_log_index", logIndex);
        // the screen binds the location service, which answers as on a phone
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationService.class), service.onBind(new Intent(context, LocationService.class)));
        return Robolectric.buildActivity(LogActivity.class, intent).setup().get();
    }

    /** Another screen comes over the home: it pauses and stops, as on a phone. */
    protected void leaveHome() {
        home.pause().stop();
    }

    /** Back at the home from the screen it opened for a result, as on a phone. */
    protected void backHome(ShadowActivity.IntentForResult opened, int resultCode) {
        home.restart();
        shadowOf(main).receiveResult(opened.intent, resultCode, null);
        home.resume();
    }

    /** Taps a row of the list, as the driver does. */
    protected void tapRow(int position) {
        ListView list = logList();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The action mode's button (Sign Log, Print, Send) over the ticked logs. */
    protected View actionItem(int textID) {
        View found = find(main.getWindow().getDecorView(), main.getString(textID));
        assertTrue("no action " + main.getString(textID), found != null);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.getParent() instanceof ActionMenuView && view.isShown()
                && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Print over the ticked logs on a phone before KitKat (no print framework): the logs list
     * fetches the server's PDF of them and hands it on; returns the intent it starts with the PDF.
     */
    protected Intent printBeforeKitKat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            actionItem(R.string.print).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        final Intent[] viewer = new Intent[1];
        waitFor("the PDF viewer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // (the logs list asked for the location permission as it started)
                viewer[0] = shadowOf(main).getNextStartedActivity();
                return viewer[0] != null && Intent.ACTION_VIEW.equals(viewer[0].getAction());
            }
        });
        return viewer[0];
    }

    /** Waits until the condition holds, the main looper (and its clock) moving on meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
