// Stand-in for Layer's Atlas UI kit helpers (com.layer.atlas.util.Util): the kit is not served;
// the conversation title the app falls back to.
package com.layer.atlas.util;

import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

public class Util {
    /**
     * The names of the participants other than the authenticated user, joined with ", "; ids the
     * provider does not know are left out, so the title may be empty.
     */
    public static String getConversationTitle(LayerClient client, ParticipantProvider provider, Conversation conversation) {
        StringBuilder title = new StringBuilder();
        String me = client.getAuthenticatedUserId();
        for (String id : conversation.getParticipants()) {
            if (id.equals(me)) continue;
            Participant participant = provider.getParticipant(id);
            if (participant == null || participant.getName() == null) continue;
            if (title.length() > 0) title.append(", ");
            title.append(participant.getName());
        }
        return title.toString();
    }
}
