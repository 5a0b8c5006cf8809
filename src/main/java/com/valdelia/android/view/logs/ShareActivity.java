/*
 * Hosts the share screen: a title-less activity whose navigation bar shows the share title, turns
 * its back area into a back press and hides its right button. Its frame layout receives a
 * ShareFragment. The frame's id is forced to a fixed value, and the fragment transaction targets
 * that same id.
 */
package com.valdelia.android.view.logs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.OnFragmentVisibleListener;
import com.valdelia.android.view.share.ShareFragment;

public class ShareActivity extends BaseFragmentActivity implements OnFragmentVisibleListener {
    private static final String TAG = ShareActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);

        // Setup Navigation Bar:
        View navigationBar = findViewById(R.id.navigationBar);
        TextView title = (TextView) navigationBar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.share_valdelia));
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        navigationBar.findViewById(R.id.button).setVisibility(View.GONE);


        // Populate the frameLayout with the share fragment.
        FrameLayout frame = (FrameLayout) findViewById(R.id.frameLayout);
        // The id is reassigned on every creation, so a fragment restored after recreation finds a
        // container with the same id it was added to.
        frame.setId(9999);

        // After recreation the fragment manager restores the existing fragment, so adding only on
        // first creation keeps a single ShareFragment in the frame.
        if (savedInstanceState == null) {
            Fragment fragment = new ShareFragment();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = supportFragmentManager.beginTransaction();

            ft.add(9999, fragment)
                    .commit();

        }

    }

    @Override
    public void onFragmentVisible() {

    }
}
