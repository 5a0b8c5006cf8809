/*
 * Callback for a row tap, given the row's list position and participant id.
 */
package com.valdelia.android.view.messages.controls.Participants;

public interface OnParticipantClickListener
{
    void onParticipantClick(int position, String participantId);
}
