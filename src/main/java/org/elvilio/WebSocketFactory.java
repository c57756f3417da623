package org.elvilio;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.drafts.Draft;

/**
 * Makes the sockets of a server and wraps the channels they run on.
 */
public interface WebSocketFactory {

    WebSocketImpl createWebSocket(WebSocketListener listener, Draft draft);

    WebSocketImpl createWebSocket(WebSocketListener listener, List<Draft> drafts);

    /**
     * Gives the channel that the socket reads and writes for an accepted connection.
     */
    ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException;

    /**
     * Releases what the factory holds.
     */
    void close();
}
