/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
 * is not to be had from a package registry. A small working side menu: the content ("above")
 * view lies over a left menu and, in LEFT_RIGHT mode, a right (secondary) menu; showing a menu
 * slides the content aside until only the behind offset of it is left in view, showContent
 * slides it back. With TOUCHMODE_FULLSCREEN a sideways swipe anywhere on the content opens or
 * closes a menu; with TOUCHMODE_NONE only the calls do. A tap on the content that is left in
 * view closes an open menu. Members: those LogsFragment and DocumentsFragment call (setMode,
 * setTouchModeAbove, showSecondaryMenu, isSecondaryMenuShowing), and those the activity that
 * holds the menu needs to fill and work it (setContent, setMenu, setSecondaryMenu,
 * setBehindOffset, showMenu, showContent, toggle, isMenuShowing; see SlidingFragmentActivity).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Only the left menu. */
    public static final int LEFT = 0;
    /** The left menu and the right (secondary) menu. */
    public static final int LEFT_RIGHT = 2;

    /** A sideways swipe anywhere on the content opens or closes a menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Swipes on the content do nothing; menus open only through calls. */
    public static final int TOUCHMODE_NONE = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;
    private static final int SLIDE_MILLIS = 250;

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private final FrameLayout contentFrame;
    private final int touchSlop;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private int showing = SHOWING_CONTENT;

    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        secondaryFrame.setVisibility(INVISIBLE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** LEFT or LEFT_RIGHT. An open right menu closes when LEFT_RIGHT is left. */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode != LEFT_RIGHT && showing == SHOWING_SECONDARY) {
            showContent(false);
        }
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    /** The content (above) view. */
    public void setContent(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The left menu, from a layout. */
    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false));
    }

    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The right menu, from a layout; it shows in LEFT_RIGHT mode. */
    public void setSecondaryMenu(int layoutResId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, secondaryFrame, false));
    }

    public void setSecondaryMenu(View view) {
        secondaryFrame.removeAllViews();
        secondaryFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** How much of the content, in pixels, stays in view beside an open menu. */
    public void setBehindOffset(int offsetPixels) {
        behindOffset = offsetPixels;
        ((LayoutParams) menuFrame.getLayoutParams()).rightMargin = offsetPixels;
        ((LayoutParams) secondaryFrame.getLayoutParams()).leftMargin = offsetPixels;
        menuFrame.requestLayout();
        secondaryFrame.requestLayout();
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        slideTo(SHOWING_MENU, animate);
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    /** Does nothing unless the mode is LEFT_RIGHT. */
    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT_RIGHT) {
            slideTo(SHOWING_SECONDARY, animate);
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slideTo(SHOWING_CONTENT, animate);
    }

    /** Opens the left menu, or closes whichever menu is open. */
    public void toggle() {
        if (showing == SHOWING_CONTENT) {
            showMenu();
        } else {
            showContent();
        }
    }

    /** Whether a menu, left or right, is open. */
    public boolean isMenuShowing() {
        return showing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == SHOWING_SECONDARY;
    }

    private void slideTo(int target, boolean animate) {
        showing = target;
        if (target == SHOWING_MENU) {
            menuFrame.setVisibility(VISIBLE);
            secondaryFrame.setVisibility(INVISIBLE);
        } else if (target == SHOWING_SECONDARY) {
            secondaryFrame.setVisibility(VISIBLE);
            menuFrame.setVisibility(INVISIBLE);
        }
        contentFrame.animate().cancel();
        float x = contentTranslation();
        if (animate && getWidth() > 0) {
            contentFrame.animate().translationX(x).setDuration(SLIDE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    hideClosedMenus();
                }
            });
        } else {
            contentFrame.setTranslationX(x);
            hideClosedMenus();
        }
    }

    private void hideClosedMenus() {
        if (showing == SHOWING_CONTENT) {
            menuFrame.setVisibility(INVISIBLE);
            secondaryFrame.setVisibility(INVISIBLE);
        }
    }

    private float contentTranslation() {
        int open = Math.max(0, getWidth() - behindOffset);
        if (showing == SHOWING_MENU) {
            return open;
        } else if (showing == SHOWING_SECONDARY) {
            return -open;
        }
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // A menu opened before the first layout, or a new width, moves the content now.
            contentFrame.animate().cancel();
            contentFrame.setTranslationX(contentTranslation());
        }
    }

    private boolean onVisibleContent(float x) {
        float contentLeft = contentFrame.getLeft() + contentFrame.getTranslationX();
        return x >= contentLeft && x < contentLeft + contentFrame.getWidth();
    }

    private boolean swipesAllowed() {
        return touchModeAbove == TOUCHMODE_FULLSCREEN || showing != SHOWING_CONTENT;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // While a menu is open, the content left in view takes taps to close it.
                return showing != SHOWING_CONTENT && onVisibleContent(downX);
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                return swipesAllowed() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && swipesAllowed()) {
                    swipe(dx);
                } else if (showing != SHOWING_CONTENT && onVisibleContent(downX)) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    private void swipe(float dx) {
        if (dx > 0) {
            if (showing == SHOWING_SECONDARY) {
                showContent();
            } else if (showing == SHOWING_CONTENT && touchModeAbove == TOUCHMODE_FULLSCREEN) {
                showMenu();
            }
        } else {
            if (showing == SHOWING_MENU) {
                showContent();
            } else if (showing == SHOWING_CONTENT && touchModeAbove == TOUCHMODE_FULLSCREEN) {
                showSecondaryMenu();
            }
        }
    }
}
