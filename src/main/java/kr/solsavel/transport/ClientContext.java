/*
 * Per-connection state that SocketTransport keeps for one remote address: its channel, creation
 * time, outgoing packet queue and an optional handler that takes its received data.
 */
package kr.solsavel.transport;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

import kr.solsavel.common.PacketBuffer;

public class ClientContext {
	public boolean disposing = false;
	public SocketChannel socketChannel;
	public SocketAddress remoteEndPoint;
	public long created;
	public LinkedBlockingQueue<PacketBuffer> packets;
	public SocketTransportEventListener receiveEventHandler;
	
	public ClientContext(SocketAddress remoteEndPoint) {
		this.remoteEndPoint = remoteEndPoint;
		this.created = System.currentTimeMillis();
		this.packets = new LinkedBlockingQueue<PacketBuffer>();
	}
}
