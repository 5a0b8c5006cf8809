package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.model.Log;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.valdelia.android.view.StartJobTest.type;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo fleet on the backend stand-in (Demo Freight with vehicle 101, driver driver@example.com
 * "Drew Driver"), signed in from SplashActivity through the welcome and sign-in screens to the
 * home. openTodaysLog() taps today's row of the home's logs list; the screens a test opens are
 * followed with the intents they start and answered with the results they set.
 */
public abstract class LogJobSupport extends BackendTestSupport {

    protected ActivityController<MainActivity> home;
    private Intent toLog;

    protected MainActivity signInToHome() throws Exception {
        // screens that bind to the location service get its binder, as on a phone
        LocationService location = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationService.class), location.onBind(null));
        backend.seedDemoData();
        Intent toHome = HomeScreen.signInFromSplash("driver@example.com", "password");
        home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        waitUntil("the home has made today's log", () -> LogsController.getInstance().getLogForToday(context) != null);
        return home.get();
    }

    protected int driverID() {
        return backend.findUserByEmail("driver@example.com").get("id").asInt();
    }

    /** Taps today's row in the home's logs list; the home pauses as the log screen opens. */
    protected LogActivity openTodaysLog() throws Exception {
        ListView list = (ListView) home.get().findViewById(R.id.logListView);
        waitUntil("today's log is listed", () -> list.getAdapter().getCount() > 1);
        List<Log> logs = LogsController.getInstance().getLogs(context, false, true);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && LogActivity.class.getName().equals(started.intent.getComponent().getClassName())
                    && logs.get(started.intent.getIntExtra("extra_log_index", -1)).is_today()) {
                home.pause();
                toLog = started.intent;
                LogActivity screen = Robolectric.buildActivity(LogActivity.class, parcelled(started.intent)).setup().get();
                ShadowLooper.idleMainLooper();
                return screen;
            }
        }
        throw new AssertionError("no row opens today's log");
    }

    /** Back from the log to the home, which takes the result and resumes; leaving it again syncs. */
    protected void backHomeAndLeave(LogActivity log) throws Exception {
        log.findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).performClick();
        shadowOf(home.get()).receiveResult(toLog, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        home.resume();
        ShadowLooper.idleMainLooper();
        home.pause();
    }

    /** The page of the given type in a tabbed screen, once it is shown. */
    protected static <T extends Fragment> T page(FragmentActivity screen, Class<T> type) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * The intent of the screen that this one started for a result, as the started screen gets it:
     * through a parcel, so its extras are copies (Robolectric hands on the sender's objects).
     */
    protected static Intent startedFrom(Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue("nothing was started", started != null);
        return parcelled(started.intent);
    }

    /** Hands the finished screen's result back, through a parcel, to the screen that started it. */
    protected static void returnResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        Intent result = shadowOf(finished).getResultIntent();
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), result == null ? null : parcelled(result));
        ShadowLooper.idleMainLooper();
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The row's views of a type, in layout order (rows of one layout share ids, so screens renumber them). */
    protected static <T extends View> List<T> views(View row, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(row)) {
            found.add(type.cast(row));
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) row).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static List<EditText> fields(View row) {
        return views(row, EditText.class);
    }

    protected static EditText field(View page, int rowID) {
        return fields(page.findViewById(rowID)).get(0);
    }

    /** Taps the suggestion at position in the field's drop-down, once the field offers it. */
    protected static void pickSuggestion(AutoCompleteTextView view, int position) throws Exception {
        waitUntil("suggestions", () -> view.getAdapter() != null && view.getAdapter().getCount() > position);
        view.requestFocus();
        view.showDropDown();
        ShadowLooper.idleMainLooper();
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = views(dropDown.getContentView(), ListView.class).get(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the banner (NotificationView) of a page or screen shows the text. */
    protected static void assertBanner(View root, String expected) throws Exception {
        TextView text = (TextView) root.findViewById(R.id.notificationBackground).findViewById(R.id.textView);
        waitUntil("the banner says " + expected + " (it says " + text.getText() + ")", () -> text.isShown() && expected.contentEquals(text.getText()));
    }

    /** Waits for background threads, idling the main looper. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /** What the server holds of one kind ("logs", "inspection_reports", ...) for the driver. */
    protected ObjectNode onServer(String kind, String field, String value) {
        for (ObjectNode n : backend.getLogData(driverID(), kind)) {
            if (value.equals(n.path(field).asText())) {
                return n;
            }
        }
        return null;
    }
}
