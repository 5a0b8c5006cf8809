/*
 * Signs logs from the home's list under Robolectric. The first test opens yesterday's day screen
 * and goes to its sign tab. It draws a stroke on the signature pad, submits it and feeds the pad's
 * result back to the day, then checks the signed layout, the stored log's signing time and image
 * file, and the server's copy. The second test checks two days in the list and signs them from the
 * action mode's bulk button after an empty pad is refused. It then signs a third day, whose pad
 * opens already holding the earlier signature. lastStarted carries the pad's intent from
 * signChecked to the return home.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing a log: from the day's sign tab the driver draws a signature (SignatureActivity,
 * SignatureView) and saves it; the day shows signed, and the log and its signature image reach
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignLogJobTest extends LogsTestSupport {

    @Test
    public void theDriverSignsYesterdaysLog() throws Exception {
        signedInHome();
        // Yesterday is taken in the driver's zone as an ISO date string, the form both the stored
        // log and the server's "date" field are compared in.
        String yesterday = LocalDate.now(driverZone).minusDays(1).toString();
        // The row view is found by subtracting the first visible position, since a ListView's
        // children are only the rows on screen.
        list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
        ShadowActivity.IntentForResult toDay = leaveHome();
        LogActivity day = open(LogActivity.class, toDay.intent);
        settle();

        // the sign tab asks for a signature
        ((ViewPager) day.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        // Before signing, the sign tab shows its unsigned layout.
        assertEquals(View.VISIBLE, day.findViewById(R.id.unSignedLayout).getVisibility());
        day.findViewById(R.id.signLogButton).performClick();
        // The sign button starts SignatureActivity for a result, whose intent is taken from the
        // day screen's shadow.
        ShadowActivity.IntentForResult toSign = shadowOf(day).getNextStartedActivityForResult();
        SignatureActivity pad = open(SignatureActivity.class, toSign.intent);
        settle();

        // drawn and saved
        draw((SignatureView) pad.findViewById(R.id.signatureView));
        StartJobTest.submit(pad);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad's result reaches the day screen under the same intent that started the pad.
        shadowOf(day).receiveResult(toSign.intent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        settle();

        // the day shows signed, with the image kept on the phone
        waitFor("the signed day", () -> day.findViewById(R.id.signedLayout).getVisibility() == View.VISIBLE);
        // Index 1 of the stored logs is yesterday, as the date assertion confirms.
        Log signed = LogsController.getInstance().getLogs(context, true).get(1);
        assertEquals(yesterday, signed.date);
        assertNotNull(signed.driver_signed_at);
        // The signature image lives under the app's files directory in sigs/logs, named by the
        // log's driver_signature_filename.
        File image = new File(context.getFilesDir(), "sigs/logs/" + signed.driver_signature_filename);
        assertTrue(image.length() > 0);

        // back at the list; the server holds the signed log and its image
        day.findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).performClick();
        backHome(toDay, day);
        int driverID = driver.get("id").asInt();
        // Returns true only once the server's log for yesterday has a signing time; its filename
        // must match the phone's, and its image URL must point at the local test server.
        waitFor("the signed log on the server", () -> {
            for (ObjectNode log : backend.getLogData(driverID, "logs")) {
                if (yesterday.equals(log.path("date").asText()) && log.hasNonNull("driver_signed_at")) {
                    assertEquals(signed.driver_signature_filename, log.path("driver_signature_filename").asText());
                    assertTrue(log.path("driver_signature_url").asText().startsWith("http://127.0.0.1"));
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void checkedDaysAreSignedTogetherAndTheSignatureIsOfferedAgain() throws Exception {
        signedInHome();

        // today and yesterday checked, then the action mode's sign button
        row(1).findViewById(R.id.checkBox).performClick();
        // With one box checked, tapping row 3 adds that day to the selection instead of opening
        // it; both days are signed below.
        list.performItemClick(row(3), 3, 3);
        SignatureActivity pad = signChecked();
        // Copied now because the second signChecked call overwrites lastStarted.
        ShadowActivity.IntentForResult toSign = lastStarted;

        // nothing drawn: nothing saved
        StartJobTest.submit(pad);
        // An empty pad shows this notice and stays open.
        assertNotice(pad, "Please draw a signature.");
        assertFalse(pad.isFinishing());
        draw((SignatureView) pad.findViewById(R.id.signatureView));
        StartJobTest.submit(pad);
        backHome(toSign, pad);
        settle();
        List<Log> logs = LogsController.getInstance().getLogs(context, true);
        assertNotNull(logs.get(0).driver_signed_at);
        assertNotNull(logs.get(1).driver_signed_at);
        // Days signed together share one signature file.
        assertEquals(logs.get(0).driver_signature_filename, logs.get(1).driver_signature_filename);
        // Index 2, the day before yesterday, was not checked and stays unsigned.
        assertNull(logs.get(2).driver_signed_at);
        // The home's actionMode field is null after signing, so the selection has ended.
        assertNull(field(main, "actionMode"));

        // the day before starts from that signature and is saved with it as it is
        // (a refresh of the list from the app's threads may lay it out at the top again before it
        // scrolls there)
        waitFor("the day before's row", () -> {
            // Scrolls to row 4 on every poll, since a refresh can reset the scroll, until row(4)
            // has a view.
            list.setSelection(4);
            return row(4) != null;
        });
        row(4).findViewById(R.id.checkBox).performClick();
        pad = signChecked();
        // The "please sign here" hint is hidden because the pad opens with the earlier signature,
        // which is then submitted without drawing.
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.pleaseSignHereText).getVisibility());
        StartJobTest.submit(pad);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        backHome(lastStarted, pad);
        Log dayBefore = LogsController.getInstance().getLogs(context, true).get(2);
        assertNotNull(dayBefore.driver_signed_at);
        // The day gets its own file name, yet the next assertion shows the file has the same byte
        // length as the first signature, since the same signature was saved again.
        assertNotEquals(logs.get(0).driver_signature_filename, dayBefore.driver_signature_filename);
        assertEquals(new File(context.getFilesDir(), "sigs/logs/" + logs.get(0).driver_signature_filename).length(),
                new File(context.getFilesDir(), "sigs/logs/" + dayBefore.driver_signature_filename).length());
    }

    private ShadowActivity.IntentForResult lastStarted;

    /**
     * Needs an active action mode, so at least one day must be checked first; it presses the
     * bulk-sign view, keeps the started intent in lastStarted and opens the pad.
     */
    private SignatureActivity signChecked() throws Exception {
        ActionMode mode = (ActionMode) field(main, "actionMode");
        mode.getMenu().findItem(R.id.menu_item_bulk_sign).getActionView().performClick();
        lastStarted = leaveHome();
        SignatureActivity pad = open(SignatureActivity.class, lastStarted.intent);
        settle();
        return pad;
    }

    private View row(int position) {
        // getChildAt returns null for a position off screen, which the wait for row 4 relies on.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A stroke across the pad. */
    static void draw(SignatureView pad) {
        // One stroke at half height: down at x = 10, moves every 20 px that alternate 8 px below
        // and above the midline, and up at width − 10. For a width of 100, the moves fall at x =
        // 20, 40, 60 and 80, with event times of down + x.
        long down = SystemClock.uptimeMillis();
        float y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x < pad.getWidth() - 10; x += 20) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y + (x % 40 == 0 ? 8 : -8), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, pad.getWidth() - 10, y, 0));
    }
}
