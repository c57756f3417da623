/*
 * Internal kinds stored in a message's MessageType. They cover the handshake phases,
 * protocol-control messages, audio and video, data and shared-object messages, named NetConnection
 * and NetStream commands, results, errors and aggregates. Decoded handshakes take the C kinds and
 * generated ones take the S kinds.
 */
package kr.solsavel.rtmp;

public enum RtmpIntMessageType {
	Undetermined,

	HandshakeC0,
	HandshakeS0,
	HandshakeC1,
	HandshakeS1,
	HandshakeC2,
	HandshakeS2,

	ProtoControlSetChunkSize,
	ProtoControlAbort,
	ProtoControlAknowledgement,
	ProtoControlUserControl,
	ProtoControlWindowAknowledgementSize,
	ProtoControlSetPeerBandwidth,

	Audio,
	Video,

	DataMetadata,
	DataTimestamp,
	DataUnsupported,

	SharedObject,

	CommandNetConnectionConnect,
	CommandNetConnectionClose,
	CommandNetConnectionCreateStream,
	CommandNetConnectionReleaseStream,
	CommandNetConnectionFCPublish,
	CommandNetConnectionOnFCPublish,
	CommandNetConnectionFCUnpublish,
	CommandNetConnectionOnFCUnpublish,
	CommandNetConnectionOnBWCheck,
	CommandNetConnectionOnBWDone,

	CommandNetStreamCloseStream,
	CommandNetStreamDeleteStream,
	CommandNetStreamPublish,
	CommandNetStreamGetStreamLength,
	CommandNetStreamPlay,
	CommandNetStreamOnStatus,

	CommandResult,
	CommandError,
	CommandUnsupported,

	Aggregate
}
