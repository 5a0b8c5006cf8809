/*
 * Tracks how long one ELDMessage has stayed current and runs the stationary prompt flow on
 * background threads. init records a start time in seconds and launches a polling thread. Once a
 * second that thread asks the prompt listener to show a prompt from 300 seconds on, unless the
 * driver chose to continue driving, and at 360 seconds it calls the expire listener and stops.
 * showOnDutyPrompt starts a second polling thread that creates an automatic on-duty event through
 * ELDController after 60 seconds without a response. Each thread runs only while its own random id
 * still equals the shared id field, so clearing or replacing that id ends it.
 */
package com.valdelia.android.view.eld;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.util.DebugLog;

import java.util.UUID;

/**
 * Singleton timer for the current ELDMessage.
 * After 5 minutes the prompt listener is told to show a prompt asking the driver whether they are
 * still driving; after 6 minutes the timer expires and the expire listener is notified.
 *
 * Once the on duty prompt is shown, an automatic DutyStatus.ON_DUTY event is created if the driver
 * does not respond within 1 minute.
 */
public class ELDStationaryTimer {

    private static final String TAG = "ELDStationaryTimer";

    /**
     * Created lazily by getInstance and never reset by this class, so all callers share one timer
     * state.
     */
    private static ELDStationaryTimer singleton;

    private Thread timerThread = null;
    /**
     * Id of the live timer loop; a loop whose captured id no longer equals this exits at its next
     * check.
     */
    private String threadID = null;

    private Thread promptThread = null;
    /**
     * Id of the live prompt loop; dismissOnDutyPrompt clears it together with promptThreadRunning.
     */
    private String promptThreadID = null;
    private boolean promptThreadRunning = false;

    /**
     * Set true by init and cleared by cancelAutomaticOnDuty and stopTimer; read from outside only
     * through canSetAutomaticOnDuty.
     */
    private boolean allowAutomaticOnDuty = false;
    /**
     * Once set, it keeps shouldShowPrompt false until stopTimer resets it, which init also does.
     */
    private boolean continueDriving = false;
    private boolean isRunning = false;

    /**
     * Null means no timer is active, and both polling loops exit once they see null.
     */
    ELDMessage eldMessage = null;

    //the time the eldMessage was sent
    private long eldMessageTime = -1;

    /**
     * Called on the timer thread, not the main thread, at most once per timer run.
     */
    public interface ExpireListener {
        public void timerExpired();
    }
    private ExpireListener expireListener;

    /**
     * Called on the timer thread once per second for as long as shouldShowPrompt holds, so it can
     * fire several times in a row.
     */
    public interface PromptListener {
        public void shouldShowPrompt();
    }
    private PromptListener promptListener;

    public static ELDStationaryTimer getInstance() {
        if(singleton == null) {
            singleton = new ELDStationaryTimer();
        }
        return singleton;
    }

    /**
     * Initialize the timer for an ELDMessage. Stop current timer & start a new timer
     * @param eldMessage
     */
    public void init(ELDMessage eldMessage) {
        DebugLog.i(TAG, "init: " + eldMessage + "  current: " + this.eldMessage);

        // Re-initializing with an equal message keeps the running loop and its start time, so a
        // repeated message does not restart the 300-second count.
        if (eldMessage != null && this.eldMessage != null && eldMessage.equals(this.eldMessage)) {
            DebugLog.e(TAG, "timer already active -- cancelling init...");
            return;
        }

        // stopTimer clears threadID, so any earlier loop exits within a second, and it also drops
        // the expire listener; callers must set the expire listener after init, not before.
        stopTimer("init");
        dismissOnDutyPrompt();

        this.eldMessage = eldMessage;
        // Kept in whole seconds; for example, a start of 1000 s checked at 1300 s gives 300
        // elapsed and the prompt fires.
        this.eldMessageTime = System.currentTimeMillis() / 1000; //milli -> seconds
        allowAutomaticOnDuty = true;

        // A fresh id per run makes a leftover loop from an earlier run fail its id check. With a
        // null message the new loop ends at once.
        threadID = UUID.randomUUID().toString();
        DebugLog.i(TAG, "init stationaryTimer: " + eldMessage + " threadID: " + threadID, true);
        startTimer(threadID);
    }

    public ELDMessage getEldMessage() {
        return eldMessage;
    }

    public void setContinueDriving() {
        DebugLog.d(TAG, "continueDriving");
        continueDriving = true;
    }

    /**
     * Also drops the expire listener, so the timer keeps running to 360 seconds but nobody is
     * notified.
     */
    public void cancelAutomaticOnDuty(String origin) {
        DebugLog.d(TAG, "cancelAutomaticOnDuty: " + origin);
        allowAutomaticOnDuty = false;
        expireListener = null;
    }

    public boolean canSetAutomaticOnDuty() {
        DebugLog.d(TAG, "canSetAutomaticOnDuty: " + allowAutomaticOnDuty);
        return allowAutomaticOnDuty;
    }

    /**
     * Return the time elapsed in seconds
     * @return
     */
    public long elapsedTime() {
        // -1 means no start time is recorded, which is the stopped state set by stopTimer.
        long elapsed = -1;
        if (eldMessageTime != -1) {
            elapsed = (System.currentTimeMillis() / 1000) - eldMessageTime;
        }
        return elapsed;
    }

    /**
     * Return TRUE if we should show a prompt, false otherwise
     * @return
     */
    public boolean shouldShowPrompt() {
        long threshold = 60 * 5; // 5 min stationary time
        // When stopped, elapsed is -1 and below 300, so no prompt is requested.
        return elapsedTime() >= threshold && !continueDriving;
    }

    /**
     * Returns TRUE if we have expired, false otherwise
     * @return
     */
    public boolean isExpired() {
        long elapsed = elapsedTime();
        long threshold = 60 * 6; // 5 min stationary time + 1 min prompt countdown
        // Example: 359 seconds is not expired, 360 is.
        return elapsed != -1 && elapsed >= threshold;
    }


    /**
     * Begin looping to check timeout
     */
    private synchronized void startTimer(final String id) {
        DebugLog.v(TAG, "startTimer: " + id);
        isRunning = true;
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while the timer is running, this run's id is still current,
                // the 360 seconds have not passed and a message is set.
                while (isRunning && TextUtils.equals(id, threadID) && !isExpired() && eldMessage != null) {
                    try {
                        // Sleeping first means the first check comes one second after start; an
                        // interrupt is only logged and the loop goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (shouldShowPrompt()) {
                        DebugLog.d(TAG, "show prompt...");
                        // The listener is copied to a local so that a setter clearing the field
                        // between the null check and the call cannot cause a call on null.
                        final PromptListener prompt = promptListener;
                        if (prompt != null) {
                            prompt.shouldShowPrompt();
                        }
                    }
                    if (isExpired()) { // if expired
                        DebugLog.d(TAG, "expired...");
                        final ExpireListener expire = expireListener;
                        if (expire != null) {
                            expire.timerExpired();
                        }
                        // Leaving after notifying means expiry is reported once per run.
                        break;
                    }
                }
                DebugLog.d(TAG, "timer stopped: " + id);
            }
        });
        timerThread.start();
    }

    /**
     * Cancel all pending timers
     */
    public void stopTimer(String origin) {
        DebugLog.v(TAG, "stopTimer: " + origin + "  " + threadID, true);
        // Returns every field to its no-timer value and also ends any prompt loop.
        isRunning = false;
        threadID = null;
        timerThread = null;
        continueDriving = false;
        eldMessage = null;
        eldMessageTime = -1;
        allowAutomaticOnDuty = false;
        setExpireListener(null);
        dismissOnDutyPrompt();
    }

    public void showOnDutyPrompt(final Context context) {
        // Same 300-second rule as the timer loop; at 299 seconds, or after continue driving, no
        // countdown starts.
        if (!shouldShowPrompt()) {
            DebugLog.w(TAG, "not enough elapsed time to show onDuty prompt or continueDriving: " + continueDriving);
            return;
        }

        // Turning off automatic on duty and dropping the expire listener leaves the 60-second
        // countdown below as the only path to an on-duty event.
        cancelAutomaticOnDuty("show on duty prompt");

        promptThreadID = UUID.randomUUID().toString();
        final String id = promptThreadID;
        // Measured from when the prompt is shown, not from when the message arrived.
        final long start = System.currentTimeMillis() / 1000;
        DebugLog.i(TAG, "showOnDutyPrompt: " + id + "  " + eldMessage, true);
        promptThreadRunning = true;

        promptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when the prompt is dismissed, when stopTimer clears the message, or when a
                // later call replaces promptThreadID.
                while (promptThreadRunning && TextUtils.equals(id, promptThreadID) && eldMessage != null) {
                    final ELDMessage message = eldMessage;
                    long elapsed = (System.currentTimeMillis() / 1000) - start;
                    DebugLog.v(TAG, "onDuty elapsed: " + elapsed);
                    // At 60 seconds the event is created and dismissOnDutyPrompt clears the id, so
                    // the loop exits after its sleep and the event is made once.
                    if (elapsed >= 60 && message != null) { // if no respond in 1 min, set to ON_DUTY
                        ELDController.getInstance().createAutomaticOnDutyEvent(context.getApplicationContext(), message, null, "on duty prompt expired " + id);
                        dismissOnDutyPrompt();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch(Exception e) {}
                }
            }
        });
        promptThread.start();
    }

    public void dismissOnDutyPrompt() {
        DebugLog.d(TAG, "dismissOnDutyPrompt: " + promptThreadID + "  promptThreadRunning: " + promptThreadRunning);
        promptThreadID = null;
        promptThreadRunning = false;
    }

    public void setExpireListener(ExpireListener expireListener) {
        this.expireListener = expireListener;
    }

    public void setPromptListener(PromptListener promptListener) {
        this.promptListener = promptListener;
    }

}
