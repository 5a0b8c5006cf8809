package com.valdelia.android.view.logs.log.send;

import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending logs: the driver ticks days in the logs list, taps Send and emails them; the server
 * takes the request for those logs and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SendJobTest extends LogsTestSupport {

    @Test
    public void theTickedDaysAreEmailed() throws Exception {
        signIn();
        Log yesterday = tickLog(1);
        Log dayBefore = tickLog(2);
        actionItem(R.string.send).performClick();
        Intent toSend = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SendActivity.class.getName(), toSend.getComponent().getClassName());

        SendActivity send = Robolectric.buildActivity(SendActivity.class, toSend).setup().get();
        EmailFragment email = (EmailFragment) send.adapter.getItem(0);
        assertEquals("Email 2 Logs", ((TextView) email.getView().findViewById(R.id.sendText)).getText().toString());
        email.editText.setText("office@example.com");
        email.getView().findViewById(R.id.send).performClick();

        assertEquals("Sent 2 logs by email to office@example.com.", StartJobTest.notificationText(send));
        List<ObjectNode> shares = backend.getShares();
        assertEquals(1, shares.size());
        assertEquals("email", shares.get(0).get("type").asText());
        assertEquals("office@example.com", shares.get(0).get("recipient").asText());
        assertEquals(2, shares.get(0).get("ids").size());
        assertEquals(serverID(yesterday), shares.get(0).get("ids").get(0).asInt());
        assertEquals(serverID(dayBefore), shares.get(0).get("ids").get(1).asInt());
        assertEquals("", email.editText.getText().toString());
    }

    private int serverID(Log log) {
        return ((Log) DataManager.getInstance(context).getObject("log", log.offline_id)).id;
    }
}
