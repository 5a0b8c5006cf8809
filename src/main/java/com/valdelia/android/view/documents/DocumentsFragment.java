/*
 * Lists stored documents and routes the user to view, add or send them. onCreateView builds the
 * list with a footer over a static documents list, shows the add button only on devices with a
 * camera, records current camera and storage permissions and loads up to 500 documents from
 * GlobalData. Tapping a row toggles its selection while any row is checked, or otherwise opens
 * DocumentActivity; activity results reload the list or clear the selection. Adding needs both
 * camera and storage permission: startAddDocument requests whichever is missing,
 * onRequestPermissionsResult records the outcome in flags, and onResume acts on those flags or on
 * a permission gained since the last check. ActionModeCallback runs the multi-select bar and its
 * send button.
 */
package com.valdelia.android.view.documents;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdelia.android.R;
import com.valdelia.android.model.Document;
import com.valdelia.android.permission.CameraPermissionUtil;
import com.valdelia.android.permission.StoragePermissionUtil;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DocumentsFragment extends BaseFragment {
    final static private String TAG = "DocsFragment";
    private SlidingMenu slidingMenu; // reference to the activity's sliding menu

    FloatingActionsMenu fabMenu;
    View docsView;
    View noDocsView;
    private ListView docsListView;
    /**
     * Static, so every instance of this fragment shares one list. It is handed to the adapter and
     * refilled in place by loadDocumentsFromDatabase rather than replaced.
     */
    private static List<Document> docs = new ArrayList<Document>();
    private DocumentsListViewAdapter adapter;
    ActionMode actionMode;
    DocumentsFragment.ActionModeCallback actionModeCallback;
    /**
     * Title and text start unset and are chosen in showPermissionDialog according to which
     * permissions are missing.
     */
    final KTDialogFragment dialog = KTDialogFragment.newInstance(null, null, R.string.change_settings, R.string.cancel);
    CameraPermissionUtil cameraPermissionUtil = new CameraPermissionUtil();
    StoragePermissionUtil storagePermissionUtil = new StoragePermissionUtil();
    /**
     * Permission state as of the last onCreateView or onResume; onResume compares against these to
     * notice a grant made elsewhere, such as in settings.
     */
    boolean baseHadCameraPermission;
    boolean baseHadStoragePermission;
    /**
     * Set from onRequestPermissionsResult and acted on in onResume, which clears each flag before
     * acting.
     */
    boolean showPermissionDialog = false;
    boolean startAddDocument = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.i(TAG, "onCreateView");
        setHasOptionsMenu(true);
        final View v =  inflater.inflate(R.layout.fragment_documents, container, false);

        actionModeCallback = new DocumentsFragment.ActionModeCallback();
        // The hosting activity must be a MainActivity for this cast and the dialog's fragment
        // manager.
        slidingMenu = ((MainActivity) parentActivity).getSlidingMenu();

        // ---------------------------------------------------
        docsListView = (ListView) v.findViewById(R.id.docsListView);
        adapter = new DocumentsListViewAdapter(v.getContext(), docs, actionMode, actionModeCallback);

        View footerView = inflater.inflate(R.layout.list_footer, null);
        // The footer is added as not selectable, so tap positions passed to the listener stay
        // within docs.
        docsListView.addFooterView(footerView, null, false);
        docsListView.setAdapter(adapter);

        docsView = v.findViewById(R.id.docsView);
        noDocsView = v.findViewById(R.id.noDocsLayout);

        docsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While any row is checked, a tap toggles that row's selection instead of opening
                // the document.
                if (adapter.getCheckedOfflineIDs().length > 0) {
                    adapter.selectRow(true, i, false);
                } else {
                    // normal edit flow
                    Document document = docs.get(i);

                    // start edit activity
                    Intent intentMessageActivity = new Intent(parentActivity, DocumentActivity.class);
                    intentMessageActivity.putExtra("extra_document", document);
                    // onActivityResult reloads for this code whatever the result, so a delete or
                    // change made in DocumentActivity shows on return.
                    startActivityForResult(intentMessageActivity, 3003);
                }
            }
        });

        // ---------------------------------------------------
        // floating action button menu
        boolean hasCamera = true;
        DebugLog.i(TAG, "# cameras: " + Camera.getNumberOfCameras());
        // With no camera, fabMenu stays null and there is no way to start adding, so the
        // action-mode code checks it for null.
        if (Camera.getNumberOfCameras() <= 0) {
            hasCamera = false;
        }

        if (hasCamera){
            fabMenu = (FloatingActionsMenu) v.findViewById(R.id.fabMenu);
            fabMenu.setVisibility(View.VISIBLE);
            // The expanding menu acts as a plain button: expanding starts the add flow and
            // collapses it at once.
            fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    // open add document as another activity
                    startAddDocument();
                    fabMenu.collapse(); // collapse fab menu
                }

                @Override
                public void onMenuCollapsed() {
                }
            });
        }

        // Check permissions
        baseHadCameraPermission = cameraPermissionUtil.hasPermission(parentActivity);
        baseHadStoragePermission = storagePermissionUtil.hasPermission(parentActivity);
        loadDocumentsFromDatabase();
        docsListView.invalidateViews();
        callback.onFragmentVisible();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.i(TAG, "onActivityResult: " + requestCode + " result: " + resultCode);

        // 3003 reloads on any result, 3001 clears the selection only on RESULT_OK, and 3002
        // (adding a document) reloads only on RESULT_OK.
        switch(requestCode) {
            case 3003:
                loadDocumentsFromDatabase();
                break;

            case 3001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        adapter.unCheckAll();
                        break;
                }
                break;

            case 3002:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        loadDocumentsFromDatabase();
                        break;
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d(TAG, "DocumentsFragment: " + this);
        // Check permissions
        boolean hasCameraPermission = cameraPermissionUtil.hasPermission(parentActivity);
        boolean hasStoragePermission = storagePermissionUtil.hasPermission(parentActivity);

        DebugLog.d(TAG, "on resume permissions:" + hasCameraPermission + " storage: "+ hasStoragePermission);
        // The settings dialog takes priority. Otherwise adding starts when a grant was just
        // reported, or when either permission was missing at the last check and both are present
        // now. For example, camera missing before, then both granted in settings, so adding starts
        // on return.
        if (this.showPermissionDialog) {
            DebugLog.d(TAG, "show permission dialog");
            this.showPermissionDialog = false;
            this.showPermissionDialog(hasCameraPermission, hasStoragePermission);
        }
        else if (this.startAddDocument || ((!baseHadCameraPermission || !baseHadStoragePermission) && hasCameraPermission && hasStoragePermission)) {
            DebugLog.d(TAG, "add document");
            this.startAddDocument = false;
            this.startAddDocument();
            // Closes a settings dialog left open from before, if any.
            this.dismissPermissionDialog();
        }

        baseHadCameraPermission = hasCameraPermission;
        baseHadStoragePermission = hasStoragePermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        DebugLog.d(TAG, "onRequestPermissionsResult");
        if (grantResults == null || grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        DebugLog.d(TAG, "permissions: " + permissions);
        switch (requestCode) {
            // Both codes are handled alike. A grant of the first permission sets startAddDocument;
            // onResume then calls startAddDocument, which checks both again and requests storage
            // next if it is still missing.
            case 103:
            case 104:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startAddDocument = true;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The user has deemed the permission "NEVER ASK AGAIN", so redirect them to settings
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            this.showPermissionDialog = true;
                            DebugLog.d(TAG, "failed permission");
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog(boolean cameraPermissionGranted, boolean storagePermissionGranted) {
        DebugLog.d(TAG, "showPermissionDialog");
        int titleID = R.string.need_storage_permission;
        int sectionID = R.string.allow_storage_access;
        // Both missing gives the combined text, only camera missing gives camera text, and any
        // other case, including both granted, keeps the storage text.
        if (!cameraPermissionGranted && !storagePermissionGranted) {
            titleID = R.string.need_camera_storage_permission;
            sectionID = R.string.allow_camera_storage_access;
        } else if (!cameraPermissionGranted) {
            titleID = R.string.need_camera_permission;
            sectionID = R.string.allow_camera_access;
        }
        dialog.setTitleID(titleID);
        dialog.setSectionID(sectionID);

        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // redirect user to phone's settings
                cameraPermissionUtil.goToSettings(parentActivity);
                dismissPermissionDialog();
            }
        });
        dialog.show(((MainActivity)parentActivity).getSupportFragmentManager(), "DocsFragment PermissionDialog");
    }

    private void dismissPermissionDialog() {
        DebugLog.d(TAG, "dismissPermissionDialog");
        if (dialog != null && dialog.isAdded())
            dialog.dismiss();
    }

    private void startAddDocument() {
        DebugLog.d(TAG,"startAddDocument visible: " + isVisible());
        boolean hasCameraPermission = cameraPermissionUtil.hasPermission(parentActivity);
        boolean hasStoragePermission = storagePermissionUtil.hasPermission(parentActivity);

        // Camera is requested before storage; each onResume after a grant comes back here to
        // request the other one.
        if (hasCameraPermission && hasStoragePermission) {
            DebugLog.d(TAG,"startAddDocument has both");
            // Continue with activity
            Intent intentMessageActivity = new Intent(parentActivity, AddDocumentActivity.class);
            startActivityForResult(intentMessageActivity, 3002);
        } else if (!hasCameraPermission) {
            DebugLog.d(TAG,"startAddDocument no camera: " + parentActivity);
            cameraPermissionUtil.permissionCheck(this, parentActivity);
        } else {
            DebugLog.d(TAG,"startAddDocument no storage: " + parentActivity);
            storagePermissionUtil.permissionCheck(this, parentActivity);
        }
    }

    private void loadDocumentsFromDatabase() {
        final List<Document> tempDocs = GlobalData.getInstance().getDocuments(parentActivity);
        docs.clear();
        // show at most 500 documents
        docs.addAll(tempDocs.subList(0, tempDocs.size() <= 500 ? tempDocs.size() : 500));
        // An empty result swaps in the no-documents layout.
        if (docs.size() == 0) {
            noDocsView.setVisibility(View.VISIBLE);
            docsView.setVisibility(View.GONE);
        }
        else{
            noDocsView.setVisibility(View.GONE);
            docsView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    // ------------------------------------ Action Mode Callback ---------------------------------
    // -------------------------------------------------------------------------------------------
    public final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode (final ActionMode mode, Menu menu) {
            DebugLog.i(TAG, "onCreateActionMode");

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.documents_action_mode_menu, menu);

            // send button
            MenuItem sendItem = menu.findItem(R.id.menu_item_send);
            // Sends every checked document's offline id. startActivity is used, so no result
            // returns and the selection stays until the action mode ends.
            View actionView = sendItem.getActionView();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.d(TAG, "onClick: " + mode.getTitle() + "  " + mode.getSubtitle());

                    Intent intentMessageActivity = new Intent(parentActivity, SendDocumentActivity.class);
                    intentMessageActivity.putExtra("extra_selected_doc_ids", adapter.getCheckedOfflineIDs());
                    startActivity(intentMessageActivity);
                }
            });

            // The add button and the sliding menu's swipe are disabled while rows are being
            // selected.
            if (fabMenu != null)
                fabMenu.setVisibility(View.GONE);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE); // no interactions to detect the swipe menu action

            return true;
        }

        @Override
        public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
            // False tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
            // Method is left intentionally blank
            return true;
        }

        @Override
        public void onDestroyActionMode (ActionMode mode) {
            // Ending the action mode clears every check and restores the add button and
            // full-screen swipe.
            adapter.unCheckAll();

            if (fabMenu != null)
                fabMenu.setVisibility(View.VISIBLE);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); // all screen swipe menu action
        }
    }
}
