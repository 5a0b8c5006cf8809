package com.valdelia.android.view.documents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog, opened on today's date. The picked date goes to the handler as text
 * "month.day.year" (month from 1, no leading zeros: "3.7.2016"), in the "message" entry of the
 * message's data, the form AddDocumentActivity shows and reads back.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    Handler handler;

    /**
     * Used by the system when it re-creates the fragment; such a copy has no handler and sends
     * nothing.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(Handler handler) {
        this.handler = handler;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (handler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            // DatePicker months start at 0.
            bundle.putString("message", (month + 1) + "." + dayOfMonth + "." + year);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
