/*
 * Lists unidentified driving periods as cards and lets the user claim one. updateViews reloads the
 * periods from LogsController, splits them into a today section and an other-days section by
 * today's log bounds, and rebuilds every card. A claim checks the period against the database and
 * the existing events. It then writes copies of its start and end ELD events under the user's id,
 * saves a driving event and odometer records, deactivates the originals, removes the period and
 * rebuilds the list. A shared flag keeps claims from overlapping.
 */
package com.valdelia.android.view.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.ELDOdometerController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DistanceUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.NotificationView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UnidentifiedDrivingSummaryActivity extends BaseFragmentActivity {
    private static final String TAG = UnidentifiedDrivingSummaryActivity.class.getSimpleName();

    /**
     * Header codes passed to generateDrivingPeriodCard: separator hides the header, and the other
     * two choose the today or last-7-days title.
     */
    public static final int HEADER_TYPE_SEPARATOR = 0;
    public static final int HEADER_TYPE_TODAY = 1;
    public static final int HEADER_TYPE_OTHER_DAYS = 2;

    // Views
    LinearLayout cardContainer;
    View noDrivingPeriodsLayout, drivingPeriodsLayout;

    User user;
    /**
     * Replaced on every updateViews; the cards keep references to the period objects they were
     * built from.
     */
    List<DrivingPeriod> drivingPeriods;
    NotificationView notification;

    /**
     * Guards against running two claims at once from rapid taps on different cards.
     */
    AtomicBoolean saving = new AtomicBoolean(false);


    //-----------------------------------------------------------------------------------------------------------
    // Constructor Methods:
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log_unidentified_driving_summary);

        // Setup Navigation Bar: ~~~~~~~~~~~
        TextView title = (TextView) findViewById(R.id.navigationBar).findViewById(R.id.title);
        title.setText(R.string.unidentified_driving);

        // Invisible button:
        findViewById(R.id.navigationBar).findViewById(R.id.button).setVisibility(View.INVISIBLE);

        // Back Button ~~~~~~~~~~~
        findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnidentifiedDrivingSummaryActivity.this.finish();
                }
            });

        // setup all the variables:
        noDrivingPeriodsLayout = findViewById(R.id.noDrivingPeriodsLayout);
        drivingPeriodsLayout = findViewById(R.id.drivingPeriodsLayout);

        // Read once here; the card text uses this user's time zone and unit setting.
        user = GlobalData.getInstance().getUser(this);

        cardContainer = (LinearLayout) findViewById(R.id.cardContainer);

        notification = new NotificationView(this, getLayoutInflater());

        // Builds the list as soon as the views and user are ready.
        updateViews();
    }

    //-----------------------------------------------------------------------------------------------------------
    // Object Methods:
    //
    protected void updateViews() {
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                Context context = getApplicationContext();

                // Reloaded on each call, so after a claim removes a period the rebuilt list no
                // longer shows it.
                drivingPeriods = LogsController.getInstance().getDrivingPeriods(context, true);
                DebugLog.d(TAG, "claim-driving updateViews: " + drivingPeriods, true);

                // With no periods, only the empty-state layout is shown and the list is left as it
                // was.
                if (drivingPeriods.size() == 0) {
                    noDrivingPeriodsLayout.setVisibility(View.VISIBLE);
                    drivingPeriodsLayout.setVisibility(View.GONE);
                    return;
                }

                noDrivingPeriodsLayout.setVisibility(View.GONE);
                drivingPeriodsLayout.setVisibility(View.VISIBLE);

                // The title uses the first period's vehicle, if it is cached. todayLog is
                // dereferenced without a null check below.
                Vehicle vehicle = GlobalData.getInstance().getVehicle(context, drivingPeriods.get(0).vehicle_id);
                // Its start and end times define the today section used in the count below.
                Log todayLog = LogsController.getInstance().getLogForToday(context);

                // set the header title
                TextView titleText = (TextView) findViewById(R.id.titleText);
                titleText.setText(getString(R.string.claim_any_of_the_unidentified_driving_events_for_vehicle) +
                                  (vehicle != null ? vehicle.number : ""));

                // Counts periods whose start lies in [today start, today end). For example, if
                // today's log spans 00:00 to 24:00 and 2 of 5 periods start in that range, this
                // ends at 2 and the other count is 3.
                int numberOfEventsLast7Days = 0;
                for (DrivingPeriod drivingPeriod : drivingPeriods) {
                    if (drivingPeriod.start_time_long() >= todayLog.utc_start_time_long() &&
                        drivingPeriod.start_time_long() < todayLog.utc_end_time_long()) {
                        numberOfEventsLast7Days++;
                    }
                }
                int numberOfEventsPast7Days = drivingPeriods.size() - numberOfEventsLast7Days;

                // show all the driving periods as cards
                cardContainer.removeAllViews();
                // Rebuilds every card from scratch. Headers go on index 0 and on index
                // numberOfEventsLast7Days, so the sections only line up if the list holds today's
                // periods first.
                for (int i = 0; i < drivingPeriods.size(); i++) {
                    DrivingPeriod drivingPeriod = drivingPeriods.get(i);

                    // only show a header on the first card of each section
                    int headerCode = HEADER_TYPE_SEPARATOR;
                    int numberOfHeaderEvents = 0;

                    // With 5 periods and 2 today: card 0 gets the today header with 2, card 2 gets
                    // the other-days header with 3, and the rest get separators. With none today,
                    // card 0 takes the second branch and gets the other-days header with 5.
                    if (i == 0 && numberOfEventsLast7Days >= 1) {
                        headerCode = HEADER_TYPE_TODAY;
                        numberOfHeaderEvents = numberOfEventsLast7Days;
                    } else if (i == numberOfEventsLast7Days &&
                               numberOfEventsPast7Days >= 1) {
                        headerCode = HEADER_TYPE_OTHER_DAYS;
                        numberOfHeaderEvents = numberOfEventsPast7Days;
                    }

                    View card = generateDrivingPeriodCard(drivingPeriod, headerCode, numberOfHeaderEvents);

                    // add it to the card container
                    cardContainer.addView(card);
                }

            }
        });
    }

    @SuppressLint("SetTextI18n")
    private View generateDrivingPeriodCard(final DrivingPeriod drivingPeriod, int headerCode, final int numberOfHeaderEvents) {
        DebugLog.d(TAG, "generateDrivingPeriodCard: " + drivingPeriod.toString());
        // Inflated against cardContainer without attaching, so the layout params are resolved
        // while the caller decides when to add the card.
        View card = getLayoutInflater().inflate(R.layout.log_unidentified_driving_summary_section_layout, cardContainer, false);

        // title text at the top of the card
        TextView headerText = (TextView)card.findViewById(R.id.headerText);
        TextView headerSubText = (TextView)card.findViewById(R.id.headerSubText);

        // the rest of the text in the card
        KTTextView dayOfWeekText = (KTTextView)card.findViewById(R.id.dayOfWeek);
        KTTextView dateTimeText = (KTTextView)card.findViewById(R.id.dateTime);
        KTTextView durationText = (KTTextView)card.findViewById(R.id.duration);
        KTTextView distanceText = (KTTextView)card.findViewById(R.id.distance);
        KTTextView fromText = (KTTextView)card.findViewById(R.id.from);
        KTTextView toText = (KTTextView)card.findViewById(R.id.to);

        // conflict layout
        View conflictLayout = card.findViewById(R.id.conflictLayout);
        TextView conflictText = (TextView)card.findViewById(R.id.conflict);

        // the claim button
        final Button claimDrivingButton = (Button)card.findViewById(R.id.claimDrivingEvent);

        if (headerCode == HEADER_TYPE_SEPARATOR) {
            headerText.setVisibility(View.INVISIBLE);
            headerSubText.setVisibility(View.INVISIBLE);
        } else {
            // Any non-separator code other than today gets the last-7-days title.
            headerText.setText(headerCode == HEADER_TYPE_TODAY ? R.string.today : R.string.last_7_days);
            // Singular or plural label from the count: 1 gives "1 event", 3 gives "3 events".
            headerSubText.setText(numberOfHeaderEvents + " " + getString(numberOfHeaderEvents == 1 ? R.string.event : R.string.events));
        }

        // build the display strings
        dayOfWeekText.setText(DateUtil.displayDayOfWeek(DateUtil.getDate(drivingPeriod.start_time_long()), false));
        // Formatted in the user's time zone and upper-cased with a US locale, then the zone
        // abbreviation is appended.
        dateTimeText.setText(TimeUtil.displayTimeOfDay(drivingPeriod.start_time_long(), "MMM d, h:mm:ss a", user.time_zone).toUpperCase(Locale.US) + " " + user.time_zone_abbreviation);
        // The duration is cast to int before formatting.
        durationText.setText(TimeUtil.getPrettyDuration((int)drivingPeriod.duration(), true));

        // Exactly one fraction digit and at least one integer digit: 12.34 shows as "12.3", and
        // 0.04 as "0.0".
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMinimumIntegerDigits(1);

        // A null distance shows "?". Otherwise the kilometres go through DistanceUtil with the
        // user's unit setting, and the km or mi label follows the same setting.
        distanceText.setText(drivingPeriod.distance_kilometers() == null ? "?" : "" + decimalFormat.format(DistanceUtil.doubleTotal(Double.valueOf(0.0), drivingPeriod.distance_kilometers(), true, user.metric_units)) + " " + getString(user.metric_units ? R.string.km : R.string.mi));

        fromText.setText(drivingPeriod.start_description);
        toText.setText(drivingPeriod.end_description);

        // conflict layout
        conflictLayout.setVisibility(TextUtils.isEmpty(drivingPeriod.conflict) ? View.GONE : View.VISIBLE);
        conflictText.setText(drivingPeriod.conflict);

        // claim button is only shown when there is no conflict
        claimDrivingButton.setVisibility(TextUtils.isEmpty(drivingPeriod.conflict) ? View.VISIBLE : View.GONE);

        claimDrivingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // compareAndSet lets only one claim in at a time. The claim runs synchronously on
                // the UI thread, so the flag is cleared when it returns. On a failed claim the
                // list is not rebuilt, so this card's button stays disabled.
                if (saving.compareAndSet(false, true)) {
                    claimDrivingButton.setEnabled(false);
                    claimDrivingPeriod(drivingPeriod);
                    saving.set(false);
                }
            }
        });

        return card;
    }

    private void claimDrivingPeriod(DrivingPeriod drivingPeriod) {
        DebugLog.d(TAG, "--------------------------------------------------------------------------------");
        DebugLog.d(TAG, "--------------------------------------------------------------------------------");
        DebugLog.i(TAG, "CLAIM DRIVING PERIOD: " + drivingPeriod.toString(), true);

        Context context = getApplicationContext();
        LogsController logsController = LogsController.getInstance();
        User user = GlobalData.getInstance().getUser(context);
        List<Event> events = logsController.getEvents(context, true);
        // The search window reaches 1 past each end of the period, and the result is handed to
        // saveEvent.
        List<Event> sameDayEventsWithBuffer = logsController.getEventsBetweenTimes(events, drivingPeriod.start_time_long() - 1, drivingPeriod.end_time_long() + 1);

        DataManager database = DataManager.getInstance(context);
        // The period refers to its bounding ELD events by offline id; either may be missing from
        // the database.
        ELDEvent drivingELDEvent = database.getELDEventWithOfflineId(drivingPeriod.start_eld_event_offline_id);
        ELDEvent onDutyELDEvent = database.getELDEventWithOfflineId(drivingPeriod.end_eld_event_offline_id);

        // Both checks use the period's own start and end times. Either one blocks the claim, as
        // does a missing ELD event.
        boolean isNonELDEnabledPeriod = logsController.isNonELDEnabledPeriod(context, drivingPeriod.start_time_long(), drivingPeriod.end_time_long());
        boolean hasConflictingDrivingEventBetweenTime = logsController.hasConflictingDrivingEventBetweenTime(drivingPeriod.start_time_long(), drivingPeriod.end_time_long(), events, false);

        // verify everything is good to go
        if (drivingELDEvent == null || onDutyELDEvent == null || isNonELDEnabledPeriod || hasConflictingDrivingEventBetweenTime) {
            // On failure nothing is written; the user sees a message and the reasons are sent as a
            // remote log.
            notification.show(R.string.failed_to_claim_driving_event, true);
            RemoteLogUtil.sendRemoteLog(context, "Unable to claim driving period isNonELDEnabledPeriod: " + isNonELDEnabledPeriod + "  hasConflictingDrivingEventBetweenTime: " + hasConflictingDrivingEventBetweenTime + "  " + drivingPeriod);
        } else {

            //Make a new ELDEvent for the driving and on duty events
            DebugLog.d(TAG, "setting driver_id for eldEvents...");
            // Copies are made so the originals can be kept and deactivated later. Both copies get
            // the current user's id, origin 4 and status 1, and are marked driving and on duty.
            ELDEvent drivingEELDEvent = new ELDEvent(drivingELDEvent);
            drivingEELDEvent.driver_id = user.id;
            drivingEELDEvent.origin = 4;
            drivingEELDEvent.status = 1;
            drivingEELDEvent.set_type_code("driving");

            ELDEvent onDutyEELDEvent = new ELDEvent(onDutyELDEvent);
            onDutyEELDEvent.driver_id = user.id;
            onDutyEELDEvent.origin = 4;
            onDutyEELDEvent.status = 1;
            onDutyEELDEvent.set_type_code("on_duty");

            // INSERT a driving event
            Event drivingEvent = new Event(drivingEELDEvent, user);
            drivingEvent.location = drivingPeriod.start_description;
            // Saves the driving event across the period's time range, passing the on-duty copy as
            // its end and the widened event list for that range.
            logsController.saveEvent(getApplicationContext(), drivingEvent, null, null, sameDayEventsWithBuffer, drivingPeriod.start_time_long(), drivingPeriod.end_time_long(), onDutyEELDEvent, false);

            // create the odometer records for the driving period
            ELDOdometerController.createOdometerFromDrivingPeriod(context, drivingEELDEvent, onDutyEELDEvent);

            // Update the end event location
            Event endEvent = database.getEventAtTime(onDutyELDEvent.time);
            if (endEvent != null) {
                endEvent.location = drivingPeriod.end_description;
                database.upsertEvent(endEvent, "", false);
                DebugLog.d(TAG, "endEvent: " + endEvent.toString());
                onDutyEELDEvent.set_type_code(endEvent.type);
            } else {
                DebugLog.e(TAG, "no event at end time: " + onDutyELDEvent.time);
            }

            // UPSERT the new events
            DebugLog.d(TAG, "--------------------------------------------------------------------------------");
            DebugLog.i(TAG, "upsert driving start: " + drivingEELDEvent.toString(), true);
            DebugLog.i(TAG, "upsert driving end: " + onDutyEELDEvent.toString(), true);
            // The copies are stored before the originals are marked with status 2, as the comment
            // below calls deactivating.
            database.upsert(drivingEELDEvent);
            database.upsert(onDutyEELDEvent);

            // deactivate the original events:
            drivingELDEvent.status = 2;
            onDutyELDEvent.status = 2;

            database.upsert(drivingELDEvent);
            database.upsert(onDutyELDEvent);

            DebugLog.d(TAG, "--------------------------------------------------------------------------------");
            DebugLog.i(TAG, "deactivate driving start: " + drivingELDEvent.toString(), true);
            DebugLog.i(TAG, "deactivate driving end: " + onDutyELDEvent.toString(), true);

            // remove the driving period
            logsController.removeDrivingPeriod(getApplicationContext(), drivingPeriod);

            // update the views
            updateViews();

            notification.show(R.string.driving_event_claimed, R.color.white, R.color.primary_green);
            // Tracking runs only after a successful claim.
            trackClaimedDriving(context, drivingPeriod);
        }

        DebugLog.d(TAG, "--------------------------------------------------------------------------------");
        DebugLog.d(TAG, "--------------------------------------------------------------------------------");
    }

    private void trackClaimedDriving(Context context, DrivingPeriod drivingPeriod) {
        try {
            // Any failure while building or sending the event is caught below, so tracking can
            // never break a claim.
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");

            JSONObject props = new JSONObject();
            // Only non-empty text fields and a positive vehicle id are sent. The vehicle number is
            // added only when that vehicle is cached and has a number.
            if (!TextUtils.isEmpty(drivingPeriod.start_time))
                props.put("Start Time", drivingPeriod.start_time);

            if (!TextUtils.isEmpty(drivingPeriod.end_time))
                props.put("End Time", drivingPeriod.end_time);

            if (!TextUtils.isEmpty(drivingPeriod.start_description))
                props.put("Start Location", drivingPeriod.start_description);

            if (!TextUtils.isEmpty(drivingPeriod.end_description))
                props.put("End Location", drivingPeriod.end_description);

            if (drivingPeriod.vehicle_id > 0) {
                props.put("Vehicle ID", drivingPeriod.vehicle_id);

                Vehicle vehicle = GlobalData.getInstance().getVehicle(context, drivingPeriod.vehicle_id);
                if (vehicle != null && !TextUtils.isEmpty(vehicle.number))
                    props.put("Vehicle Number", vehicle.number);
            }

            mixpanelAPI.track("Claimed Driving Period", props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
