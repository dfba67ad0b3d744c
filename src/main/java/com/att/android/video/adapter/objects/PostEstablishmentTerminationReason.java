/*
 * Reasons an established call ended; CallSummary keeps NO_ERROR until it is given a non-null
 * reason.
 */
package com.att.android.video.adapter.objects;

public enum PostEstablishmentTerminationReason {
    NO_ERROR,
    LOCAL_USER_HANGED_UP,
    NETWORK_DISCONNECTION,
    MEDIA_NETWORK_ERROR,
    MEDIA_NETWORK_TIMEOUT,
    AUDIO_LINE_FAILED, 
    REMOTE_USER_HANGED_UP,
    INCOMING_CS_CALL_STARTED,
    OUTGOING_CS_CALL_STARTED,
    MISC_SERVER_ERROR,
    SIP_CONNECTIVITY_LOST,
    REMOTE_PEER_DISCONNECTION,
}
