/*
 * Takes a photo with the camera app into a JPEG under external storage, then recompresses it in
 * the background, moves it into app-internal storage and shows it in a WebView while the user
 * fills in the document fields. onCreate fixes the image path, reusing the saved path when the
 * activity is recreated, and starts the capture only on first creation. onActivityResult either
 * starts BitmapWorkerTask or finishes the activity. The task rewrites the shared imageURL field,
 * and attemptSaveDocument refuses to run until that task has finished, so the saved Document
 * carries the final path.
 */
package com.valdelia.android.view.documents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Document;
import com.valdelia.android.model.DocumentJsonFields;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.USStatesUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.MultiAdapterSpinner;
import com.valdelia.android.view.custom.NoDefaultSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddDocumentActivity extends BaseFragmentActivity {

    private static final String TAG = "AddDocumentActivity";
    /**
     * Request code matched in onActivityResult; a different code or a result other than RESULT_OK
     * finishes the activity.
     */
    private static final int CAMERA_REQUEST = 4422;
    private EditText dateView;
    private EditText refNumberView;
    private EditText notesView;
    private EditText fuelCostView;
    private EditText fuelAmountView;

    /**
     * The date, reference, state, fuel and notes rows are hidden in initUI and only shown once a
     * document type is picked.
     */
    private View fuelRow;
    View dateRow;
    private View stateRow;
    View notesRow;
    View refNumberRow;
    NotificationView notification;
    private NoDefaultSpinner documentTypesView;
    private MultiAdapterSpinner statesView;
    private WebView webView;
    /**
     * Raw type values, indexed by the same position as the pretty labels in the type spinner's
     * adapter, so both arrays must stay in the same order.
     */
    private String[] documentTypes;
    /**
     * Both values are written to the saved-instance bundle so the path the camera app was told to
     * write to survives recreation; imageURL is later replaced by BitmapWorkerTask with the
     * internal-storage path.
     */
    private String imageFileName;
    private String imageURL;
    /**
     * Kept so attemptSaveDocument can check whether recompression and the move are still running.
     */
    private BitmapWorkerTask bitmapTask;

    /**
     * Receives the chosen date text from DatePickerFragment under the key "message"; built with
     * the no-argument constructor on the main thread, so setText runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dateView.setText(msg.getData().getString("message"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_document_add);


        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings1 = webView.getSettings();
        // Wide viewport plus overview mode makes a large photo open fitted to the screen rather
        // than at full pixel size.
        settings1.setUseWideViewPort(true);        // allows scale to work
        settings1.setLoadWithOverviewMode(true);   // start zoomed out to fit the page
        settings1.setBuiltInZoomControls(true);    // allow pinch to zoom

        String baseURL = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/valdelia/docs/";
        // A fresh random name only on first creation; after a rotation the saved name and path are
        // reused so the file the camera wrote to is still found.
        if (savedInstanceState == null) {
            imageFileName = UUID.randomUUID().toString() + ".jpg";
            imageURL = baseURL + imageFileName;
        }
        else {
            imageFileName = savedInstanceState.getString("image_filename");
            imageURL = savedInstanceState.getString("image_url");
        }

        createNoMediaFile(this);
        // An empty placeholder file is created at the target path before capture; any failure is
        // only printed and the capture still starts.
        File file = new File(imageURL);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        DebugLog.i(TAG, "onCreate imageURL: "+imageURL+" savedInstanceState: "+savedInstanceState);
        Uri outputFileUri = Uri.fromFile(file);

        // Launching the camera only when there is no saved state prevents a second capture after
        // the activity is recreated.
        if (savedInstanceState == null) {
            Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent1.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent1, CAMERA_REQUEST);
        }

        documentTypes = getResources().getStringArray(R.array.document_types);

        // initUI must run before the spinners or text views are used; notification is created
        // afterwards but is only needed once the user taps save.
        initUI();

        notification = new NotificationView(this, getLayoutInflater());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        DebugLog.i(TAG, "onActivityResult requestCode: "+requestCode+" resultCode: "+resultCode);

        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            File source = new File(imageURL);
            DebugLog.d(TAG, "----------");
            DebugLog.d(TAG, "imageURL: " + imageURL);
            DebugLog.d(TAG, "source file: " + source.getAbsolutePath()
                    + "  exists: " + source.exists()
                    + "  " + source.length());
            DebugLog.d(TAG, "----------");
            // Decoding and recompressing a full camera photo runs off the UI thread; the task
            // loads the result into webView when done.
            bitmapTask = new BitmapWorkerTask(webView);
            bitmapTask.execute(imageURL);
        }
        else {
            // Cancelling the camera leaves nothing to save, so the activity closes with no result
            // set here.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_filename", imageFileName);
        outState.putString("image_url", imageURL);
    }

    /**
     * Places a .nomedia marker in both the external docs folder and the internal files/docs
     * folder, which tells the media scanner to skip those photos. If the first creation throws,
     * the second is not attempted, and the error is only printed.
     */
    private void createNoMediaFile(Context context) {
        File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/valdelia/docs", ".nomedia");
        File file2 = new File(context.getFilesDir() + "/docs", ".nomedia");
        try {
            if (!file1.exists()) {
                file1.getParentFile().mkdirs();
                file1.createNewFile();
            }
            if (!file2.exists()) {
                file2.getParentFile().mkdirs();
                file2.createNewFile();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wires the navigation bar, the type spinner and every field row, then hides all rows but the
     * type row.
     */
    private void initUI() {

        View navigationBar = findViewById(R.id.navigationBar);

        TextView title = (TextView) navigationBar.findViewById(R.id.title);
        title.setText(R.string.add_document);

        Button saveButton = (Button) navigationBar.findViewById(R.id.button);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSaveDocument();
            }
        });

        // Only save and cancel are offered; the back container is hidden and the negative button
        // is reused as cancel.
        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);

        Button rightButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
        rightButton.setText(R.string.cancel);

        rightButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishCancel();
            }
        });

        View documentTypeRow = findViewById(R.id.document_type);
        TextView label = (TextView) documentTypeRow.findViewById(R.id.param);
        label.setText(R.string.document);

        documentTypesView = (NoDefaultSpinner) documentTypeRow.findViewById(R.id.spinner);
        documentTypesView.setPrompt(getResources().getString(R.string.document_type_hint));

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.document_types_pretty, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        documentTypesView.setAdapter(adapter);

        documentTypesView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       final int position,
                                       long l) {

                // A position of -1 means no item is selected, so the rows keep their current
                // visibility.
                if (position != -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The raw value at the chosen position is compared with both the plain
                            // and the pretty fuel receipt strings; only a fuel receipt reveals the
                            // state and fuel rows, while date, reference and notes show for every
                            // type.
                            if (! (documentTypes[position].equals(
                                    getResources().getString(R.string.fuel_receipt)) ||
                                    documentTypes[position].equals(
                                            getResources().getString(R.string.fuel_receipt_pretty)))) {

                                stateRow.setVisibility(View.GONE);
                                fuelRow.setVisibility(View.GONE);
                            }
                            else {
                                stateRow.setVisibility(View.VISIBLE);
                                fuelRow.setVisibility(View.VISIBLE);
                            }
                            dateRow.setVisibility(View.VISIBLE);
                            refNumberRow.setVisibility(View.VISIBLE);
                            notesRow.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        dateRow = findViewById(R.id.date);
        label = (TextView) dateRow.findViewById(R.id.param);
        label.setText(R.string.date);

        dateView = (EditText) dateRow.findViewById(R.id.picker);
        dateView.setHint(R.string.date_hint);
        // TYPE_NULL keeps the soft keyboard away, so the date can only change through the picker
        // dialog and the handler.
        dateView.setInputType(InputType.TYPE_NULL);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment(handler);
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });


        final Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, and month + 1 is added as an int before the string
        // concatenation starts, so month index 2 and day 5 yield the unpadded text "3.5." followed
        // by the year.
        dateView.setText(month + 1 + "." + day + "." + year);

        refNumberRow = findViewById(R.id.shipNumber);
        label = (TextView) refNumberRow.findViewById(R.id.param);
        label.setText(R.string.reference_number);

        refNumberView = (EditText) refNumberRow.findViewById(R.id.editText);
        refNumberView.setHint(R.string.ref_num_hint);
        // Caps the reference number at 1000 characters; notes get the same cap further down.
        refNumberView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        stateRow = findViewById(R.id.state);
        label = (TextView) stateRow.findViewById(R.id.param);
        label.setText(R.string.state);

        List<String> fullStates = Arrays.asList(getResources().getStringArray(R.array.us_states));

        // Abbreviations are built in the same order as the full names, so both lists passed to the
        // spinner line up by index.
        ArrayList<String> states = new ArrayList<String>();
        for (String str : fullStates) {
            states.add(USStatesUtil.getStateAbbreviation(str));
        }

        statesView = (MultiAdapterSpinner) stateRow.findViewById(R.id.spinner);
        statesView.init(getResources().getString(R.string.state_hint),
                        -1,
                        states,
                        fullStates);

        fuelRow = findViewById(R.id.fuel);
        label = (TextView) fuelRow.findViewById(R.id.param);
        label.setText(R.string.fuel);
        fuelCostView = (EditText) fuelRow.findViewById(R.id.editText);
        fuelCostView.setHint(R.string.fuel_hint);
        // Number plus decimal flag lets the keyboard enter values such as 12.5; the text is stored
        // unparsed.
        fuelCostView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        fuelAmountView = (EditText) fuelRow.findViewById(R.id.editText2);
        fuelAmountView.setHint(R.string.fuel_hint_2);
        fuelAmountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        notesRow = findViewById(R.id.notes);
        label = (TextView) notesRow.findViewById(R.id.param);
        label.setText(R.string.notes);

        notesView = (EditText) notesRow.findViewById(R.id.editText);
        notesView.setHint(R.string.notes_hint);
        notesView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        // Rows start hidden so the user must pick a type first; the type listener makes them
        // visible.
        dateRow.setVisibility(View.GONE);
        refNumberRow.setVisibility(View.GONE);
        stateRow.setVisibility(View.GONE);
        fuelRow.setVisibility(View.GONE);
        notesRow.setVisibility(View.GONE);
    }

    /**
     * Checks run in this order: task finished, type chosen, date present, image file present and
     * non-empty, image convertible to base64. Only when all pass is a Document built, upserted and
     * the activity finished with finishOK.
     */
    private void attemptSaveDocument() {
        hideSoftInput();
        notification.hide();

        // Saving waits until BitmapWorkerTask has finished rewriting and moving the image.
        if (bitmapTask != null && bitmapTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Returns without any message, so the user has to tap save again once the task is
            // done.
            return;
        }

        // A negative position means the type spinner still shows its prompt with nothing chosen.
        if (documentTypesView.getSelectedItemPosition() < 0) {
            notification.show(R.string.error_document_type, true);
        }
        else if (TextUtils.isEmpty(dateView.getText())) {
            notification.show(R.string.error_document_date, true);
        }
        else {
            File file = new File(imageURL);

            DebugLog.d(TAG, "file: " + file.getAbsolutePath() + " exists: " + file.exists() + " length: " + file.length());

            // A missing or zero-length image aborts the whole add: the error is shown, the
            // activity is cancelled and a remote log records the path and size.
            if (!file.exists() || file.length() <= 0) {
                notification.show(R.string.error_document_data, true);
                finishCancel();
                RemoteLogUtil.sendRemoteLog(this, "Error document data does not exist or is empty: " + file.getAbsolutePath() + " exists: " + file.exists() + " length: " + file.length());
                return;
            }

            // The base64 text is only checked for emptiness here; it is not stored on the
            // Document.
            String data = Util.getBase64Data(file, 0);

            if (TextUtils.isEmpty(data)) {

                notification.show(R.string.error_document_data, true);
                finishCancel();
                RemoteLogUtil.sendRemoteLog(this, "Error document data cannot be converted to base64 data: " + file.getAbsolutePath() + " exists: " + file.exists() + " length: " + file.length());
                return;
            }

            // The selected label is lowercased with Locale.US so the fuel comparison below does
            // not depend on the device language's casing rules.
            String type = documentTypesView.getSelectedItem().toString().toLowerCase(Locale.US);
            String date = dateView.getText().toString();
            String ref_num = refNumberView.getText().toString();
            String notes = notesView.getText().toString();
            String state = (String) statesView.getSelectedItem();
            String fuelCostStr = fuelCostView.getText().toString();
            String fuelAmountStr = fuelAmountView.getText().toString();

            DebugLog.i(TAG, "====================");
            DebugLog.i(TAG, "save document");

            Document document = new Document();
            // The dialog or default text in month.day.year form is handed to DateUtil for
            // conversion to the stored date format.
            document.doc_date = DateUtil.getFormattedDate(date);
            document.category = type;
            document.notes = notes;
            document.ref_no = ref_num;
            document.doc_filename = imageFileName;
            document.local_url = imageURL;

            DebugLog.d(TAG, "document.local_url: "+document.local_url);

            DocumentJsonFields jsonFields = new DocumentJsonFields();

            // State and fuel figures are stored only for fuel receipts; other types get an empty
            // DocumentJsonFields.
            if (TextUtils.equals(type, getResources().getString(R.string.fuel_receipt))
                    || TextUtils.equals(type, getResources().getString(R.string.fuel_receipt_pretty))) {
                jsonFields.state = state;
                jsonFields.fuel_cost = fuelCostStr;
                jsonFields.fuel_volume = fuelAmountStr;
            }

            document.doc_json_fields = jsonFields;

            // upsert stores the document through the shared DataManager instance; the file name
            // and local path point to where the task left the image.
            DataManager database = DataManager.getInstance(getApplicationContext());
            database.upsert(document);

            DebugLog.i(TAG, "====================");
            finishOK();
        }
    }

    /**
     * Runs on a background thread and, as an inner class, writes the activity's imageURL field
     * directly, so the save check on bitmapTask must stay in place.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, String> {

        WebView webView;

        public BitmapWorkerTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is read; the activity passes exactly one path.
            String url = params[0]; // get the string from params, which is an array

            DebugLog.i(TAG, "url: "+url);


            try {

                File file = new File(url);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and height, a quarter of the pixels: a
                // 4000x3000 photo becomes 2000x1500 with 3,000,000 pixels.
                int sampleSize = 2;
                options.inSampleSize = sampleSize;

                options.inJustDecodeBounds = false;

                Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                int imageWidth = tempBitmap.getWidth();
                int imageHeight = tempBitmap.getHeight();
                int totalPixels = imageWidth * imageHeight;
                int compressPercent;

                DebugLog.i(TAG, "bitmap totalPixels: "+totalPixels+", w/h: "+imageWidth+"x"+imageHeight);

                // Larger images get lower JPEG quality: above 4,000,000 pixels quality 25, above
                // 1,000,000 quality 50, otherwise 75; the 2000x1500 example falls in the middle
                // band and is written at 50.
                if (totalPixels > 4000000) { // 2000x2000
                    compressPercent = 25;
                }
                else if (totalPixels > 1000000) { // 1000x1000
                    compressPercent = 50;
                }
                else {
                    compressPercent = 75;
                }

                DebugLog.i(TAG, "compress: "+compressPercent);

                // The recompressed JPEG overwrites the original camera file in place before being
                // copied.
                FileOutputStream out = new FileOutputStream(url);
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent, out);
                out.close();

                // Frees the bitmap's pixel memory as soon as it has been written, since it is not
                // displayed directly.
                tempBitmap.recycle();

                // keep the compressed image in internal storage and drop the external copy
                DebugLog.d(TAG, "----------");
                File source = new File(url);
                // The destination reuses the same file name under internal files/docs, the folder
                // createNoMediaFile prepared.
                File destination = new File(getFilesDir() + "/docs", imageFileName);

                DebugLog.d(TAG, "source file: " + source.getAbsolutePath()
                        + "  exists: " + source.exists()
                        + "  " + source.length());

                FileUtil.copyFile(source, destination);

                DebugLog.d(TAG, "copy attempt...");
                DebugLog.d(TAG, "imageURL: " + imageURL);
                DebugLog.d(TAG, "destination file: " + destination.getAbsolutePath()
                        + "  exists: " + destination.exists()
                        + "  " + destination.length());

                // The copy counts as successful only if the destination exists and its length
                // equals the source's; then both imageURL and the returned url switch to the
                // internal path and the external file is deleted.
                if (destination.exists() && source.length() == destination.length()) {
                    imageURL = destination.getAbsolutePath();
                    url = imageURL;
                    FileUtil.deleteFileOrDirectoryRecursive(source);
                    DebugLog.i(TAG,"copy success!"+" url: "+url);
                }
                else {
                    // On a failed copy the external file stays in place, imageURL is left
                    // unchanged and the details are logged remotely.
                    RemoteLogUtil.sendRemoteLog(getApplicationContext(),
                            "Could not copy document data source file: "
                                    + source.getAbsolutePath()
                                    + "  exists: " + source.exists()
                                    + "  " + source.length()
                                    + "  destination file: "+destination.getAbsolutePath()
                                    +"  exists: "+destination.exists()
                                    + "  " + destination.length());
                }

                DebugLog.d(TAG, "----------");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the internal path after a successful move, otherwise the original external
            // path, for the WebView to display.
            return url;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String url) {
            // Runs on the UI thread after doInBackground, showing the image from the returned
            // local file path.
            webView.loadUrl("file:///"+url);
        }
    }
}
