// Stand-in for Layer's Atlas UI kit participant type (com.layer.atlas.provider.Participant): the
// kit is not served; a person of the messaging service as the app's provider describes them.
package com.layer.atlas.provider;

import android.net.Uri;

public interface Participant extends Comparable<Participant> {
    /** The messaging user id. */
    String getId();

    String getName();

    /** Null when there is no picture. */
    Uri getAvatarUrl();
}
