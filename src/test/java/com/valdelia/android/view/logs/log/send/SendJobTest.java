/*
 * Covers sending logs from the logs list: the ticked or opened logs reach SendActivity, whose
 * pager holds the email tab at position 0 and the fax tab at position 1. Sign-in, ticking, the
 * fake backend, context and waitFor come from LogsHomeTestSupport. The list only requests the send
 * screen, so the test builds SendActivity from the captured intent. Each send is checked in three
 * places: the banner the driver sees, the share request the backend recorded, and the phone's
 * stored autocomplete entries.
 */
package com.valdelia.android.view.logs.log.send;

import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsHomeTestSupport;

import com.valdelia.android.api.APIHelper;
import com.valdelia.android.model.Event;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending logs: the driver ticks days in the logs list, taps Send and emails them; the server
 * takes the request for those logs and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SendJobTest extends LogsHomeTestSupport {

    @Test
    public void theTickedDaysAreEmailed() throws Exception {
        signIn();
        Log yesterday = tickLog(1);
        Log dayBefore = tickLog(2);
        actionItem(R.string.send).performClick();
        // Robolectric records the intent rather than launching the activity, so it is taken here
        // and used to build SendActivity.
        Intent toSend = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SendActivity.class.getName(), toSend.getComponent().getClassName());

        // setup runs create, start and resume, so the tab fragments have views to search.
        SendActivity send = Robolectric.buildActivity(SendActivity.class, toSend).setup().get();
        EmailFragment email = (EmailFragment) send.adapter.getItem(0);
        // The header counts the selected logs: two ticked days give "Email 2 Logs".
        assertEquals("Email 2 Logs", ((TextView) email.getView().findViewById(R.id.sendText)).getText().toString());
        email.editText.setText("office@example.com");
        email.getView().findViewById(R.id.send).performClick();

        assertEquals("Sent 2 logs by email to office@example.com.", StartJobTest.notificationText(send));
        List<ObjectNode> shares = backend.getShares();
        assertEquals(1, shares.size());
        assertEquals("email", shares.get(0).get("type").asText());
        assertEquals("office@example.com", shares.get(0).get("recipient").asText());
        // The ids go out in the order the days were ticked, as server ids rather than offline ids.
        assertEquals(2, shares.get(0).get("ids").size());
        assertEquals(serverID(yesterday), shares.get(0).get("ids").get(0).asInt());
        assertEquals(serverID(dayBefore), shares.get(0).get("ids").get(1).asInt());
        // A successful send empties the address field.
        assertEquals("", email.editText.getText().toString());
    }

    private int serverID(Log log) {
        // Reads the stored log again by its offline id, so the compared id is the one the phone
        // holds now, not the one in the object captured when the day was ticked.
        return ((Log) DataManager.getInstance(context).getObject("log", log.offline_id)).id;
    }

    @Test
    public void aMissingOrUnusableRecipientIsCaught() throws Exception {
        signedInWithLogs();
        SendActivity send = open(LogsController.getInstance().getLogs(context, true).get(1));

        // email: nothing typed is caught on the phone; an address the server can't use comes back
        EmailFragment email = (EmailFragment) send.adapter.getItem(0);
        // An empty field is rejected on the phone with the error from resources, before any
        // request.
        email.getView().findViewById(R.id.send).performClick();
        waitForText(email, context.getString(R.string.error_email));
        email.editText.setText("office");
        email.getView().findViewById(R.id.send).performClick();
        waitForText(email, "Please enter a valid email address.");
        // Neither the local rejection nor the server's refusal records a share.
        assertTrue(backend.getShares().isEmpty());

        // fax, the other tab: the same, and a whole number is sent and kept for the next time
        send.viewPager.setCurrentItem(1);
        // The tab is fetched by adapter position 1, the same position the pager was switched to
        // above.
        FaxFragment fax = (FaxFragment) send.adapter.getItem(1);
        fax.getView().findViewById(R.id.send).performClick();
        waitForText(fax, context.getString(R.string.error_fax));
        // A number without an area code is sent but refused by the server, like the short email
        // address above.
        fax.editText.setText("555-0142");
        fax.getView().findViewById(R.id.send).performClick();
        waitForText(fax, "Please enter a valid fax number.");
        assertTrue(backend.getShares().isEmpty());
        fax.editText.setText("(312) 555-0142");
        fax.getView().findViewById(R.id.send).performClick();
        // One log was opened, so the count reads "1 logs".
        waitForText(fax, "Sent 1 logs by fax to (312) 555-0142.");
        assertEquals("fax", backend.getShares().get(0).get("type").asText());
        // Only the fax number that succeeded is stored for autocomplete; no email send succeeded,
        // so that list stays empty.
        assertEquals(Arrays.asList("(312) 555-0142"), APIHelper.getAutoCompletePhone(context));
        assertTrue(APIHelper.getAutoCompleteEmail(context).isEmpty());
    }

    @Test
    public void changesNotYetOnTheServerAreSyncedBeforeTheSend() throws Exception {
        signedInWithLogs();
        // a duty status recorded on the phone since the last sync
        long now = System.currentTimeMillis() / 1000;
        // Rounds now down to the whole minute, then goes back ten minutes: for now = 1000 seconds,
        // 1000 - 40 - 600 = 360.
        Event onDuty = new Event(TimeUtil.convertSecondsToTime(now - now % 60 - 600), "on_duty");
        DataManager.getInstance(context).upsertEvent(onDuty, "", false);
        SendActivity send = open(LogsController.getInstance().getLogs(context, true).get(0));

        EmailFragment email = (EmailFragment) send.adapter.getItem(0);
        email.editText.setText("office@example.com");
        email.getView().findViewById(R.id.send).performClick();
        // Runs the pending fragment transaction so the sync dialog can be found by its tag.
        ShadowLooper.idleMainLooper();
        // The dialog is up while the unsynced status is pushed, before the share request.
        assertTrue(send.getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment").isAdded());

        waitForText(email, "Sent 1 logs by email to office@example.com.");
        boolean synced = false;
        for (ObjectNode event : backend.getLogData(driver.get("id").asInt(), "events")) {
            // Finds the status among the driver's events on the server by its offline id.
            synced |= onDuty.offline_id.equals(event.get("offline_id").asText());
        }
        assertTrue(synced);
        // The sync leads to exactly one share, not a duplicate.
        assertEquals(1, backend.getShares().size());
    }

    /** The send screen as the logs list opens it for one log. */
    private SendActivity open(Log log) {
        Intent intent = new Intent(context, SendActivity.class);
        // The list passes the selected logs as an array of offline ids under this key.
        intent.putExtra("extra_selected_log_ids", new String[]{log.offline_id});
        return Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    /** Waits for the tab's banner to show the text. */
    private static void waitForText(SendBaseFragment tab, final String text) throws Exception {
        final TextView banner = (TextView) tab.getView().findViewById(R.id.notificationBackground).findViewById(R.id.textView);
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isShown also needs every ancestor visible, so stale text left in a hidden banner
                // does not count.
                return banner.isShown() && text.equals(banner.getText().toString());
            }
        });
    }
}
