/*
 * Event data for SocketTransportEventListener callbacks: an endpoint plus either a PacketBuffer or
 * a byte range. SocketTransport fills the endpoint and, for receive and send events, the packet.
 */
package kr.solsavel.transport;

import java.net.SocketAddress;

import kr.solsavel.common.PacketBuffer;

public class TransportArgs {
	public SocketAddress endPoint;
	public PacketBuffer packet;
	public SocketTransportEventListener receiveEventHandler;
	public byte[] data;
	public int dataOffset;
	public int dataLength;	
	
	public TransportArgs(SocketAddress endPoint) {
		this.endPoint = endPoint;
	}
	
	public TransportArgs(SocketAddress endPoint, PacketBuffer packet) {
		this.endPoint = endPoint;
		this.packet = packet;		
	}
	
	public TransportArgs(SocketAddress endPoint, byte[] data, int dataOffset, int dataLength) {
		this.endPoint = endPoint;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;		
	}
}
