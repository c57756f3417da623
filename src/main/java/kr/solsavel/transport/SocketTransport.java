/*
 * Runs one NIO selector thread that owns TCP connections: outgoing ones opened by connect and,
 * when initialize gets a local address, incoming ones accepted on a listening socket. Each
 * connection has a ClientContext keyed by remote address in a shared table. Any thread may call
 * send, which appends to that context's queue, and the selector thread writes the queue head
 * whenever the socket is writable. Received bytes go into pooled buffers and are handed to the
 * context's own handler or to the registered listeners. initialize must come before connect, send
 * or disconnect, and uninitialize stops the thread.
 */
package kr.solsavel.transport;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.PacketBufferAllocator;

public class SocketTransport extends Thread {
	private PacketBufferAllocator bufferAllocator = null;

	private SocketAddress localAddress = null;
	private volatile boolean running = false;
	/**
	 * Checked when connect or an accept adds a context; a context counts as soon as it is in the
	 * table, before its socket has connected.
	 */
	private int connectionLimit = 10;	
	private Selector selector = null;
	private ServerSocketChannel serverChannel = null;

	/**
	 * Guarded by synchronizing on the table itself, because send, connect and disconnect run on
	 * caller threads while run adds entries and closeContext removes them.
	 */
	private Map<SocketAddress, ClientContext> contexts = null;
	private Vector pendingConnections = null;
	
	private Vector listeners = new Vector();
	
	private int eventCount = 0;
	
	private void fireConnected(SocketAddress endPoint) {
		if( !this.listeners.isEmpty() ) {
        	Enumeration e = this.listeners.elements();
        	while( e.hasMoreElements() ) {
        		SocketTransportEventListener handler = (SocketTransportEventListener)e.nextElement();
        		handler.onConnected(new TransportArgs(endPoint));
        	}
        }
	}
	
	private void fireSent(SocketAddress endPoint, PacketBuffer packet) {
		if( !this.listeners.isEmpty() ) {
        	Enumeration e = this.listeners.elements();
        	while( e.hasMoreElements() ) {
        		SocketTransportEventListener handler = (SocketTransportEventListener)e.nextElement();
        		handler.onSent(new TransportArgs(endPoint, packet));
        	}
        }
	}

	/**
	 * Order matters: the key and channel are closed first, then disposing is set under the queue
	 * lock so send and the writer stop using the queue, queued packets are released, and only then
	 * is the context removed and listeners told. A null context is ignored.
	 */
	private void closeContext(ClientContext context) {
		if( context == null )
			return;
			
		try {
			context.socketChannel.keyFor(this.selector).cancel();
		} catch(Exception ex) {}
		
		try {
			context.socketChannel.close();
		} catch(Exception ex) {}

		synchronized(context.packets) {
			context.disposing = true;
			while( !context.packets.isEmpty() ) {
				context.packets.poll().Release();
			}
		}
		
		synchronized(this.contexts) {
			this.contexts.remove(context.remoteEndPoint);
		}

		this.pendingConnections.remove(context);
		
		this.fireDisconnected(context.remoteEndPoint);
	}

	
	/**
	 * A context with its own receiveEventHandler gets the data exclusively; otherwise every
	 * registered listener gets the same packet.
	 */
	private void fireReceived(ClientContext context, SocketAddress endPoint, PacketBuffer packet) {
	
		if( context != null && context.receiveEventHandler != null ) {
			context.receiveEventHandler.onReceived(new TransportArgs(endPoint, packet));
		}
		else if( !this.listeners.isEmpty() ) {
        	Enumeration e = this.listeners.elements();
        	while( e.hasMoreElements() ) {
        		SocketTransportEventListener handler = (SocketTransportEventListener)e.nextElement();
        		handler.onReceived(new TransportArgs(endPoint, packet));
        	}
        }
	}

	private void fireDisconnected(SocketAddress endPoint) {
		if( !this.listeners.isEmpty() ) {
        	Enumeration e = this.listeners.elements();
        	while( e.hasMoreElements() ) {
        		SocketTransportEventListener handler = (SocketTransportEventListener)e.nextElement();
        		handler.onDisconnected(new TransportArgs(endPoint));
        	}
        }
	}

	public void addSocketTransportEventListener(SocketTransportEventListener listener) {
		this.listeners.addElement(listener);
	}
	
	/**
	 * Returns 1 when 100 or more packets are queued, else 0, including for a stopped transport,
	 * unknown endpoint, disposing connection or exception. It warns 20 packets before send starts
	 * dropping at 120.
	 */
	public int checkOverQueue(SocketAddress endPoint) {
		try {
			if( !this.running )
				return 0;
		
			ClientContext context = null;
			synchronized(this.contexts) {
				if( this.contexts.containsKey(endPoint) )
					context = this.contexts.get(endPoint);
				else
					return 0;
			}
	
			synchronized(context.packets) {
				if( context.disposing ) return 0;
				if( context.packets.size() >= 100 ) return 1;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The outcome arrives later through onConnected or onDisconnected, not as an exception. A
	 * failure, including the connection limit, closes the half-made context or, if none exists
	 * yet, reports the endpoint disconnected.
	 */
	public void connect(SocketAddress endPoint) {
		ClientContext context = null;
		try {
			synchronized(this.contexts) {
				if( this.contexts.size() >= this.connectionLimit )
					throw new Exception("Reached connection limit");
	    		
	    		context = new ClientContext(endPoint);
	    		this.contexts.put(endPoint, context);
			}
    		
    		context.socketChannel = SocketChannel.open();
    		context.socketChannel.configureBlocking(false);
    		
    		// Connects before registering: a registered channel that is not connecting yet polls as
    		// hung up, and the transport thread would drop it.
    		context.socketChannel.connect(endPoint);
    		context.socketChannel.register(this.selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE, context);
		}
		catch( Exception ex) {
			if( context != null )
				this.closeContext(context);
			else
				this.fireDisconnected(endPoint);
		}
	}
	
	public void disconnect(SocketAddress endPoint) throws Exception {
		if( !this.running )
			throw new Exception("Invalid while transport is not running");
	
		ClientContext context = null;
		synchronized(this.contexts) {
			if( this.contexts.containsKey(endPoint) )
				context = this.contexts.get(endPoint);
			else
				return;
		}
		
		this.closeContext(context);
	}
	
	public void initialize() throws IOException {
		this.initialize(null);
	}
	
	/**
	 * Returns at once if already running; without a local address no listening socket is opened.
	 */
	public void initialize(SocketAddress localEndPoint) throws IOException {
		// check running
		if( this.running )
			return;
	
		// allocate buffers
		this.bufferAllocator = new PacketBufferAllocator(102400, connectionLimit * 10);
		
		// update local address
		this.localAddress = localEndPoint;
		
		// initiate internal data structure
		this.contexts = new Hashtable<SocketAddress, ClientContext>(this.connectionLimit);
		this.pendingConnections = new Vector();
		
		// create selector
		this.selector = Selector.open();
		
		// create listener socket
		if( this.localAddress != null ) {
			this.serverChannel = ServerSocketChannel.open();
			this.serverChannel.socket().bind(this.localAddress);
			this.serverChannel.configureBlocking(false);
			this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
		}
		
		// start thread
		this.running = true;
		this.start();
	}
	
	public int maxConnections() {
		return this.connectionLimit;
	}
	
	public void removeSocketTransportEventListener(SocketTransportEventListener listener) {
		if( this.listeners.contains(listener) )
			this.listeners.remove(listener);
	}
	
	/**
	 * Each pass starts at most one pending connect, waits up to 10 ms in select, then handles
	 * accept, connect, read and write readiness per key. The short wait lets a cleared running
	 * flag end the loop quickly, so uninitialize's join returns.
	 */
	public void run() {
		while( this.running ) {
			// check interrupted
			if( Thread.interrupted() )
				break;				
			
			// check keys available
			if( this.selector.keys().isEmpty() ) {
				try {
					Thread.sleep(10);
				} catch(Exception ex) {}
				continue;
			}
			
			try {
				// process pending transactions
				ClientContext processing = null;
				try {
					if( !this.pendingConnections.isEmpty() ) {
						processing = (ClientContext) this.pendingConnections.elementAt(0);
						this.pendingConnections.remove(processing);
						processing.socketChannel.connect(processing.remoteEndPoint);
					}
		    	} catch(Exception ex) {
		    		if( processing != null )
		    			closeContext(processing);
		    	}
		    	
		    	// wait for events
		    	int eventCount = this.selector.select(10);
		    	
		    	// process io events
		    	if ( eventCount > 0 ) {
		    		Iterator<SelectionKey> iterator = this.selector.selectedKeys().iterator();
		    		
		    		while( iterator.hasNext() ) {
		    			SelectionKey key = iterator.next();
		    			// The selector never clears its selected set, so without this the key
		    			// would be handled again after the next select.
		    			iterator.remove();
		    			
		    			SocketAddress remoteEndPoint = null;
		    			ClientContext acceptContext = null;
		    			ClientContext readContext = null;
		    			// set while handling the listener socket, which must stay open on errors
		    			boolean accepting = false;
		    			
		    			try {
		    				// check invalidation
		    				if( !key.isValid() ) {
		    					if( key.attachment() instanceof SocketChannel ) {
		    						readContext = (ClientContext)key.attachment();
		    						this.closeContext(readContext);
		    					}
		    					continue;
		    				}
		    				
		    				// check acceptable
		    				if( key.isAcceptable() ) {
		    					accepting = true;
		    					
		    					// get client socket
		    					ServerSocketChannel readyChannel = (ServerSocketChannel)key.channel();
		    					SocketChannel readyClientChannel = readyChannel.accept();
		    					
		    					
		    					synchronized(this.contexts) {
				    				// check connection count
					    			if( this.contexts.size() >= this.connectionLimit ) {
			    						// Over the limit the accepted socket is closed at once and
			    						// the loop moves to the next key.
			    						readyClientChannel.close();
					    				continue;
			    					}

			    					// initialize connection context
			    					acceptContext = new ClientContext(readyClientChannel.socket().getRemoteSocketAddress());
			    					acceptContext.socketChannel = readyClientChannel;
			    					this.contexts.put(acceptContext.remoteEndPoint, acceptContext);
		    					}
		    					
		    					if( acceptContext != null ) {
		    						acceptContext.socketChannel.configureBlocking(false);
		    						acceptContext.socketChannel.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(acceptContext);
		    					}
		    				}
		    				
		    				// check connectable
		    				if( key.isConnectable() ) {
		    					readContext = (ClientContext)key.attachment();
		    					// finishConnect returns false while the handshake is still in
		    					// progress; the check then repeats on a later select.
		    					if( readContext.socketChannel.isConnectionPending() && readContext.socketChannel.finishConnect() )
		    						fireConnected(readContext.remoteEndPoint);
		    				}
		    				
		    				// check readable
		    				if( key.isReadable() ) {
		    					readContext = (ClientContext)key.attachment();
		    					remoteEndPoint = readContext.remoteEndPoint;
		    					
			    				PacketBuffer packet = this.bufferAllocator.LockBuffer();
			    				packet.ActualSize(packet.Size());
			    				if( readContext.socketChannel.read(packet.Buffer()) < 0 ) {
			    					// end of stream: the peer closed the connection
			    					packet.Release();
			    					this.closeContext(readContext);
			    					continue;
			    				}
			    				// ActualSize becomes the byte count read and the position is
			    				// rewound for the handlers. Example: 1500 bytes arrive, so
			    				// ActualSize is 1500 and position 0. An empty read raises no
			    				// event.
			    				packet.ActualSize(packet.Position());
			    				packet.Position(0);
			    				if( packet.ActualSize() > 0 ) {
			    					fireReceived(readContext, remoteEndPoint, packet);
			    				}
		    					packet.Release();
		    				}

		    				// check writable
		    				if( key.isWritable() ) {
		    					ClientContext context = (ClientContext)key.attachment();
		    					readContext = context;
		    					PacketBuffer packet = null;
		    					
		    					synchronized(context.packets) {
			    					if( !context.disposing && context.packets.size() > 0 )
			    						packet = context.packets.peek();
		    					}

		    					if( packet != null && packet.buffer != null ) {
		    						// send queued the packet rewound; a partial write leaves the
		    						// position where the next write goes on.
		    						context.socketChannel.write(packet.Buffer());
		    						// The packet is done only when the write reaches ActualSize;
		    						// otherwise it stays at the head for the next writable event.
		    						// Example: 4000 bytes with 2500 written leave position 2500,
		    						// and the next write continues from there.
		    						if( packet.Position() == packet.ActualSize() ) {
		    							fireSent(context.remoteEndPoint, packet);
		    							
		    							synchronized(context.packets) {
		    								packet.Release();
		    								context.packets.poll();
		    							}
		    						}
		    					}
		    				}
		    			} catch(Exception ex) {
		    				ex.printStackTrace();
		    				// The known context is closed; a failing key with no context, other
		    				// than the listening socket, is cancelled and its channel closed.
		    				if( readContext != null )
		    					this.closeContext(readContext);
		    				else if( acceptContext != null )
		    					this.closeContext(acceptContext);
		    				else if( !accepting ) {
			    				key.cancel();
			    				try {
			    					key.channel().close();
			    				} catch(Exception tex) {}
		    				}
		    			}
		    		}
		    	}
			} catch(Exception ex) {
				// A failure outside the per-key handling, such as select throwing, ends the
				// thread.
				ex.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * The packet is rewound and gains a reference, released later by the writer or closeContext.
	 * Throws if stopped, the endpoint is unknown or the connection is disposing.
	 */
	public void send(SocketAddress endPoint, PacketBuffer packet) throws Exception {
		if( !this.running )
			throw new Exception("Invalid while transport is not running");

		ClientContext context = null;
		synchronized(this.contexts) {
			if( this.contexts.containsKey(endPoint) )
				context = this.contexts.get(endPoint);
			else
				throw new Exception("Connection not found");
		}

		synchronized(context.packets) {
			if( context.disposing )
				throw new Exception("Connection being disposed");
			else if ( context.packets.size() >= 120) {
				try {
					// At 120 or more, up to 20 packets with PacketType 2 and ProgramIndex 0 are
					// dropped. Example: 130 queued with 25 such packets past the head leaves 110;
					// adding the new one makes 111, reported as 111 / 120.
					Iterator<PacketBuffer> iter = context.packets.iterator();
					int i = 0;
					int dequeued = 0;
					while( iter.hasNext() ) {
						PacketBuffer buffer = iter.next();
						// the head of the queue is never dropped
						if( i != 0 && buffer.PacketType == 2 && buffer.ProgramIndex == 0 ) {
							iter.remove();
							try {
								buffer.Release();
							} catch(Exception ex) { }
							if( ++dequeued >= 20 )
								break;
						}
						i++;
					}
				} catch(Exception ex) {}
				
				// The packet is still queued even though the exception follows, so sending it
				// again would queue it twice.
				packet.Position(0);
				packet.AddRef();
				context.packets.add(packet);
				
				throw new SendQueueFullException("Send queue is too long : " + context.packets.size() + " / 120");
			}
			
			packet.Position(0);
			packet.AddRef();
			context.packets.add(packet);
		}
	}
	
	public void setMaxConnections(int limit) { 
		this.connectionLimit = limit; 
	}
	
	/**
	 * Joins the selector thread before touching the table, so run never sees the fields cleared.
	 * Channels are closed and queues released without any disconnected events.
	 */
	public void uninitialize() {
		this.running = false;
		try {
			this.join();
		} catch(Exception ex) {}

		synchronized(this.contexts) {
			Iterator<ClientContext> iter = this.contexts.values().iterator();
			while( iter.hasNext() ) {
				ClientContext context = iter.next();
				try {
					context.socketChannel.close();
				} catch(Exception ex) {}
				
				synchronized(context.packets) {
					context.disposing = true;
					while( !context.packets.isEmpty() ) {
						PacketBuffer packet = context.packets.poll();
						packet.Release();
					}
				}
			}
		}
		
		if( this.serverChannel != null )
			try {
				this.serverChannel.close();
			} catch(Exception ex) {}
		this.serverChannel = null;

		this.contexts = null;
		this.pendingConnections = null;
		this.localAddress = null;
		
		this.bufferAllocator.clear();
		this.bufferAllocator = null;
	}
}
