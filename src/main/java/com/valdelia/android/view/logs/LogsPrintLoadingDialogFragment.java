/*
 * Shows a title-less progress dialog with a percentage label and a cancel button, driven from
 * outside by its caller. onAttach stores the host activity, which is then used both to inflate the
 * layout and to post progress updates to the UI thread. So onAttach must run before the view is
 * built or setProgress is called. The negative button sets the cancelled flag and dismisses the
 * dialog, and callers read that flag through cancelled().
 */
package com.valdelia.android.view.logs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdelia.android.R;

public class LogsPrintLoadingDialogFragment extends DialogFragment {
    /**
     * Null until onAttach runs; onCreateView and setProgress both dereference it.
     */
    Activity parentActivity;

    ProgressBar progressBar;

    TextView progressBarLabel;

    boolean cancelled = false;

    //-----------------------------------------------------------------------------------------------------------
    // Constructor methods:
    //
    static LogsPrintLoadingDialogFragment newInstance(LogsPrintLoadingListener listener) {
        LogsPrintLoadingDialogFragment f = new LogsPrintLoadingDialogFragment();
        // A retained instance keeps its fields across activity recreation, and onAttach then
        // points parentActivity at the new activity.
        f.setRetainInstance(true);
        return f;
    }

    //-----------------------------------------------------------------------------------------------------------
    // DialogFragment methods:
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the host activity's inflater rather than the one passed in, which is
        // why attachment must come first.
        View view = parentActivity.getLayoutInflater().inflate(R.layout.fragment_logs_print_loading, container);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBarLabel = (TextView) view.findViewById(R.id.progressBarLabel);

        view.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismissing, so a caller that polls cancelled() after the
                // dialog is gone still sees the cancel.
                cancelled = true;
                dismissDialog();
            }
        });

        // Each new view starts uncancelled, so a retained fragment shown again does not report an
        // earlier cancel.
        cancelled = false;
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the window gets content, so it is done here,
        // before onCreateView's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // An outside tap does not close the dialog; only the negative button does.
        dialog.setCanceledOnTouchOutside(false);

        cancelled = false;
        return dialog;
    }


    //-----------------------------------------------------------------------------------------------------------
    // Fragment Methods:
    //
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    //-----------------------------------------------------------------------------------------------------------
    // Print Action Dialog Methods:
    //
    public void setProgress(final int progress) {
        // Posting to the UI thread lets a worker thread report progress. The views must already
        // exist: for example, setProgress(42) fills the bar to 42 and shows "42%".
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                progressBarLabel.setText(progress + "%");
            }
        });
    }
    public boolean cancelled() {
        return cancelled;
    }
    public void dismissDialog() {
        dismiss();
    }
    public void hide() {
        // getDialog() is null before onCreateDialog, so the call is skipped then. Hiding keeps the
        // dialog and fragment alive, unlike dismissDialog.
        if(getDialog() != null) {
            getDialog().hide();
        }
    }
    //-----------------------------------------------------------------------------------------------------------
    // LogsPrintLoadingListener:
    //
    public interface LogsPrintLoadingListener {
        void onDismiss();
    }
}
