package com.valdelia.android.view.logs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Print from the logs list on the home screen (KitKat and later): PrintActivity draws the chosen
 * day from the phone's own data into the bundled logs template and hands the page to Android's
 * print framework; a cancel in its progress dialog prints nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintJobTest.RecordingPrintManager.class, PrintJobTest.PrintableWebView.class})
public class PrintJobTest extends BackendTestSupport {

    /** Robolectric's PrintManager has no print service; this one keeps what it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();
        static final List<String> names = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            names.add(name);
            jobs.add(adapter);
            return null;
        }
    }

    /** Robolectric's WebView makes no print document; this one makes one that notes its end. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        static int finished;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle e) {
                }

                @Override
                public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb) {
                }

                @Override
                public void onFinish() {
                    finished++;
                }
            };
        }
    }

    @Before
    public void signedIn() throws Exception {
        RecordingPrintManager.jobs.clear();
        RecordingPrintManager.names.clear();
        PrintableWebView.finished = 0;
        ObjectNode driver = backend.addUser("pat@example.com", "secret1", "Pat", "Lee", "driver", 0);
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("cycle", "70_8");
        assertEquals(200, await(cb -> api().authenticate(context, "pat@example.com", "secret1", false, cb)).statusCode);
    }

    @Test
    public void theDayChosenInTheLogsListIsDrawnAndHandedToThePrintFramework() throws Exception {
        MainActivity main = HomeScreen.open();

        // the first day in the list (today) is checked, and Print pressed in the action mode
        ListView list = (ListView) main.findViewById(R.id.logListView);
        CheckBox checkBox = null;
        for (int i = 0; checkBox == null; i++) {
            checkBox = (CheckBox) list.getChildAt(i).findViewById(R.id.checkBox);
        }
        checkBox.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        main.getWindow().getDecorView().findViewById(R.id.menu_item_print).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), intent.getComponent().getClassName());
        String[] chosen = intent.getStringArrayExtra("extra_selected_log_ids");
        assertEquals(1, chosen.length);

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertFalse(page.contains("LOGS_JSON_OBJECT"));
        for (Log log : LogsController.getInstance().getLogs(context, false)) {
            // the chosen day is in the page; no other day is
            assertEquals(log.offline_id.equals(chosen[0]), page.contains(log.offline_id));
            assertEquals(log.offline_id.equals(chosen[0]), log.is_today());
        }

        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, null);
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertEquals("Valdelia", RecordingPrintManager.names.get(0));
        assertFalse(activity.isFinishing());

        // the print screen is done with the document: the page's adapter is told and this closes
        RecordingPrintManager.jobs.get(0).onFinish();
        assertEquals(1, PrintableWebView.finished);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCancelWhileTheDayIsDrawnPrintsNothing() throws Exception {
        Log log = new Log();
        log.date = "2024-05-01";
        log.update_settings(GlobalData.getInstance().getUser(context), true);
        DataManager.getInstance(context).upsert(log);
        LogsController.getInstance().getLogs(context, true);
        Intent intent = new Intent(context, PrintActivity.class);
        intent.putExtra("extra_selected_log_ids", new String[]{log.offline_id});
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("print_dialog");
        dialog.getView().findViewById(R.id.buttonNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, null);
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
