/*
 * Dialog fragment that opens a KTTimePickerDialog preset from a total-seconds argument and reports
 * the chosen time to a Handler. The caller supplies TOTAL_SECONDS, SECONDS_INTERVAL and TITLE as
 * arguments and calls setHandler before the user confirms. onTimeSet packs the hour, minute and
 * second into a Message's data bundle under HOUR, MINUTE and SECOND.
 */
package com.valdelia.android.view.custom;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;

public class TimePickerFragment extends DialogFragment implements KTTimePickerDialog.OnTimeSetListener {

	private static final String TAG = "TimePickerFragment";

	public final static String TOTAL_SECONDS = "total_seconds";
	public final static String TITLE = "title";
	public final static String SECONDS_INTERVAL = "seconds_interval";

	public final static String HOUR = "hour";
	public final static String MINUTE = "minute";
	public final static String SECOND = "second";

	Handler handler;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Splits seconds into hours, minutes and seconds. Example: 3725 gives 3725/3600 = 1,
		// (3725%3600)/60 = 125/60 = 2, and 3725%60 = 5, that is 1:02:05. Hours are not wrapped at
		// 24.
		int totalSeconds = bundle.getInt(TOTAL_SECONDS);
		int hour = totalSeconds / 3600;
		int minute = (totalSeconds % 3600) / 60;
		int second = totalSeconds % 60;
		int secondsInterval = bundle.getInt(SECONDS_INTERVAL);
		DebugLog.i(TAG, TOTAL_SECONDS + ": " + totalSeconds + " " + hour + ":" + minute +":"+second);
		// An unexpected interval is only logged; the dialog is still built with it.
		if (!(secondsInterval == 1 || secondsInterval == 60 || secondsInterval == 900)) {
			DebugLog.e(TAG, SECONDS_INTERVAL + " must be 1, 60, or 15");
		}
		KTTimePickerDialog timePickerDialog = new KTTimePickerDialog(getActivity(), R.style.TimePickerDialog, this, hour, minute, second, false, secondsInterval);
		String title = bundle.getString(TITLE);
		View v = getActivity().getLayoutInflater().inflate(R.layout.time_picker_title, null);
		KTTextView titleTextView = (KTTextView) v.findViewById(R.id.title);
		// A missing or empty title becomes an empty string.
		titleTextView.setText(!TextUtils.isEmpty(title) ? title : "");
		timePickerDialog.setCustomTitle(v);
		return timePickerDialog;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onTimeSet(KTTimePicker view, int hourOfDay, int minute, int secondOfMinute) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(HOUR, hourOfDay);
		bundle.putInt(MINUTE, minute);
		bundle.putInt(SECOND, secondOfMinute);
		message.setData(bundle);
		// Without a handler the picked time is dropped.
		if (handler != null) {
			handler.sendMessage(message);
		}

	}
}
