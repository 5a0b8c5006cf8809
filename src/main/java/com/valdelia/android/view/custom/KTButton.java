/*
 * Adds an error flag to a standard button and exposes it as the custom state_error drawable state,
 * so resource selectors can style the error look. setError only records the flag, and the state
 * shows up the next time the drawable state is rebuilt, using the one extra slot that
 * onCreateDrawableState requests.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.valdelia.android.R;

/**
 * Button which implements custom error states
 */
public class KTButton extends Button {

    public KTButton(Context context) {
        super(context);
    }

    public KTButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final int[] STATE_ERROR = { R.attr.state_error };
    private boolean error = false;

    /**
     * Set Error State
     * @param error
     */
    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) mergeDrawableStates(drawableState, STATE_ERROR);
        return drawableState;
    }
}
