/*
 * Runs printing of logs under Robolectric with two shadows in place: one records each print call
 * instead of reaching a print service, and one gives the WebView a document adapter that counts
 * its onFinish calls. The shadows keep their records in static fields, so noPrintYet resets them
 * before every test. Each test moves from the logs list or a day's log screen to PrintActivity,
 * built from the intent that screen started. It then idles the main looper so the page is filled
 * and loaded, and fires onPageFinished by hand to start or skip the hand-off to print.
 */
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
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.webkit.WebView;

import com.valdelia.android.R;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.logs.log.LogActivity;
import com.valdelia.android.view.logs.log.send.SendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Printing from the logs list: on KitKat and later PrintActivity draws the ticked day from the
 * phone's own data into the bundled logs template and hands the page to Android's print
 * framework; a cancel in its progress dialog prints nothing. Before KitKat the server's PDF is
 * fetched and opened in a PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintJobTest.RecordingPrintManager.class, PrintJobTest.PrintableWebView.class})
public class PrintJobTest extends LogsHomeTestSupport {

    /** Robolectric's PrintManager has no print service; this one keeps what it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so a test can read what was printed without a handle on the shadow instance;
         * adapters are kept in call order.
         */
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();
        /**
         * Kept in step with jobs: the name at index i came with the adapter at index i.
         */
        static final List<String> names = new ArrayList<>();

        /**
         * Returning null means no PrintJob reaches the caller; the tests check only what was
         * handed in.
         */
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
        /**
         * Counts onFinish calls over every adapter this shadow has made, so one finished job
         * leaves it at exactly 1.
         */
        static int finished;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            // onLayout and onWrite never answer their callbacks; the tests go no further than
            // onFinish.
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

    // Without this reset, a job recorded by one test would stay in the static lists and break the
    // size and isEmpty checks of the next.
    @Before
    public void noPrintYet() {
        RecordingPrintManager.jobs.clear();
        RecordingPrintManager.names.clear();
        PrintableWebView.finished = 0;
    }

    @Test
    public void theTickedDayIsDrawnAndHandedToThePrintFramework() throws Exception {
        signIn();
        Log yesterday = tickLog(1);
        // Index 0 of the unsorted list is taken as today, the day that must not appear in the
        // printed page.
        Log today = LogsController.getInstance().getLogs(context, false).get(0);
        actionItem(R.string.print).performClick();
        // The print action starts PrintActivity for a result, so its intent is read from the
        // for-result queue and then used to build the activity.
        ShadowActivity.IntentForResult toPrint = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PrintActivity.class.getName(), toPrint.intent.getComponent().getClassName());

        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, toPrint.intent).setup().get();
        // Idling runs the posted work that fills the template and loads it into the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        // The HTML last loaded must carry the ticked day's date under a "date" key and the
        // driver's name, must lack today's date, and must have had its LOGS_JSON_OBJECT
        // placeholder replaced.
        String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("\"date\": \"" + yesterday.date + "\""));
        assertTrue(page.contains("Pat"));
        assertFalse(page.contains("\"date\": \"" + today.date + "\""));
        assertFalse(page.contains("LOGS_JSON_OBJECT"));

        // Robolectric renders no page, so the activity's own client is told the page finished;
        // this is what hands the page to the print framework.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, null);
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertEquals("Valdelia", RecordingPrintManager.names.get(0));
        // Handing off does not close the screen; it closes only once the adapter's onFinish runs,
        // checked below.
        assertFalse(activity.isFinishing());

        // the print screen is done with the document: the page's adapter is told and this closes
        RecordingPrintManager.jobs.get(0).onFinish();
        assertEquals(1, PrintableWebView.finished);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCancelWhileTheDayIsDrawnPrintsNothing() throws Exception {
        signedInWithLogs();
        Intent intent = new Intent(context, PrintActivity.class);
        // The extra is built by hand with the id of the day at index 1, the same key the logs list
        // puts on the intent it starts.
        intent.putExtra("extra_selected_log_ids", new String[]{LogsController.getInstance().getLogs(context, true).get(1).offline_id});
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the progress dialog is on screen under the tag print_dialog; its negative
        // button is the cancel.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("print_dialog");
        dialog.getView().findViewById(R.id.buttonNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The page finishing after the cancel must still print nothing; this ordering is the case
        // under test.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, null);
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Before KitKat there is no print framework: the logs list fetches the server's PDF of the
     * ticked days and hands it to a PDF viewer.
     */
    @Test
    public void beforeKitKatTheServersPdfGoesToAViewer() throws Exception {
        signIn();
        Log yesterday = tickLog(1);
        // printBeforeKitKat returns the intent that opens the viewer; its data URI is a local file
        // path.
        Intent viewer = printBeforeKitKat();
        assertEquals("application/pdf", viewer.getType());
        byte[] pdf = Files.readAllBytes(new File(viewer.getData().getPath()).toPath());
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be searched as text
        // without decoding errors.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("Driver's daily logs: Pat Lee"));
        assertTrue(text.contains("Log " + yesterday.date));
        // Once queued work has run, no print progress dialog may remain on the logs list.
        ShadowLooper.idleMainLooper();
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("print_dialog"));
    }

    @Test
    public void aDaysLogScreenPrintsAndSendsThatDay() throws Exception {
        signedInWithLogs();
        Log yesterday = LogsController.getInstance().getLogs(context, true).get(1);
        LogActivity logScreen = openLog(1);

        // Both the print item and the send item carry only the shown day's offline_id, as a
        // one-element array.
        assertArrayEquals(new String[]{yesterday.offline_id}, menuItem(logScreen, R.string.print).getStringArrayExtra("extra_selected_log_ids"));
        Intent send = menuItem(logScreen, R.string.send);
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertArrayEquals(new String[]{yesterday.offline_id}, send.getStringArrayExtra("extra_selected_log_ids"));
    }

    /** The screen that the item of the log screen's dot menu opens. */
    private static Intent menuItem(LogActivity logScreen, int titleID) {
        // Clicking the container shows the popup, and getLatestPopupMenu returns the one just
        // shown.
        logScreen.findViewById(R.id.dotMenuContainer).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // Items are matched by their localized title; with no match nothing is clicked and the
            // result is null, and with several matches each is clicked but only the first screen
            // started is returned.
            if (logScreen.getString(titleID).equals(item.getTitle().toString())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        return shadowOf(logScreen).getNextStartedActivity();
    }
}
