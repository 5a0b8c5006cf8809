/*
 * Hosts the send screen: a title bar with preview and back actions and a two-tab pager whose pages
 * send the selected logs by email or by fax. onCreate reads the selected offline log ids and the
 * starting tab from the intent, then builds the pager adapter with those ids. The adapter creates
 * each page fragment once and tells only the starting tab to raise the keyboard. The log data
 * thread that the fragments start for syncing is stopped when the activity pauses or is destroyed.
 */
package com.valdelia.android.view.logs.log.send;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.ViewPageIndicator;
import com.valdelia.android.view.logs.log.LogPreviewActivity;

public class SendActivity extends BaseFragmentActivity {

    private static final String TAG = "SendActivity";

    /* UI elements */
    Button previewButton;
    KTViewPager viewPager;
    ViewPageIndicator viewPageIndicator;
    SendLogAdapter adapter;
    private String[] logOfflineIDs;

    /**
     * Starting tab index from the intent, 0 when absent. The adapter also uses it to choose which
     * page expands the keyboard.
     */
    int currentTab = 0;

    /* Lifecycle ----------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, because window features must be
        // requested before content is added.
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_log_send);

        // Get bundle params
        Bundle args = getIntent().getExtras();
        if (args != null) {
            logOfflineIDs = args.getStringArray("extra_selected_log_ids");
            // Without extras, logOfflineIDs stays null and is passed as null to both fragments.
            currentTab = args.getInt("extra_current_tab", 0);
        }

        // Navigation Section
        View navigation = findViewById(R.id.navigationBar);

        // Title text label
        TextView title = (TextView) navigation.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.send_logs));

        // Preview Button
        previewButton = (Button) navigation.findViewById(R.id.button);
        previewButton.setText(getResources().getString(R.string.preview));
        // Preview opens LogPreviewActivity for the same selected ids.
        navigation.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to the log preview
                Intent i = new Intent(SendActivity.this, LogPreviewActivity.class);
                i.putExtra("extra_selected_log_ids", logOfflineIDs);
                startActivity(i);
            }
        });

        // Back Button
        navigation.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });

        // Get tab titles and tab adapter
        adapter = new SendLogAdapter(getSupportFragmentManager(),
                getResources().getStringArray(R.array.send_activity_tabs), logOfflineIDs);

        // Get view pager and set its adapter
        viewPager = (KTViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side alive, so with two tabs both fragments stay created while
        // the user switches.
        viewPager.setOffscreenPageLimit(1);

        // Connect view page indicator to view pager
        viewPageIndicator = (ViewPageIndicator) findViewById(R.id.viewPageIndicator);
        viewPageIndicator.setViewPager(viewPager);

        // Set default page
        viewPager.setCurrentItem(currentTab, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop the log data thread
        LogDataController.getInstance().stopLogDataThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the log data thread
        LogDataController.getInstance().stopLogDataThread();
    }

    /**
     * Pager adapter that caches one fragment per tab title in an array sized to the title count.
     */
    public class SendLogAdapter extends PagerAdapter {

        Fragment[] fragments;
        String[] titles, logOfflineIDs;

        /* Constructors ---------------------------------------------------------------*/
        public SendLogAdapter(FragmentManager fm, String[] titles, String[] logOfflineIDs) {
            super(fm);
            this.titles = titles;
            fragments = new Fragment[titles.length];
            this.logOfflineIDs = logOfflineIDs;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment, so each position is built only once per adapter.
            if (fragments[position] != null) {
                return fragments[position];
            }

            // Position 0 is email and position 1 is fax. Any other position gets no fragment and
            // returns null.
            switch (position) {
                case 0:
                    fragments[position] = EmailFragment.newInstance(
                            logOfflineIDs,
                            (currentTab == 0 ? true : false)
                    );
                    break;
                case 1:
                    fragments[position] = FaxFragment.newInstance(
                            logOfflineIDs,
                            (currentTab == 1 ? true : false)
                    );
                    break;
                default:
                    break;
            }

            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within the titles array for any non-negative position.
            return titles[position % titles.length];
        }

        /* Page Adapter ---------------------------------------------------------------*/
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public String getErrorText(int position) {
            // No page reports error text.
            return null;
        }
    } // End of SendLogAdapter
}
