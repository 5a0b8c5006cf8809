/*
 * Builds a text-only chip that shows one participant's name followed by ", ", in primary blue at
 * 14sp on a transparent background, sized to wrap its text inside a FlowLayout. The constructor
 * looks up the name through the ParticipantProvider once, so the text does not follow later
 * changes to that participant.
 */
package com.valdelia.android.view.messages.controls.AddressBar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.valdelia.android.R;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.views.FlowLayout;

public class KTParticipantChip extends TextView {
    /**
     * The id given to the constructor; the displayed text is derived from it once and never
     * refreshed here.
     */
    protected String mParticipantId;

    public KTParticipantChip(Context context, ParticipantProvider participantProvider, String participantId, Typeface typeface) {
        super(context);
        mParticipantId = participantId;

        setTypeface(typeface);

        setTextColor(ContextCompat.getColor(context, R.color.primary_blue));
        setTypeface(typeface);
        setGravity(Gravity.TOP);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));

        Participant participant =
                participantProvider.getParticipant(participantId);
        // Every chip, including the last one in a row, ends with the ", " separator.
        setText(participant.getName() + ", ");
    }
}
