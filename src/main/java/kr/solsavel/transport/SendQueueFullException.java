/*
 * Thrown by SocketTransport.send when a connection's outgoing queue is full.
 */
package kr.solsavel.transport;

public class SendQueueFullException extends Exception {
    public SendQueueFullException() { }
    public SendQueueFullException(String message) {
    	super(message); 
    }
}
