/*
 * Unit tests that each build one piece of the WebSocket layer in isolation and check its result:
 * sockets made by the server factory, subprotocol matching against a header list, and copying
 * bytes between buffers. The shared no-op listener lets the factory build sockets, and no test
 * opens a connection.
 */
package org.elvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.elvilio.factory.DefaultWebSocketFactory;
import org.elvilio.protocol.SimpleProtocol;
import org.elvilio.util.ByteBufferUtil;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketServerFactory;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.Handshakedata;
import org.junit.Test;

public class ElvilioTest {

    /** A listener that takes no part: the sockets are only built, never run. */
    private static final WebSocketAdapter LISTENER = new WebSocketAdapter() {
        @Override public void onWebsocketMessage(WebSocket conn, String message) { }
        @Override public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) { }
        @Override public void onWebsocketOpen(WebSocket conn, Handshakedata d) { }
        @Override public void onWebsocketClose(WebSocket ws, int code, String reason, boolean remote) { }
        @Override public void onWebsocketClosing(WebSocket ws, int code, String reason, boolean remote) { }
        @Override public void onWebsocketCloseInitiated(WebSocket ws, int code, String reason) { }
        @Override public void onWebsocketError(WebSocket conn, Exception ex) { }
        @Override public void onWriteDemand(WebSocket conn) { }
        @Override public java.net.InetSocketAddress getLocalSocketAddress(WebSocket conn) { return null; }
        @Override public java.net.InetSocketAddress getRemoteSocketAddress(WebSocket conn) { return null; }
    };

    @Test
    public void factoryBuildsSocketsForADraftAndForAList() throws Exception {
        WebSocketServerFactory factory = new DefaultWebSocketFactory();
        Draft draft = new Draft_6455();
        WebSocketImpl one = factory.createWebSocket(LISTENER, draft);
        // The single-draft overload keeps the very draft instance it was given.
        assertEquals(draft, one.getDraft());
        WebSocketImpl many = factory.createWebSocket(LISTENER, Arrays.<Draft>asList(draft, new Draft_6455()));
        // with a list, the draft is chosen from it during the handshake
        assertEquals(null, many.getDraft());
        // A freshly built socket has not started a handshake, so it reports NOT_YET_CONNECTED.
        assertEquals(ReadyState.NOT_YET_CONNECTED, many.getReadyState());
    }

    @Test
    public void subprotocolMatchesAnEntryOfACommaList() {
        SimpleProtocol chat = new SimpleProtocol("chat");
        // The header lists two entries after a comma and space; the second one is exactly "chat".
        assertTrue(chat.acceptProvidedProtocol("superchat, chat"));
        // "superchat" contains "chat", so this false result shows that matching is not by
        // substring and that "Chat" with a capital letter does not count.
        assertFalse(chat.acceptProvidedProtocol("superchat, Chat"));
        // An empty header offers no protocols and is rejected.
        assertFalse(chat.acceptProvidedProtocol(""));
    }

    @Test
    public void transferMovesWhatFitsAndReturnsTheCount() {
        ByteBuffer source = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
        ByteBuffer small = ByteBuffer.allocate(3);
        // Five bytes are offered but the destination holds three, so the count is 3 and the
        // destination holds 1, 2, 3. The absolute get(2) reads index 2 whatever the position is.
        assertEquals(3, ByteBufferUtil.transferByteBuffer(source, small));
        assertEquals(3, small.get(2));
        ByteBuffer large = ByteBuffer.allocate(8);
        // Two bytes go into eight free ones, so 8 - 2 = 6 remain.
        assertEquals(2, ByteBufferUtil.transferByteBuffer(ByteBuffer.wrap(new byte[] {7, 8}), large));
        assertEquals(6, large.remaining());
    }

    @Test
    public void transferFromAPartlyReadSourceKeepsWhatDoesNotFit() {
        ByteBuffer source = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Skipping the first two bytes leaves six readable bytes, 3 to 8, to check that copying
        // starts at the source's position and not at index 0.
        source.position(2);
        ByteBuffer dest = ByteBuffer.allocate(4);
        assertEquals(4, ByteBufferUtil.transferByteBuffer(source, dest));
        // array() shows the whole backing array whatever the position is: only bytes 3 to 6 fitted
        // into the four free slots.
        assertArrayEquals(new byte[] {3, 4, 5, 6}, dest.array());
        assertEquals(2, source.remaining());
        // The source moved on by exactly the four copied bytes, so 7 and 8 are left and the next
        // read is 7.
        assertEquals(7, source.get());
    }
}
