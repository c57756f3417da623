/*
 * Session stages; Decode runs handshake decoding in the first three.
 */
package kr.solsavel.rtmp;

public enum RtmpSessionState 
{
    Uninitialized,
    HanshakeVersionSent,
    HanshakeAckSent,
    ConnectingToApplication,
    AuthenticationInProgress,
    Active,
    Stopped,
    Error
}
