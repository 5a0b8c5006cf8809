/*
 * Shows a pending log edit suggestion as two pages, suggested and original, and lets the driver
 * approve or reject it. onCreate restores the LogSuggestion, builds the title, pager and buttons,
 * then calls getLogSuggestion, which fetches the full suggestion, renders both log sets to HTML
 * and swaps in a filled adapter. Approve and reject each ask for confirmation, show the saving
 * dialog and call the API; a cancelled flag shared with the saving dialog makes late responses do
 * nothing. A successful approval then refreshes log data through getLogData before the activity
 * finishes.
 */
package com.valdelia.android.view.logs.log.suggestion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.ViewPageIndicator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogSuggestionActivity extends BaseFragmentActivity
{
	//=========================================================================================
	// Debug Variables
	//=========================================================================================
	private static final String TAG = "LogSuggestionActivity";

	//=========================================================================================
	// Layout Variables
	//=========================================================================================
	LogSuggestion logSuggestion;
	KTViewPager viewPager;
	ViewPageIndicator viewPageIndicator;
	LogSuggestionAdapter adapter;
	/**
	 * savingFragment covers the approve and reject requests, and its cancel button only sets
	 * cancelled; loadingFragment covers the initial fetch, and its cancel button leaves the
	 * screen.
	 */
	SyncLogSuggestionDialogFragment savingFragment, loadingFragment;
	/**
	 * Set true by the saving dialog's cancel button and reset to false just before each approve or
	 * reject request, so only a response that arrives after a cancel is dropped.
	 */
	boolean cancelled=false;
	public int count = 0;
	/**
	 * Counts failed log data refreshes after an approval; it is reset to 0 in each approve
	 * response and checked in getLogData to allow a single retry.
	 */
	public int retryCount = 0;
	/**
	 * Both stay null until getLogSuggestion parses the server response, so the adapter built in
	 * onCreate starts without either HTML string.
	 */
	String originalHtml, suggestedHtml;

	//=========================================================================================
	// Override Functions
	//=========================================================================================

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activity_log_suggestion );

		// restore data
		Bundle bundle = null;
		// A saved state wins over the launching intent, so a recreated activity reloads the
		// suggestion that onSaveInstanceState stored under the same key.
		if ( savedInstanceState != null ) {
			bundle = savedInstanceState;
		} else if ( getIntent().getExtras() != null ) {
			bundle = getIntent().getExtras();
		}
		if ( bundle != null ) {
			logSuggestion = (LogSuggestion) bundle.getSerializable( "extra_log_suggestion" );
		}
		DebugLog.d( TAG, "onCreate logSuggestion: " + logSuggestion.toString() );

		// get title
		String title;
		// log_dates must hold at least one entry. With one date the title is the day of week and
		// the short date; with more it runs from the first entry to the last, so for three dates
		// the middle one is not shown.
		String date = logSuggestion.log_dates.get( 0 );
		if ( logSuggestion.log_dates.size() == 1 ) {
			title = DateUtil.displayDayOfWeek( date, true ) + " | " + DateUtil.displayMonthAndDayShort( date );
		} else {
			title = DateUtil.displayMonthAndDayShort( date ).toUpperCase( Locale.US ) + " - ";
			String date1 = logSuggestion.log_dates.get( logSuggestion.log_dates.size() - 1 );
			title += DateUtil.displayMonthAndDayShort( date1 );
		}
		title = title.toUpperCase( Locale.US );

		// set action bar
		View actionbar = findViewById( R.id.navigationBar );
		TextView titleView = (TextView) actionbar.findViewById( R.id.title );
		titleView.setText( title );
		actionbar.findViewById( R.id.backButtonContainer ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// finish cancelled
				finishCancel();
			}
		} );

		// generate adapter
		adapter = new LogSuggestionAdapter( getSupportFragmentManager(),
				getResources().getStringArray( R.array.log_suggestion_activity_tabs ),
				originalHtml, suggestedHtml );
		viewPager = (KTViewPager) findViewById( R.id.pager );
		viewPager.setAdapter( adapter );
		// A limit of 1 keeps the neighbouring page alive, and with only two pages both fragments
		// stay created while swiping.
		viewPager.setOffscreenPageLimit( 1 );

		// generate indicator
		viewPageIndicator = (ViewPageIndicator) findViewById( R.id.viewPageIndicator );
		viewPageIndicator.setViewPager( viewPager );

		// if the current user already approved a multidriver suggestion, hide the reject and approve buttons
		User currentUser = GlobalData.getInstance().getUser( this );
		// Only multidriver suggestions are checked here; a user whose approval is already recorded
		// sees neither button, so they cannot act on it again while other drivers are still
		// pending.
		if ( currentUser != null && logSuggestion.requires_multidriver_approval() &&
				logSuggestion.has_driver_approval( currentUser.id ) ) {
			findViewById( R.id.fabReject ).setVisibility( View.GONE );
			findViewById( R.id.fabApprove ).setVisibility( View.GONE );
		}

		// reject button listener
		findViewById( R.id.fabReject ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				// Confirm with user
				final KTDialogFragment f = KTDialogFragment.newInstance( R.string.are_you_sure_you_want_to_reject_the_suggested_edits,
						0,
						R.string.yes,
						R.string.no );
				f.setIconID( -1 );
				f.show( getSupportFragmentManager(), "confirm_reject" );
				f.setButtonClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						if ( f.isAdded() ) {
							f.dismiss();
						}

						// savingFragment is assigned further down in onCreate, but this runs on a
						// click, by which time onCreate has finished and the field is set.
						savingFragment.show( getSupportFragmentManager(), "reject" );

						cancelled = false;

						// reject log suggestion
						APIClient.getInstance( getApplicationContext() ).
								rejectLogSuggestion( logSuggestion.id, new APICallback() {
									@Override
									public void callback( HTTPResponseObject response ) {
										// if cancelled, do not update
										if ( cancelled ) {
											return;
										}

										// On 200 or 201 the suggestion leaves the cached list and
										// the activity finishes with OK; any other code, including
										// 0, shows the network error dialog, whose OK button ends
										// with finishCancel.
										switch ( response.statusCode ) {
											case 200:
											case 201:
												LogsController.getInstance().removeLogEditSuggestion( logSuggestion );

												finishOK();

												break;
											default:
												// generic error
												showNetworkErrorDialog();
												break;
										}
									}
								} );
					}
				} );
			}
		} );

		// accepted button listener
		findViewById( R.id.fabApprove ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {

				// Confirm with user
				final KTDialogFragment f = KTDialogFragment.newInstance( R.string.are_you_sure_you_want_to_approve_the_suggested_edits,
						0,
						R.string.yes,
						R.string.no );
				f.setIconID( -1 );
				f.show( getSupportFragmentManager(), "confirm_approve" );
				f.setButtonClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						if ( f.isAdded() ) {
							f.dismiss();
						}

						savingFragment.show( getSupportFragmentManager(), "approve" );

						cancelled = false;

						APIClient.getInstance( getApplicationContext() ).
								approveLogSuggestion( logSuggestion.id, new APICallback() {
									@Override
									public void callback( HTTPResponseObject response ) {
										// if cancelled, do not update
										if ( cancelled ) {
											return;
										}

										// Each approval response starts a fresh retry budget for
										// the log data refresh that follows.
										retryCount = 0;

										switch ( response.statusCode ) {
											case 200:  // OK
											case 201:  // Created

												// remove from cache
												LogsController.getInstance().removeLogEditSuggestion( logSuggestion );

												// The approve status is handed to getLogData, which
												// finishes with OK only when this status was 200 and
												// the refresh then succeeds; after a 201 the
												// successful refresh reaches the error dialog
												// instead.
												getLogData( response.statusCode );
												break;
											case 0: // network error, retry
												// On 0 the suggestion stays cached and a refresh
												// still runs, but because 0 is passed on, a
												// successful refresh leads to the network error
												// dialog rather than finishOK.
												getLogData( response.statusCode );

												break;
											// Any other status drops the suggestion from the cache
											// and shows a message whose OK button leaves with
											// finishCancel.
											default:
												// error, delete log edit suggestion
												LogsController.getInstance().removeLogEditSuggestion( logSuggestion );

												final KTDialogFragment fragment = KTDialogFragment.newInstance( 0,
														getResources().getString( R.string.unable_to_approve_log_suggestion ),
														0,
														R.string.ok );
												fragment.show( getSupportFragmentManager(), "unable_to_approve" );
												fragment.setCancelButtonClickListener( new View.OnClickListener() {
													@Override
													public void onClick( View v ) {
														if ( fragment.isAdded() ) {
															fragment.dismiss();
														}

														finishCancel();
													}
												} );
												break;
										}
									}
								} );
					}
				} );
			}
		} );

		// saving fragment
		savingFragment = SyncLogSuggestionDialogFragment.newInstance();
		// Cancelling only marks the pending request and closes this dialog; the activity stays
		// open and the request's callback still runs but returns early.
		savingFragment.setCancelButtonClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				cancelled = true;
				if ( savingFragment.isAdded() ) {
					savingFragment.dismiss();
				}
			}
		} );

		// generate loading fragment
		loadingFragment = SyncLogSuggestionDialogFragment.newInstance();
		// Shown at once and left up until getLogSuggestion builds the pages and dismisses it;
		// cancelling it leaves the screen instead of waiting.
		loadingFragment.show( getSupportFragmentManager(), "sync_log_suggestion" );
		loadingFragment.setCancelButtonClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				finishCancel();
			}
		} );

		// get log suggestion data
		getLogSuggestion();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Saved under the key onCreate reads first; the HTML strings and counters are not saved,
		// so a recreated activity fetches them again.
		outState.putSerializable( "extra_log_suggestion", logSuggestion );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stop logdata thread
		LogDataController.getInstance().stopLogDataThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogDataController.getInstance().stopLogDataThread();
	}

	//=========================================================================================
	// Network Related Functions
	//=========================================================================================

	// show network error dialog
	private void showNetworkErrorDialog() {
		DebugLog.d( TAG, "showNetworkErrorDialog" );

		// Closes the saving dialog first so the error message is not left behind it; the loading
		// dialog is not touched here.
		if ( savingFragment != null && savingFragment.isAdded() ) {
			savingFragment.dismiss();
		}

		// Show error message to user
		final KTDialogFragment fragment = KTDialogFragment.newInstance( 0,
				R.string.unable_to_connect_to_the_internet,
				0,
				R.string.ok );
		fragment.show( getSupportFragmentManager(), "network_error" );
		fragment.setCancelButtonClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( fragment.isAdded() ) {
					fragment.dismiss();
				}

				// Every path through this dialog ends the activity as cancelled.
				finishCancel();
			}
		} );
	}

	/**
	 * GET LOG SUGGESTION DATA FROM SERVER
	 */
	private void getLogSuggestion() {
		// Without a connection no request is made, and the error dialog ends the screen.
		if ( !DeviceUtil.isNetworkAvailable( this ) ) {
			showNetworkErrorDialog();
		} else {
			APIClient.getInstance( LogSuggestionActivity.this ).
					getLogSuggestion( logSuggestion.id, new APICallback() {
						public void callback( HTTPResponseObject response ) {
							switch ( response.statusCode ) {
								case 0:
									showNetworkErrorDialog();
									break;
								case 200:
									// Success
								case 201:
									// Success
									try {
										// parse JSON
										JSONObject jsonObject = new JSONObject( response.response ).getJSONObject( "log_suggestion" );
										// The parsed copy is used only for its status and the two
										// log sets; approve, reject and cache removal keep using
										// the field logSuggestion.
										LogSuggestion l = APIDataParser.getLogSuggestionFromJSON( jsonObject );
										DebugLog.d( TAG, "logSuggestion: " + logSuggestion.toString() );
										DebugLog.d( TAG, "logSuggestion response: " + l.toString() );

										// Any status other than "suggested" removes the cached
										// entry, shows that status appended to the message, and
										// leaves with finishCancel once OK is pressed.
										if ( !TextUtils.equals( l.status, "suggested" ) ) {
											// delete from cache
											LogsController.getInstance().removeLogEditSuggestion( logSuggestion );

											// no longer suggested
											final KTDialogFragment fragment = KTDialogFragment.newInstance( 0,
													getResources().getString( R.string.the_log_edit_suggestion_has_been ) + l.status,
													0,
													R.string.ok );
											// delete from cache
											LogsController.getInstance().removeLogEditSuggestion( logSuggestion );
											fragment.show( getSupportFragmentManager(), "status_not_suggested" );
											fragment.setCancelButtonClickListener( new View.OnClickListener() {
												@Override
												public void onClick( View v ) {
													if ( fragment.isAdded() ) {
														fragment.dismiss();
													}

													finishCancel();
												}
											} );
											return;
										}

										// get original logs json
										JSONObject originalLogs = jsonObject.getJSONObject( "original_logs_json" );
										// Each log set holds a LOGS_JSON_OBJECT array plus
										// SETTINGS_JSON_OBJECT and LOG_SUGGESTIONS_JSON_OBJECT
										// objects; each is printed with an indent of 2 and passed
										// as text to generateLogHTML along with the PDF digest
										// file. A missing key throws into the catch below.
										JSONArray logsJSONArray = originalLogs.getJSONArray( "LOGS_JSON_OBJECT" );
										String logsJSON = logsJSONArray.toString( 2 );
										JSONObject settingsJSON = originalLogs.getJSONObject( "SETTINGS_JSON_OBJECT" );
										String logSettingsJSON = settingsJSON.toString( 2 );
										JSONObject logSuggestionsJSON = originalLogs.getJSONObject( "LOG_SUGGESTIONS_JSON_OBJECT" );
										String logRuggestionsJSON = logSuggestionsJSON.toString( 2 );

										// get new html
										originalHtml = LogsController.getInstance().generateLogHTML(
												APIHelper.getPdfDigestFile( getApplicationContext() ),
												logsJSON,
												logSettingsJSON,
												logRuggestionsJSON );

										// get suggested logs json
										JSONObject suggestedLogs = jsonObject.getJSONObject( "suggested_logs_json" );
										// The same three parts are read from suggested_logs_json,
										// reusing the locals, to build the HTML shown on the first
										// page.
										logsJSONArray = suggestedLogs.getJSONArray( "LOGS_JSON_OBJECT" );
										logsJSON = logsJSONArray.toString( 2 );
										settingsJSON = suggestedLogs.getJSONObject( "SETTINGS_JSON_OBJECT" );
										logSettingsJSON = settingsJSON.toString( 2 );
										logSuggestionsJSON = suggestedLogs.getJSONObject( "LOG_SUGGESTIONS_JSON_OBJECT" );
										logRuggestionsJSON = logSuggestionsJSON.toString( 2 );

										// get new html
										suggestedHtml = LogsController.getInstance().generateLogHTML(
												APIHelper.getPdfDigestFile( getApplicationContext() ),
												logsJSON,
												logSettingsJSON,
												logRuggestionsJSON );

										// The view work is posted to the UI thread so the adapter
										// swap runs there, whichever thread delivers this
										// callback.
										runOnUiThread( new Runnable() {
											@Override
											public void run() {
												// create new viewpager
												adapter = new LogSuggestionAdapter( getSupportFragmentManager(),
														getResources().getStringArray( R.array.log_suggestion_activity_tabs ),
														originalHtml,
														suggestedHtml );
												// A new adapter is needed because the one from
												// onCreate took the HTML strings when they were
												// still null.
												viewPager.setAdapter( adapter );
												viewPageIndicator.setViewPager( viewPager );
												adapter.notifyDataSetChanged();
												viewPager.postInvalidate();
												// The loading dialog closes 1000 ms after the swap,
												// and only if it is still attached by then.
												viewPager.postDelayed( new Runnable() {
													@Override
													public void run() {
														if ( loadingFragment.isAdded() ) {
															loadingFragment.dismiss();
														}
													}
												}, 1000L );
											}
										} );
									} catch ( Exception e ) {
										// A parse failure is only printed; no dialog is shown or
										// dismissed on this path.
										e.printStackTrace();
									}
									break;
								// 404 means the suggestion was deleted on the server, so the
								// cached entry is removed and the message leads to finishCancel.
								case 404:
									// log suggestion deleted
									// delete from cache
									LogsController.getInstance().removeLogEditSuggestion( logSuggestion );

									final KTDialogFragment fragment = KTDialogFragment.newInstance( 0,
											getResources().getString( R.string.the_log_edit_suggestion_has_been_deleted ),
											0,
											R.string.ok );
									fragment.show( getSupportFragmentManager(), "log_suggestion_deleted" );
									fragment.setCancelButtonClickListener( new View.OnClickListener() {
										@Override
										public void onClick( View v ) {
											if ( fragment.isAdded() ) {
												fragment.dismiss();
											}

											finishCancel();
										}
									} );
									break;
							}
						}
					} );
		}
	}

	/**
	 * GET LOG DATA FROM SERVER
	 */
	private void getLogData( final int statusCode ) {
		// statusCode is the approve response code and is passed unchanged through every retry.
		if ( !DeviceUtil.isNetworkAvailable( this ) ) {
			showNetworkErrorDialog();
		} else {
			LogDataController.getInstance().startLogDataThread( getApplicationContext() );
			// Starts the log data thread and queues a full log data request tagged with the
			// suggestion id; the listener set next receives the results.
			LogDataController.getInstance().addLogDataQueue(
					"full_get_log_data_ignore_locations", "approve_log_suggestion_" + logSuggestion.id );
			LogDataController.getInstance().setLogDataCallbackListener( new LogDataController.LogDataCallback() {
				@Override
				public void logDataCallback( String event, boolean dataUpdated, HTTPResponseObject response ) {
					// Events other than "get_log_data" queue the same request again, so the
					// listener keeps asking until a get_log_data event arrives.
					if ( TextUtils.equals( event, "get_log_data" ) ) {
						switch ( response.statusCode ) {
							case 0:  // Internet connection error
								// With retryCount starting at 0, the first failure makes it 1 and
								// retries; the second makes it 2 and shows the error dialog,
								// giving one retry per approval.
								retryCount++;
								if ( retryCount < 2 ) {
									getLogData( statusCode );
								} else {
									showNetworkErrorDialog();
								}

								break;
							// A successful refresh finishes with OK only when the approval itself
							// returned 200; after 0 or 201 it shows the network error dialog.
							case 200:
								// Success

								if ( statusCode == 200 ) {
									// if first rest call was successful, just return
									finishOK();
								} else {
									showNetworkErrorDialog();
								}
								break;
							// Handled the same way as 200.
							case 201:
								// Created

								if ( statusCode == 200 ) {
									// if first rest call was successful, just return
									finishOK();
								} else {
									showNetworkErrorDialog();
								}
								break;
						}
					} else {
						LogDataController.getInstance().addLogDataQueue(
								"full_get_log_data_ignore_locations",
								"approve_log_suggestion_" + logSuggestion.id );
					}
				}
			} );
		}
	}

	//=========================================================================================
	// Adapter Class
	//=========================================================================================
	public class LogSuggestionAdapter extends PagerAdapter {

		/**
		 * titles fixes the page count; fragments caches one fragment per title, filled lazily by
		 * getItem.
		 */
		String[] titles;
		Fragment[] fragments;
		String originalHtml, suggestedHtml;

		public LogSuggestionAdapter( FragmentManager fm, String[] titles, String originalHtml, String suggestedHtml ) {
			super( fm );
			this.titles = titles;
			this.fragments = new Fragment[titles.length];
			this.originalHtml = originalHtml;
			this.suggestedHtml = suggestedHtml;
		}

		@Override
		public Fragment getItem( int i ) {
			// get the fragment of the page
			if ( fragments[i] != null ) {
				return fragments[i];
			} else {
				// Page 0 shows the suggested HTML and page 1 the original; an index of 2 or more
				// stays null, so only two pages get content.
				switch ( i ) {
					case 0:
						fragments[i] = LogSuggestionFragment.newInstance( suggestedHtml );
						break;
					case 1:
						fragments[i] = LogSuggestionFragment.newInstance( originalHtml );

						break;
				}

				return fragments[i];
			}
		}

		/**
		 * The index is taken modulo the title count, so with two titles an index of 3 gets the
		 * second title.
		 */
		@Override
		public CharSequence getPageTitle( int i ) {
			// Generate title based on position
			return titles[i % titles.length];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public String getErrorText( int i ) {
			// No page has error text.
			return null;
		}
	}
}
