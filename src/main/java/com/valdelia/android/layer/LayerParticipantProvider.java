/*
 * Keeps a map from user id string to participant, built from GlobalData's cached dispatchers and,
 * unless drivers are excluded, its cached drivers, plus the current user. The constructor fills
 * the map at once. refreshData asks the API for both lists and rebuilds only after both calls
 * answer. Each rebuild clears and refills the map, then posts the map to the registered listeners
 * on the main thread. Reads and rebuilds lock on the map itself, so a lookup never sees a
 * half-built map.
 */
package com.valdelia.android.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LayerParticipantProvider implements ParticipantProvider {
    private static final String TAG = "LayerParticipantProvider";

    /**
     * A concurrent queue lets the main-thread notification loop iterate while other threads add or
     * remove listeners.
     */
    private final Queue<ParticipantListener> participantListeners = new ConcurrentLinkedQueue<ParticipantListener>();
    /**
     * Keys are decimal user ids, matching LayerParticipant.getId and what getParticipant expects.
     */
    private final Map<String, Participant> participantMap = new HashMap<String, Participant>();

    // set this to true to leave deactivated users out of the participant list
    private boolean activeOnly = false;

    // set this to true if you don't want to return drivers in the participant list
    private boolean excludeDrivers = false;

    private Context context;

    /**
     * Set true when a rebuild starts and false when it ends, so a rebuild runs only while none is
     * marked in progress.
     */
    private final AtomicBoolean isFetching = new AtomicBoolean(false);

    /*
        Pass in an optional boolean that will filter the participant list
     */
    public LayerParticipantProvider(Context context) {
        this(context, false, false);
    }

    /**
     * Builds the map right away, so it is empty only if no user is logged in yet.
     */
    public LayerParticipantProvider(Context context, boolean activeOnly, boolean excludeDrivers){
        this.context = context;
        this.activeOnly = activeOnly;
        this.excludeDrivers = excludeDrivers;
        fetchData();
    }

    /*
        Refresh the list of participants by making API calls to force the users in GlobalData to reset
     */
    public void refreshData() {
        User user = GlobalData.getInstance().getUser(context);
        // The counter starts at 2 and each callback decrements it, whatever its status code. Only
        // the second callback to return sees 0 and rebuilds, so the map is rebuilt once, after
        // both lists have been refreshed.
        final AtomicInteger numTasks = new AtomicInteger(2); //we have to ensure we have 2 API calls return before refreshing participants list

        APIClient.getInstance(context).getCompanyDispatchers(context, user.company_connection.company.id, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject httpResponseObject) {
                int result = numTasks.decrementAndGet();
                if (result <= 0) {
                    DebugLog.d(TAG, "refreshData: 0 tasks in getCompanyDispatchers");
                    fetchData();
                }
            }
        });

        APIClient.getInstance(context).getCompanyDrivers(context, user.company_connection.company.id, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject httpResponseObject) {
                int result = numTasks.decrementAndGet();
                if (result <= 0) {
                    DebugLog.d(TAG, "refreshData: 0 tasks in getCompanyDrivers");
                    fetchData();
                }
            }
        });

    }

    /*
        Method to fetch the data from GlobalData. If activeOnly is true, deactivated users are left out.
        If excludeDrivers is true, don't store their info into the participant map
     */
    private void fetchData() {
        DebugLog.d(TAG, "fetching data");

        synchronized(participantMap){
            User user = GlobalData.getInstance().getUser(context);
            // With no logged-in user the map is left as it was and listeners are not told.
            if(user != null && isFetching.compareAndSet(false, true)){

                // Drivers are appended to the list returned for dispatchers, and a user in both
                // lists keeps only one map entry.
                List<User> all = GlobalData.getInstance().getCompanyDispatchers(context);

                if (!excludeDrivers) {
                    List<User> drivers = GlobalData.getInstance().getCompanyDrivers(context);
                    all.addAll(drivers);
                }

                this.setParticipants(all, user);
            }
        }
    }

    private LayerParticipantProvider setParticipants(List<User> userList, User currentUser) {
        synchronized (participantMap) {
            // Clearing first drops users who have left both lists since the last rebuild.
            participantMap.clear();
            for (User user : userList) {

                if (user != null) {
                    // The status must equal "deactivated" exactly, case included. A null status
                    // counts as active.
                    if (activeOnly && user.status != null && user.status.equals("deactivated")) {
                        continue;
                    }
                    participantMap.put(Integer.toString(user.id), new LayerParticipant(user));
                }
            }
            //Add current user at the end so its entry replaces any copy from the lists
            participantMap.put(Integer.toString(currentUser.id), new LayerParticipant(currentUser));
            // The current user is added after the filters, so they appear even when deactivated or
            // a driver.
            alertParticipantsUpdated(participantMap);
            isFetching.set(false);

            return this;
        }
    }

    public interface ParticipantListener {
        void onParticipantsUpdated(LayerParticipantProvider provider, Map<String, Participant> participants);
    }

    @Override
    public Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result) {
        synchronized (participantMap) {
            // With no result map given, a new one is created and returned.
            if (result == null) result = new HashMap<String, Participant>();
            // A null filter copies every participant into result. Otherwise each known participant
            // is added on a match and removed on a miss, while result entries with ids not in this
            // map are left alone.
            if (filter == null) {
                result.putAll(participantMap);
            } else {
                Locale locale = Locale.getDefault();
                // Both the filter and the names are lowercased in the default locale, so "ANN"
                // matches "Joanna Smith".
                filter = filter.toLowerCase(locale);
                for (Participant participant : participantMap.values()) {
                    boolean matches = false;
                    if(participant.getName() != null && participant.getName().toLowerCase(locale).contains(filter)) {
                        matches = true;
                    }
                    else if(participant instanceof LayerParticipant) {
                        if(((LayerParticipant) participant).getUsername() != null && ((LayerParticipant) participant).getUsername().toLowerCase(locale).contains(filter)) {
                            matches = true;
                        }
                    }

                    if (matches) {
                        result.put(participant.getId(), participant);
                    }
                    else {
                        result.remove(participant.getId());
                    }
                }
            }
            return result;
        }
    }

    @Override
    public Participant getParticipant(String userId) {
        synchronized (participantMap) {
            // Returns null for an unknown id.
            return participantMap.get(userId);
        }
    }

    public ParticipantListener addParticipantListener(ParticipantListener listener) {
        // Duplicates are detected with equals, so a listener added twice is notified once.
        if (!participantListeners.contains(listener)) participantListeners.add(listener);
        return listener;
    }

    public LayerParticipantProvider removeParticipantListener(ParticipantListener listener) {
        participantListeners.remove(listener);
        return this;
    }

    private void alertParticipantsUpdated(final Map<String, Participant> participants) {
        if (participantListeners == null || participantListeners.size() == 0) return;
        // Listeners always run on the main thread, even when the rebuild ran in an API callback on
        // another thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (ParticipantListener listener : participantListeners) {
                    if (listener == null) continue;
                    listener.onParticipantsUpdated(LayerParticipantProvider.this, participants);
                }
            }
        });
    }
}
