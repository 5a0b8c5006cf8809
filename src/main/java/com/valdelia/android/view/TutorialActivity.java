package com.valdelia.android.view;

import android.os.Bundle;

import com.valdelia.android.singleton.TutorialController;

/**
 * Shows one tutorial page (the "extra_url" that TutorialController passes) as WebViewActivity
 * does, and marks its step ("extra_id") as completed, which hides and stops the tutorial button.
 */
public class TutorialActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String id = getIntent().getStringExtra("extra_id");
        // Opening the tutorial counts as having seen it.
        TutorialController.getInstance().complete(this, id);
    }
}
