/*
 * Receives SocketTransport's connect, receive, send-complete and disconnect events.
 */
package kr.solsavel.transport;

public interface SocketTransportEventListener {
	public void onConnected(TransportArgs args);
	public void onReceived(TransportArgs args);
	public void onSent(TransportArgs args);
	public void onDisconnected(TransportArgs args);
}
