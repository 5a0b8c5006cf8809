/*
 * Wraps an app User as a chat participant, copying its names, id and a login handle at
 * construction, and orders participants by full name, with the handle as tiebreak.
 */
package com.valdelia.android.layer;

import android.net.Uri;

import com.valdelia.android.model.User;
import com.layer.atlas.provider.Participant;

public class LayerParticipant implements Participant {

    private String fullName;
    private String firstName;
    private String lastName;
    private String userId;
    private String username;

    /**
     * The id becomes its decimal string, so id 42 gives "42", and the handle is the email when
     * present and the username otherwise.
     */
    public LayerParticipant(User user) {
        this.fullName = user.full_name();
        this.firstName = user.first_name;
        this.lastName = user.last_name;
        this.userId = Integer.toString(user.id);
        this.username = user.email != null ? user.email : user.username;
    }

    public String getUsername() { return this.username; }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String getName() {
        return this.fullName;
    }

    @Override
    public String getId() {
        return this.userId;
    }

    @Override
    public Uri getAvatarUrl() {
        return null;
    }

    @Override
    public int compareTo(Participant participant) {
        if (participant == null) return 1;

        int comparison = this.fullName.compareToIgnoreCase(participant.getName());
        if (comparison == 0) {
            if ((participant instanceof LayerParticipant) && (this.username != null && ((LayerParticipant) participant).getUsername() != null)) {
                comparison = this.username.compareToIgnoreCase(((LayerParticipant) participant).getUsername());
            }
        }

        return comparison;
    }
}
