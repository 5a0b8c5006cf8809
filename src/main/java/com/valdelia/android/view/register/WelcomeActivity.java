/*
 * Builds the pager from two parallel string arrays: one page per title, with the text read at the
 * same index, so the texts array needs at least as many entries as the titles array. The indicator
 * follows the pager, and the two buttons open sign-up and sign-in on top of this activity.
 * onResume finishes the activity once an authentication token is saved.
 */
package com.valdelia.android.view.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.logs.ViewPageIndicator;

/**
 * First screen of a signed-out app (SplashActivity opens it when no token is saved): a few pages
 * on what the app does, with a dot per page, and the way in: sign up (RegisterActivity) or log in
 * (SignInActivity).
 */
public class WelcomeActivity extends BaseFragmentActivity {

    private static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        final String[] titles = getResources().getStringArray(R.array.welcome_page_titles);
        final String[] texts = getResources().getStringArray(R.array.welcome_page_texts);

        ViewPager pager = (ViewPager) findViewById(R.id.welcomePager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count comes from the titles alone.
                return titles.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated without attaching and then added by hand, because the adapter must both
                // add the view and return it as the page key.
                View page = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.welcome_page, container, false);
                ((TextView) page.findViewById(R.id.welcomeTitle)).setText(titles[position]);
                ((TextView) page.findViewById(R.id.welcomeText)).setText(texts[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed from the container, and instantiateItem builds
                // them again when they come back into range.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key returned by instantiateItem is the page view itself, so a plain identity
                // comparison matches them.
                return view == object;
            }
        });
        ViewPageIndicator indicator = (ViewPageIndicator) findViewById(R.id.welcomeIndicator);
        indicator.setViewPager(pager);

        findViewById(R.id.signUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity stays on the stack underneath; onResume decides whether it closes
                // on return.
                startActivity(new Intent(WelcomeActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.logInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, SignInActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Signing up or in went on to the next screens; coming back here means leaving the app.
        SharedPreferences prefs = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // Only whether a token is saved counts, not its value.
        if (prefs.getString("authentication_token", null) != null) {
            finish();
        }
    }
}
