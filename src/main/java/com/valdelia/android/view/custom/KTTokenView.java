/*
 * A clickable token chip that shows its KTTokenHolder's name on a KTButton and hands button clicks
 * to OnTokenActionListener together with this view and the holder. The error flag goes to the
 * button and also feeds this view's own drawable state.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valdelia.android.R;

public class KTTokenView extends LinearLayout {
    
    private static final String TAG = "KTTokenView";

    private static final int[] STATE_ERROR = {R.attr.state_error};

    private boolean error = false;
    
    KTButton tokenButton;
    OnTokenActionListener listener;
    KTTokenHolder tokenHolder;
    
    View view;
    
    public KTTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public KTTokenView(Context context) {
        super(context);
        
        init();
    }
    
    private void init() {
        
        setClickable(true);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches token_layout to this view, so the button is found with this view's
        // findViewById.
        view = inflater.inflate(R.layout.token_layout, this, true);
        
        tokenButton = (KTButton) findViewById(R.id.tokenLayout);
        tokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(KTTokenView.this, tokenHolder);
                }
            }
        });

    }
    
    /**
     * setActionListener and setObject should both be called before a click, since the click passes
     * on tokenHolder.
     */
    public void setObject(KTTokenHolder object) {
        tokenHolder = object;
        
        tokenButton.setText(tokenHolder.name);
    }

    public KTTokenHolder getObject() {
        return tokenHolder;
    }
    
    public void setActionListener(OnTokenActionListener l) {
        listener = l;
    }

    public void setError(boolean isError) {
        error = isError;
        tokenButton.setError(error);
        tokenButton.refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int nbExtraSpace) {

        // Reserves one slot so STATE_ERROR can be merged while error is set.
        final int[] drawableState = super.onCreateDrawableState(nbExtraSpace + 1);

        if (error) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }

        return drawableState;
    }

    public interface OnTokenActionListener {
        void onSelected(KTTokenView view, KTTokenHolder tokenHolder);
    }
    
}
