/*
 * Dialog listing the approval state of each driver on a multidriver log suggestion. newInstance
 * stores the suggestion in the arguments, onCreateDialog reads it back into the field, and
 * onCreateView, which the dialog framework calls after onCreateDialog, builds one row for the
 * current user and one for each other driver found locally. The inherited title, icon and button
 * views are hidden, so only the rows and an OK button remain.
 */
package com.valdelia.android.view.logs.log.suggestion;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valdelia.android.R;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.custom.KTTextView;

public class PendingDriverApprovalDialogFragment extends BaseDialogFragment
{
	//=========================================================================================
	// Log Constants
	//=========================================================================================
	private static final String TAG = "PendingDriverApprovalDialogFragment";

	//=========================================================================================
	// Layout Variables
	//=========================================================================================
	LogSuggestion logSuggestion;
	User user;

	// return an instance of the view
	public static PendingDriverApprovalDialogFragment newInstance( LogSuggestion logSuggestion ) {
		PendingDriverApprovalDialogFragment fragment = new PendingDriverApprovalDialogFragment();

		// save variables
		Bundle bundle = new Bundle();
		bundle.putSerializable( "log_suggestion", logSuggestion );
		// Arguments are kept when the fragment is recreated, and onCreateDialog reads them before
		// looking at any saved state.
		fragment.setArguments( bundle );

		// retain instance
		fragment.setRetainInstance( true );

		// return instance of fragment
		return fragment;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = super.onCreateView( inflater, container, savedInstanceState );

		// set icon
		iconText.setVisibility( View.VISIBLE );
		iconText.setAllCaps( true );
		iconText.setText( R.string.pending_driver_approval );
		iconText.setTypeface( Typeface.create( "sans-serif-medium", Typeface.NORMAL ) );

		// add approved and pending rows
		Context context = new ContextThemeWrapper( parentActivity, R.style.MainTheme );
		// Inflating through a wrapper with MainTheme gives the rows that theme, whatever the host
		// activity's theme is.
		LayoutInflater localInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		user = GlobalData.getInstance().getUser( parentActivity );
		LinearLayout titleLayout = (LinearLayout) rootView.findViewById( R.id.titleLayout );
		// With titleLayout as root the row is attached and the call returns titleLayout itself, so
		// generateRow finds the first name and status views inside it; the current user's row is
		// always marked approved.
		View innerView = localInflater.inflate( R.layout.pending_driver_approval_row, titleLayout );
		generateRow( innerView, user.full_name() + resources.getString( R.string.you ), true );
		// The current user's id is skipped because their row already exists; a driver for whom
		// getDriver returns null gets no row, so the list can be shorter than driver_ids.
		for ( int id : logSuggestion.driver_ids ) {
			if ( id != user.id ) {
				User driver = GlobalData.getInstance().getDriver( parentActivity, id );
				if ( driver != null ) {
					DebugLog.v( TAG, "driver: " + driver.toString() );

					// Later rows are inflated without a parent and added by hand, so each
					// generateRow call sees only its own row.
					innerView = localInflater.inflate( R.layout.pending_driver_approval_row, null );

					generateRow( innerView, driver.full_name(), logSuggestion.has_driver_approval( id ) );

					titleLayout.addView( innerView );
				}
			}
		}

		// remove field not needed
		titleText.setVisibility( View.GONE );
		icon.setVisibility( View.GONE );
		iconLayout.setVisibility( View.GONE );
		buttonLayout.setVisibility( View.GONE );

		// set cancel button text to ok
		cancelButton.setText( R.string.ok );

		return rootView;
	}

	private void generateRow( View innerView, String name, boolean approved ) {
		KTTextView nameText = (KTTextView) innerView.findViewById( R.id.name );
		KTTextView statusText = (KTTextView) innerView.findViewById( R.id.status );

		// set values
		nameText.setText( name );
		// Approved rows show approved text in green; the others show pending in light grey.
		statusText.setTextColor( resources.getColor( approved ? R.color.primary_green : R.color.light_grey_1 ) );
		statusText.setText( approved ? R.string.approved : R.string.pending );
	}

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Dialog dialog = super.onCreateDialog( savedInstanceState );

		// get arguments
		Bundle bundle = getArguments();
		// Arguments take precedence, and saved state is read only when there are none; this runs
		// before onCreateView reads logSuggestion.
		if ( bundle != null ) {
			DebugLog.i( TAG, "onCreateDialog bundle: " + bundle.toString() );
			logSuggestion = (LogSuggestion) bundle.getSerializable( "log_suggestion" );
		} else if ( savedInstanceState != null ) {
			DebugLog.i( TAG, "onCreateDialog savedInstanceState: " + savedInstanceState.toString() );
			logSuggestion = (LogSuggestion) savedInstanceState.getSerializable( "log_suggestion" );
		}

		return dialog;
	}
}
