// Stand-in for Layer's Atlas UI kit participant provider
// (com.layer.atlas.provider.ParticipantProvider): the kit is not served; the app implements it to
// tell the kit's views who a messaging user id is.
package com.layer.atlas.provider;

import java.util.Map;

public interface ParticipantProvider {
    /** Participants whose details match filter (all with null), by id, put into result or a new map. */
    Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result);

    /** Null for an unknown id. */
    Participant getParticipant(String userId);
}
