/*
 * Extends EditText with two custom drawable states, error and disabled-clickable, an IME back-key
 * callback, and clearing focus after Done or Search. The setters only store flags that
 * onCreateDrawableState reads when the drawable state is next rebuilt. Disabled-clickable takes
 * precedence, so when both flags are true only state_disabled_clickable is merged.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valdelia.android.R;

/**
 * Edit text which implements custom error states and callbacks
 */
public class KTEditText extends EditText {

    public KTEditText(Context context) {
        super(context);
    }

    public KTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two slots are requested, although at most one of the two custom states is merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (disabledClickable) mergeDrawableStates(drawableState, STATE_DISABLED_CLICKABLE);
        else if (error) mergeDrawableStates(drawableState, STATE_ERROR);
        return drawableState;
    }

    private static final int[] STATE_ERROR = { R.attr.state_error };
    private static final int[] STATE_DISABLED_CLICKABLE = { R.attr.state_disabled_clickable };
    /**
     * Both flags start false, which gives the plain EditText states.
     */
    private boolean error = false;
    private boolean disabledClickable = false;

    /**
     * Set Error State
     * @param error
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Set Disabled Clickable State
     * @param disabledClickable
     */
    public void setDisabledClickable(boolean disabledClickable) {
        this.disabledClickable = disabledClickable;
    }

    /**
     * Optional: while it is null, Back presses reach the superclass without any notification.
     */
    private ImeBackListener imeBackListener;

    public void setImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Fires on the key-up of Back and then still lets the superclass handle the event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface ImeBackListener {
        public void onImeBack(View view);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Other actions keep the superclass behavior and leave focus in place.
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH) {
            clearFocus();
        }
    }
}
