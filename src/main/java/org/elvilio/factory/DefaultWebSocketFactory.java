/*
 * Supplies the Java-WebSocket server with plain WebSocketImpl connections, one per accepted
 * client, built from either a list of drafts or a single draft. Socket channels pass through
 * unwrapped, and close has nothing to release.
 */
package org.elvilio.factory;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketServerFactory;
import org.java_websocket.drafts.Draft;

public class DefaultWebSocketFactory implements WebSocketServerFactory {

    @Override
    public void close() {
    }

    @Override
    public WebSocketImpl createWebSocket(WebSocketAdapter listener, List<Draft> drafts) {
        return new WebSocketImpl(listener, drafts);
    }

    @Override
    public WebSocketImpl createWebSocket(WebSocketAdapter listener, Draft draft) {
        return new WebSocketImpl(listener, draft);
    }

    @Override
    public SocketChannel wrapChannel(SocketChannel channel, SelectionKey key) {
        // The raw channel is returned unchanged, so no extra layer sits between the selector and
        // the connection.
        return channel;
    }
}
