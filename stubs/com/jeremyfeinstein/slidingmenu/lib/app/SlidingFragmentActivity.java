/*
 * Stand-in for the SlidingMenu library's
 * com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity, which is not to be had from
 * a package registry: a support FragmentActivity whose window holds a SlidingMenu. The view
 * given to setContentView becomes the menu's content; setBehindContentView gives the left
 * menu. The back key closes an open menu before it leaves the activity. Members: those the app
 * calls (getSlidingMenu; getSupportFragmentManager from FragmentActivity), and those the
 * activity that extends it needs to fill and work the menu (setBehindContentView, toggle,
 * showMenu, showContent, showSecondaryMenu).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        SlidingMenu menu = getSlidingMenu();
        menu.setContent(view);
        if (menu.getParent() == null) {
            super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    public void showSecondaryMenu() {
        getSlidingMenu().showSecondaryMenu();
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return;
        }
        super.onBackPressed();
    }
}
