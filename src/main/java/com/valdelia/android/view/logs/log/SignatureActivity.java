/*
 * Captures a handwritten signature and attaches it either to one or more logs or to an inspection
 * report's driver or mechanic slot. onCreate reads the intent extras, picks one of three modes
 * from them, and preloads an earlier signature image when it can find one; touching the canvas
 * marks the drawing as new. On Done, getImageFile either saves the canvas to a new PNG or copies
 * the preloaded file under a new random name, and then the mode's fields are filled in. Logs are
 * saved to the database and the file name is remembered per user as the last signature, while an
 * inspection report is handed back in the result intent. Cancelling returns RESULT_CANCELED with
 * nothing changed.
 */
package com.valdelia.android.view.logs.log;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class SignatureActivity extends BaseActivity {
  private static final String TAG = "SignatureActivity";

  TextView navigationTitle;
  NotificationView notification;
  Button signatureDoneButton;
  Button clearSignatureButton;
  View pleaseSignText;
  SignatureView signatureView;

  ArrayList<Log> logs;
  InspectionReport inspectionReport;

  /**
   * Set once the user touches the canvas, so getImageFile renders the drawing instead of copying
   * the preloaded file; nothing in this class sets it back to false.
   */
  boolean reSaveImageFromBitmap;
  /**
   * True once a signature is drawn or preloaded; clearSignature resets it, and signDone refuses to
   * save while it is false.
   */
  boolean canSave;
  /**
   * Only matters when no logs are given, where it picks the DVIR driver slot over the mechanic
   * slot.
   */
  boolean driverSignature;

  int type;
  /**
   * The preloaded signature image, or null; clearSignature drops it so a later Done cannot copy
   * it.
   */
  File file = null;

  private static final int LOG_DRIVER_SIGNATURE = 0;
  private static final int DVIR_DRIVER_SIGNATURE = 1;
  private static final int DVIR_MECHANIC_SIGNATURE = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_log_sign);

    // Both the single extra_log and the extra_logs list are merged into this list, so a caller may
    // pass either or both.
    logs = new ArrayList<Log>();

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      Log log = (Log) bundle.getSerializable("extra_log");
      if (log != null) {
        logs.add(log);
      }

      ArrayList<Log> bundledLogs = (ArrayList<Log>) bundle.getSerializable("extra_logs");
      if (bundledLogs != null) {
        logs.addAll(bundledLogs);
      }

      inspectionReport = (InspectionReport) bundle.getSerializable("extra_inspection_report");

      driverSignature = bundle.getBoolean("extra_driver_signature");
    }

    signatureView = (SignatureView) findViewById(R.id.signatureView);
    signatureView.setTouchCallback(new SignatureView.TouchCallback() {
      @Override
      public void onTouch() {
        // The callback changes views, so its work is posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            reSaveImageFromBitmap = true;
            signatureReadyToSave();
          }
        });
      }
    });

    // With neither logs nor a report the activity finishes as cancelled at once and none of the
    // views below are set up.
    if ((logs == null || logs.size() == 0) && inspectionReport == null) {
      finishCancel();
    } else {
      // Logs take priority: if any log is given this is log mode even when a report is also
      // present.
      if (logs != null && logs.size() > 0) {
        type = LOG_DRIVER_SIGNATURE;
      } else {
        if (driverSignature) {
          type = DVIR_DRIVER_SIGNATURE;
        } else {
          type = DVIR_MECHANIC_SIGNATURE;
        }
      }

      View navigationBar = findViewById(R.id.navigationBar);
      navigationTitle = (TextView) navigationBar.findViewById(R.id.title);

      View navigationBackButton = navigationBar.findViewById(R.id.backButtonContainer);
      navigationBackButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishCancel();
        }
      });

      navigationTitle.setText(getResources().getString(type == LOG_DRIVER_SIGNATURE ? R.string.sign_log : R.string.sign_dvir));
      User user = GlobalData.getInstance().getUser(this);
      // Preferences are kept per user id, so a logged-in user is required here; user is read
      // without a null check.
      SharedPreferences prefs = getSharedPreferences("user_prefs_" + user.id, MODE_PRIVATE);

      File signatureDirectory;
      String fileName = null;

      switch (type) {
        case LOG_DRIVER_SIGNATURE:
          // The first log with a non-null file name supplies the image, otherwise the user's last
          // saved signature is used; e.g. logs A without a file and B with one preload B's file
          // from sigs/logs.
          for (Log log : logs) {
            fileName = log.driver_signature_filename;
            if (fileName != null) {
              break;
            }
          }

          if (fileName == null) {
            fileName = prefs.getString("last_signature_path", null);
          }

          signatureDirectory = new File(getFilesDir(), "sigs/logs");
          file =  fileName == null ? null : new File(signatureDirectory, fileName);
          break;

        case DVIR_DRIVER_SIGNATURE:
          // An unsigned report reuses the user's last log signature from sigs/logs; a signed one
          // reloads its own file from sigs/dvir.
          if (inspectionReport.driver_signature_filename == null) {
            fileName = prefs.getString("last_signature_path", null);
            signatureDirectory = new File(getFilesDir(), "sigs/logs");
          } else {
            fileName = inspectionReport.driver_signature_filename;
            signatureDirectory = new File(getFilesDir(), "sigs/dvir");
          }

          file = fileName != null ? new File(signatureDirectory, fileName) : null;
          break;

        case DVIR_MECHANIC_SIGNATURE:
          signatureDirectory = new File(getFilesDir(), "sigs/dvir");
          // A mechanic signature is preloaded only when mechanic_signed_at is non-empty and a file
          // name is set; it never falls back to the last log signature.
          file = TextUtils.isEmpty(inspectionReport.mechanic_signed_at) || inspectionReport.mechanic_signature_filename == null ? null : new File(signatureDirectory, inspectionReport.mechanic_signature_filename);
          break;
      }

      signatureDoneButton = (Button) navigationBar.findViewById(R.id.button);
      signatureDoneButton.setText(getResources().getString(type == LOG_DRIVER_SIGNATURE ? R.string.save : R.string.done));
      signatureDoneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          signDone();
        }
      });

      Button cancelButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
      cancelButton.setText(R.string.cancel);
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishCancel();
        }
      });

      pleaseSignText = findViewById(R.id.pleaseSignHereText);

      clearSignatureButton = (Button) findViewById(R.id.clearSignatureButton);
      clearSignatureButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          clearSignature();
        }
      });

      // Loading is posted to the view's queue so it runs after the view is attached. A preloaded
      // image counts as ready, so Done works without drawing and then copies the file. With no
      // file the canvas is cleared and saving stays blocked until the user draws.
      if (file != null && file.exists()) {
        signatureView.post(new Runnable() {
          @Override
          public void run() {
            signatureView.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            signatureReadyToSave();
          }
        });
      } else {
        clearSignature();
      }

      // resize also shows the signature area and the clear button once it has sized them.
      resize();

      notification = new NotificationView(this, getLayoutInflater());
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // When the activity handles a configuration change itself, such as rotation, the drawing area
    // is sized again for the new width.
    resize();
  }

  private void clearSignature() {
    canSave = false;
    signatureView.clearSignature();
    pleaseSignText.setVisibility(View.VISIBLE);
    clearSignatureButton.setTextColor(getResources().getColor(R.color.primary_blue_alpha_50));
    // Dropping the preloaded file means getImageFile can no longer copy it and must render the
    // canvas.
    file = null;
  }

  private void signatureReadyToSave() {
    canSave = true;
    pleaseSignText.setVisibility(View.INVISIBLE);
    clearSignatureButton.setTextColor(getResources().getColor(R.color.primary_blue));
  }

  private void signDone() {
    // Nothing is written until a signature is drawn or preloaded; otherwise the user only sees a
    // prompt.
    if (!canSave) {
      notification.show(getResources().getString(R.string.please_draw_a_signature), true);
    } else {
      try {
        // storedFile is always a new file with a random name, so an earlier signature file is
        // never overwritten, and all logs here share the same file.
        File storedFile = getImageFile();
        DebugLog.i(TAG, "fileName: " + storedFile.getName() + "    " + storedFile.getAbsolutePath());
        switch (type) {
          case LOG_DRIVER_SIGNATURE:
            DataManager dm = DataManager.getInstance(getApplicationContext());
            for (Log log : logs) {
              log.driver_signature_filename = storedFile.getName();
              log.local_driver_signature_url = storedFile.getAbsolutePath();
              log.driver_signed_at = TimeUtil.createCurrentTimeUTC();
              dm.upsert(log);
            }

            User user = GlobalData.getInstance().getUser(this);
            SharedPreferences prefs = getSharedPreferences("user_prefs_" + user.id, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only log mode records last_signature_path, which log mode and the DVIR driver mode
            // read back as their fallback image.
            editor.putString("last_signature_path", storedFile.getName());
            editor.commit();
            break;

          // The DVIR cases change only the in-memory report; nothing reaches the database here,
          // and the report goes back through finishOK.
          case DVIR_DRIVER_SIGNATURE:
            inspectionReport.driver_signature_filename = storedFile.getName();
            inspectionReport.local_driver_signature_url = storedFile.getAbsolutePath();
            inspectionReport.driver_signed_at = TimeUtil.createCurrentTimeUTC();
            break;

          case DVIR_MECHANIC_SIGNATURE:
            inspectionReport.mechanic_signature_filename = storedFile.getName();
            inspectionReport.local_mechanic_signature_url = storedFile.getAbsolutePath();
            inspectionReport.mechanic_signed_at = TimeUtil.createCurrentTimeUTC();
            break;
        }

        finishOK();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void finishOK() {
    Intent returnIntent = new Intent();
    // The report is returned only when one was given; in log mode the caller gets an intent with
    // no extras and the logs are already saved.
    if (inspectionReport != null) {
      returnIntent.putExtra("extra_inspection_report", inspectionReport);
    }

    setResult(RESULT_OK, returnIntent);
    finish();
  }

  private void finishCancel() {
    Intent returnIntent = new Intent();
    setResult(RESULT_CANCELED, returnIntent);
    finish();
  }

  private void resize() {
    final RelativeLayout view = (RelativeLayout) findViewById(R.id.signatureLayout);
    // The 100 ms delay lets the layout be measured first. Width is capped at signature_width and
    // height is width times 0.4053; e.g. measured 1000 px with a 700 px cap gives 700 by 283. If
    // nothing is measured yet, width is 0 and the area collapses.
    view.postDelayed(new Runnable() {
      @Override
      public void run() {
        int sideMargin = getResources().getDimensionPixelOffset(R.dimen.card_margin_side);
        int topMargin = getResources().getDimensionPixelOffset(R.dimen.card_margin_top);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        int max = getResources().getDimensionPixelOffset(R.dimen.signature_width);
        float ratio = 0.4053f;

        int width = Math.min(view.getMeasuredWidth(), max);
        int height = (int) (width * ratio);

        DebugLog.d(TAG, "resize: " + view.getMeasuredWidth() + " max: " + max + " result: " + width + "x" + height);
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(sideMargin, topMargin, sideMargin, topMargin);
        view.setLayoutParams(layoutParams);

        // The area and clear button are made visible only after sizing, so they are never shown at
        // the wrong size.
        navigationTitle.setText(getResources().getString(type == LOG_DRIVER_SIGNATURE ? R.string.sign_log : R.string.sign_dvir));
        view.setVisibility(View.VISIBLE);
        clearSignatureButton.setVisibility(View.VISIBLE);
      }
    }, 100);
  }

  /**
   * Order of preference: a fresh drawing, then a copy of the preloaded file, then the canvas as a
   * fallback when there is no usable file.
   */
  private File getImageFile() throws FileNotFoundException {
    File ret = null;

    if (reSaveImageFromBitmap) {
      ret = createImageFileFromBitmap();
    } else if (file != null && file.exists()) {
      ret = copyRenameFile(file);
    }

    if (ret == null) {
      ret = createImageFileFromBitmap();
    }

    return ret;
  }

  private File copyRenameFile(File signatureFile) throws FileNotFoundException {
    String fileName = UUID.randomUUID() + ".png";
    // The target directory follows the mode, so a DVIR driver signature preloaded from sigs/logs
    // is copied into sigs/dvir; mkdirs also creates any missing parent directories.
    File signatureDirectory = new File(getFilesDir(), logs != null && logs.size() > 0 ? "sigs/logs" : "sigs/dvir");
    if (!signatureDirectory.exists()) {
      signatureDirectory.mkdirs();
    }

    File newFile = new File(signatureDirectory, fileName);
    // A missing source file throws FileNotFoundException, which reaches the catch in signDone.
    FileInputStream fis = new FileInputStream(signatureFile);
    FileUtil.copyFile(fis, newFile);

    return newFile;
  }

  private File createImageFileFromBitmap() throws FileNotFoundException {
    // The drawing cache captures what the view shows, and scaling to the fixed signature_bitmap
    // dimensions with filtering keeps the stored PNG size independent of the screen.
    signatureView.setDrawingCacheEnabled(true);
    int width = getResources().getDimensionPixelSize(R.dimen.signature_bitmap_width);
    int height = getResources().getDimensionPixelSize(R.dimen.signature_bitmap_height);
    Bitmap bitmap = Bitmap.createScaledBitmap(signatureView.getDrawingCache(true), width, height, true);

    String fileName = UUID.randomUUID() + ".png";
    File storageDir = new File(getFilesDir(), logs != null && logs.size() > 0 ? "sigs/logs" : "sigs/dvir");
    DebugLog.i(TAG, "bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    DebugLog.i(TAG, "path: " + storageDir.getAbsolutePath() + "    exists: " + storageDir.exists());
    if (!storageDir.exists()) {
      storageDir.mkdirs();
    }

    File newFile = new File(storageDir, fileName);
    FileOutputStream fos = new FileOutputStream(newFile);

    try {
      // PNG is lossless, so the quality value of 100 has no effect; an IOException on close is
      // rethrown unchecked and caught by signDone's general catch.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return newFile;
  }
}
