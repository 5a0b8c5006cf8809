/*
 * Builds a display title for a Layer conversation, leaving out the signed-in user. With two or
 * more other participants it lists at most two first names and adds "+N" for the rest. With fewer,
 * it defers to the Atlas utility. An empty result becomes "Unknown User".
 */
package com.valdelia.android.layer;

import android.text.TextUtils;

import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.Util;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

import java.util.List;

public class LayerConversationTitle {

    private static final int MAX_PERSON_COUNT = 2;

    public static String getTitle(LayerClient client, ParticipantProvider participantProvider, Conversation conversation) {
        List<String> participants = conversation.getParticipants();
        String currentUser = client.getAuthenticatedUserId();
        participants.remove(currentUser);

        String title = null;
        if (participants.size() >= MAX_PERSON_COUNT) {
            title = getTruncatedTitle(participantProvider, participants);
        } else {
            title = Util.getConversationTitle(client, participantProvider, conversation);
        }

        if (TextUtils.isEmpty(title)) {
            title = "Unknown User";
        }

        return title;
    }

    /**
     * Participants that are not LayerParticipant or have no first name are skipped. If every
     * participant is skipped, this returns an empty string, which getTitle turns into "Unknown
     * User".
     */
    private static String getTruncatedTitle(ParticipantProvider participantProvider, List<String> participants) {
        StringBuilder sb = new StringBuilder();

        int userCount = 0;

        for (int i = 0; i < participants.size(); i++) {
            Participant participant = participantProvider.getParticipant(participants.get(i));

            if (participant != null && participant instanceof LayerParticipant &&
                    ((LayerParticipant) participant).getFirstName() != null) {
                if (userCount > 0) {
                    sb.append(", ");
                }
                sb.append(((LayerParticipant) participant).getFirstName());

                userCount++;

                // N counts every participant not named, skipped ones included. For example, with
                // participants [no-name, Ann, Bob, Cid] the loop names Ann and Bob, then appends "
                // +2" (4 − 2), giving "Ann, Bob +2".
                if (userCount >= MAX_PERSON_COUNT && participants.size() > userCount) {
                    sb.append(" +").append(participants.size() - userCount);
                }

                if (userCount >= MAX_PERSON_COUNT) {
                    break;
                }
            }
        }

        return sb.toString();
    }

}
