/*
 * Shared helpers for the two participant adapters: building the grey avatar style, narrowing a
 * participant map to a list of ids, and ordering ids by their Participant values with unresolved
 * ids last. The three-argument sort puts ids found in an added map ahead of the rest, each group
 * sorted on its own.
 */
package com.valdelia.android.view.messages.controls.Participants;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.valdelia.android.R;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.util.AvatarStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains utility methods used by the Participant Adapter and the Add Participant Adapter
 */
public class ParticipantUtil
{
    protected static AvatarStyle getAvatarStyle(Context context, Typeface listPrimaryTypeface)
    {
        // One grey fills both background and border, so the border blends into the avatar.
        int grayColor = ContextCompat.getColor(context, R.color.primary_grey);

        return new AvatarStyle.Builder()
                .avatarBackgroundColor(grayColor)
                .avatarTextColor(ContextCompat.getColor(context, R.color.white))
                .avatarBorderColor(grayColor)
                .avatarTextTypeface(listPrimaryTypeface)
                .build();
    }

    /**
     * Every requested id gets an entry; one missing from the source maps to null, which sortData
     * then places last.
     */
    protected static Map<String, Participant> pruneData(Map<String, Participant> mMasterData, List<String> masterParticipantIds)
    {
        Map<String, Participant> data = new HashMap<>();
        for (String participantId : masterParticipantIds) {
            Participant participant = mMasterData.get(participantId);
            data.put(participantId, participant);
        }
        return data;
    }

    protected static List<String> sortData(final Map<String, Participant> data, List<String> masterParticipantIds)
    {
        // Sorts the given list in place and returns the same object. Example: with b absent from
        // data and c's Participant comparing before a's, [a, b, c] becomes [c, a, b].
        Collections.sort(masterParticipantIds, new Comparator<String>() {
            @Override
            public int compare(String leftParticipantId, String rightParticipantId)
            {
                // Missing participants compare equal to each other and greater than any present
                // one, which pushes them to the end.
                if (data.get(leftParticipantId) == null) {
                    if (data.get(rightParticipantId) == null) {
                        return 0;
                    } else return 1;
                } else if (data.get(rightParticipantId) == null) {
                    return -1;
                } else return data.get(leftParticipantId).compareTo(data.get(rightParticipantId));
            }
        });
        return masterParticipantIds;
    }

    /**
     * Mutates masterParticipantIds by removing the added ids, then sorts the remainder in place;
     * the result is a new list. Example: [x, y, z] with y added returns [y, x, z] when x compares
     * before z, and the input is left as [x, z].
     */
    protected static List<String> sortData(final Map<String, Participant> data, List<String> masterParticipantIds, Map<String, Boolean> added)
    {
        List<String> addedParticipantIds = new ArrayList<>();
        Iterator<String> iterator = masterParticipantIds.iterator();
        // Iterator.remove is used because removing through the list inside a for-each loop would
        // throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            String participantId = iterator.next();
            if (added.get(participantId) != null) {
                addedParticipantIds.add(participantId);
                iterator.remove();
            }
        }

        addedParticipantIds = sortData(data, addedParticipantIds);

        addedParticipantIds.addAll(sortData(data, masterParticipantIds));

        return addedParticipantIds;
    }
}
