/*
 * Extends the platform autocomplete field with a custom error drawable state, an IME back-key
 * callback and focus handling. Every constructor installs an item-click listener, so choosing a
 * suggestion clears focus and hides the soft keyboard, and Done and Search editor actions also
 * clear focus. setError only stores the flag that onCreateDrawableState reads, so the error look
 * appears only once the drawable state is rebuilt.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.valdelia.android.R;

/**
 * AutoCompleteTextView which implements custom error states
 */
public class KTAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Optional: while it is null, Back presses reach the superclass without any notification.
     */
    private ImeBackListener imeBackListener;

    public KTAutoCompleteTextView(Context context) {
        super(context);
        handleItemClick();
    }

    public KTAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleItemClick();
    }

    public KTAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleItemClick();
    }

    // Error properties
    private static final int[] STATE_ERROR = { R.attr.state_error };
    /**
     * Read only by onCreateDrawableState, so changing it does not by itself redraw the view.
     */
    private boolean error = false;

    /**
     * Set Error State
     * @param error
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Set IME (Android Keyboard) Back button listener.
     * @param listener
     */
    public void setImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    // Picking a suggestion clears focus and hides the soft keyboard
    private void handleItemClick() {
        AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearFocus();
                InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        };
        // This sets the view's item-click listener, so a caller that later sets its own listener
        // replaces this focus and keyboard handling.
        this.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for the single error state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) mergeDrawableStates(drawableState, STATE_ERROR);
        return drawableState;
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Other actions, such as Next, leave focus where the superclass put it.
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH) {
            clearFocus();
        }
    }

    public interface ImeBackListener {
        public void onImeBack(View view);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Only the key-up of Back fires the callback, so one press notifies once, and the event
        // still goes to the superclass for default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
