package com.valdelia.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.view.eld.ELDCountdownClockView;

/**
 * Base of the app's modal dialogs: an icon area (icon, countdown clock, icon text), a title, a
 * section text, an action button and a cancel button, from R.layout.fragment_base_dialog.
 * Subclasses call super.onCreateView first and then fill or hide these views. The icon text and
 * the clock start hidden, as does the action button's row; the cancel button starts shown.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Activity parentActivity;
    protected Resources resources;

    protected View iconLayout;
    protected ImageView icon;
    protected ELDCountdownClockView clock;
    protected TextView iconText;
    protected TextView titleText;
    protected View sectionLayout;
    protected TextView sectionText;
    protected View buttonLayout;
    protected Button button;
    protected Button cancelButton;

    protected View.OnClickListener buttonListener, cancelButtonListener;
    protected DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before onCreateView, which subclasses use it in.
        parentActivity = activity;
        resources = activity.getResources();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout has its own title. The feature must be requested before the content view is
        // set, which happens when the fragment adds the view from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_dialog, container, false);

        iconLayout = view.findViewById(R.id.iconLayout);
        icon = (ImageView) view.findViewById(R.id.icon);
        clock = (ELDCountdownClockView) view.findViewById(R.id.clock);
        iconText = (TextView) view.findViewById(R.id.iconText);
        titleText = (TextView) view.findViewById(R.id.titleText);
        sectionLayout = view.findViewById(R.id.sectionLayout);
        sectionText = (TextView) view.findViewById(R.id.sectionText);
        buttonLayout = view.findViewById(R.id.buttonLayout);
        button = (Button) view.findViewById(R.id.button);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);

        // The listeners are read when a button is clicked, so they may be set before or after the
        // view exists.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                }
            }
        });
        // Without a listener of its own, the cancel button closes the dialog. A listener replaces
        // that, and closes the dialog itself when it should close.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelButtonListener != null) {
                    cancelButtonListener.onClick(v);
                } else if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });

        return view;
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        buttonListener = listener;
    }

    public void setCancelButtonClickListener(View.OnClickListener listener) {
        cancelButtonListener = listener;
    }

    /**
     * Told whenever the dialog goes away: a button, back, a tap outside or a dismiss call.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
