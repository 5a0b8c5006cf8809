/*
 * Drives the signing page of a vehicle inspection report, where the report's defect status is set
 * and the driver and mechanic signatures are shown. The views are built in onCreateView and
 * initUI, which then calls updateViews; until that point the initialized flag keeps updateViews
 * from touching views that do not exist yet. Checkbox listeners and the clear buttons change the
 * shared inspectionReport, then refresh views and error marks. Signing itself is delegated to
 * SignatureActivity, started through the parent activity. save() refreshes the error marks and
 * then hands the report to the parent activity.
 */
package com.valdelia.android.view.logs.log.dvir;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.custom.KTButton;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.logs.log.SignatureActivity;

import java.io.File;

/**
 * Fragment for the last inspection step; it reads and writes the inspectionReport, log,
 * parentActivity and resources members inherited from DvirBaseFragment.
 */
public class DvirSignFragment extends DvirBaseFragment {
    private static final String TAG = "DvirSignFragment";

    NotificationView notification;

    TextView vehicleConditionText;

    View defectCheckBoxLayout;
    CheckBox defectsCorrectedCheckBox;
    TextView defectsCorrectedText;
    CheckBox defectsHarmlessCheckBox;
    TextView defectsHarmlessText;

    ImageView driverSignatureView;
    Button driverClearSignatureButton;
    KTButton driverSignLogButton;
    View driverSignatureLayout;
    View driverSignedLayout;
    View driverUnSignedLayout;

    ImageView mechanicSignatureView;
    Button mechanicClearSignatureButton;
    KTButton mechanicSignLogButton;
    View mechanicSignatureLayout;
    View mechanicSignedLayout;
    View mechanicUnSignedLayout;

    View canadaTextLayout;

    /**
     * Set to true only at the end of initUI, after every view field has been assigned; updateViews
     * returns early while it is false.
     */
    boolean initialized = false;

    /**
     * Builds the fragment with the log and the report stored as serializable arguments under the
     * keys "log" and "inspection_report".
     */
    static DvirSignFragment newInstance(Log log, InspectionReport ir) {
        DvirSignFragment instance = new DvirSignFragment();
        Bundle args = new Bundle();

        args.putSerializable("log", log);
        args.putSerializable("inspection_report", ir);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Runs before initUI because initUI reads inspectionReport right away.
        loadDataFromBundle(savedInstanceState);

        // Wraps the activity in MainTheme and clones the inflater with that wrapper, so this
        // layout is inflated with that theme whatever the host's own theme is.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater themeInflater = inflater.cloneInContext(wrapper);

        View view = themeInflater.inflate(R.layout.fragment_dvir_sign, container, false);

        // Created before initUI, because save(true), which the clear buttons call, can reach
        // showNotificationError and needs this field.
        notification = new NotificationView(parentActivity, inflater, view);

        initUI(view);

        return view;
    }

    @Override
    public void showNotificationError(int stringResID) {
        notification.show(stringResID, true);
    }

    @Override
    public void save(boolean showErrors) {
        updateErrors(inspectionReport, showErrors);
        parentActivity.saveData(inspectionReport);
    }

    private void initUI(View view) {
        canadaTextLayout = view.findViewById(R.id.canadaTextLayout);

        vehicleConditionText = (TextView) view.findViewById(R.id.vehicleConditionText);

        defectCheckBoxLayout = view.findViewById(R.id.defectCheckBoxLayout);

        View defectsCorrectedLayout = view.findViewById(R.id.defectsCorrectedLayout);
        defectsCorrectedCheckBox = (CheckBox) defectsCorrectedLayout.findViewById(R.id.checkBox);
        defectsCorrectedText = (TextView) defectsCorrectedLayout.findViewById(R.id.label);
        defectsCorrectedText.setText(R.string.defects_corrected);
        // Tapping anywhere on the row toggles the checkbox, which then fires the change listener
        // that is attached below.
        defectsCorrectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defectsCorrectedCheckBox.toggle();
            }
        });

        View defectsHarmlessLayout = view.findViewById(R.id.defectsHarmlessLayout);
        defectsHarmlessCheckBox = (CheckBox) defectsHarmlessLayout.findViewById(R.id.checkBox);
        defectsHarmlessText = (TextView) defectsHarmlessLayout.findViewById(R.id.label);
        defectsHarmlessText.setText(R.string.defects_need_not_be_corrected);
        defectsHarmlessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defectsHarmlessCheckBox.toggle();
            }
        });

        Util.expandTouchArea(defectsCorrectedLayout, defectsCorrectedCheckBox, resources.getDimensionPixelSize(R.dimen.touch_padding));
        Util.expandTouchArea(defectsHarmlessLayout, defectsHarmlessCheckBox, resources.getDimensionPixelSize(R.dimen.touch_padding));

        // Initial states come from the stored status. This is done before the listeners are
        // attached, so restoring the state does not rewrite the status or refresh the views.
        defectsCorrectedCheckBox.setChecked(TextUtils.equals(inspectionReport.status(), "corrected"));
        defectsHarmlessCheckBox.setChecked(TextUtils.equals(inspectionReport.status(), "harmless"));

        // The two checkboxes exclude each other. Checking one unchecks the other, and that in turn
        // fires the other listener, which recomputes the status before this one does.
        defectsCorrectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    defectsHarmlessCheckBox.setChecked(false);
                }

                // Priority is harmless, then corrected, then satisfactory when neither box is
                // checked. Example: checking "corrected" while "harmless" is set unchecks harmless
                // first, and both listeners then arrive at "corrected".
                String status = defectsHarmlessCheckBox.isChecked() ? "harmless" :
                        defectsCorrectedCheckBox.isChecked() ? "corrected" :
                        "satisfactory";
                inspectionReport.status = status;
                // Refreshes the mechanic section and the driver button's error mark. showErrors is
                // false, so no notification is shown while boxes are toggled.
                handleMechanicSignButton();
                updateErrors(inspectionReport, false);
            }
        });
        defectsHarmlessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    defectsCorrectedCheckBox.setChecked(false);
                }
                // Same derivation as in the corrected listener, so the status does not depend on
                // which listener runs last.
                String status =
                        defectsHarmlessCheckBox.isChecked() ? "harmless" :
                        defectsCorrectedCheckBox.isChecked() ? "corrected" :
                        "satisfactory";

                inspectionReport.status = status;
                handleMechanicSignButton();
                updateErrors(inspectionReport, false);
            }
        });

        driverSignatureLayout = view.findViewById(R.id.driverSignLayout);
        driverSignatureView = (ImageView) driverSignatureLayout.findViewById(R.id.signatureView);
        driverSignLogButton = (KTButton) driverSignatureLayout.findViewById(R.id.signLogButton);
        driverClearSignatureButton = (Button) driverSignatureLayout.findViewById(R.id.clearSignatureButton);
        driverSignedLayout = driverSignatureLayout.findViewById(R.id.signedLayout);
        driverUnSignedLayout = driverSignatureLayout.findViewById(R.id.unSignedLayout);

        ((TextView) driverSignatureLayout.findViewById(R.id.text)).setText(R.string.driver_signature);
        driverSignLogButton.setText(R.string.sign_dvir);
        driverSignLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The driver flag tells SignatureActivity which signature is being captured.
                // Request code 2002 tells this result apart from the mechanic's 2203 in the parent
                // activity's result handling.
                Intent intent = new Intent(parentActivity, SignatureActivity.class);
                intent.putExtra("extra_inspection_report", inspectionReport);
                intent.putExtra("extra_driver_signature", true);
                parentActivity.startActivityForResult(intent, 2002);
            }
        });
        driverClearSignatureButton.setText(R.string.clear_driver_signature);
        driverClearSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only the timestamp is enough for updateViews to show the unsigned
                // layout, because it checks driver_signed_at and not the filename. save(true) then
                // shows the required-signature notification.
                inspectionReport.driver_signed_at = null;
                updateViews();
                save(true);
            }
        });

        mechanicSignatureLayout = view.findViewById(R.id.mechanicSignLayout);
        mechanicSignatureView = (ImageView) mechanicSignatureLayout.findViewById(R.id.signatureView);
        mechanicSignLogButton = (KTButton) mechanicSignatureLayout.findViewById(R.id.signLogButton);
        mechanicClearSignatureButton = (Button) mechanicSignatureLayout.findViewById(R.id.clearSignatureButton);
        mechanicSignedLayout = mechanicSignatureLayout.findViewById(R.id.signedLayout);
        mechanicUnSignedLayout = mechanicSignatureLayout.findViewById(R.id.unSignedLayout);

        ((TextView) mechanicSignatureLayout.findViewById(R.id.text)).setText(R.string.mechanic_signature);
        mechanicSignLogButton.setText(R.string.sign_dvir);
        mechanicSignLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the driver request, this intent has no extra_driver_signature flag.
                // Request code 2203 sets it apart.
                Intent intent = new Intent(parentActivity, SignatureActivity.class);
                intent.putExtra("extra_inspection_report", inspectionReport);
                parentActivity.startActivityForResult(intent, 2203);
            }
        });
        mechanicClearSignatureButton.setText(R.string.clear_mechanic_signature);
        mechanicClearSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save(true) shows the driver notification here too, if the driver has not signed
                // either.
                inspectionReport.mechanic_signed_at = null;
                updateViews();
                save(true);
            }
        });

        // Set only after every view above is assigned, then used at once for the first fill of the
        // page.
        initialized = true;
        updateViews();
    }

    @Override
    protected void updateViews() {
        if (!initialized) return;

        // Runs on the UI thread so that the method can be called from other threads without
        // touching the views off it.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the Canada cycle an extra text block appears, and the no-defect message uses
                // the no-defects-found wording.
                canadaTextLayout.setVisibility(log.is_canada_cycle() ? View.VISIBLE : View.GONE);
                vehicleConditionText.setText(log.is_canada_cycle() ? R.string.no_defects_found : R.string.vehicle_condition_satisfactory);
                // With no defects, the plain condition message is shown and the checkbox rows are
                // hidden. With any defect, the reverse.
                vehicleConditionText.setVisibility(inspectionReport.defects.size() == 0 ? View.VISIBLE : View.GONE);
                defectCheckBoxLayout.setVisibility(inspectionReport.defects.size() == 0 ? View.GONE : View.VISIBLE);

                handleMechanicSignButton();

                updateErrors(inspectionReport, false);

                // An empty or null driver_signed_at counts as unsigned. TextUtils.isEmpty treats
                // both the same.
                if (TextUtils.isEmpty(inspectionReport.driver_signed_at)) {
                    driverUnSignedLayout.setVisibility(View.VISIBLE);
                    driverSignedLayout.setVisibility(View.GONE);
                } else {
                    driverSignedLayout.setVisibility(View.VISIBLE);
                    driverUnSignedLayout.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(inspectionReport.driver_signature_filename)) {
                        // Signature images are read from the app's private files dir under
                        // sigs/dvir. If the file is missing or cannot be decoded, BitmapFactory
                        // returns null and the view is cleared.
                        File dir = new File(parentActivity.getFilesDir(), "sigs/dvir");
                        File bmpFile = new File(dir, inspectionReport.driver_signature_filename);
                        Bitmap bmp = BitmapFactory.decodeFile(bmpFile.getAbsolutePath());

                        driverSignatureView.setImageBitmap(bmp);
                    }
                    // Resized even when no filename is stored, so the signed layout keeps its
                    // size.
                    resizeSignatureView(driverSignatureView);
                }

                // Hidden when the report has no defects, in which case no mechanic signature is
                // asked for.
                mechanicSignatureLayout.setVisibility(inspectionReport.defects.size() == 0 ? View.GONE : View.VISIBLE);

                if (TextUtils.isEmpty(inspectionReport.mechanic_signed_at)) {
                    mechanicUnSignedLayout.setVisibility(View.VISIBLE);
                    mechanicSignedLayout.setVisibility(View.GONE);
                } else {
                    mechanicSignedLayout.setVisibility(View.VISIBLE);
                    mechanicUnSignedLayout.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(inspectionReport.mechanic_signature_filename)) {
                        File dir = new File(parentActivity.getFilesDir(), "sigs/dvir");
                        File bmpFile = new File(dir, inspectionReport.mechanic_signature_filename);
                        Bitmap bmp = BitmapFactory.decodeFile(bmpFile.getAbsolutePath());

                        mechanicSignatureView.setImageBitmap(bmp);
                    }
                    resizeSignatureView(mechanicSignatureView);
                }
            }
        });
    }

    /**
     * Sizes a signature view to the width it has been given, capped at the signature_width
     * dimension, and keeps a fixed aspect ratio.
     */
    private void resizeSignatureView(final View list) {

        // Delayed by 100 ms so that the view has been measured; before layout getMeasuredWidth
        // would give 0.
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                int margin = resources.getDimensionPixelOffset(R.dimen.card_margin_side);
                int vMargin = resources.getDimensionPixelOffset(R.dimen.card_margin_top);
                // The cast needs the view's parent to be a LinearLayout; other layout params would
                // throw ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
                int maxWidth = resources.getDimensionPixelOffset(R.dimen.signature_width);
                // height-to-width ratio of the signature image
                float ratio = 0.4053F;
                int width = Math.min(list.getMeasuredWidth(), maxWidth);
                // Example: a measured width of 800 px with a 600 px cap gives 600 x 243, since 600
                // * 0.4053 = 243.18 is truncated.
                int height = (int) (width * ratio);

                DebugLog.d(TAG, "resize: " + list.getMeasuredWidth() + " max: " + maxWidth + " result: " + width + "x" + height);

                params.width = width;
                params.height = height;

                params.setMargins(margin, vMargin, margin, vMargin);

                list.setLayoutParams(params);

                // Made visible only after it has been resized.
                list.setVisibility(View.VISIBLE);
            }
        }, 100L);
    }

    /**
     * Shows the mechanic signature section only when the report lists at least one defect.
     */
    private void handleMechanicSignButton() {
        mechanicSignatureLayout.setVisibility(inspectionReport.defects.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the driver's sign button as in error while the driver has not signed, and with
     * showErrors also posts a notification. The mechanic signature is never checked here.
     */
    private void updateErrors(final InspectionReport inspectionReport, final boolean showErrors) {
        DebugLog.d(TAG, "updateErrors");

        driverSignLogButton.setError(TextUtils.isEmpty(inspectionReport.driver_signed_at));
        // Redraws the button so the new error state shows at once.
        driverSignLogButton.refreshDrawableState();

        // The notification shows when showErrors is true and the driver has not signed.
        if (showErrors && TextUtils.isEmpty(inspectionReport.driver_signed_at)) {
            showNotificationError(R.string.driver_signature_required_for_dvir);
        }

        // Lets the parent update its page indicator, which can reflect the new signing state.
        parentActivity.refreshViewPageIndicator();
    }
}
