/*
 * Signs in a driver linked to a company, opens the company connection page through the settings
 * helpers from AccountSettingsJobTest, and follows its link into the in-app web view. The same
 * starting intent is then built into a page twice. The first time there is a network: the support
 * URL carries the user's name and email, and the back control closes the page. The second time the
 * active network is cleared first: the web view is hidden and a call option starts an intent with
 * the tel scheme.
 */
package com.valdelia.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.view.account.AccountSettingsJobTest;
import com.valdelia.android.view.account.CompanyConnectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start, a page the app shows in its own web view: a driver connected to a company
 * asks support from the company connection page; without a network the page offers a call instead.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobTest extends BackendTestSupport {

    @Test
    public void theSupportPageOpensFromTheCompanyConnection() throws Exception {
        // The company's id goes in as the driver's last argument, which is what lets the
        // connection page show the connected header checked below.
        int companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");
        ObjectNode driver = backend.addUser("eve@example.com", "secret1", "Eve", "Stone", "driver", companyID);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Prairie Haulers");
        MainActivity main = SignedInHome.signIn("eve@example.com", "secret1");
        // Settings rows are found by their label, so the company connection page is reached the
        // same way the settings tests reach theirs.
        CompanyConnectionActivity connection = AccountSettingsJobTest.open(
                SignedInHome.openSection(main, AccountSettingsJobTest.SETTINGS_ROW), R.string.company_connection, CompanyConnectionActivity.class);
        assertEquals(connection.getString(R.string.connected), ((TextView) connection.findViewById(R.id.headerText)).getText().toString());

        connection.findViewById(R.id.textLink).performClick();
        Intent toPage = shadowOf(connection).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), toPage.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, toPage).setup().get();
        assertEquals(page.getString(R.string.support), ((TextView) page.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The query values are URL-encoded: "Eve Stone" becomes "Eve%20Stone" and the @ in the
        // email becomes %40. Only the prefix is checked, because more parameters follow the
        // trailing &.
        assertTrue(url, url.startsWith("http://support.example?user_name=Eve%20Stone&user_email=eve%40example.com&"));
        page.findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).performClick();
        assertTrue(page.isFinishing());

        // offline, the page is not loaded and a call to support is offered
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The page is built again after this, from the same intent, so its setup runs with no
        // active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebViewActivity offline = Robolectric.buildActivity(WebViewActivity.class, toPage).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noNetworkView).getVisibility());
        offline.findViewById(R.id.callSupport).performClick();
        // The call option hands off through an intent whose data URI has the tel scheme; only the
        // scheme is asserted, not the number.
        assertEquals("tel", shadowOf(offline).getNextStartedActivity().getData().getScheme());
    }
}
