/*
 * Shows whether a log carries a driver signature and lets the driver sign it or clear it.
 * onCreateView restores the log through the base class, inflates the layout under MainTheme, and
 * initUI caches the views and sets the flag that updateViews checks before touching them.
 * updateViews runs on the UI thread: it marks a signature violation on the sign button, switches
 * between the signed and unsigned layouts, and wires each button unless the parent activity
 * reports the log as locked. Signing opens SignatureActivity for a result with request code 2001;
 * clearing wipes the signature fields, saves the log and asks the parent to refresh its data.
 */
package com.valdelia.android.view.logs.log;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.custom.KTButton;

import java.io.File;
import java.util.List;

public class LogSignFragment extends LogBaseFragment {
  private static final String TAG = "LogSignFragment";
  KTButton signLogButton;
  Button clearSignatureButton;
  ImageView signatureView;
  View signedLayout;
  View unSignedLayout;

  /**
   * Stays false until initUI has found the views, so any updateViews call made earlier does
   * nothing.
   */
  boolean initialized = false;

  static LogSignFragment newInstance(Log log) {
    LogSignFragment fragment = new LogSignFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("log", log);

    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    loadDataFromBundle(savedInstanceState);
    // Cloning the inflater with a ContextThemeWrapper makes this layout inflate with MainTheme
    // whatever the activity's theme is; attachToRoot is false because the fragment manager adds
    // the view.
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
    LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
    View layout = localInflater.inflate(R.layout.fragment_log_sign, container, false);
    initUI(layout);
    return layout;
  }

  private void initUI(View layout) {
    signedLayout = layout.findViewById(R.id.signedLayout);
    unSignedLayout = layout.findViewById(R.id.unSignedLayout);
    signatureView = (ImageView) layout.findViewById(R.id.signatureView);
    signLogButton = (KTButton) layout.findViewById(R.id.signLogButton);
    clearSignatureButton = (Button) layout.findViewById(R.id.clearSignatureButton);
    // The flag is set before updateViews so this first call actually fills the views.
    initialized = true;
    updateViews();
  }

  @Override
  protected void updateViews() {
    if (initialized) {
      // Posting to the UI thread lets updateViews be called from any thread; the clear handler
      // below calls it again after changing the log.
      parentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          User user = GlobalData.getInstance().getUser(parentActivity);
          List<Event> events = LogsController.getInstance().getEventsForLog(parentActivity, log);
          // The error state appears only when both checks hold: the log is eligible for
          // form-and-manner checks given the user and its events, and it has a signature
          // violation. refreshDrawableState makes the button redraw with the new state.
          signLogButton.setError(log.is_eligible_for_form_and_manner_violations(user, events) && log.has_signature_violation());
          signLogButton.refreshDrawableState();

          // A null or empty driver_signed_at counts as unsigned, whatever
          // driver_signature_filename holds.
          if (TextUtils.isEmpty(log.driver_signed_at)) {
            unSignedLayout.setVisibility(View.VISIBLE);
            signedLayout.setVisibility(View.GONE);

            // When the log is locked no listener is set here; listeners are only ever set, never
            // removed, by this method.
            if (!parentActivity.isLogLocked()) {
              signLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // The result comes back to the parent activity's onActivityResult under request
                  // code 2001, not to this fragment, because the activity starts the intent.
                  Intent intent = new Intent(parentActivity, SignatureActivity.class);
                  intent.putExtra("extra_log", log);
                  intent.putExtra("extra_driver_signature", true);
                  parentActivity.startActivityForResult(intent, 2001);
                }
              });
            }

          } else {
            signedLayout.setVisibility(View.VISIBLE);
            unSignedLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(log.driver_signature_filename)) {
              // Log signatures are read from sigs/logs under the app's files directory, where
              // SignatureActivity writes them. decodeFile returns null for a missing or unreadable
              // file, which leaves the image view empty.
              File sigDir = new File(parentActivity.getFilesDir(), "sigs/logs");
              File sigFile = new File(sigDir, log.driver_signature_filename);

              Bitmap bitmap = BitmapFactory.decodeFile(sigFile.getAbsolutePath());

              signatureView.setImageBitmap(bitmap);
            }

            if (!parentActivity.isLogLocked()) {
              clearSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Only the log's fields are cleared; the image file stays on disk. The log is
                  // saved through upsert and the parent is told to refresh under the tag
                  // log_sign_fragment.
                  log.driver_signed_at = null;
                  log.driver_signature_filename = null;
                  updateViews();

                  DataManager dm = DataManager.getInstance(parentActivity);
                  dm.upsert(log);

                  parentActivity.updateData("log_sign_fragment", true, false);
                }
              });
            }

            // The 100 ms delay gives the view time to be measured. Width is capped at
            // signature_width and height is width times 0.4053, the same ratio SignatureActivity
            // uses; e.g. measured 800 px with a 600 px cap gives 600 by 243.
            signatureView.postDelayed(new Runnable() {
              @Override
              public void run() {
                int sideMargin = resources.getDimensionPixelOffset(R.dimen.card_margin_side);
                int topMargin = resources.getDimensionPixelOffset(R.dimen.card_margin_top);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) signatureView.getLayoutParams();

                int max = resources.getDimensionPixelOffset(R.dimen.signature_width);
                float ratio = 0.4053f;

                int width = Math.min(signatureView.getMeasuredWidth(), max);
                int height = (int) (width * ratio);

                DebugLog.d(TAG, "resize: " + signatureView.getMeasuredWidth() + " max: " + max + " result: " + width + "x" + height);
                layoutParams.width = width;
                layoutParams.height = height;
                layoutParams.setMargins(sideMargin, topMargin, sideMargin, topMargin);
                signatureView.setLayoutParams(layoutParams);
              }
            }, 100);
          }
        }
      });
    }
  }
}
