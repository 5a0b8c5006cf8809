package com.valdelia.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.valdelia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Alerts such as "Bluetooth required" only set the cancel button's text: with no listener of its
 * own, that button must close the dialog, and the host (which finishes on dismiss) must hear it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDialogFragmentTest {

    @Test
    public void cancelButtonWithoutListenerClosesTheDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseDialogFragment fragment = new BaseDialogFragment();
        final int[] dismissed = {0};
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0]++;
            }
        });
        fragment.show(activity.getSupportFragmentManager(), "alert");
        shadowOf(Looper.getMainLooper()).idle();

        fragment.getDialog().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(fragment.isAdded());
        assertEquals(1, dismissed[0]);
    }
}
